/*
 * A wizard page where five radio buttons in one group choose where a new app's lexicon comes from.
 * getSelectedSource maps the selected button to a LexiconSourceChoice and returns null until one
 * is clicked, which is also what keeps canNext false. Each button's action clears the Lexicon's
 * source path, checksum, database and Toolbox options when the choice differs from the last one,
 * then notifies the wizard.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class NewAppLexiconSourcePanel extends BaseWizardPage {
    private final JRadioButton mXhtml;
    private final JRadioButton mLift;
    private final JRadioButton mFieldWorks;
    private final JRadioButton mToolbox;
    private final JRadioButton mCreateNew;
    private final Lexicon mLexicon;
    /**
     * Starts null. Clicking the already-selected button again leaves the Lexicon fields untouched.
     */
    private LexiconSourceChoice mPreviousChoice;

    public NewAppLexiconSourcePanel(Settings settings, Lexicon lexicon) {
        super(settings);
        setAppDefinition(lexicon);
        mLexicon = lexicon;
        setLayout(new BorderLayout());
        // Each choice takes four rows (button, 0dlu gap, description, 8dlu gap), so the buttons
        // sit in rows 1, 5, 9, 13 and 17 and each description sits two rows below its button.
        JPanel choices = new JPanel(new FormLayout(
                "0dlu, 12dlu, 18dlu, 30dlu:grow, 12dlu",
                "pref, 0dlu, pref, 8dlu, pref, 0dlu, pref, 8dlu, pref, 0dlu, pref, 8dlu, pref, 0dlu, pref, 8dlu, pref, 0dlu, pref"));
        ButtonGroup group = new ButtonGroup();
        mXhtml = new JRadioButton(getString("New_App_Lexicon_Source_XHTML"));
        mLift = new JRadioButton(getString("New_App_Lexicon_Source_LIFT"));
        mFieldWorks = new JRadioButton(getString("New_App_Lexicon_Source_FieldWorks"));
        mToolbox = new JRadioButton(getString("New_App_Lexicon_Source_Toolbox"));
        mCreateNew = new JRadioButton(getString("New_App_Lexicon_Source_Create_New"));
        addChoice(choices, group, mXhtml, getString("New_App_Lexicon_Source_XHTML_Info"), 1);
        addChoice(choices, group, mLift, getString("New_App_Lexicon_Source_LIFT_Info"), 5);
        addChoice(choices, group, mFieldWorks,
                getString("New_App_Lexicon_Source_FieldWorks_Choice_Info"), 9);
        addChoice(choices, group, mToolbox,
                getString("New_App_Lexicon_Source_Toolbox_Info"), 13);
        addChoice(choices, group, mCreateNew,
                getString("New_App_Lexicon_Source_Create_New_Info"), 17);
        JPanel panel = new JPanel(new FormLayout("12dlu, 100dlu:grow, 12dlu", "16dlu, pref, 10dlu, pref"));
        JLabel info = buildMultiLineLabel(getString("New_App_Lexicon_Source_Info"));
        panel.add(info, "2, 2, 1, 1");
        panel.add(choices, "2, 4, 1, 1");
        add(panel, BorderLayout.NORTH);
    }

    @Override
    public String getPageTitle() {
        return getString("New_App_Lexicon_Source_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("New_App_Lexicon_Source_Page_Subtitle");
    }

    /**
     * No button is selected at first, so the result is null until the user clicks one. The group
     * keeps at most one selected.
     */
    public LexiconSourceChoice getSelectedSource() {
        LexiconSourceChoice result = null;
        if (mXhtml.isSelected()) {
            result = LexiconSourceChoice.XHTML;
        } else if (mLift.isSelected()) {
            result = LexiconSourceChoice.LIFT;
        } else if (mFieldWorks.isSelected()) {
            result = LexiconSourceChoice.FIELDWORKS;
        } else if (mToolbox.isSelected()) {
            result = LexiconSourceChoice.TOOLBOX;
        } else if (mCreateNew.isSelected()) {
            result = LexiconSourceChoice.CREATE_NEW;
        }
        return result;
    }

    public boolean isCreatingNewLexicon() {
        return (getSelectedSource() == LexiconSourceChoice.CREATE_NEW);
    }

    @Override
    public boolean canNext() {
        return (getSelectedSource() != null);
    }

    private void onChoiceChanged() {
        LexiconSourceChoice choice = getSelectedSource();
        // The source fields are cleared only on a real change, so a previously chosen file
        // survives a repeated click.
        if (choice != mPreviousChoice) {
            mPreviousChoice = choice;
            mLexicon.setLexiconDb("");
            mLexicon.setLexiconSourcePath("");
            mLexicon.setLexiconSourceChecksum("");
            mLexicon.setToolboxImportOptions(null);
        }
        notifyPageContentsChanged();
    }

    private void addChoice(JPanel choices, ButtonGroup group, JRadioButton button,
            String description, int row) {
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        group.add(button);
        // The button spans columns 3 and 4, while the description uses column 4 only, indented by
        // the 18dlu of column 3.
        choices.add(button, "3, " + row + ", 2, 1");
        JTextComponent descriptionLabel = buildTextAreaLabel(description);
        Font font = descriptionLabel.getFont();
        if (font != null) {
            // The description font is shrunk to 90 percent, for example 12pt becomes 10.8pt. The
            // null check skips this when the label has no font.
            descriptionLabel.setFont(font.deriveFont(font.getSize2D() * 0.9f));
        }
        choices.add(descriptionLabel, "4, " + (row + 2) + ", 1, 1");
        button.addActionListener(e -> onChoiceChanged());
    }
}
