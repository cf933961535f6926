/*
 * Shows an illustration of short fades and a single checkbox inside a vertically scrolling pane,
 * and copies the apply-short-fades flag between the checkbox and the shared EnhanceAudioSettings.
 * initialise loads the flag into the checkbox, save writes it back, and Next calls save before
 * letting the wizard advance.
 */
package org.renvaren.app.builder.common.audio.enhance;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

// "Apply short fades" page of the audio-enhance wizard — shows an
// illustration of the short fades and the option in a vertically
// scrolling pane.
public class EnhanceAudioFadesPage extends BaseWizardPage {
    private final EnhanceAudioSettings mEnhanceSettings;

    private final JCheckBox mApplyShortFades;

    public EnhanceAudioFadesPage(Settings settings, EnhanceAudioSettings enhanceSettings) {
        super(settings);
        mEnhanceSettings = enhanceSettings;

        setLayout(new BorderLayout());

        // One content column that grows with the page between 12dlu margins; the rows hold the
        // illustration, the checkbox and its info label.
        JPanel optionsPanel = new JPanel(new FormLayout(
            "12dlu, fill:10dlu:grow, 12dlu",
            "8dlu, pref, 8dlu, pref, 2dlu, pref"));
        // Horizontal scrolling is off, so the content width follows the page, and a vertical bar
        // appears only when the illustration and text are taller than the page.
        JScrollPane scrollPane = new JScrollPane(optionsPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Sets the scroll step to 16 pixels per arrow click or wheel notch; the panel gives no
        // step of its own.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        optionsPanel.add(new EnhanceAudioIllustrationPanel(EnhanceAudioIllustrationPanel.Type.FADES),
            "2, 2, center, default");

        mApplyShortFades = new JCheckBox(getString("Enhance_Audio_Apply_Short_Fades"));
        optionsPanel.add(mApplyShortFades, "2, 4");
        optionsPanel.add(buildCheckBoxInfoLabel(mApplyShortFades,
            getString("Enhance_Audio_Apply_Short_Fades_Info")), "2, 6");
    }

    @Override
    public void initialise() {
        mApplyShortFades.setSelected(mEnhanceSettings.isApplyShortFades());
    }

    @Override
    public void save() {
        // Written whether ticked or not, so clearing the box turns short fades off in the shared
        // settings.
        mEnhanceSettings.setApplyShortFades(mApplyShortFades.isSelected());
    }

    @Override
    public String getPageTitle() {
        return getString("Enhance_Audio_Fades_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Enhance_Audio_Fades_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Nothing here can fail validation, so Next always saves and returns true.
        save();
        return true;
    }
}
