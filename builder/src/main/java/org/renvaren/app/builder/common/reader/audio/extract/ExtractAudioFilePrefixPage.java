/*
 * Wizard page that lets the user edit the file name prefix put before each clip's verse range. It
 * fills its text field from the shared ExtractAudioInfo on initialise and writes the trimmed text
 * back when Next is pressed.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class ExtractAudioFilePrefixPage extends BaseWizardPage {

    private final ExtractAudioInfo mInfo;
    private final JTextField txtPrefix;

    public ExtractAudioFilePrefixPage(Settings settings, ExtractAudioInfo info) {
        super(settings);
        mInfo = info;

        // Six columns and four rows. The label spans columns 2 to 5 on row 2, and the text field
        // spans columns 3 to 5 on row 4.
        FormLayout layout = new FormLayout(
                "12dlu, 12dlu, 20dlu, 140dlu, 20dlu:grow, 20dlu",
                "18dlu, pref, 6dlu, 15dlu");
        setLayout(layout);

        // The info text is built as a multi-line label so long translated strings wrap inside the
        // spanned columns.
        JLabel lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_File_Prefix_Info"));
        add(lbl, "2, 2, 4, 1");

        txtPrefix = new JTextField();
        add(txtPrefix, "3, 4, 3, 1");
    }

    // -----------------------------------------------------------
    // Override Methods
    // -----------------------------------------------------------

    @Override
    public void initialise()
    {
        // Initialize the controls
        txtPrefix.setText(mInfo.getOutputFilePrefix());
        // The prefix starts as the default built by the dialog's constructor, unless an earlier
        // save has replaced it.
        updateControls();
    }

    @Override
    public void save()
    {
        // Trimmed, so stray spaces never reach the clip file names; an empty prefix is kept as it
        // stands.
        mInfo.setOutputFilePrefix(txtPrefix.getText().trim());
    }

    // -----------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------

    private void updateControls() {
    }

    // -----------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------

    @Override
    public String getPageTitle() {
        return getString("Extract_Audio_Wizard_File_Prefix_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Extract_Audio_Wizard_File_Prefix_Subtitle");
    }

    // -----------------------------------------------------------
    // Overridden Methods
    // -----------------------------------------------------------

    @Override
    protected boolean onNextButtonClick()
    {
        // The prefix is committed on Next; returning true lets the wizard advance.
        save();
        return true;
    }
}
