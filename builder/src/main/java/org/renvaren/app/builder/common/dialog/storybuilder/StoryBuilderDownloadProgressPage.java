/*
 * Shows a wizard page that downloads the StoryBuilder template zip named by the chosen tag and
 * unpacks it into the template folder. It first shows info labels and a Download button.
 * startDownload hides these, shows the progress widgets in the same grid cells and runs a
 * FileDownloader in the background. The worker downloads to the temp directory, extracts the zip,
 * lifts the templates folder up one level and deletes the zip. On success, done marks the shared
 * StoryBuilderDownloadInfo as downloaded and moves on; on failure it warns unless the user
 * cancelled.
 */
package org.renvaren.app.builder.common.dialog.storybuilder;

import com.jgoodies.forms.layout.FormLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.dialog.androidsdk.BaseFileDownloader;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StoryBuilderDownloadProgressPage extends BaseWizardPage {
    private final StoryBuilderDownloadInfo mStoryBuilderDownloadInfo;
    private final JLabel lblDownloadInfo;
    private final JLabel lblVersionInfo;
    private final JLabel mProgressLabel;
    private final JProgressBar mProgressBar;
    private final JLabel mProgressFileSize;
    private final JPanel pnlButtonPanel;
    private FileDownloader mDownloader;

    public StoryBuilderDownloadProgressPage(Settings settings, StoryBuilderDownloadInfo storyBuilderDownloadInfo) {
        super(settings);

        mStoryBuilderDownloadInfo = storyBuilderDownloadInfo;

        // Rows 2, 4 and 6 each hold two overlapping widgets, an info one and a progress one, and
        // visibility switching decides which of each pair is seen.
        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",
                "18dlu, pref, 8dlu, pref, 10dlu, 20dlu");

        setLayout(layout);

        String downloadMessage = StringUtils.format(
                getString("StoryBuilder_Download_Wizard_Download_Progress_Info"),
                BuildEnvironment.getStoryBuilderTemplateZipFileSize());

        lblDownloadInfo = buildMultiLineLabel(downloadMessage);
        add(lblDownloadInfo, "2, 2, 1, 1");

        lblVersionInfo = buildLabel(StringUtils.format(
                getString("StoryBuilder_Download_Wizard_Version_Info"),
                mStoryBuilderDownloadInfo.getTag().name));
        add(lblVersionInfo, "2, 4, 1, 1");

        pnlButtonPanel = new JPanel();

        add(pnlButtonPanel, "2, 6, 1, 1");

        JButton btnDownload = new JButton(getString("StoryBuilder_Download_Wizard_Download_Button"));
        pnlButtonPanel.add(btnDownload);
        btnDownload.addActionListener(e -> startDownload());

        // The constructor hides only the progress bar; initialise calls resetDownload, which also
        // hides this label and the file-size label before the page is used.
        mProgressLabel = buildLabel("");
        add(mProgressLabel, "2, 2, 1, 1");

        mProgressFileSize = buildLabel("");
        add(mProgressFileSize, "2, 4, 1, 1");

        // The bar runs from 0 to 1000, so a published value of 250 paints as 25%.
        mProgressBar = new JProgressBar(0, 1000);
        mProgressBar.setStringPainted(true);
        mProgressBar.setForeground(settings.getProgramColor());
        // This changes the look-and-feel default, so it also affects progress bars created after
        // this page.
        UIManager.put("ProgressBar.foreground", settings.getProgramColor());
        add(mProgressBar, "2, 6, 1, 1");

        mProgressBar.setVisible(false);
    }

    private void startDownload() {
        lblDownloadInfo.setVisible(false);
        lblVersionInfo.setVisible(false);
        pnlButtonPanel.setVisible(false);
        mProgressBar.setVisible(true);
        mProgressLabel.setVisible(true);
        mProgressFileSize.setVisible(true);

        // A fresh worker is made for each click, and the reference is kept so onCancelButtonClick
        // can cancel it.
        mDownloader = new FileDownloader();
        mDownloader.execute();
    }

    private void resetDownload() {
        lblDownloadInfo.setVisible(true);
        lblVersionInfo.setVisible(true);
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
        return getString("StoryBuilder_Download_Wizard_Download_Progress_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("StoryBuilder_Download_Wizard_Download_Progress_Page_Subtitle");
    }

    @Override
    protected boolean onCancelButtonClick() {
        // mDownloader is null until Download has been clicked; cancel(true) asks for the running
        // task to be interrupted, and returning true does not hold up the cancel.
        if (mDownloader != null)
            mDownloader.cancel(true);
        return true;
    }

    @Override
    protected boolean onNextButtonClick() {
        // After a successful download, done calls moveToNextPage, so the page moves on without
        // this handler.
        return false;
    }

    @Override
    public boolean canNext() {
        return mStoryBuilderDownloadInfo.isDownloaded();
    }

    @Override
    public boolean isPageShown() {
        // Once the templates are downloaded, the page is reported as not needed.
        return !mStoryBuilderDownloadInfo.isDownloaded();
    }

    private class FileDownloader extends BaseFileDownloader {
        /**
         * mSuccess is written by doInBackground and read by done, which runs after it finishes.
         */
        boolean mSuccess = false;
        String mDownloadUrl;
        String mTargetFilenameFullPath;
        private boolean mUnzipping; // the second stage of this process is unzipping

        public FileDownloader() {
            mDownloadUrl = mStoryBuilderDownloadInfo.getTag().zipball_url;

            String tempDir = FileUtils.getTempDir();

            // The target goes into the temp directory, named slideshow-templates- plus
            // filenameWithoutPath of the zipball URL plus .zip.
            mTargetFilenameFullPath = FileUtils.fileSep(tempDir, "slideshow-templates-" +
                    FileUtils.filenameWithoutPath(mDownloadUrl) + ".zip");

            mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Downloading"));
        }

        @Override
        public Void doInBackground() {
            // Extraction runs only after a successful download, and mSuccess then holds the
            // extraction result.
            mSuccess = downloadFile(mDownloadUrl, mTargetFilenameFullPath, BuildEnvironment.getStoryBuilderTemplateZipFileSize());

            if (mSuccess) {
                mSuccess = unzipFileToFolder(mTargetFilenameFullPath, mStoryBuilderDownloadInfo.getTemplateFolder());
            }

            return null;
        }

        private boolean unzipFileToFolder(String targetFilename, String unzipDir) {
            mUnzipping = true;

            FileUtils.makeDirectories(unzipDir);

            // The folder move, cleanup and zip deletion below run whatever this returns; only this
            // result is passed back to the caller.
            boolean unzipped = ZipUtils.extractFileToDir(targetFilename, unzipDir);

            // The extracted files are put in a subdirectory of unzipDir.
            // The templates folder is moved out of that subdirectory so that
            // it sits directly in unzipDir.

            // Start by getting a list of the subdirectories
            List<String> subdirs = FileUtils.getSubDirectoryList(unzipDir);

            // Only the first subdirectory listed is treated as the extracted folder; if there is
            // none, nothing is moved or deleted.
            if (subdirs.size() >= 1) {
                // Move the template files out of the extracted folder
                String extractDir = fileSep(unzipDir, subdirs.get(0));
                FileUtils.moveFolders(fileSep(extractDir, "templates"), fileSep(unzipDir, "templates"));
                FileUtils.deleteFolder(extractDir);
            }

            // Delete the zip file
            FileUtils.deleteFile(targetFilename);

            mUnzipping = false;

            return unzipped;
        }

        @Override
        protected void process(List<Integer> chunks) {
            // While unzipping, no percentage is known, so the bar turns indeterminate and its text
            // is cleared.
            if (mUnzipping) {
                mProgressBar.setIndeterminate(true);
                mProgressBar.setString("");
                mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Unizipping"));
            } else {
                // Chunks are batched, so only the newest value matters and older ones are skipped.
                int progressValue = chunks.get(chunks.size() - 1);
                mProgressBar.setValue(progressValue);
                mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Downloading"));
                mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(getFileSize()));
            }
        }

        @Override
        public void done() {
            if (mSuccess) {
                // Setting downloaded makes canNext true and isPageShown false before the wizard
                // advances.
                mStoryBuilderDownloadInfo.setDownloaded(true);
                moveToNextPage();
            } else {
                // A user cancel gives no success and no warning; any other failure shows the
                // message from getErrorMessage, which the overrides below supply.
                if (!isCancelled()) {
                    showWarningMessage(getErrorMessage());
                }
            }
        }

        @Override
        protected String getFileNotFoundErrorMessage(FileNotFoundException ex) {
            return getString("StoryBuilder_Download_Wizard_Downloading_File_Not_Found");
        }

        @Override
        protected String getUnknownHostErrorMessage(UnknownHostException ex) {
            return getString("StoryBuilder_Download_Wizard_Downloading_Unable_To_Connect");
        }

        @Override
        protected String getIOErrorMesssage(IOException e) {
            // The exception text is appended after a blank line, so the dialog shows both the
            // fixed message and the cause.
            return getString("Android_SDK_Install_Wizard_Downloading_Error") + "\n\n" + e.getMessage();
        }
    }
}
