/*
 * Wizard page where the user points at an existing Android SDK folder. Each edit to the text field
 * notifies the wizard, and canNext enables Next only for non-blank input. Browsing and Next both
 * run the folder through AndroidSdkStatusHelper.validateSdkFolder, which may swap the entry for a
 * parent or subfolder that holds the SDK. Next writes the result into the shared AndroidSdkInfo
 * and is refused when validation fails. The page appears only when the SDK was downloaded and is
 * marked unzipped.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Wizard page for the Android SDK location
 */
public class AndroidSdkLocationPage extends BaseWizardPage
{
	private final AndroidSdkInfo mAndroidSdkInfo;
	private final JTextField txtLocation;


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 * @param androidSdkInfo Info about the Android SDK Download and Unzip
	 */
	public AndroidSdkLocationPage(Settings settings, AndroidSdkInfo androidSdkInfo)
	{
		super(settings);

		mAndroidSdkInfo = androidSdkInfo;

		FormLayout layout = new FormLayout(
				"12dlu, " + // 1
				"6dlu, " + // 2
				"6dlu, " + // 3
				"100dlu:grow, " + // 4
				"6dlu, " + // 5
				"60dlu, " + // 6
				"6dlu", // 7
				"18dlu, " + // 1
				"pref, " + // 2
				"8dlu, " + // 3
				"15dlu"); // 4
		setLayout(layout);

		SimpleDocumentListener listener = e -> notifyPageContentsChanged();

		JLabel lbl = buildMultiLineLabel(getString("Android_SDK_Install_Wizard_Location_Info"));
		add(lbl, "2, 2, 5, 1");

		txtLocation = new JTextField();
		add(txtLocation, "4, 4, 1, 1");
		txtLocation.setColumns(1);
		txtLocation.getDocument().addDocumentListener(listener);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectFolder());
		add(btnBrowse, "6, 4, 1, 1");
	}


	/**
	 * Select the Android SDK folder
	 */
	private void selectFolder()
	{
		final String title = getString("Select_Folder");
		String startDir = "";

		// startDir is empty at this point, so the directory test fails and this branch picks the
		// start: the parent of ProgramFiles on Windows, an empty string elsewhere.
		if (FileUtils.directoryExists(startDir) == false)
		{
			if (OsUtils.isWindows())
			{
				String rootDir = FileUtils.getParentDir(System.getenv("ProgramFiles"));
				startDir = rootDir;
			}
			else
				startDir = ""; // let the function figure it out
		}
		String dir = DialogUtils.directoryChooser(startDir, title, this);

		// A cancelled chooser returns null and leaves the field unchanged; otherwise the raw
		// choice is shown first, then replaced when validation finds the SDK at or near it.
		if (dir != null)
		{
			txtLocation.setText(dir);

			// See if it is the actual tools folder.
			// If they chose a parent folder, the sub folder might actually be found
			String sdkDir = validateSdkFolder(dir);
			if (sdkDir != null)
				txtLocation.setText(sdkDir);
		}
		notifyPageContentsChanged();

	}


	/**
	 * Test the SDK folder for validity.
	 * 
	 * @param dir
	 */
	private String validateSdkFolder(String dir)
	{
		// The one-argument constructor is enough here because only validateSdkFolder is used; a
		// failed check also shows a warning dialog over this page.
		AndroidSdkStatusHelper helper = new AndroidSdkStatusHelper(getSettings());
		return helper.validateSdkFolder(this, dir);
	}


	@Override
	public void save()
	{
		mAndroidSdkInfo.setAndroidSdkFolder(txtLocation.getText().trim());
	}


	@Override
	public void initialise()
	{
	}


	@Override
	public String getPageTitle()
	{
		return getString("Android_SDK_Install_Wizard_Location_Page_Title");
	}


	@Override
	public String getPageSubtitle()
	{
		return getString("Android_SDK_Install_Wizard_Location_Page_Subtitle");
	}


	@Override
	protected boolean onNextButtonClick()
	{
		// The trimmed text is stored first so validation checks the saved value. On success the
		// corrected folder overwrites both the field and the saved value; a null result returns
		// false and keeps the wizard on this page.
		save();
		String sdkDir = validateSdkFolder(mAndroidSdkInfo.getAndroidSdkFolder());
		if (sdkDir != null)
		{
			txtLocation.setText(sdkDir);
			mAndroidSdkInfo.setAndroidSdkFolder(sdkDir);
		}
		return (sdkDir != null);
	}


	@Override
	public boolean canNext()
	{
		String filename = txtLocation.getText().trim();
		return StringUtils.isNotBlank(filename);
	}


	@Override
	public boolean isPageShown()
	{
		return (mAndroidSdkInfo.isDownloaded() && mAndroidSdkInfo.isUnzipped());
	}
}
