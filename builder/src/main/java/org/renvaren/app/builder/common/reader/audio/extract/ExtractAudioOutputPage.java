/*
 * Final wizard page, which picks the folder that receives the script and the clips. It shows the
 * folder from the shared ExtractAudioInfo and lets the user type a path or browse for one.
 * Browsing also stores the chosen folder under the "convert.audio" setting, the same key the
 * dialog reads first when it looks for a default folder. Its Next button carries a create-files
 * caption and saves the field before the dialog runs the extraction.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.DialogUtils;
import org.renvaren.app.builder.common.utils.FileUtils;

public class ExtractAudioOutputPage extends BaseWizardPage {

    private final JTextField txtOutputFolder;
    private final ExtractAudioInfo mInfo;

    public ExtractAudioOutputPage(Settings settings, ExtractAudioInfo info) {
        super(settings);
        mInfo = info;

        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 6dlu, 100dlu:grow, 6dlu, 60dlu, 6dlu",
                "18dlu, pref, 6dlu, 15dlu");
        setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("Extract_Audio_Wizard_Output_Folder_Info"));
        add(lbl, "2, 2, 5, 1");

        txtOutputFolder = new JTextField();
        add(txtOutputFolder, "4, 4, 1, 1");
        // A one-column preferred width stops the text field from asking for width of its own, so
        // the growing layout column decides how wide it is.
        txtOutputFolder.setColumns(1);

		JButton btnBrowse = new JButton();
		btnBrowse.setText(getString("Button_Browse"));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String title = getString("Audio_Phrase_Lists_Wizard_Output_Select_Folder");
                // Browsing starts in the remembered folder. If that folder does not exist on disk,
                // it starts in the parent of the "app.def" default folder.
                String startDir = getSettings().getDefaultFolder("convert.audio");
                if (!FileUtils.directoryExists(startDir)) {
                    startDir = FileUtils.getParentDir(getSettings().getDefaultFolder("app.def"));
                }
                String dir = DialogUtils.directoryChooser(startDir, title, ExtractAudioOutputPage.this);
                // A null result means the chooser was cancelled, and then neither the field nor
                // the setting changes.
                if (dir != null) {
                    txtOutputFolder.setText(dir);
                    // Remembering the choice makes it the first default for the next time the
                    // dialog opens.
                    getSettings().setDefaultFolder("convert.audio", dir);
                }
			}
		});
        add(btnBrowse, "6, 4, 1, 1");

        updateControls();
    }

    // -----------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------

    private void updateControls() {
    }

    // -----------------------------------------------------------
    // Override Methods
    // -----------------------------------------------------------

    @Override
    public void initialise()
    {
        // Shows the folder that the dialog filled from settings or its fallback path before the
        // pages were created.
        txtOutputFolder.setText(mInfo.getOutputFolder());
    }

    @Override
    public void save()
    {
        // The text is stored untrimmed; a blank value is replaced by the dialog's folder fallback
        // when extraction starts.
        mInfo.setOutputFolder(txtOutputFolder.getText());
    }

    // -----------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------

    @Override
    public String getPageTitle() {
        return getString("Extract_Audio_Wizard_Output_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Extract_Audio_Wizard_Output_Subtitle");
    }

    @Override
    public String getNextCaption() {
        // This page triggers extraction, so its Next button is relabelled as creating the files.
        return getString("Audio_Phrase_Lists_Wizard_Output_Create_Files");
    }

    @Override
    public boolean isNextButtonDefault() {
        return true;
    }

    @Override
    public boolean canBack() {
        return true;
    }

    // -----------------------------------------------------------
    // Overridden Methods
    // -----------------------------------------------------------

    @Override
    protected boolean onNextButtonClick()
    {
        // Saving here makes the folder text reach mInfo before the dialog's final goNext reads it.
        save();
        return true;
    }
}
