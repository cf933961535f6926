/*
 * Wizard page that runs the JDK download and unzip on a SwingWorker and shows their progress in a
 * status label, a file-size label and a progress bar. initialise starts a FileDownloader. Its
 * listener passes installer callbacks through publish, so process updates the widgets on the event
 * thread. done moves to the next page once the shared JdkInstallInfo is marked downloaded, or
 * otherwise shows a warning. Cancelling stops both the installer's read loop and the worker. Next
 * stays disabled until the download succeeds, and after that the page reports itself as not shown.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import com.jgoodies.forms.layout.FormLayout;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class JdkDownloadProgressPage extends BaseWizardPage {
 	private final JdkInstallInfo mJdkInstallInfo;
	private final JLabel mProgressLabel;
	private final JLabel mProgressFileSize;
	private final JProgressBar mProgressBar;
    private FileDownloader mDownloader;
    /**
     * Sentinel published instead of a progress value to switch the bar to indeterminate mode. It
     * cannot clash with real progress, which JdkDownloadInstaller computes as 0 or higher.
     */
    private static final int UNZIPPING = -1;
	
    public JdkDownloadProgressPage(Settings settings, JdkInstallInfo jdkInstallInfo) {
        super(settings);

        mJdkInstallInfo = jdkInstallInfo;
        
		FormLayout layout = new FormLayout(
			    "12dlu, 10dlu:grow, 12dlu", // columns
			    "18dlu, 15dlu, 6dlu, 15dlu, 6dlu, 20dlu"); // rows
		
		setLayout(layout);

		mProgressLabel = buildLabel("");
    	add(mProgressLabel, "2, 2, 1, 1");
 
		mProgressFileSize = buildLabel("");
    	add(mProgressFileSize, "2, 4, 1, 1");
    	
    	// The range 0..1000 matches the progressOutOf1000 values sent by JdkDownloadInstaller, so
    	// a published value of 500 fills half the bar.
    	mProgressBar = new JProgressBar(0, 1000);
    	mProgressBar.setStringPainted(true);
    	mProgressBar.setForeground(settings.getProgramColor());    // override the default LF color
    	UIManager.put("ProgressBar.foreground", settings.getProgramColor()); //$NON-NLS-1$
		add(mProgressBar, "2, 6, 1, 1");
    }

    /**
     * Start the download
     */
    private void startDownload() {
    	mProgressBar.setVisible(true);
    	mProgressLabel.setVisible(true);
    	mProgressFileSize.setVisible(true);

        mDownloader = new FileDownloader();
        mDownloader.execute();
             
    }

	@Override
	public void initialise() {
		// The download is tied to initialise and needs no button press.
		startDownload();
	}
	@Override
	public String getPageTitle() {
		return getString("JDK_Install_Wizard_Download_Progress_Page_Title"); //$NON-NLS-1$
	}
	@Override
	public String getPageSubtitle() {
		return getString("JDK_Install_Wizard_Download_Progress_Page_Subtitle"); //$NON-NLS-1$
	}
	
    @Override
	protected boolean onCancelButtonClick() {
		// mDownloader is null if the page was never initialised. cancelInstall sets the installer
		// flag that its read loop checks between 1024-byte chunks, and cancel(true) also
		// interrupts the worker thread. done then sees isCancelled and shows no warning.
		if (mDownloader != null) {
			mDownloader.cancelInstall();
			mDownloader.cancel(true);
		}
    	return true;
    }
    
	@Override
	protected boolean onNextButtonClick() {
		// Next is not handled here. The page moves on from done() through moveToNextPage after a
		// successful install.
		return false;
	}
	
	@Override
	public boolean canNext() {
		return mJdkInstallInfo.isDownloaded();
	}

	@Override
	public boolean isPageShown() {
	  // Uses the same downloaded flag as canNext, so once the install succeeds the page is
	  // reported as hidden.
	  return ! mJdkInstallInfo.isDownloaded();
	}
	
    /**
     * Runs the blocking installer off the event thread. Each published Integer is either a
     * download progress value or UNZIPPING.
     */
    private class FileDownloader extends SwingWorker<Void, Integer> {

    	private JdkDownloadInstaller mInstaller;
    	/**
    	 * Written by the listener on the worker thread and read in process. It stays 0 when the
    	 * server reports no content length, and the size label then stays unchanged.
    	 */
    	private long mTotalBytes = 0;
    	private String mInstallerErrorMessage = null;
    	
        public FileDownloader() {
        	// Set before execute, so the label already reads downloading before the first chunk
        	// arrives.
        	mProgressLabel.setText(getString("JDK_Install_Wizard_Downloading")); //$NON-NLS-1$
        	mInstaller = new JdkDownloadInstaller(mJdkInstallInfo,  new JdkDownloadInstaller.ProgressListener() {

				@Override
				public void onDownloadProgress(int progressOutOf1000, long totalBytes) {
					mTotalBytes = totalBytes;
					publish(progressOutOf1000);
				}

				@Override
				public void onUnzipping() {
					publish(UNZIPPING);
				}

				// Success is detected in done() through isDownloaded, which run sets before it
				// calls onSuccess.
				@Override
				public void onSuccess() {
					// handled in done()
				}

				@Override
				public void onError(String errorMessage) {
					// Only the message is stored here. done() shows it, or falls back to a
					// localised not-found text when it is null.
					mInstallerErrorMessage = errorMessage;
					// handled in done()
				}
        	});
        }
  
        public void cancelInstall() {
        	if (mInstaller != null) {
        		mInstaller.cancel();
        	}
        }
        
        @Override
        public Void doInBackground() {
        	mInstaller.run();
            return null;
         }
        
        @Override
        protected void process(List<Integer> chunks) {
            // SwingWorker can merge several publish calls into one chunks list, so only the newest
            // value is applied and the earlier ones are stale.
            int lastChunk = chunks.get(chunks.size() - 1);
            if (lastChunk == UNZIPPING) {
            	// unzipping
            	mProgressBar.setIndeterminate(true); // for unknown progress for unzipping
            	mProgressBar.setString(""); //$NON-NLS-1$
            	mProgressLabel.setText(getString("JDK_Install_Wizard_Unizipping")); //$NON-NLS-1$
            }
            else {
                mProgressBar.setValue(lastChunk);
                mProgressLabel.setText(getString("JDK_Install_Wizard_Downloading")); //$NON-NLS-1$
                // Skips the size text when the total is unknown, so the label is not set to zero
                // bytes.
                if (mTotalBytes > 0) {
                	mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(mTotalBytes)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        @Override
        public void done() {
            // done runs on the event thread after run returns or the worker is cancelled.
            // isDownloaded is true only if download, unzip and folder resolution all finished
            // without a cancel.
            if (mJdkInstallInfo.isDownloaded()) {
            	moveToNextPage();
            	
            } else if (!isCancelled()) {
            	// the download was not successful and this wasn't caused by the user cancelling,
            	// so show a warning message
            	String msg = mInstallerErrorMessage != null ? mInstallerErrorMessage : getString("JDK_Install_Wizard_Downloading_File_Not_Found"); //$NON-NLS-1$
            	showWarningMessage(msg);
        	}
        }
    }
}
