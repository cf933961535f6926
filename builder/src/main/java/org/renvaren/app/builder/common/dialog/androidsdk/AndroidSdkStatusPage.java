/*
 * Wizard page that shows which Android SDK packages were found in the folder recorded in
 * AndroidSdkInfo. Each package row pairs a name label with a version label. initialise builds an
 * AndroidSdkStatusHelper for the current folder and lets it set the text and colour of the four
 * version labels. Next always proceeds, and canCancel returns false.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Wizard page for the Android SDK installation
 */
public class AndroidSdkStatusPage extends BaseWizardPage
{
	private final AndroidSdkInfo mAndroidSdkInfo;
	private final JLabel mToolsVersion;
	private final JLabel mBuildToolsVersion;
	private final JLabel mPlatformToolsVersion;
	private final JLabel mPlatformApiVersion;


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 * @param androidSdkInfo Info about the Android SDK Download and Unzip
	 */
	public AndroidSdkStatusPage(Settings settings, AndroidSdkInfo androidSdkInfo)
	{
		super(settings);

		mAndroidSdkInfo = androidSdkInfo;

		FormLayout layout = new FormLayout(
				"12dlu, " + // 1
				"12dlu, " + // 2
				"90dlu, " + // 3
				"90dlu, " + // 4
				"0dlu:grow, " + // 5
				"12dlu", // 6
				"18dlu, " + // 1
				"pref, " + // 2
				"8dlu, " + // 3
				"12dlu, " + // 4
				"3dlu, " + // 5
				"12dlu, " + // 6
				"3dlu, " + // 7
				"12dlu, " + // 8
				"3dlu, " + // 9
				"12dlu"); // 10
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Android_SDK_Install_Wizard_Status_Info"));
		add(lbl, "2, 2, 4, 1");

		lbl = buildLabel(getString("Settings_Tools"));
		add(lbl, "3, 4, 1, 1");

		mToolsVersion = buildLabel("");
		add(mToolsVersion, "4, 4, 1, 1");

		lbl = buildLabel(getString("Settings_Build_Tools"));
		add(lbl, "3, 6, 1, 1");

		mBuildToolsVersion = buildLabel("");
		add(mBuildToolsVersion, "4, 6, 1, 1");

		lbl = buildLabel(getString("Settings_Platform_Tools"));
		add(lbl, "3, 8, 1, 1");

		mPlatformToolsVersion = buildLabel("");
		add(mPlatformToolsVersion, "4, 8, 1, 1");

		lbl = buildLabel(getString("Settings_Platform_Api"));
		add(lbl, "3, 10, 1, 1");

		mPlatformApiVersion = buildLabel("");
		// The API label spans columns 4 to 6, so its text can run into the growing column 5.
		add(mPlatformApiVersion, "4, 10, 3, 1");
	}


	@Override
	public void initialise()
	{
		// The labels are filled here and not in the constructor because the SDK folder is known
		// only after earlier pages have saved it into AndroidSdkInfo.
		updateAndroidSdkPackageVersions();
	}


	/**
	 * Verify and update the UI for the Android SDK package versions
	 */
	private void updateAndroidSdkPackageVersions()
	{
		// A fresh helper per refresh picks up whatever folder AndroidSdkInfo holds at this moment.
		AndroidSdkStatusHelper helper = new AndroidSdkStatusHelper(getSettings(),
				mAndroidSdkInfo.getAndroidSdkFolder());

		helper.updateAndroidSdkToolsVersionLabel(mToolsVersion);
		helper.updateAndroidSdkBuildToolsVersionLabel(mBuildToolsVersion);
		helper.updateAndroidSdkPlatformToolsVersionLabel(mPlatformToolsVersion);
		helper.updateAndroidSdkPlatformApiLabel(mPlatformApiVersion);
	}


	@Override
	public String getPageTitle()
	{
		return getString("Android_SDK_Install_Wizard_Status_Page_Title");
	}


	@Override
	public String getPageSubtitle()
	{
		return getString("Android_SDK_Install_Wizard_Status_Page_Subtitle");
	}


	@Override
	protected boolean onNextButtonClick()
	{
		return true;
	}


	@Override
	public boolean canCancel()
	{
		return false;
	}
}
