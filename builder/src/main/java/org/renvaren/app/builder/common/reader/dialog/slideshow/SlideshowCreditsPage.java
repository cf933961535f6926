/*
 * A wizard page with four text fields tied to entries in the variables map of the
 * SlideshowWizardInfo passed in. The constructor places labels and fields on a FormLayout grid,
 * then calls update so the fields show the values already stored. onNextButtonClick copies the
 * edited text back into the same map. The map is not copied, so later readers of that info object
 * see these edits.
 */
package org.renvaren.app.builder.common.reader.dialog.slideshow;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Wizard page that edits the language code and credit texts stored as %name% entries in the shared
 * wizard variables.
 */
public class SlideshowCreditsPage extends BaseWizardPage {
    private final JTextField txtLanguageCode;
    private final JTextField txtCopyrightText;
    private final JTextField txtCopyrightAudio;
    private final JTextField txtInfo;
    /**
     * The caller's info object, through which update reads the variables and onNextButtonClick
     * writes them back.
     */
    private final SlideshowWizardInfo mInfo;

    public SlideshowCreditsPage(Settings settings, SlideshowWizardInfo info) {
        super(settings);

        JLabel lbl;
        mInfo = info;

        // Labels go in column 3 (80dlu). Fields sit on even rows 2, 4, 6 and 8; rows 3, 5 and 7
        // only add spacing.
        FormLayout layout = new FormLayout("12dlu, 6dlu, 80dlu, 30dlu, 150dlu, 10dlu:grow, 40dlu",
                "20dlu, 15dlu, 12dlu, 15dlu, 4dlu, 15dlu, 12dlu, 15dlu");
        setLayout(layout);

        lbl = buildLabel(getString("Slideshow_Wizard_Language_Code"));
        add(lbl, "3, 2, 1, 1");
        txtLanguageCode = new JTextField();
        // The language code field takes only the 30dlu column 4. The three credit fields below
        // span columns 4 to 6, which is 30dlu plus 150dlu plus a growing 10dlu.
        add(txtLanguageCode, "4, 2, 1, 1");

        lbl = buildLabel(getString("Slideshow_Wizard_Copyright_Text"));
        add(lbl, "3, 4, 1, 1");
        txtCopyrightText = new JTextField();
        add(txtCopyrightText, "4, 4, 3, 1");

        lbl = buildLabel(getString("Slideshow_Wizard_Copyright_Audio"));
        add(lbl, "3, 6, 1, 1");
        txtCopyrightAudio = new JTextField();
        add(txtCopyrightAudio, "4, 6, 3, 1");

        lbl = buildLabel(getString("Slideshow_Wizard_More_Info"));
        add(lbl, "3, 8, 1, 1");
        txtInfo = new JTextField();
        add(txtInfo, "4, 8, 3, 1");

        // This runs after all four fields are assigned, since update sets text on each of them.
        update();
    }

    @Override
    public String getPageTitle() {
        return getString("Slideshow_Wizard_Credits_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Slideshow_Wizard_Credits_Page_Subtitle");
    }

    /**
     * Reloads the fields from the variables; a missing entry gives null, which the text field
     * displays as empty.
     */
    @Override
    public void update() {
        String code = mInfo.getVariables().get("%lang-code%");
        txtLanguageCode.setText(code);

        String copyrightText = mInfo.getVariables().get("%copyright-text%");
        txtCopyrightText.setText(copyrightText);

        String copyrightAudio = mInfo.getVariables().get("%copyright-audio%");
        txtCopyrightAudio.setText(copyrightAudio);

        String moreInfo = mInfo.getVariables().get("%info%");
        txtInfo.setText(moreInfo);
    }

    /**
     * Uses Map.replace, so a value is stored only if its key is already present; a missing key is
     * not added.
     */
    @Override
    protected boolean onNextButtonClick() {
        String code = txtLanguageCode.getText();
        mInfo.getVariables().replace("%lang-code%", code);
        String copyrightText = txtCopyrightText.getText();
        mInfo.getVariables().replace("%copyright-text%", copyrightText);
        String copyrightAudio = txtCopyrightAudio.getText();
        mInfo.getVariables().replace("%copyright-audio%", copyrightAudio);
        String moreInfo = txtInfo.getText();
        mInfo.getVariables().replace("%info%", moreInfo);
        // This always returns true without checking any field. An empty field stores an empty
        // string, not null.
        return true;
    }
}
