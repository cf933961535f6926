/*
 * Builds the template download wizard from three pages in order (location, download, status), all
 * handed one StoryBuilderDownloadInfo preloaded with the tag from BuildEnvironment. After the last
 * page it marks itself successful and hides, and callers then read getTemplateFolder.
 */
package org.renvaren.app.builder.common.dialog.storybuilder;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;

public class StoryBuilderDownloadWizard extends BaseWizardDialog {
  private final StoryBuilderDownloadInfo mStoryBuilderDownloadInfo;

  private static final String PANEL_LOCATION = "Page.Location";
  private static final String PANEL_DOWNLOAD = "Page.Download";
  private static final String PANEL_STATUS = "Page.Status";

  public StoryBuilderDownloadWizard(Window ownerFrame, Settings settings) {
    super(ownerFrame, StringManager.INSTANCE.getString("StoryBuilder_Download_Wizard"), settings);
    setSettings(settings);
    mStoryBuilderDownloadInfo = new StoryBuilderDownloadInfo();
    mStoryBuilderDownloadInfo.setTag(BuildEnvironment.getStoryBuilderDownloadInfo());

    // size and position window
    DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();
    // Each side is the larger of a pixel floor and a dialog-unit size, e.g. if 250 vertical units
    // come to 280 pixels the height is 300, and if they come to 420 pixels the height is 420.
    int height = Math.max(300, unitConverter.dialogUnitYAsPixel(250, this));
    int width = Math.max(600, unitConverter.dialogUnitXAsPixel(380, this));
    setSize(width, height);
    setLocationRelativeTo(ownerFrame);

    addPages();
    showFirstPage();
  }

  /**
   * Pages are added in the order the wizard steps through them, and all three share the same info
   * object.
   */
  protected void addPages() {
    StoryBuilderTargetLocationPage pageLocation = new StoryBuilderTargetLocationPage(getSettings(), mStoryBuilderDownloadInfo);
    addPage(pageLocation, PANEL_LOCATION);
    StoryBuilderDownloadProgressPage pageDownload = new StoryBuilderDownloadProgressPage(getSettings(), mStoryBuilderDownloadInfo);
    addPage(pageDownload, PANEL_DOWNLOAD);
    StoryBuilderStatusPage pageStatus = new StoryBuilderStatusPage(getSettings(), mStoryBuilderDownloadInfo);
    addPage(pageStatus, PANEL_STATUS);
  }

  protected void goNext() {
    // Only the final status page ends the dialog as successful; earlier pages just advance.
    if (isFinalPage()) {
      setSuccessful(true);
      setVisible(false);
    } else {
      showNextPage();
    }
  }

  @Override
  protected void cancel() { super.cancel(); }

  public String getTemplateFolder() {
    return mStoryBuilderDownloadInfo.getTemplateFolder();
  }
}
