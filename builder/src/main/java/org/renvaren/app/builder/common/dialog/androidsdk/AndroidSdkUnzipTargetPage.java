/*
 * Wizard page that picks a target folder and unzips the downloaded SDK archive into it. initialise
 * proposes a folder name that does not exist yet. Next saves it, swaps the input controls for an
 * indeterminate progress bar and starts a SwingWorker, which unzips, validates the result and
 * records the SDK folder in AndroidSdkInfo. done moves on after a successful unzip or restores the
 * input controls after a failure. mUnzipping keeps Next disabled while the worker runs, and the
 * page is shown only while the archive is not marked unzipped.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Wizard page for the Android SDK installation
 */
public class AndroidSdkUnzipTargetPage extends BaseWizardPage
{
	private final AndroidSdkInfo mAndroidSdkInfo;
	private final JTextField txtLocation;
	private final JProgressBar mProgressBar;
	private final JButton btnBrowse;
	private final JLabel mProgressLabel;
	private final JLabel mInfoLabel;
	/**
	 * True from the Next click until the worker's done runs; canNext returns its negation.
	 */
	private boolean mUnzipping = false;


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 * @param androidSdkInfo Info about the Android SDK Download and Unzip
	 */
	public AndroidSdkUnzipTargetPage(Settings settings, AndroidSdkInfo androidSdkInfo)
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

		mInfoLabel = buildMultiLineLabel(getString("Android_SDK_Install_Wizard_Unzip_Target_Info"));
		add(mInfoLabel, "2, 2, 5, 1");

		txtLocation = new JTextField();
		add(txtLocation, "4, 4, 1, 1");
		txtLocation.setColumns(1);
		txtLocation.getDocument().addDocumentListener(listener);

		btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(e -> selectFolder());
		add(btnBrowse, "6, 4, 1, 1");

		mProgressLabel = buildLabel(getString("Android_SDK_Install_Wizard_Unzip_Target_Unzipping"));
		// Shares the info label's cell, and the progress bar shares the text field's row;
		// showProgressBar and hideProgressBar flip visibility so only one set is visible at a
		// time.
		add(mProgressLabel, "2, 2, 5, 1");
		mProgressLabel.setVisible(false);

		// Indeterminate, so the 0 to 1000 range carries no value and the bar only shows that work
		// is running; the empty string replaces the painted percentage text.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(true);
		mProgressBar.setString("");
		mProgressBar.setIndeterminate(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// UIManager.put changes a look-and-feel default, which applies to progress bars created
		// after this call, not just to this one.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 4, 5, 1");
		mProgressBar.setVisible(false);
	}


	private void showProgressBar()
	{
		mInfoLabel.setVisible(false);
		txtLocation.setVisible(false);
		btnBrowse.setVisible(false);
		mProgressLabel.setVisible(true);
		mProgressBar.setVisible(true);
	}


	private void hideProgressBar()
	{
		mInfoLabel.setVisible(true);
		txtLocation.setVisible(true);
		btnBrowse.setVisible(true);
		mProgressLabel.setVisible(false);
		mProgressBar.setVisible(false);
	}


	/**
	 * Select the folder where the Android SDK will be unzipped
	 */
	private void selectFolder()
	{
		final String title = getString("Select_Folder");
		String startDir = "";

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

		if (dir != null)
			txtLocation.setText(dir);

		notifyPageContentsChanged();
	}


	@Override
	public void save()
	{
		mAndroidSdkInfo.setToolsUnzipFolder(txtLocation.getText().trim());
	}


	@Override
	public void initialise()
	{
		hideProgressBar(); // reset the page to its input state

		String baseFolder = "";
		switch (OsUtils.getOS())
		{
			case Windows:
			{
				String rootDir = FileUtils.getParentDir(System.getenv("ProgramFiles"));
				baseFolder = FileUtils.fileSep(rootDir, "sdk");
				break;
			}
			case Linux:
			case Mac:
			{
				String usersDir = getSettings().getUserDocumentsFolder();
				baseFolder = FileUtils.fileSep(usersDir, "Android-SDK");
				break;
			}
			default:
				break;
		}
		// Systems other than Windows, Linux and Mac leave baseFolder blank and the field
		// unchanged. An existing folder gets a numeric suffix starting at 2: if Android-SDK
		// exists, the next tries are Android-SDK2, Android-SDK3 and so on until a free name is
		// found.
		if (StringUtils.isNotBlank(baseFolder))
		{
			String sdkFolder = baseFolder;
			int i = 1;

			// find a folder name that does not exist yet
			while (FileUtils.directoryExists(sdkFolder) == true)
			{
				++i;
				sdkFolder = baseFolder + i;
			}
			txtLocation.setText(sdkFolder);
		}
	}


	@Override
	public String getPageTitle()
	{
		return getString("Android_SDK_Install_Wizard_Unzip_Target_Page_Title");
	}


	@Override
	public String getPageSubtitle()
	{
		return getString("Android_SDK_Install_Wizard_Unzip_Target_Page_Subtitle");
	}


	@Override
	protected boolean onNextButtonClick()
	{
		// Unzip the tools to the target folder
		save();
		// The flag is set and the wizard notified before the worker starts, so Next stays disabled
		// for the whole unzip.
		mUnzipping = true;
		notifyPageContentsChanged();
		showProgressBar();
		FileUnzipper unzipper = new FileUnzipper(AndroidSdkUnzipTargetPage.this);
		unzipper.execute();

		// Returning false keeps the wizard on this page; done moves to the next page once the
		// unzip succeeds.
		return false;
	}


	/**
	 * Show this page if we have not unzipped yet
	 */
	@Override
	public boolean isPageShown()
	{
		return !mAndroidSdkInfo.isUnzipped();
	}


	@Override
	public boolean canNext()
	{
		return !mUnzipping;
	}


	/**
	 * Unzip SwingWorker
	 */
	private class FileUnzipper extends SwingWorker<String, Void>
	{
		JPanel mPanel;
		/**
		 * Written in doInBackground and read in done, which SwingWorker runs after the background
		 * work has finished.
		 */
		boolean mSuccess = false;


		public FileUnzipper(JPanel panel)
		{
			mPanel = panel;
		}


		@Override
		public String doInBackground()
		{
			String unzipDir = mAndroidSdkInfo.getToolsUnzipFolder();
			FileUtils.makeDirectories(unzipDir);

			mSuccess = ZipUtils
					.unZipFileToDir(mAndroidSdkInfo.getToolsZipFilename(), unzipDir);

			// See if it is the actual tools folder.
			// If they chose a parent folder, the sub folder might actually be found
			if (mSuccess)
			{
				AndroidSdkStatusHelper helper = new AndroidSdkStatusHelper(getSettings());
				String sdkDir = helper.validateSdkFolder(AndroidSdkUnzipTargetPage.this, unzipDir);
				if (sdkDir != null)
				{
					txtLocation.setText(sdkDir);
					mAndroidSdkInfo.setAndroidSdkFolder(sdkDir);
				}
			}
			return null;
		}


		@Override
		public void done()
		{
			// done runs on the event dispatch thread after doInBackground returns; the flag is
			// cleared first so canNext is true again whichever branch follows.
			mUnzipping = false;
			if (mSuccess)
				moveToNextPage();
			else
			{
				// otherwise stay on this page
				hideProgressBar();
				notifyPageContentsChanged();
			}
		}
	}
}
