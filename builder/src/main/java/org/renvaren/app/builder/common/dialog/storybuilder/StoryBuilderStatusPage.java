/*
 * Shows the finished result: the folder the templates went into and the name of the downloaded
 * tag, both read from the shared StoryBuilderDownloadInfo when the page is initialised. The page
 * cannot be cancelled, and its next click always goes through, which on this final page lets the
 * wizard close as successful.
 */
package org.renvaren.app.builder.common.dialog.storybuilder;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class StoryBuilderStatusPage extends BaseWizardPage {
  private final StoryBuilderDownloadInfo mStoryBuilderDownloadInfo;
  private final JLabel mTemplateFolder;
  private final JLabel mTemoplateVersion;

  public StoryBuilderStatusPage(Settings settings, StoryBuilderDownloadInfo storyBuilderDownloadInfo) {
    super(settings);
    mStoryBuilderDownloadInfo = storyBuilderDownloadInfo;

    FormLayout layout = new FormLayout(
            "12dlu, 12dlu, 80dlu, 90dlu, 0dlu:grow, 12dlu",
            "18dlu, pref, 8dlu, 12dlu, 3dlu, 12dlu");
    setLayout(layout);

    JLabel lbl = buildMultiLineLabel(getString("StoryBuilder_Download_Wizard_Status_Info"));
    add(lbl, "2, 2, 4, 1");

    lbl = buildLabel(getString("StoryBuilder_Download_Wizard_Status_Folder"));
    add(lbl, "3, 4, 1, 1");
    mTemplateFolder = buildLabel("");
    add(mTemplateFolder, "4, 4, 2, 1");

    lbl = buildLabel(getString("StoryBuilder_Download_Wizard_Status_Version"));
    add(lbl, "3, 6, 1, 1");
    mTemoplateVersion = buildLabel("");
    add(mTemoplateVersion, "4, 6, 2, 1");
  }

  @Override
  public void initialise() {
    this.getSettings().getBuildEnv();
    String templateFolder = mStoryBuilderDownloadInfo.getTemplateFolder();
    // The labels stay blank when no folder was chosen; otherwise the tag must be set, because its
    // name is read here.
    if (templateFolder != null) {
      mStoryBuilderDownloadInfo.setTemplateFolder(templateFolder);
      mTemplateFolder.setText(templateFolder);
      mTemoplateVersion.setText(mStoryBuilderDownloadInfo.getTag().name);
    }
  }

  @Override
  public String getPageTitle() {
    return getString("StoryBuilder_Download_Wizard_Status_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("StoryBuilder_Download_Wizard_Status_Page_Subtitle");
  }

  @Override
  protected boolean onNextButtonClick() {
    return true;
  }

  @Override
  public boolean canCancel() {
    return false;
  }
}
