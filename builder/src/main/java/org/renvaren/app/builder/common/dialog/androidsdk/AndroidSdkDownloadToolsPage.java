/*
 * Asks, with two radio buttons in one group, whether the SDK tools have already been downloaded,
 * and records the answer in the shared AndroidSdkInfo when Next is pressed. The option for a
 * download that has not yet happened is preselected.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class AndroidSdkDownloadToolsPage extends BaseWizardPage {
	private final JRadioButton radDownloaded;
	private final AndroidSdkInfo mAndroidSdkInfo;

	public AndroidSdkDownloadToolsPage(Settings settings, AndroidSdkInfo androidSdkInfo) {
		super(settings);

		mAndroidSdkInfo = androidSdkInfo;

		FormLayout layout = new FormLayout(
			"12dlu, 12dlu, 30dlu:grow, 12dlu",
			"18dlu, pref, 10dlu, 15dlu, 8dlu, 15dlu");
		setLayout(layout);

		JLabel lbl = buildMultiLineLabel(getString("Android_SDK_Install_Download_Tools_Info"));
		add(lbl, "2, 2, 2, 1");

		ButtonGroup btnGroup = new ButtonGroup();
		// Preselected, so leaving the page unchanged records downloaded as false.
		JRadioButton radNotDownloaded = new JRadioButton(getString("Android_SDK_Install_Download_Tools_Yes"), true);
		btnGroup.add(radNotDownloaded);
		add(radNotDownloaded, "3, 4, 1, 1");

		radDownloaded = new JRadioButton(getString("Android_SDK_Install_Download_Tools_No"), false);
		btnGroup.add(radDownloaded);
		add(radDownloaded, "3, 6, 1, 1");
	}

	@Override
	public void save() {
		// Choosing the not-downloaded option also clears the unzipped flag, while choosing the
		// downloaded option leaves it as it was, true by default.
		mAndroidSdkInfo.setDownloaded(radDownloaded.isSelected());
		if (!radDownloaded.isSelected()) {
			mAndroidSdkInfo.setUnzipped(false);
		}
	}

	@Override
	public String getPageTitle() {
		return getString("Android_SDK_Install_Wizard_Download_Tools_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Android_SDK_Install_Wizard_Download_Tools_Page_Subtitle");
	}

	@Override
	protected boolean onNextButtonClick() {
		// Saves before returning true, so the shared flags are set before the wizard decides which
		// pages follow.
		save();
		return true;
	}
}
