/*
 * Lets the user choose between the Aeneas and Aero sync tools with a pair of radio buttons. The
 * choice is kept as a SyncTool in the shared PhrasesInfo. initialise sets the buttons from the
 * stored tool, and save writes the selection back when Next is clicked. The progress and language
 * pages check this stored tool to decide whether they are shown, and this page itself is shown
 * only when settings contain a given key.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;
import org.renvaren.app.lib.scripture.phrases.SyncTool;

/**
 * Wizard page for choosing the sync tool.
 */
@SuppressWarnings("serial")
public class PhraseListsSyncToolPage extends BaseWizardPage {

    private final PhrasesInfo mInfo;

    private final JRadioButton radAeneas;
    private final JRadioButton radAero;


    public PhraseListsSyncToolPage(Settings settings, PhrasesInfo info) {
        super(settings);

        mInfo = info;

        // Each radio button sits in columns 3 to 4, and the info label below it is indented into
        // column 4.
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 12dlu, 10dlu:grow, 12dlu, ",
                "12dlu, pref, 6dlu, 15dlu, 2dlu, pref, 16dlu, 15dlu, 2dlu, pref");

        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Audio_Sync_Wizard_Tool_Info"));
        add(lbl, "2, 2, 3, 1");

        // Adding both buttons to one group makes selecting one clear the other.
        ButtonGroup btnGroup = new ButtonGroup();
        // Aeneas starts selected until initialise applies the stored tool.
        radAeneas = new JRadioButton(getString("Audio_Sync_Wizard_Tool_Aeneas"), true);
        add(radAeneas, "3, 4, 2, 1");
        btnGroup.add(radAeneas);
        lbl = buildMultiLineLabel(getString("Audio_Sync_Wizard_Tool_Aeneas_Info"));
        add(lbl, "4, 6, 1, 1");

        radAero = new JRadioButton(getString("Audio_Sync_Wizard_Tool_Aero"), false);
        add(radAero, "3, 8, 2, 1");
        btnGroup.add(radAero);
        lbl = buildMultiLineLabel(getString("Audio_Sync_Wizard_Tool_Aero_Info"));
        add(lbl, "4, 10, 1, 1");
    }


    /*----------------------------------------------------------------------------------------------
     * Getters and setters
     *--------------------------------------------------------------------------------------------*/

    private AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }

    @Override
    public void initialise() {
        super.initialise();

        // Both buttons are set from the stored tool, so the page shows the choice already held in
        // PhrasesInfo.
        radAeneas.setSelected(mInfo.getSyncTool().isAeneas());
        radAero.setSelected(mInfo.getSyncTool().isAero());
    }

    @Override
    protected boolean onNextButtonClick() {
        // Stores the choice before moving on, so later pages see the new tool in their isPageShown
        // checks.
        save();
        return true;
    }

    @Override
    public String getPageTitle() {
        return getString("Audio_Sync_Wizard_Tool_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Sync_Wizard_Tool_Page_Subtitle");
    }

    @Override
    public void save() {
        // Any state where Aero is not selected is stored as Aeneas.
        if (radAero.isSelected()) {
            mInfo.setSyncTool(SyncTool.AERO);
        }
        else {
            mInfo.setSyncTool(SyncTool.AENEAS);
        }
    }

    @Override
    public boolean isPageShown() {
        // Only shown when the settings contain this key.
        return (getSettings().hasKey("E321-7AA5-90BB-C482"));
    }
}
