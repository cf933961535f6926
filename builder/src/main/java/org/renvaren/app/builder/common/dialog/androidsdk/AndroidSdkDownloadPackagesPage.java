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
 * Wizard page that downloads and installs the Android SDK packages that are
 * still missing from the SDK folder:
 *
 * <ul>
 *   <li>build tools
 *   <li>platform tools
 *   <li>a platform API
 * </ul>
 */
public class AndroidSdkDownloadPackagesPage extends BaseWizardPage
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

    // Progress value published while a package is being installed.
    private static final int INSTALLING = -1;

    /**
     * Constructor for the page.
     *
     * @param settings the application settings
     * @param info the model of the information about the remote repository
     */
    public AndroidSdkDownloadPackagesPage(Settings settings, AndroidSdkInfo info)
    {
        super(settings);

        mAndroidSdkInfo = info;

        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",                 // columns
                "18dlu, pref, 8dlu, pref, 10dlu, 20dlu");   // rows
        setLayout(layout);

        // The size shown in the info text is the fixed number 113, not a value read from the
        // repository.
        String downloadMessage = StringUtils.format(getString("Android_SDK_Install_Wizard_Download_Packages_Info"), 113);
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

        JButton btnDownload = new JButton(getString("Android_SDK_Install_Wizard_Download_Packages_Button"));
        pnlButtonPanel.add(btnDownload);
        btnDownload.addActionListener((ActionEvent ev) ->
        {
            startDownload();
        });

        // Added to the same cell as the info label; startDownload and resetDownload swap which of
        // the two is visible.
        mProgressLabel = buildLabel("");
        add(mProgressLabel, "2, 2, 1, 1");

        mProgressFileSize = buildLabel("");
        add(mProgressFileSize, "2, 4, 1, 1");

        // The range 0 to 1000 matches the progressOutOf1000 values published by the installer, so
        // 500 fills half the bar.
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

    /**
     * Restores the pre-download view so the user can retry after an error.
     */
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
        return getString("Android_SDK_Install_Wizard_Download_Packages_Page_Title");
    }

    /**
     * Called to get the subtitle text for the page.
     */
    public String getPageSubtitle()
    {
        return getString("Android_SDK_Install_Wizard_Download_Packages_Page_Subtitle");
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
        // Both calls are needed: cancelInstall tells the installer to stop its own work, while
        // cancel(true) marks the worker cancelled and interrupts its thread.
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
        // Navigation happens only through moveToNextPage when the download finishes, never through
        // the Next button.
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
        return false;
    }

    /**
     * Called to indicate if this wizard page should be shown.
     */
    public boolean isPageShown()
    {
        // The page is skipped when every required package is already present.
        return needToDownloadPackages();
    }

    /**
     * Finds out if the SDK required packages still needed to be downloaded.
     */
    private boolean needToDownloadPackages()
    {
        BuildEnvironment build = getSettings().getBuildEnv();
        // A null SDK folder is passed on as an empty string so the checks below receive a non-null
        // path.
        String sdkDir = StringUtils.nullToEmpty(mAndroidSdkInfo.getAndroidSdkFolder());
        // Build tools count as missing if they are absent or present but not usable.
        return (!build.hasAndroidBuildTools(sdkDir)
            || !build.hasUsableBuildTools(sdkDir)
            || !build.hasAndroidPlatformTools(sdkDir)
            || !build.hasAvailablePlatforms(sdkDir));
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
        /**
         * These fields are written on the worker thread by the listener and read on the GUI thread
         * in process().
         */
        private long mTotalBytes = 0;
        private String mCurrentPackage = "";
        /**
         * A non-null value marks the run as failed even if doInBackground returns normally.
         */
        private String mInstallerErrorMessage = null;

        public FileDownloader()
        {
            mInstaller = new AndroidSdkDownloadInstaller(mAndroidSdkInfo, new AndroidSdkDownloadInstaller.ProgressListener()
            {
                @Override
                public void onDownloadProgress(String packageName, int progressOutOf1000, long totalBytes)
                {
                    // Fields are set before publish so process() sees the package name and size
                    // that belong to the published value.
                    mTotalBytes = totalBytes;
                    mCurrentPackage = packageName;
                    publish(progressOutOf1000);
                }

                @Override
                public void onInstalling(String packageName)
                {
                    mCurrentPackage = packageName;
                    publish(INSTALLING);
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
         * Performs the actual downloading of files.  This method performs on a
         * background thread so can be long running.
         *
         * @return a result object to return to the main GUI when completed
         */
        @Override
        public Void doInBackground()
        {
            mInstaller.runPackagesOnly();
            return null;
        }

        /**
         * Processes any outstanding progress updates.
         */
        @Override
        protected void process(List<Integer> chunks)
        {
            // Several published values may be coalesced into one call; only the newest matters for
            // the display.
            int last = chunks.get(chunks.size() - 1);
            if (last == INSTALLING)
            {
                // While installing there is no measurable progress, so the bar becomes
                // indeterminate and its percentage text is blanked.
                mProgressBar.setIndeterminate(true);
                mProgressBar.setString("");
                mProgressLabel.setText(StringUtils.format(getString("Android_SDK_Install_Wizard_Installing"), mCurrentPackage));
            }
            else
            {
                mProgressBar.setIndeterminate(false);
                // A null string restores the default percentage text that was blanked during
                // installing.
                mProgressBar.setString(null);
                mProgressBar.setValue(last);
                mProgressLabel.setText(StringUtils.format(getString("Android_SDK_Install_Wizard_Downloading"), mCurrentPackage));
                // A zero total means the size is not known yet, so the previous size text is kept.
                if (mTotalBytes > 0)
                {
                    mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(mTotalBytes));
                }
            }
        }

        /**
         * Called when the downloading is completed.  This performs on the GUI
         * thread so should finish immediately and not be long running.
         */
        @Override
        public void done()
        {
            // Success is decided here by the absence of an error and cancellation, not by
            // rechecking the SDK folder.
            if (isCancelled() || mInstallerErrorMessage != null)
            {
                // After a user cancel the wizard is closing, so no warning is shown.
                if (!isCancelled())
                {
                    // mInstallerErrorMessage is always non-null here when not cancelled, so the
                    // fallback text is not reached.
                    String msg = (mInstallerErrorMessage != null) ? mInstallerErrorMessage : getString("Android_SDK_Install_Wizard_Downloading_File_Not_Found");
                    showWarningMessage(msg);
                    resetDownload();
                }
            }
            else
            {
                moveToNextPage();
            }
        }
    }
}
