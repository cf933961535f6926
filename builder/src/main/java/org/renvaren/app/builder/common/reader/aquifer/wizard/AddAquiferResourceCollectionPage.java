/*
 * Lets the user pick one of three note collections with radio buttons and writes the matching
 * collection codes into the shared info object. save clears the code list and then adds the codes
 * for the selected button. The Biblica choice adds two codes, the notes and their key terms, which
 * the progress page downloads one after the other. updatePage does the reverse: it reads the first
 * stored code and selects the matching button, so an earlier choice is shown again when the page
 * is reinitialised.
 */
package org.renvaren.app.builder.common.reader.aquifer.wizard;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class AddAquiferResourceCollectionPage extends BaseWizardPage {

  private final AddAquiferResourceInfo mInfo;
  private final JRadioButton radBiblicaStudyNotes;
  private final JRadioButton radAquiferOpenStudyNotes;
  private final JRadioButton radSilOpenTranslatorsNotes;

  public AddAquiferResourceCollectionPage(Settings settings, AddAquiferResourceInfo info) {
    super(settings);
    mInfo = info;

    FormLayout layout = new FormLayout(
            "12dlu, 12dlu, 30dlu:grow, 12dlu",
            "18dlu, pref, 8dlu, 15dlu, 3dlu, 15dlu, 3dlu, 15dlu");
    setLayout(layout);

    JLabel lbl = buildMultiLineLabel(getString("Add_Aquifer_Resource_Wizard_Collection_Info"));
    add(lbl, "2, 2, 2, 1");

    // The group keeps at most one button selected. Biblica starts selected, so save always finds
    // one selection.
    ButtonGroup btnGroup = new ButtonGroup();

    radBiblicaStudyNotes = new JRadioButton(getString("Add_Aquifer_Resource_Biblica_Study_Bible_Notes"), true);
    add(radBiblicaStudyNotes, "3, 4, 1, 1");
    btnGroup.add(radBiblicaStudyNotes);

    radAquiferOpenStudyNotes = new JRadioButton(getString("Add_Aquifer_Resource_Open_Study_Notes"), false);
    add(radAquiferOpenStudyNotes, "3, 6, 1, 1");
    btnGroup.add(radAquiferOpenStudyNotes);

    radSilOpenTranslatorsNotes = new JRadioButton(getString("Add_Aquifer_Resource_SIL_Open_Translators_Notes"), false);
    add(radSilOpenTranslatorsNotes, "3, 8, 1, 1");
    btnGroup.add(radSilOpenTranslatorsNotes);

    // At construction the code list is empty, so this keeps the default Biblica selection.
    updatePage();
  }

  @Override
  public String getPageTitle() {
    return getString("Add_Aquifer_Resource_Wizard_Collection_Page_Title");
  }

  @Override
  public String getPageSubtitle() {
    return getString("Add_Aquifer_Resource_Wizard_Collection_Page_Subtitle");
  }

  @Override
  protected boolean onNextButtonClick() {
    save();
    return true;
  }

  @Override
  public void save() {
    // Clearing first means going back and choosing again replaces the codes instead of adding to
    // them. This works because getCollectionCodes returns the live list.
    mInfo.getCollectionCodes().clear();
    if (radBiblicaStudyNotes.isSelected()) {
      mInfo.addCollectionCode("BiblicaStudyNotes");
      mInfo.addCollectionCode("BiblicaStudyNotesKeyTerms");
    } else if (radAquiferOpenStudyNotes.isSelected()) {
      mInfo.addCollectionCode("AquiferOpenStudyNotes");
    } else if (radSilOpenTranslatorsNotes.isSelected()) {
      mInfo.addCollectionCode("SILOpenTranslatorsNotes");
    }
  }

  @Override
  public void initialise() {
    updatePage();
  }

  private void updatePage() {
    // Only the first code is checked. The Biblica pair starts with "BiblicaStudyNotes", so that
    // case matches it, and an unknown code leaves the selection unchanged.
    String collection = mInfo.hasCollectionCode() ? mInfo.getCollectionCodes().get(0) : null;
    if (collection != null) {
      switch (collection) {
        case "BiblicaStudyNotes":
          radBiblicaStudyNotes.setSelected(true);
          break;
        case "AquiferOpenStudyNotes":
          radAquiferOpenStudyNotes.setSelected(true);
          break;
        case "SILOpenTranslatorsNotes":
          radSilOpenTranslatorsNotes.setSelected(true);
          break;
      }
    }
  }
}
