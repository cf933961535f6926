/*
 * Dialog that creates the shared info object bound to the given library, sizes and places itself,
 * and registers four pages in the order collection, language, progress, status, before showing the
 * first. Every page gets the same info object, which is how choices made on one page reach the
 * later ones. goNext on the final page marks the library modified, flags success and hides the
 * dialog; on any other page it just shows the next page.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Window;

import org.renvaren.app.builder.common.dialog.BaseWizardDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class AddAquiferResourceWizard extends BaseWizardDialog {

  private final static String PAGE_COLLECTION = "Page-Collection";
  private final static String PAGE_LANGUAGE = "Page-Language";
  private final static String PAGE_PROGRESS = "Page-Progress";
  private final static String PAGE_STATUS = "Page-Status";

  private final AddAquiferResourceInfo mInfo;

  public AddAquiferResourceWizard(Window window, AppLibrary library, Settings settings) {
    super(window, StringManager.INSTANCE.getString("Add_Aquifer_Resource_Wizard_Title"), settings);
    setSettings(settings);

    mInfo = new AddAquiferResourceInfo();
    mInfo.setLibrary(library);

    DefaultUnitConverter unitConverter = DefaultUnitConverter.getInstance();

    // Each side takes the larger of a pixel minimum and a dialog-unit size, so the dialog grows
    // with the font but is never smaller than 650 by 400 pixels.
    int height = Math.max(400, unitConverter.dialogUnitYAsPixel(290, this));
    int width = Math.max(650, unitConverter.dialogUnitXAsPixel(380, this));

    setSize(width, height);
    setLocationRelativeTo(window);

    addPages();
    showFirstPage();
  }

  /**
   * The order of the addPage calls sets the page order that showNextPage follows.
   */
  private void addPages() {
    AddAquiferResourceCollectionPage pageTabType = new AddAquiferResourceCollectionPage(getSettings(), mInfo);
    addPage(pageTabType, PAGE_COLLECTION);

    AddAquiferResourceLanguagePage pageBook = new AddAquiferResourceLanguagePage(getSettings(), mInfo);
    addPage(pageBook, PAGE_LANGUAGE);

    AddAquiferResourceProgressPage pageProgress = new AddAquiferResourceProgressPage(getSettings(), mInfo);
    addPage(pageProgress, PAGE_PROGRESS);

    AddAquiferResourceStatusPage pageStatus = new AddAquiferResourceStatusPage(getSettings(), mInfo);
    addPage(pageStatus, PAGE_STATUS);
  }

  @Override
  protected void goNext() {
    if (isFinalPage()) {
      // The library is marked modified because the progress page has added resource collections to
      // it.
      mInfo.getLibrary().setModified();
      setSuccessful(true);
      setVisible(false);
    } else {
      showNextPage();
    }
  }

}
