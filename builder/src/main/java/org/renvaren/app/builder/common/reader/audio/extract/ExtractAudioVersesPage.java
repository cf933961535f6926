/*
 * First wizard page, which chooses between extracting typed verse ranges and extracting whole
 * sections. Each radio click saves at once, writing the trimmed verse text and the chosen type
 * into the shared ExtractAudioInfo and enabling the verse field only in verse mode. Next saves the
 * same way before the wizard advances.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class ExtractAudioVersesPage extends BaseWizardPage {

    private final JRadioButton radVerses;
    private final JRadioButton radSections;
    private final ExtractAudioInfo mInfo;
    private final JTextField txtVerses;

    public ExtractAudioVersesPage(Settings settings, ExtractAudioInfo info) {
        super(settings);
        mInfo = info;

        // Rows 2 and 10 hold the two radio buttons. Rows 4 to 8 hold the explanation, the verse
        // field and the second hint, all indented one column under the first button.
        FormLayout layout = new FormLayout(
                "12dlu, 20dlu, 20dlu, 140dlu, 20dlu:grow, 20dlu",
                "18dlu, 15dlu, 3dlu, pref, 3dlu, 15dlu, 8dlu, pref, 18dlu, 15dlu");
        setLayout(layout);

        // Any click saves at once, so the type in mInfo and the field's enabled state always
        // follow the selected button.
        ActionListener radListener = e -> save();
        // The group makes the two buttons mutually exclusive; verse mode starts selected.
        ButtonGroup btnGroup = new ButtonGroup();
        radVerses = new JRadioButton(getString("Extract_Audio_Wizard_By_Verses"), true);
        radVerses.addActionListener(radListener);
        btnGroup.add(radVerses);
        add(radVerses, "2, 2, 4, 1");

        JLabel lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_Verses_Info"));
        add(lbl, "3, 4, 4, 1");

        txtVerses = new JTextField();
        add(txtVerses, "3, 6, 3, 1");

        lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_Verses_Info_2"));
        add(lbl, "3, 8, 3, 1");

        radSections = new JRadioButton(getString("Extract_Audio_Wizard_By_Sections"), false);
        radSections.addActionListener(radListener);
        btnGroup.add(radSections);
        add(radSections, "2, 10, 4, 1");
    }

    // -----------------------------------------------------------
    // Override Methods
    // -----------------------------------------------------------

    @Override
    public void initialise()
    {
        // Initialize the controls
        txtVerses.setText(mInfo.getVersesToExtract());
        // Sets the field's enabled state to match whichever button is selected.
        updateControls();
    }

    @Override
    public void save()
    {
        mInfo.setVersesToExtract(txtVerses.getText().trim());
        // If neither button were selected, the type in mInfo would be left as it was.
        if (radVerses.isSelected()) {
            mInfo.setType(ExtractAudioType.VERSES);
        } else if (radSections.isSelected()) {
            mInfo.setType(ExtractAudioType.SECTIONS);
        }
        updateControls();
    }

    // -----------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------

    private void updateControls() {
        // Verse text only matters in verse mode, so the field is disabled when sections are
        // chosen.
        txtVerses.setEnabled(radVerses.isSelected());
    }

    // -----------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------

    @Override
    public String getPageTitle() {
        return getString("Extract_Audio_Wizard_Verses_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Extract_Audio_Wizard_Verses_Subtitle");
    }

    // -----------------------------------------------------------
    // Overridden Methods
    // -----------------------------------------------------------

    @Override
    protected boolean onNextButtonClick()
    {
        // Saving on Next commits any verse text typed since the last radio click.
        save();
        return true;
    }
}
