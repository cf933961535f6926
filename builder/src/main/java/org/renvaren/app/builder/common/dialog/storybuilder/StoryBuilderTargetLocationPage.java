/*
 * Lets the user pick the folder the templates will be downloaded into, proposing a fresh folder
 * under the apps folder in My Documents and offering a browse dialog. Every edit of the text field
 * notifies the page so that canNext, which needs non-blank trimmed text, can be checked again. On
 * next, save copies the trimmed path into the shared StoryBuilderDownloadInfo, and the step
 * proceeds only if that path is non-blank.
 */
package org.renvaren.app.builder.common.dialog.storybuilder;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.lib.common.utils.StringUtils;

public class StoryBuilderTargetLocationPage extends BaseWizardPage {
  private final StoryBuilderDownloadInfo mStoryBuilderDownloadInfo;
  private final JTextField txtLocation;

  public StoryBuilderTargetLocationPage(Settings settings, StoryBuilderDownloadInfo storyBuilderDownloadInfo) {
    super(settings);
    mStoryBuilderDownloadInfo = storyBuilderDownloadInfo;
    FormLayout layout = new FormLayout(
            "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
            "18dlu, pref, 8dlu, 15dlu");
    setLayout(layout);

    SimpleDocumentListener listener = e -> notifyPageContentsChanged();

    JLabel lbl = buildMultiLineLabel(getString("StoryBuilder_Download_Wizard_Location_Info"));
    add(lbl, "2, 2, 5, 1");

    // location entry controls
    txtLocation = new JTextField();
    add(txtLocation, "4, 4, 1, 1");
    // One column keeps the field's preferred width small, so the growing layout column decides how
    // wide it is.
    txtLocation.setColumns(1);
    txtLocation.getDocument().addDocumentListener(listener);
    JButton btnBrowse = new JButton();

    // browse button
    btnBrowse.setText(getString("Button_Browse"));
    btnBrowse.addActionListener(e -> selectFolder());
    add(btnBrowse, "6, 4, 1, 1");
  }

  private void selectFolder() {
    String title = getString("Select_Folder");
    String startDir = "";
    // startDir begins empty; when that is not an existing directory, the start becomes the parent
    // of the ProgramFiles folder on Windows and stays empty elsewhere.
    if (!FileUtils.directoryExists(startDir)) {
      // on Windows start from the parent of the program files folder
      startDir = OsUtils.isWindows() ? FileUtils.getParentDir(System.getenv("ProgramFiles")) : "";
    }

    String dir = DialogUtils.directoryChooser(startDir, title, this);
    // A null result from the chooser leaves the current text unchanged.
    if (dir != null) {
      txtLocation.setText(dir);
    }
    notifyPageContentsChanged();
  }

  public void save() {
    // save the templates folder in mStoryBuilderDownloadInfo
    mStoryBuilderDownloadInfo.setTemplateFolder(txtLocation.getText().trim());
  }

  @Override
  public void initialise() {
    String baseFolder = FileUtils.fileSep(getSettings().getAppsFolderInMyDocuments(), "Slideshow Videos");
    if (StringUtils.isNotBlank(baseFolder)) {
      // find a templates folder name that does not exist yet
      int i = 1;
      String templatesFolder = baseFolder;
      // Tries the base name first, then adds " 2", " 3" and so on until a name is free, e.g. with
      // "Slideshow Videos" and "Slideshow Videos 2" both existing it proposes "Slideshow Videos
      // 3".
      while (FileUtils.directoryExists(templatesFolder)) {
        i++;
        templatesFolder = baseFolder + " " + i;
      }
      txtLocation.setText(templatesFolder);
    }
  }

  @Override
  public String getPageTitle() {
    return getString("StoryBuilder_Download_Wizard_Location_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("StoryBuilder_Download_Wizard_Location_Page_Subtitle");
  }

  @Override
  protected boolean onNextButtonClick() {
    save();
    // Because save runs first, a blank field stores a blank folder and then blocks the step.
    return mStoryBuilderDownloadInfo.hasTemplateFolder();
  }

  public boolean canNext() {
    String filename = txtLocation.getText().trim();
    return StringUtils.isNotBlank(filename);
  }
}
