package org.renvaren.app.builder.common.dialog.androidsdk;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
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

/**
 * Wizard page containing a progress bar showing the download progress of the
 * Android SDK command line tools.
 */
public class AndroidSdkDownloadProgressPage extends BaseWizardPage
{
    /**
     * The info label, terms link and download button share grid cells with the progress widgets;
     * only one group is visible at a time.
     */
    private final AndroidSdkInfo mAndroidSdkInfo;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private final JPanel pnlButtonPanel;
    private final JLabel lblInfo;
    private final LinkLabel lblTerms;
    private final JLabel mProgressFileSize;
    /**
     * Null until the first download starts, so cancel handling must test it first.
     */
    private FileDownloader mDownloader;

    /**
     * Constructor for the page.
     *
     * @param settings the application settings
     * @param info the model of the information about the remote repository
     */
    public AndroidSdkDownloadProgressPage(Settings settings, AndroidSdkInfo info)
    {
        super(settings);

        mAndroidSdkInfo = info;

        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",                 // columns
                "18dlu, pref, 8dlu, pref, 10dlu, 20dlu");   // rows
        setLayout(layout);

        // Unlike the packages page, the size in the info text comes from the build environment.
        String downloadMessage = StringUtils.format(getString("Android_SDK_Install_Wizard_Download_Progress_Info"), BuildEnvironment.getAndroidCommandLineToolsFileSize());
        lblInfo = buildMultiLineLabel(downloadMessage);
        add(lblInfo, "2, 2, 1, 1");

        lblTerms = new LinkLabel(getString("Android_SDK_Install_Wizard_Download_Terms"));
        add(lblTerms, "2, 4, 1, 1");
        lblTerms.setListener(e ->
        {
            FileUtils.viewWebsite("https://developer.android.com/studio/terms");
        });

        pnlButtonPanel = new JPanel();
        add(pnlButtonPanel, "2, 6, 1, 1");

        JButton btnDownload = new JButton(getString("Android_SDK_Install_Wizard_Download_Button"));
        pnlButtonPanel.add(btnDownload);
        btnDownload.addActionListener((ActionEvent ev) ->
        {
            startDownload();
        });

        mProgressLabel = buildLabel("");
        add(mProgressLabel, "2, 2, 1, 1");

        mProgressFileSize = buildLabel("");
        add(mProgressFileSize, "2, 4, 1, 1");

        // The range 0 to 1000 matches the progressOutOf1000 values from the installer; for example
        // 250 shows a quarter-filled bar.
        mProgressBar = new JProgressBar(0, 1000);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());
        // This changes the look-and-feel default for every progress bar created afterwards, not
        // just this one.
        UIManager.put("ProgressBar.foreground", settings.getProgramColor());
        add(mProgressBar, "2, 6, 1, 1");
        mProgressBar.setVisible(false);
    }

    /**
     * A new worker is created for each attempt because a SwingWorker can run only once.
     */
    private void startDownload()
    {
        lblInfo.setVisible(false);
        lblTerms.setVisible(false);
        pnlButtonPanel.setVisible(false);
        mProgressBar.setVisible(true);
        mProgressLabel.setVisible(true);
        mProgressFileSize.setVisible(true);
        mDownloader = new FileDownloader();
        mDownloader.execute();
    }

    private void resetDownload()
    {
        lblInfo.setVisible(true);
        lblTerms.setVisible(true);
        pnlButtonPanel.setVisible(true);
        mProgressBar.setVisible(false);
        mProgressLabel.setVisible(false);
        mProgressFileSize.setVisible(false);
    }

    /**
     * Called to indicate that the wizard is starting to be displayed in the
     * dialog.
     */
    public void initialise()
    {
        resetDownload();
    }

    /*------------------------------------------------------------------------
        Page Information Methods
    ------------------------------------------------------------------------*/

    /**
     * Called to get the title text for the page.
     */
    public String getPageTitle()
    {
        return getString("Android_SDK_Install_Wizard_Download_Progress_Page_Title");
    }

    /**
     * Called to get the subtitle text for the page.
     */
    public String getPageSubtitle()
    {
        return getString("Android_SDK_Install_Wizard_Download_Progress_Page_Subtitle");
    }

    /*------------------------------------------------------------------------
        Events
    ------------------------------------------------------------------------*/

    /**
     * Called before the wizard is canceled.  A true is returned if the wizard
     * can be canceled.
     */
    protected boolean onCancelButtonClick()
    {
        // cancelInstall stops the installer's own work, while cancel(true) marks the worker
        // cancelled and interrupts its thread.
        if (mDownloader != null)
        {
            mDownloader.cancelInstall();
            mDownloader.cancel(true);
        }

        return true;
    }

    /**
     * Called before the wizard moves to the next page.  A true is returned if
     * the wizard can be moved to the next page.
     */
    protected boolean onNextButtonClick()
    {
        return false;
    }

    /*------------------------------------------------------------------------
        Page Methods
    ------------------------------------------------------------------------*/

    /**
     * Called to indicate if the page can move to the next page.
     */
    public boolean canNext()
    {
        // Next is enabled only after the command line tools have been downloaded.
        return mAndroidSdkInfo.isDownloaded();
    }

    /**
     * Called to indicate if this wizard page should be shown.
     */
    public boolean isPageShown()
    {
        return !mAndroidSdkInfo.isDownloaded();
    }

    /*------------------------------------------------------------------------
        FileDownloader Class
    ------------------------------------------------------------------------*/

    /**
     * Helper class to download a file from the Android SDK repository.
     */
    private class FileDownloader extends SwingWorker<Void, Integer>
    {
        private final AndroidSdkDownloadInstaller mInstaller;
        private long mTotalBytes = 0;
        /**
         * Written on the worker thread by the listener and read on the GUI thread in done().
         */
        private String mInstallerErrorMessage = null;

        public FileDownloader()
        {
            // The constructor runs on the GUI thread from startDownload, so setting label text
            // here is allowed.
            mProgressLabel.setText(getString("Android_SDK_Install_Wizard_Downloading_Command_Line_Tools"));
            mInstaller = new AndroidSdkDownloadInstaller(mAndroidSdkInfo, new AndroidSdkDownloadInstaller.ProgressListener()
            {
                @Override
                public void onDownloadProgress(String packageName, int progressOutOf1000, long totalBytes)
                {
                    // Set before publish so process() shows the size belonging to the published
                    // value.
                    mTotalBytes = totalBytes;
                    publish(progressOutOf1000);
                }

                @Override
                public void onInstalling(String packageName)
                {
                }

                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError(String errorMessage)
                {
                    mInstallerErrorMessage = errorMessage;
                }
            });
        }

        /**
         * Notify the download installer that the user has canceled the download.
         */
        public void cancelInstall()
        {
            mInstaller.cancel();
        }

        /**
         * Performs the actual downloading of files.  This method runs on a
         * background thread so it can be long running.
         *
         * @return a result object to return to the main GUI when completed
         */
        @Override
        public Void doInBackground()
        {
            mInstaller.runToolsDownloadOnly();
            return null;
        }

        /**
         * Processes any outstanding progress updates.
         */
        @Override
        protected void process(List<Integer> chunks)
        {
            // Several published values may be coalesced into one call; only the newest is shown.
            int last = chunks.get(chunks.size() - 1);
            mProgressBar.setValue(last);
            if (mTotalBytes > 0)
            {
                mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(mTotalBytes));
            }
        }

        /**
         * Called when the downloading is completed.  This performs on the GUI
         * thread so should finish immediately and not be long running.
         */
        @Override
        public void done()
        {
            // Success is judged by the SDK info state rather than by the absence of an error
            // message, so a run that reports no error but leaves nothing downloaded still shows a
            // warning.
            if (mAndroidSdkInfo.isDownloaded())
            {
                moveToNextPage();
            }
            else
            {
                // After a user cancel the wizard is closing, so no warning is shown.
                if (!isCancelled())
                {
                    // With no installer message, a generic file-not-found text is used.
                    String msg = (mInstallerErrorMessage != null) ? mInstallerErrorMessage : getString("Android_SDK_Install_Wizard_Downloading_File_Not_Found");
                    showWarningMessage(msg);
                    resetDownload();
                }
            }
        }
    }
}
