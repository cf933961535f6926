/*
 * Wizard page for the noise-reduction options held in a shared EnhanceAudioSettings. initialise
 * copies the settings into the controls, updateControls enables the options only while the
 * reduce-noise box is ticked, and save writes them back, which onNextButtonClick does before
 * letting the wizard advance. The method choice is shown only when DPDFNetNoiseReducer reports it
 * is available; otherwise save stores RNNOISE.
 */
package org.renvaren.app.builder.common.audio.enhance;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.audio.denoise.NoiseReductionMethod;
import org.renvaren.app.builder.common.audio.denoise.dpdfnet.DPDFNetNoiseReducer;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;

public class EnhanceAudioNoisePage extends BaseWizardPage {
    private final EnhanceAudioSettings mEnhanceSettings;
    private final JCheckBox mReduceNoise;
    private final JLabel mNoiseReductionMethodLabel;
    private final JComboBox<String> mNoiseReductionMethod;
    private final JTextComponent mNoiseReductionMethodInfo;
    private final JLabel mNoiseReductionAmountLabel;
    private final NoiseReductionComboBox mNoiseReductionAmount;

    public EnhanceAudioNoisePage(Settings settings, EnhanceAudioSettings enhanceSettings) {
        super(settings);

        mEnhanceSettings = enhanceSettings;
        setLayout(new BorderLayout());

        // Rows 2, 4, 6 and 8 hold the illustration, the check box, its info text and the options
        // panel, with spacer rows between.
        JPanel panel = new JPanel(new FormLayout("12dlu, fill:10dlu:grow, 12dlu",
                "8dlu, pref, 8dlu, pref, 2dlu, pref, 8dlu, pref"));
        JScrollPane optionsScrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        optionsScrollPane.setBorder(null);
        optionsScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(optionsScrollPane, BorderLayout.CENTER);

        panel.add(new EnhanceAudioIllustrationPanel(EnhanceAudioIllustrationPanel.Type.NOISE_REDUCTION),
                "2, 2, center, default");

        mReduceNoise = new JCheckBox(getString("Enhance_Audio_Reduce_Noise"));
        mReduceNoise.addActionListener(e -> updateControls());
        panel.add(mReduceNoise, "2, 4");
        panel.add(buildCheckBoxInfoLabel(mReduceNoise,
                getString("Enhance_Audio_Reduce_Noise_Info")), "2, 6");

        JPanel optionsPanel = new JPanel(new FormLayout("pref, 4dlu, pref, fill:10dlu:grow",
                "pref, 3dlu, pref, 6dlu, pref"));
        // A left inset equal to the check box's text indent lines the options up under the check
        // box label.
        optionsPanel.setBorder(new EmptyBorder(0, SwingUtils.getCheckBoxTextIndent(mReduceNoise), 0, 0));
        panel.add(optionsPanel, "2, 8");

        mNoiseReductionMethodLabel = buildLabel(getString("Enhance_Audio_Noise_Method"));
        // Item order stands for NoiseReductionMethod's declaration order: initialise selects by
        // ordinal and save maps the index back through values(), so the labels must stay in the
        // enum's order.
        mNoiseReductionMethod = new JComboBox<String>(new String[] {
            getString("Enhance_Audio_Noise_Method_RNNoise"),
            getString("Enhance_Audio_Noise_Method_DPDFNet")
        });
        optionsPanel.add(mNoiseReductionMethodLabel, "1, 1");
        optionsPanel.add(mNoiseReductionMethod, "3, 1, left, default");

        mNoiseReductionAmountLabel = buildLabel(getString("Enhance_Audio_Noise_Strength"));
        mNoiseReductionAmount = new NoiseReductionComboBox();
        // Both combo boxes take the method box's preferred size as minimum, preferred and maximum
        // so they have the same width; each setter gets its own Dimension so no size object is
        // shared.
        Dimension comboBoxSize = new Dimension(mNoiseReductionMethod.getPreferredSize());
        mNoiseReductionMethod.setMinimumSize(new Dimension(comboBoxSize));
        mNoiseReductionMethod.setPreferredSize(new Dimension(comboBoxSize));
        mNoiseReductionMethod.setMaximumSize(new Dimension(comboBoxSize));
        mNoiseReductionAmount.setMinimumSize(new Dimension(comboBoxSize));
        mNoiseReductionAmount.setPreferredSize(new Dimension(comboBoxSize));
        mNoiseReductionAmount.setMaximumSize(new Dimension(comboBoxSize));
        optionsPanel.add(mNoiseReductionAmountLabel, "1, 3");
        optionsPanel.add(mNoiseReductionAmount, "3, 3, left, default");
        mNoiseReductionMethodInfo = buildTextAreaLabel(getString("Enhance_Audio_Noise_Method_Info"));
        // Spans all four columns of the options panel.
        optionsPanel.add(mNoiseReductionMethodInfo, "1, 5, 4, 1");
        // Visibility is decided once here; updateControls only changes the enabled state.
        boolean dpdfNetAvailable = DPDFNetNoiseReducer.isAvailable();
        mNoiseReductionMethodLabel.setVisible(dpdfNetAvailable);
        mNoiseReductionMethod.setVisible(dpdfNetAvailable);
        mNoiseReductionMethodInfo.setVisible(dpdfNetAvailable);
    }

    @Override
    public void initialise() {
        mReduceNoise.setSelected(mEnhanceSettings.isReduceNoise());
        mNoiseReductionMethod.setSelectedIndex(mEnhanceSettings.getNoiseReductionMethod().ordinal());
        mNoiseReductionAmount.setSelectedValue(mEnhanceSettings.getNoiseReductionAmount());
        // setSelected does not fire the check box's action listener, so the enabled state has to
        // be refreshed explicitly after loading.
        updateControls();
    }

    private void updateControls() {
        boolean reduceNoise = mReduceNoise.isSelected();
        mNoiseReductionMethodLabel.setEnabled(reduceNoise);
        mNoiseReductionMethod.setEnabled(reduceNoise);
        mNoiseReductionMethodInfo.setEnabled(reduceNoise);
        mNoiseReductionAmountLabel.setEnabled(reduceNoise);
        mNoiseReductionAmount.setEnabled(reduceNoise);
    }

    @Override
    public void save() {
        mEnhanceSettings.setReduceNoise(mReduceNoise.isSelected());
        // Starts from RNNOISE so the hidden method box's index is ignored when DPDFNet is
        // unavailable.
        NoiseReductionMethod method = NoiseReductionMethod.RNNOISE;
        if (DPDFNetNoiseReducer.isAvailable()) {
            method = NoiseReductionMethod.values()[mNoiseReductionMethod.getSelectedIndex()];
        }
        mEnhanceSettings.setNoiseReductionMethod(method);
        mEnhanceSettings.setNoiseReductionAmount(mNoiseReductionAmount.getSelectedValue());
    }

    @Override
    public String getPageTitle() {
        return getString("Enhance_Audio_Cleanup_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Enhance_Audio_Cleanup_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // Returning true lets the wizard move on once the choices are stored.
        save();
        return true;
    }
}
