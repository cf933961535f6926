/*
 * Downloads the Android command-line tools as one wizard page, shown only while the shared
 * AndroidSdkInfo says the tools are not yet downloaded. The download button calls startDownload,
 * which swaps the intro widgets for the progress widgets sharing their cells and runs a
 * FileDownloader worker. The worker calls the installer's runToolsDownloadOnly in the background
 * and publishes byte progress out of 1000. process draws the newest value on the bar. When the
 * work ends, done checks the downloaded flag, then advances or shows a warning and restores the
 * intro view.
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

public class AndroidSdkDownloadProgressPage extends BaseWizardPage {
	private final AndroidSdkInfo mAndroidSdkInfo;

	private final JLabel mProgressLabel;
	private final JProgressBar mProgressBar;
	private final JPanel pnlButtonPanel;
	private final JLabel lblInfo;
	private final LinkLabel lblTerms;
	private final JLabel mProgressFileSize;
	private FileDownloader mDownloader;

	public AndroidSdkDownloadProgressPage(Settings settings, AndroidSdkInfo androidSdkInfo) {
		super(settings);
		mAndroidSdkInfo = androidSdkInfo;

		FormLayout layout = new FormLayout(
			"12dlu, 10dlu:grow, 12dlu",
			"18dlu, pref, 8dlu, pref, 10dlu, 20dlu");
		setLayout(layout);

		// The intro text is filled with the command-line tools file size supplied by
		// BuildEnvironment.
		String downloadMessage = String.format(getString("Android_SDK_Install_Wizard_Download_Progress_Info"), BuildEnvironment.getAndroidCommandLineToolsFileSize());
		lblInfo = buildMultiLineLabel(downloadMessage);
		add(lblInfo, "2, 2, 1, 1");

		lblTerms = new LinkLabel(getString("Android_SDK_Install_Wizard_Download_Terms"));
		add(lblTerms, "2, 4, 1, 1");
		lblTerms.setListener((e) -> FileUtils.viewWebsite("https://developer.android.com/studio/terms"));

		pnlButtonPanel = new JPanel();
		add(pnlButtonPanel, "2, 6, 1, 1");

		JButton btnDownload = new JButton(getString("Android_SDK_Install_Wizard_Download_Button"));
		pnlButtonPanel.add(btnDownload);
		btnDownload.addActionListener(e -> startDownload());

		mProgressLabel = buildLabel("");
		add(mProgressLabel, "2, 2, 1, 1");

		mProgressFileSize = buildLabel("");
		add(mProgressFileSize, "2, 4, 1, 1");

		// Scaled 0..1000 to match progressOutOf1000; unlike the packages page, this bar is never
		// switched to indeterminate.
		mProgressBar = new JProgressBar(0, 1000);
		mProgressBar.setStringPainted(true);
		mProgressBar.setForeground(settings.getProgramColor());
		UIManager.put("ProgressBar.foreground", settings.getProgramColor());
		add(mProgressBar, "2, 6, 1, 1");
		mProgressBar.setVisible(false);
	}

	private void startDownload() {
		lblInfo.setVisible(false);
		lblTerms.setVisible(false);
		pnlButtonPanel.setVisible(false);
		mProgressBar.setVisible(true);
		mProgressLabel.setVisible(true);
		mProgressFileSize.setVisible(true);
		// A new worker per attempt, since a SwingWorker runs only once; its constructor also sets
		// the progress label text.
		mDownloader = new FileDownloader();
		mDownloader.execute();
	}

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
		return getString("Android_SDK_Install_Wizard_Download_Progress_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Android_SDK_Install_Wizard_Download_Progress_Page_Subtitle");
	}

	@Override
	protected boolean onCancelButtonClick() {
		// Null when no download was started; otherwise the installer is stopped before the worker
		// is cancelled with interrupt.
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
		// Next becomes available as soon as the shared downloaded flag is true.
		return mAndroidSdkInfo.isDownloaded();
	}

	@Override
	public boolean isPageShown() {
		// Uses the same flag as canNext, so once the tools count as downloaded this page is
		// skipped.
		return !mAndroidSdkInfo.isDownloaded();
	}

	private class FileDownloader extends SwingWorker<Void, Integer> {
		private final AndroidSdkDownloadInstaller mInstaller;
		private long mTotalBytes = 0;
		private String mInstallerErrorMessage = null;

		public FileDownloader() {
			// The label is set once, here, and never changed during the download.
			mProgressLabel.setText(getString("Android_SDK_Install_Wizard_Downloading_Command_Line_Tools"));
			mInstaller = new AndroidSdkDownloadInstaller(mAndroidSdkInfo, new AndroidSdkDownloadInstaller.ProgressListener() {
				@Override
				public void onDownloadProgress(String packageName, int progressOutOf1000, long totalBytes) {
					mTotalBytes = totalBytes;
					publish(progressOutOf1000);
				}
				// Install events are ignored; this page shows only byte progress.
				@Override
				public void onInstalling(String packageName) {
				}
				@Override
				public void onSuccess() {
				}
				@Override
				public void onError(String errorMessage) {
					mInstallerErrorMessage = errorMessage;
				}
			});
		}

		public void cancelInstall() {
			mInstaller.cancel();
		}

		@Override
		public Void doInBackground() {
			mInstaller.runToolsDownloadOnly();
			return null;
		}

		@Override
		protected void process(List<Integer> chunks) {
			// Uses only the last of a batch of published values; for chunks 300 and 450 the bar
			// shows 450.
			final int last = chunks.get(chunks.size() - 1);
			mProgressBar.setValue(last);
			// The file size line updates only when a positive total has been reported.
			if (mTotalBytes > 0) {
				mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(mTotalBytes));
			}
		}

		@Override
		public void done() {
			// The outcome is read from the shared flag, not from the worker's state, so a
			// cancelled worker still advances if the flag is already true.
			if (mAndroidSdkInfo.isDownloaded()) {
				moveToNextPage();
			} else if (!isCancelled()) {
				// When the flag is false and the installer reported no message, a generic
				// file-not-found text is shown instead.
				String msg = (mInstallerErrorMessage != null ?
						mInstallerErrorMessage :
						getString("Android_SDK_Install_Wizard_Downloading_File_Not_Found"));
				showWarningMessage(msg);
				resetDownload();
			}
		}
	}
}
