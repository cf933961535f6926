/*
 * A wizard page with two checkboxes that write phrase-list options into the shared PhrasesInfo
 * object. Each checkbox click and the Next button call save, so the model follows the controls as
 * soon as they change. When the page is shown, initialise loads the model back into the controls
 * and hides the second option for the TAB and AENEAS export types. The second checkbox is stored
 * inverted: ticked means the ABC-in-phrase-markers flag is set to false.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.scripture.phrases.PhrasesInfo;

public class PhraseListsHeadingsPage extends BaseWizardPage {

    //region Members
    private final PhrasesInfo mInfo;
    private final JCheckBox chkSectionHeadings;
    private final JCheckBox chkAbc;
    private final JLabel lblAbc;
    //endregion

    //region Constructor and initialisation
    public PhraseListsHeadingsPage(Settings settings, PhrasesInfo info) {
        super(settings);
        mInfo = info;

        // Columns are margin, indent, growing content and margin. The info labels sit on the pref
        // rows 2 and 6, and the checkboxes sit on the 15dlu rows 4 and 8.
        FormLayout layout = new FormLayout("12dlu, 12dlu, 50dlu:grow, 12dlu",
                "18dlu, pref, 8dlu, 15dlu, 30dlu, pref, 8dlu, 15dlu, 15dlu, 15dlu, 4dlu, 15dlu, 6dlu, 15dlu, 6dlu, 6dlu");
        setLayout(layout);

        // One listener is shared by both checkboxes and saves on every click, so a toggle reaches
        // mInfo without waiting for Next.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        };

        String questions = getString("Audio_Phrase_Lists_Wizard_Headings_Info");
        JLabel lbl1 =  buildMultiLineLabel(questions);
        add(lbl1, "2, 2, 2, 1");

        chkSectionHeadings = new JCheckBox(getString("Audio_Phrase_Lists_Wizard_Headings_Section_Headings"));
        chkSectionHeadings.addActionListener(actionListener);
        add(chkSectionHeadings, "3, 4, 1, 1");

        String abcInfo = getString("Audio_Phrase_Lists_Wizard_Abc_Info");
        lblAbc = buildMultiLineLabel(abcInfo);
        add(lblAbc, "2, 6, 2, 1");

        chkAbc = new JCheckBox(getString("Audio_Phrase_Lists_Wizard_Abc_Checkbox"));
        chkAbc.addActionListener(actionListener);
        add(chkAbc, "3, 8, 1, 1");
        // setSelected does not fire action events, so this default reaches mInfo only when save
        // runs or initialise overwrites it.
        chkAbc.setSelected(true);
    }
    //endregion

    //region Save the data
    @Override
    public void save() {
        mInfo.setIncludeSectionHeadings(chkSectionHeadings.isSelected());
        // The value is inverted, so a ticked box stores setIncludeAbcInPhraseMarkers(false) and an
        // unticked box stores true.
        mInfo.setIncludeAbcInPhraseMarkers(!chkAbc.isSelected());
    }
    //endregion

    //region Initialise the data

    @Override
    public void initialise() {
        chkSectionHeadings.setSelected(mInfo.isIncludeSectionHeadings());

        // For TAB and AENEAS the ABC controls are hidden but keep their current state, and save
        // still writes that state. With the default tick, the stored flag is false.
        switch (mInfo.getExportType()) {
            case TAB:
            case AENEAS:
                lblAbc.setVisible(false);
                chkAbc.setVisible(false);
                break;
            default:
                lblAbc.setVisible(true);
                chkAbc.setVisible(true);
                // This undoes the inversion in save, so a stored flag of false shows as ticked.
                chkAbc.setSelected(!mInfo.isIncludeAbcInPhraseMarkers());
                break;
        }
    }
    //endregion

    //region Methods to control the contents of the page
    @Override
    public String getPageTitle() {
        return getString("Audio_Phrase_Lists_Wizard_Headings_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Audio_Phrase_Lists_Wizard_Headings_Subtitle");
    }

    /**
     * Saving and returning true lets the wizard advance with no validation on this page.
     */
    @Override
    protected boolean onNextButtonClick() {
        save();
        return true;
    }
    //endregion
}
