/*
 * Wizard page for the preparation options held in a shared EnhanceAudioSettings: trimming leading
 * and trailing silence, and converting to mono. initialise loads the two check boxes from the
 * settings, save writes them back, and onNextButtonClick saves before letting the wizard advance.
 * When the ConvertAudioInfo has timing files, trimming is disabled and a different info text is
 * shown.
 */
package org.renvaren.app.builder.common.audio.enhance;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.renvaren.app.builder.common.audio.convert.ConvertAudioInfo;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

public class EnhanceAudioPreparationPage extends BaseWizardPage {
    private final ConvertAudioInfo mInfo;
    private final EnhanceAudioSettings mEnhanceSettings;
    private final JCheckBox mTrimSilence;
    private final JCheckBox mConvertToMono;

    public EnhanceAudioPreparationPage(Settings settings, ConvertAudioInfo info, EnhanceAudioSettings enhanceSettings) {
        super(settings);

        mInfo = info;
        mEnhanceSettings = enhanceSettings;
        setLayout(new BorderLayout());

        // Rows 2 to 12 hold the illustration, the intro text, the trim box and its info, then the
        // mono box and its info, with spacer rows between.
        JPanel panel = new JPanel(new FormLayout("12dlu, fill:10dlu:grow, 12dlu",
                "8dlu, pref, 8dlu, pref, 12dlu, pref, 2dlu, pref, 14dlu, pref, 2dlu, pref"));
        JScrollPane optionsScrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        optionsScrollPane.setBorder(null);
        optionsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(optionsScrollPane, BorderLayout.CENTER);

        panel.add(new EnhanceAudioIllustrationPanel(EnhanceAudioIllustrationPanel.Type.PREPARATION),
                "2, 2, center, default");
        panel.add(buildTextAreaLabel(getString("Enhance_Audio_Preparation_Info")), "2, 4");

        mTrimSilence = new JCheckBox(getString("Enhance_Audio_Trim_Silence"));
        // Disabling only blocks user changes: initialise and save still copy the stored trim value
        // through the disabled box.
        mTrimSilence.setEnabled(!mInfo.hasTimingFiles());
        panel.add(mTrimSilence, "2, 6");
        panel.add(buildCheckBoxInfoLabel(mTrimSilence, getString(
                mInfo.hasTimingFiles() ? "Enhance_Audio_Trim_Silence_Timing_Info" : "Enhance_Audio_Trim_Silence_Info")), "2, 8");

        mConvertToMono = new JCheckBox(getString("Enhance_Audio_Convert_To_Mono"));
        panel.add(mConvertToMono, "2, 10");
        panel.add(buildCheckBoxInfoLabel(mConvertToMono,
                getString("Enhance_Audio_Convert_To_Mono_Info")), "2, 12");
    }

    @Override
    public void initialise() {
        mTrimSilence.setSelected(mEnhanceSettings.isTrimLeadingAndTrailingSilence());
        mConvertToMono.setSelected(mEnhanceSettings.isConvertToMono());
    }

    @Override
    public void save() {
        mEnhanceSettings.setTrimLeadingAndTrailingSilence(mTrimSilence.isSelected());
        mEnhanceSettings.setConvertToMono(mConvertToMono.isSelected());
    }

    @Override
    public String getPageTitle() {
        return getString("Enhance_Audio_Preparation_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Enhance_Audio_Preparation_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Returning true lets the wizard move on once the choices are stored.
        save();
        return true;
    }
}
