/*
 * Builds the Android SDK install wizard as one dialog whose pages all share a single
 * AndroidSdkInfo. With forceDownload, both flags are cleared and the four question and location
 * pages are not added, so the wizard begins at the command-line tools download page. Otherwise the
 * tools page's answer, stored in the shared info, decides through each page's isPageShown which
 * later pages appear. goNext closes the dialog with success on the final page, after which the
 * caller reads the chosen SDK folder through getAndroidSdkFolder.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;

public class AndroidSdkInstallWizard extends BaseWizardDialog {
	private final AndroidSdkInfo mAndroidSdkInfo;
	private boolean mForceDownload = false;

	private static final String PANEL_UNZIPPED = "Page.Unzipped";
	private static final String PANEL_UNZIPPED_LOCATION = "Page.Unzipped.Location";
	private static final String PANEL_ZIPFILE_LOCATION = "Page.ZipFile.Location";
	private static final String PANEL_UNZIPPED_TARGET = "Page.Unzipped.Target";
	private static final String PANEL_DOWNLOAD_TOOLS = "Page.Download.Tools";
	private static final String PANEL_DOWNLOAD_TOOLS_PROGRESS = "Page.Download.Tools.Progress";
	private static final String PANEL_DOWNLOAD_PACKAGES = "Page.Download.Packages";
	private static final String PANEL_STATUS = "Page.Status";

	public AndroidSdkInstallWizard(Window parent, Settings settings, boolean forceDownload) {
		super(parent, StringManager.INSTANCE.getString("Android_SDK_Install_Wizard"), settings);

		setSettings(settings);
		mAndroidSdkInfo = new AndroidSdkInfo();
		// If we have to download the Android SDK, then don't show any of the extraction pages.
		if (forceDownload) {
			// Clearing both flags makes the download progress page show, since its isPageShown
			// tests the downloaded flag.
			mAndroidSdkInfo.setDownloaded(false);
			mAndroidSdkInfo.setUnzipped(false);
			mForceDownload = true;
		}

		final DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
		// Dialog units are converted for this window and then floored, so if 250 vertical units
		// come to 280 pixels the height is still 300.
		int height = Math.max(300, unitConverter.dialogUnitYAsPixel(250, this));
		int width = Math.max(600, unitConverter.dialogUnitXAsPixel(380, this));
		setSize(width, height);

		setLocationRelativeTo(parent);

		// Pages must be added before showFirstPage, which needs them in place.
		addPages();
		showFirstPage();
	}

	protected void addPages() {
		// The following pages are only shown when the download is not forced.
		if (!mForceDownload) {
			AndroidSdkDownloadToolsPage pageDownloaded = new AndroidSdkDownloadToolsPage(getSettings(), mAndroidSdkInfo);
			addPage(pageDownloaded, PANEL_DOWNLOAD_TOOLS);

			AndroidSdkUnzipPage pageUnzipped = new AndroidSdkUnzipPage(getSettings(), mAndroidSdkInfo);
			addPage(pageUnzipped, PANEL_UNZIPPED);

			AndroidSdkLocationPage pageUnzippedLocation = new AndroidSdkLocationPage(getSettings(), mAndroidSdkInfo);
			addPage(pageUnzippedLocation, PANEL_UNZIPPED_LOCATION);

			AndroidSdkZipFileLocationPage pageZipFileLocation = new AndroidSdkZipFileLocationPage(getSettings(), mAndroidSdkInfo);
			addPage(pageZipFileLocation, PANEL_ZIPFILE_LOCATION);
		}

		// This page and the three after it are added in both modes, after any question pages.
		AndroidSdkDownloadProgressPage pageDownloadTools = new AndroidSdkDownloadProgressPage(getSettings(), mAndroidSdkInfo);
		addPage(pageDownloadTools, PANEL_DOWNLOAD_TOOLS_PROGRESS);

		AndroidSdkUnzipTargetPage pageUnzippedTarget = new AndroidSdkUnzipTargetPage(getSettings(), mAndroidSdkInfo);
		addPage(pageUnzippedTarget, PANEL_UNZIPPED_TARGET);

		AndroidSdkDownloadPackagesPage pageDownloadPackages = new AndroidSdkDownloadPackagesPage(getSettings(), mAndroidSdkInfo);
		addPage(pageDownloadPackages, PANEL_DOWNLOAD_PACKAGES);

		AndroidSdkStatusPage pageStatus = new AndroidSdkStatusPage(getSettings(), mAndroidSdkInfo);
		addPage(pageStatus, PANEL_STATUS);
	}

	@Override
	protected void goNext() {
		// On the last page the result is marked successful and the dialog is only hidden, so the
		// object stays usable for getAndroidSdkFolder.
		if (isFinalPage()) {
			this.setSuccessful(true);
			this.setVisible(false);
		} else {
			showNextPage();
		}
	}

	@Override
	protected void cancel() {
		super.cancel();
	}

	/**
	 * Returns whatever folder the pages stored in the shared info, or null if none was ever set.
	 */
	public String getAndroidSdkFolder() {
		return mAndroidSdkInfo.getAndroidSdkFolder();
	}
}
