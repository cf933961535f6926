/*
 * Runs the download and install of the Android SDK packages as one wizard page, shown only when
 * the SDK folder lacks build tools, usable build tools, platform tools or available platforms.
 * Pressing the button calls startDownload, which swaps the intro widgets for progress widgets and
 * starts a FileDownloader worker. The worker calls the installer's runPackagesOnly off the event
 * thread. The installer's listener publishes download progress out of 1000, or the INSTALLING
 * marker, and process turns the latest value into bar and label updates. When the work ends, done
 * either advances the wizard or shows a warning and restores the intro view. Next is never
 * enabled, so the page leaves forward only through moveToNextPage.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AndroidSdkDownloadPackagesPage extends BaseWizardPage {
	/**
	 * Shared wizard state; only the SDK folder is read here, both for the shown check and by the
	 * installer.
	 */
	private final AndroidSdkInfo mAndroidSdkInfo;

	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JPanel pnlButtonPanel;
	private final JLabel lblInfo;
	private final LinkLabel lblTerms;
	private final JLabel mProgressFileSize;
	/**
	 * Null until the button is first pressed, and replaced on each new start, because a
	 * SwingWorker can only be executed once.
	 */
	private FileDownloader mDownloader;

	// Progress value published while a package is being installed
	private static final int INSTALLING = -1;

	public AndroidSdkDownloadPackagesPage(Settings settings, AndroidSdkInfo androidSdkInfo) {
		super(settings);
		mAndroidSdkInfo = androidSdkInfo;

		// The intro widgets and the progress widgets are placed in the same cells (2,2), (2,4) and
		// (2,6), and visibility decides which set is seen.
		FormLayout layout = new FormLayout(
			"12dlu, 10dlu:grow, 12dlu",
			"18dlu, pref, 8dlu, pref, 10dlu, 20dlu");
		setLayout(layout);

		String downloadMessage = String.format(getString("Android_SDK_Install_Wizard_Download_Packages_Info"), 113);
		lblInfo = buildMultiLineLabel(downloadMessage);
		add(lblInfo, "2, 2, 1, 1");

		lblTerms = new LinkLabel(getString("Android_SDK_Install_Wizard_Download_Terms"));
		add(lblTerms, "2, 4, 1, 1");
		lblTerms.setListener((e) -> FileUtils.viewWebsite("https://developer.android.com/studio/terms"));

		pnlButtonPanel = new JPanel();
		add(pnlButtonPanel, "2, 6, 1, 1");

		JButton btnDownload = new JButton(getString("Android_SDK_Install_Wizard_Download_Packages_Button"));
		pnlButtonPanel.add(btnDownload);
		btnDownload.addActionListener(e -> startDownload());

		mProgressLabel = buildLabel("");
		// Shares cell 2,2 with lblInfo; startDownload and resetDownload toggle which one is
		// visible.
		add(mProgressLabel, "2, 2, 1, 1");

		mProgressFileSize = buildLabel("");
		add(mProgressFileSize, "2, 4, 1, 1");

		// The range 0..1000 matches the listener's progressOutOf1000, so a published 250 draws the
		// bar a quarter full and paints 25%.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		// This changes the look-and-feel default, so progress bars created later anywhere in the
		// application also pick up this colour.
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");
		mProgressBar.setVisible(false);
	}

	/**
	 * Hides the intro and button, shows the progress widgets, then starts a fresh worker; the old
	 * worker, if any, is simply dropped.
	 */
	private void startDownload() {
		lblInfo.setVisible(false);
		lblTerms.setVisible(false);
		pnlButtonPanel.setVisible(false);
		mProgressBar.setVisible(true);
		mProgressLabel.setVisible(true);
		mProgressFileSize.setVisible(true);
		mDownloader = new FileDownloader();
		mDownloader.execute();
	}

	/**
	 * Inverse of startDownload; used on initialise and after a failed run so the user can press
	 * the button again.
	 */
	private void resetDownload() {
		lblInfo.setVisible(true);
		lblTerms.setVisible(true);
		pnlButtonPanel.setVisible(true);
		mProgressBar.setVisible(false);
		mProgressLabel.setVisible(false);
		mProgressFileSize.setVisible(false);
	}

	@Override
	public void initialise() {
		resetDownload();
	}

	@Override
	public String getPageTitle() {
		return getString("Android_SDK_Install_Wizard_Download_Packages_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Android_SDK_Install_Wizard_Download_Packages_Page_Subtitle");
	}

	@Override
	protected boolean onCancelButtonClick() {
		// Stays null if the user never started a download. The installer is told to stop first,
		// then the worker is cancelled with interrupt; a cancelled worker's done does nothing.
		if (mDownloader != null) {
			mDownloader.cancelInstall();
			mDownloader.cancel(true);
		}

		return true;
	}

	@Override
	protected boolean onNextButtonClick() {
		// Should not allow forward from this page.
		return false;
	}

	@Override
	public boolean canNext() {
		// Next stays disabled even after success, because done moves the wizard on by itself.
		return false;
	}

	@Override
	public boolean isPageShown() {
		return needToDownloadPackages();
	}

	private boolean needToDownloadPackages() {
		BuildEnvironment build = getSettings().getBuildEnv();
		// A missing folder is passed on as an empty string rather than null to each
		// BuildEnvironment check.
		String sdkDir = StringUtils.nullToEmpty(mAndroidSdkInfo.getAndroidSdkFolder());
		// Any single failing check is enough to show the page; all four must pass for it to be
		// skipped.
		return !build.hasAndroidBuildTools(sdkDir)
				|| !build.hasUsableBuildTools(sdkDir)
				|| !build.hasAndroidPlatformTools(sdkDir)
				|| !build.hasAvailablePlatforms(sdkDir);
	}

	private class FileDownloader extends SwingWorker<Void, Integer> {
		private final AndroidSdkDownloadInstaller mInstaller;
		/**
		 * Written by the listener on the worker thread and read by process on the event thread.
		 */
		private long mTotalBytes = 0;
		private String mCurrentPackage = "";
		private String mInstallerErrorMessage = null;

		public FileDownloader() {
			mInstaller = new AndroidSdkDownloadInstaller(mAndroidSdkInfo, new AndroidSdkDownloadInstaller.ProgressListener() {
				@Override
				public void onDownloadProgress(String packageName, int progressOutOf1000, long totalBytes) {
					mTotalBytes = totalBytes;
					mCurrentPackage = packageName;
					// Each call queues one value; process may then receive several of them
					// together.
					publish(progressOutOf1000);
				}
				@Override
				public void onInstalling(String packageName) {
					mCurrentPackage = packageName;
					publish(INSTALLING);
				}
				@Override
				public void onSuccess() {
				}
				@Override
				public void onError(String errorMessage) {
					// Only recorded here; done reads it after the background work has returned.
					mInstallerErrorMessage = errorMessage;
				}
			});
		}

		public void cancelInstall() {
			mInstaller.cancel();
		}

		@Override
		public Void doInBackground() {
			// Blocks until the installer finishes; success or failure is reported through the
			// listener, not through the return value.
			mInstaller.runPackagesOnly();
			return null;
		}

		@Override
		protected void process(List<Integer> chunks) {
			// Only the newest value matters, because publish can batch values; chunks of 120, 340
			// and 560 put the bar at 560.
			final int last = chunks.get(chunks.size() - 1);
			if (last == INSTALLING) {
				mProgressBar.setIndeterminate(true);
				// An empty string blanks the bar's text while it is indeterminate; setString(null)
				// in the other branch restores the default percentage text.
				mProgressBar.setString("");
				mProgressLabel.setText(String.format(getString("Android_SDK_Install_Wizard_Installing"), mCurrentPackage));
			} else {
				mProgressBar.setIndeterminate(false);
				mProgressBar.setString(null);
				mProgressBar.setValue(last);
				mProgressLabel.setText(String.format(getString("Android_SDK_Install_Wizard_Downloading"), mCurrentPackage));

				// The size line is updated only once a positive total is known; until then it
				// keeps its earlier text.
				if (mTotalBytes > 0) {
					mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(mTotalBytes));
				}
			}
		}

		@Override
		public void done() {
			// Success needs both an uncancelled worker and no reported error. A cancelled worker
			// matches neither branch and leaves the page untouched.
			if (!isCancelled() && mInstallerErrorMessage == null) {
				moveToNextPage();
			} else if (!isCancelled()) {
				String msg = (mInstallerErrorMessage != null ?
						mInstallerErrorMessage :
						getString("Android_SDK_Install_Wizard_Downloading_File_Not_Found"));
				showWarningMessage(msg);
				resetDownload();
			}
		}
	}
}
