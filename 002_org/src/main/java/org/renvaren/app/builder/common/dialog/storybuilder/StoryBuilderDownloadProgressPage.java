/*
 * Shows a page with two views in the same place: a prompt giving the expected download size and
 * tag name, and, once the button is pressed, a progress view. The inner FileDownloader fetches the
 * tag's zipball into the temp folder, extracts it into the chosen template folder, then sets the
 * shared downloaded flag and moves to the next page itself. That flag drives canNext and
 * isPageShown, so after a successful download the page is passed over.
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
  private FileDownloader mDownloader;
  private final JLabel lblDownloadInfo;
  private final JLabel lblVersionInfo;
  private final JLabel mProgressLabel;
  private final JLabel mProgressFileSize;
  private final JProgressBar mProgressBar;
  private final JPanel pnlButtonPanel;

  public StoryBuilderDownloadProgressPage(Settings settings, StoryBuilderDownloadInfo storyBuilderDownloadInfo) {
    super(settings);
    mStoryBuilderDownloadInfo = storyBuilderDownloadInfo;
    // The prompt widgets and the progress widgets below go into the same cells (2,2), (2,4) and
    // (2,6), so only visibility decides which set is seen, and startDownload and resetDownload
    // must each toggle all six.
    FormLayout layout = new FormLayout(
            "12dlu, 10dlu:grow, 12dlu",
            "18dlu, pref, 8dlu, pref, 10dlu, 20dlu");
    setLayout(layout);

    // download page
    String downloadInfoMessage = String.format(getString("StoryBuilder_Download_Wizard_Download_Progress_Info"), BuildEnvironment.getStoryBuilderTemplateZipFileSize());
    lblDownloadInfo = buildMultiLineLabel(downloadInfoMessage);
    add(lblDownloadInfo, "2, 2, 1, 1");
    lblVersionInfo = buildLabel(String.format(getString("StoryBuilder_Download_Wizard_Version_Info"), mStoryBuilderDownloadInfo.getTag().name));
    add(lblVersionInfo, "2, 4, 1, 1");
    pnlButtonPanel = new JPanel();
    add(pnlButtonPanel, "2,6,1,1");
    JButton btnDownload = new JButton(getString("StoryBuilder_Download_Wizard_Download_Button"));
    pnlButtonPanel.add(btnDownload);
    btnDownload.addActionListener(e -> startDownload());

    // progress page
    mProgressLabel = buildLabel("");
    add(mProgressLabel, "2, 2, 1, 1");
    mProgressFileSize = buildLabel("");
    add(mProgressFileSize, "2, 4, 1, 1");
    // The bar runs from 0 to 1000, so a value of 500 shows as half full and, with the painted
    // string, as 50%.
    mProgressBar = new JProgressBar(0, 1000);
    mProgressBar.setStringPainted(true);
    mProgressBar.setForeground(settings.getProgramColor());
    UIManager.put("ProgressBar.foreground", settings.getProgramColor());
    add(mProgressBar, "2, 6, 1, 1");
    mProgressBar.setVisible(false);
  }

  private void startDownload() {
    // hide download page labels and button
    lblDownloadInfo.setVisible(false);
    lblVersionInfo.setVisible(false);
    pnlButtonPanel.setVisible(false);

    mProgressBar.setVisible(true);
    mProgressLabel.setVisible(true);
    mProgressFileSize.setVisible(true);

    // A fresh worker is built on each click, and the field keeps it so onCancelButtonClick can
    // stop the one that is running.
    mDownloader = new FileDownloader();
    mDownloader.execute();
  }

  private void resetDownload() {
    // show download page labels and button
    lblDownloadInfo.setVisible(true);
    lblVersionInfo.setVisible(true);
    pnlButtonPanel.setVisible(true);

    mProgressBar.setVisible(false);
    mProgressLabel.setVisible(false);
    mProgressFileSize.setVisible(false);
  }

  @Override
  public void initialise() {
    // Each time the page is initialised it goes back to the download prompt, including after an
    // earlier attempt failed.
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
    // mDownloader is null until the first download starts; cancelling with true asks the running
    // worker to stop, and done() then shows no warning because isCancelled() is true.
    if (mDownloader != null) {
      mDownloader.cancel(true);
    }
    return true;
  }

  @Override
  protected boolean onNextButtonClick() {
    // Always false; the page leaves through moveToNextPage() in the worker's done() after a
    // successful download.
    return false;
  }

  @Override
  public boolean canNext() {
    // Both this and isPageShown read the shared downloaded flag, so after success next is allowed
    // and the page is no longer shown.
    return mStoryBuilderDownloadInfo.isDownloaded();
  }

  @Override
  public boolean isPageShown() {
    return !mStoryBuilderDownloadInfo.isDownloaded();
  }

  /**
   * mSuccess carries the outcome from doInBackground to done(), and mUnzipping switches what
   * process() displays.
   */
  private class FileDownloader extends BaseFileDownloader {
    boolean mSuccess = false;
    String mDownloadUrl;
    String mTargetFilenameFullPath;
    private boolean mUnzipping;

    public FileDownloader() {
      mDownloadUrl = mStoryBuilderDownloadInfo.getTag().zipball_url;
      String tempDir = FileUtils.getTempDir();
      // The zip name is a fixed prefix, then the URL's final part from filenameWithoutPath, then
      // ".zip"; it stays in the temp directory until unzipFileToFolder deletes it.
      String targetFilename = "slideshow-templates-" + FileUtils.filenameWithoutPath(mDownloadUrl) + ".zip";
      mTargetFilenameFullPath = FileUtils.fileSep(tempDir, targetFilename);
      mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Downloading"));
    }

    public Void doInBackground() {
      mSuccess = downloadFile(mDownloadUrl, mTargetFilenameFullPath, BuildEnvironment.getStoryBuilderTemplateZipFileSize());
      if (mSuccess) {
        mSuccess = unzipFileToFolder(mTargetFilenameFullPath, mStoryBuilderDownloadInfo.getTemplateFolder());
      }
      return null;
    }

    private boolean unzipFileToFolder(String targetFilename, String unzipDir) {
      // Set for the whole extraction, so progress batches handled meanwhile show the unzipping
      // state instead of a byte count.
      mUnzipping = true;
      FileUtils.makeDirectories(unzipDir);
      boolean unzipped = ZipUtils.extractFileToDir(targetFilename, unzipDir);

      // the easy way to extract the template files is to just extract the folder to a temp location and then
      // move the templates folder out of the expanded folder and then delete the expanded folder.
      List<String> subDirs = FileUtils.getSubDirectoryList(unzipDir);
      // The first subdirectory is taken as the zip's wrapper folder, so the target folder should
      // hold nothing else; its templates folder is lifted to unzipDir/templates and the wrapper is
      // deleted. With no subdirectory nothing is moved.
      if (subDirs.size() >= 1) {
        String dir = subDirs.get(0);
        String extractDir = StoryBuilderDownloadProgressPage.this.fileSep(unzipDir, dir);
        FileUtils.moveFolders(StoryBuilderDownloadProgressPage.this.fileSep(extractDir, "templates"), StoryBuilderDownloadProgressPage.this.fileSep(unzipDir, "templates"));
        FileUtils.deleteFolder(extractDir);
      }

      //  delete the zip file
      FileUtils.deleteFile(targetFilename);

      mUnzipping = false;
      return unzipped;
    }

    protected void process(List<Integer> chunks) {
      // With mUnzipping set, the bar switches to indeterminate and its text is cleared.
      if (mUnzipping) {
        mProgressBar.setIndeterminate(true);
        mProgressBar.setString("");
        mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Unizipping"));
      } else {
        // Only the newest value of a batch is shown, e.g. a batch of 120, 180, 240 sets the bar to
        // 240, which reads as 24%.
        int mostRecentValue = chunks.get(chunks.size()-1);
        mProgressBar.setValue(mostRecentValue);
        mProgressLabel.setText(getString("StoryBuilder_Download_Wizard_Downloading"));
        mProgressFileSize.setText(getString("File_Size") + ": " + StringUtils.getFileSizeAsStringInKb(getFileSize()));
      }
    }

    @Override
    public void done() {
      // mSuccess is true only when both the download and the extraction worked; a failure that was
      // not cancelled shows the warning from getErrorMessage.
      if (mSuccess) {
        mStoryBuilderDownloadInfo.setDownloaded(true);
        moveToNextPage();
      } else if (!isCancelled()) {
        showWarningMessage(getErrorMessage());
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
    protected String getIOErrorMesssage(IOException ex) {
      // The exception's own text is appended after a blank line.
      return getString("Android_SDK_Install_Wizard_Downloading_Error") + "\n\n" + ex.getMessage();
     }
  }
}
