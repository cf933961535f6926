/*
 * Wizard page where the user sets the output folder for slideshow conversion, shared through
 * SlideshowWizardInfo. The page reads the folder from that info when shown and stores the edited
 * value back when Next is clicked.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class SlideshowOutputPage extends BaseWizardPage {
    private final JTextField txtOutputFolder;
    private final SlideshowWizardInfo mInfo;

    public SlideshowOutputPage(Settings settings, SlideshowWizardInfo info) {
        super(settings);

        JLabel lbl;
        mInfo = info;

        FormLayout layout = new FormLayout("12dlu, 6dlu, 80dlu, 30dlu, 100dlu, 10dlu:grow, 40dlu",
                "20dlu, 15dlu, 12dlu, 15dlu, 4dlu, 15dlu");
        setLayout(layout);

        lbl = buildLabel(getString("Slideshow_Wizard_Output_Folder"));
        add(lbl, "3, 2, 1, 1");
        txtOutputFolder = new JTextField();
        add(txtOutputFolder, "4, 2, 2, 1");

        update();
    }

    @Override
    public String getPageTitle() {
        return getString("Slideshow_Wizard_Output_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Slideshow_Wizard_Output_Page_Subtitle");
    }

    @Override
    public void update() {
        // The info object recomputes its output folder name on every update, so text typed earlier
        // but not confirmed with Next is replaced.
        mInfo.initOutputFolderName();
        String folder = mInfo.getOutputFolderName();
        txtOutputFolder.setText(folder);
    }

    @Override
    protected boolean onNextButtonClick() {
        // The value is stored trimmed, and the method returns true for any input, including an
        // empty one.
        String folder = txtOutputFolder.getText();
        mInfo.setOutputFolderName(folder.trim());
        return true;
    }

    @Override
    public String getNextCaption() {
        return getString("Slideshow_Wizard_Button_Create_Slideshows");
    }
}
