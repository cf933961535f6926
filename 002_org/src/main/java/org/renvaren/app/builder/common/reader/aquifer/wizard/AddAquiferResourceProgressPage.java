/*
 * Downloads each chosen collection in turn and records each one in the library. initialise resets
 * the index to zero and starts the first download. Each success adds a ResourceCollection for the
 * current index, then either moves the index on and starts the next download or, after the last
 * one, moves to the next page. Progress callbacks update the label and the bar. An error or
 * failure shows a warning dialog and does not advance, so the page stays where it is.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.reader.aquifer.AquiferManager;
import org.renvaren.app.builder.common.reader.aquifer.AquiferResponseListener;
import org.renvaren.app.builder.common.reader.aquifer.response.AquiferResponse;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.scripture.resources.AquiferCollections;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;

public class AddAquiferResourceProgressPage extends BaseWizardPage {

  private final AddAquiferResourceInfo mInfo;
  private final JLabel mCollectionLabel;
  private final JLabel mProgressLabel;
  private final JProgressBar mProgressBar;
  private AquiferManager mAquiferManager;
  /**
   * This is the index into mInfo's collection codes of the download in progress.
   * addResourceCollection reads it, so it must not change until the entry for the current download
   * has been added.
   */
  private int mCollectionIndex = 0;

  public AddAquiferResourceProgressPage(Settings settings, AddAquiferResourceInfo info) {
    super(settings);
    mInfo = info;

    FormLayout layout = new FormLayout("12dlu, 10dlu:grow, 12dlu",
            "30dlu, 12dlu, 4dlu, 12dlu, 2dlu, 20dlu");
    setLayout(layout);

    mCollectionLabel = buildBoldLabel("");
    add(mCollectionLabel, "2, 2, 1, 1");

    mProgressLabel = buildLabel("");
    add(mProgressLabel, "2, 4, 1, 1");

    // A range of 0 to 1000 lets the bar show tenths of a percent; see onProgress.
    mProgressBar = new JProgressBar(0, 1000);
    mProgressBar.setStringPainted(true);
    mProgressBar.setForeground(settings.getProgramColor());
    // This also sets the look-and-feel default colour for progress bars created later, not only
    // this one.
    UIManager.put("ProgressBar.foreground", settings.getProgramColor());
    add(mProgressBar, "2, 6, 1, 1");
  }

  @Override
  public String getPageTitle() {
    return getString("Add_Aquifer_Resource_Wizard_Progress_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("Add_Aquifer_Resource_Wizard_Progress_Page_Subtitle");
  }

  @Override
  protected boolean onCancelButtonClick() {
    if (mAquiferManager != null) {
      mAquiferManager.cancelAllRequests();
    }
    return true;
  }

  @Override
  protected boolean onNextButtonClick() {
    // Next never moves the page. The page advances only through moveToNextPage once the last
    // download succeeds.
    return false;
  }

  private void startDownload() {
    String collectionCode = mInfo.getCollectionCodes().get(mCollectionIndex);
    String collectionName = AquiferCollections.getCollectionDisplayName(collectionCode);
    mCollectionLabel.setText(collectionName);
    mProgressBar.setVisible(true);
    mProgressLabel.setVisible(true);

    AquiferResponseListener listener = new AquiferResponseListener() {

      @Override
      public void onResponseSuccess(AquiferResponse response) {
        doAfterDownloadSuccess(response);
      }

      @Override
      public void onResponseError(String error) {
        JOptionPane.showMessageDialog(
                AddAquiferResourceProgressPage.this, error,
                getString("Add_Aquifer_Resource_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
      }

      @Override
      public void onFailure(String message) {
        JOptionPane.showMessageDialog(
                AddAquiferResourceProgressPage.this, message,
                getString("Add_Aquifer_Resource_Wizard_Title"), JOptionPane.WARNING_MESSAGE);
      }

      @Override
      public void onProgress(String message, double percent) {
        mProgressLabel.setText(message);
        // A negative percent means the total is not known, so the bar switches to indeterminate
        // mode.
        if (percent < 0) {
          mProgressBar.setIndeterminate(true);
        } else {
          mProgressBar.setIndeterminate(false);
          // Scaling by 10 maps 0–100 onto the 0–1000 range, so 42.5 percent becomes 425.
          mProgressBar.setValue((int) (percent * 10));
        }
      }
    };

    // A new manager is made for each download and kept in the field, so onCancelButtonClick
    // cancels the requests of the one currently running.
    mAquiferManager = new AquiferManager(getSettings());
    // Files go into a "resources" folder inside the library's data directory.
    String resourcesDir = FileUtils.fileSep(mInfo.getLibrary().getDataDir(), "resources");
    mAquiferManager.writeAquiferResources(collectionCode, mInfo, listener, resourcesDir);
  }

  private void doAfterDownloadSuccess(AquiferResponse response) {

    // The entry must be added before the index moves on, because addResourceCollection reads the
    // current code through mCollectionIndex.
    addResourceCollection(response);

    // With the two Biblica codes, index 0 is less than 1, so it becomes 1 and the second download
    // starts. At index 1 the test fails and the wizard moves on.
    if (mCollectionIndex < mInfo.getCollectionCodes().size() - 1) {
      mCollectionIndex++;
      startDownload();
    } else {
      moveToNextPage();
    }
  }

  private void addResourceCollection(AquiferResponse response) {
    ResourceCollection resourceCollection = new ResourceCollection();
    String collectionCode = mInfo.getCollectionCodes().get(mCollectionIndex);
    // The id is built from the code and the language, and the filename below is derived from that
    // same id.
    String id = mAquiferManager.getResourceCollectionId(collectionCode, mInfo.getLanguage());
    resourceCollection.setId(id);
    resourceCollection.setCollectionCode(collectionCode);
    resourceCollection.setLanguage(mInfo.getLanguage());
    resourceCollection.setTitle(AquiferCollections.getCollectionDisplayName(collectionCode));
    // The item count is the number of resource responses in this download. The status page later
    // shows it.
    resourceCollection.setItemCount(response.getResourceResponses().size());
    resourceCollection.setFilename(mAquiferManager.getResourceCollectionFilename(id));
    mInfo.getLibrary().getResourceCollections().add(resourceCollection);
  }

  @Override
  public void initialise() {
    mCollectionIndex = 0;
    startDownload();
  }
}
