/*
 * Wizard page asking whether the downloaded SDK archive still has to be unzipped; it is shown only
 * after a download. The first radio button starts selected. save stores whether the second one is
 * chosen as the unzipped flag in AndroidSdkInfo. The unzip target and location pages read that
 * flag in isPageShown to decide which of them appears.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Wizard page for the Android SDK installation
 */
public class AndroidSdkUnzipPage extends BaseWizardPage
{
	private final AndroidSdkInfo mAndroidSdkInfo;
	/**
	 * Only the second button is kept as a field, since both share a ButtonGroup and its state
	 * alone decides the flag.
	 */
	private final JRadioButton radUnzipNo;


	/**
	 * Constructor
	 * 
	 * @param settings Application settings
	 * @param androidSdkInfo Info about the Android SDK Download and Unzip
	 */
	public AndroidSdkUnzipPage(Settings settings, AndroidSdkInfo androidSdkInfo)
	{
		super(settings);

		mAndroidSdkInfo = androidSdkInfo;

		FormLayout layout = new FormLayout(
				"12dlu, " + // 1
				"12dlu, " + // 2
				"30dlu:grow, " + // 3
				"12dlu", // 4
				"18dlu, " + // 1
				"pref, " + // 2
				"10dlu, " + // 3
				"15dlu, " + // 4
				"8dlu, " + // 5
				"15dlu"); // 6
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Android_SDK_Install_Unzip_Info"));
		add(lbl, "2, 2, 2, 1");

		ButtonGroup btnGroup = new ButtonGroup();

		JRadioButton radUnzipYes = new JRadioButton(getString("Android_SDK_Install_Unzip_Yes"),
				true);
		btnGroup.add(radUnzipYes);
		add(radUnzipYes, "3, 4, 1, 1");

		radUnzipNo = new JRadioButton(getString("Android_SDK_Install_Unzip_No"), false);
		btnGroup.add(radUnzipNo);
		add(radUnzipNo, "3, 6, 1, 1");
	}


	@Override
	public void save()
	{
		mAndroidSdkInfo.setUnzipped(radUnzipNo.isSelected());
	}


	@Override
	public void initialise()
	{
	}


	@Override
	public String getPageTitle()
	{
		return getString("Android_SDK_Install_Wizard_Unzip_Page_Title");
	}


	@Override
	public String getPageSubtitle()
	{
		return getString("Android_SDK_Install_Wizard_Unzip_Page_Subtitle");
	}


	@Override
	protected boolean onNextButtonClick()
	{
		// Saving on Next makes the flag available to the isPageShown checks of the pages that
		// follow.
		save();
		return true;
	}


	@Override
	public boolean isPageShown()
	{
		return mAndroidSdkInfo.isDownloaded();
	}
}
