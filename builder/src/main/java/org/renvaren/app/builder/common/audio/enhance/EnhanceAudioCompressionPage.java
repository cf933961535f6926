/*
 * Lets the user turn dynamic-range compression on and choose a threshold in decibels and a ratio,
 * reading from and writing back to an EnhanceAudioSettings object shared with the other wizard
 * pages. initialise copies the settings into the controls through showSettings, which then calls
 * updateControls so the spinners and their labels are enabled only while the checkbox is ticked.
 * On Next, save stores the checkbox state and, only when it is ticked, the committed spinner
 * values. The recommended button loads a freshly constructed EnhanceAudioSettings into the
 * controls without touching the shared object until save runs.
 */
package org.renvaren.app.builder.common.audio.enhance;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;

// "Compress Dynamic Range" page of the audio-enhance wizard — an
// optional compression for audio preparation.
public class EnhanceAudioCompressionPage extends BaseWizardPage {
    /**
     * Threshold runs from -60 to -1 dB in whole-decibel steps; ratio runs from 1 to 20 in half
     * steps, so 1.0, 1.5, 2.0 and so on.
     */
    private static final double MIN_COMPRESSION_THRESHOLD = -60.0;
    private static final double MAX_COMPRESSION_THRESHOLD = -1.0;
    private static final double MIN_COMPRESSION_RATIO = 1.0;
    private static final double MAX_COMPRESSION_RATIO = 20.0;
    private static final double WHOLE_STEP = 1.0;
    private static final double HALF_STEP = 0.5;

    /**
     * The same instance the dialog passes to every page and to processing, so this page only
     * writes the compression fields.
     */
    private final EnhanceAudioSettings mEnhanceSettings;

    private final JCheckBox mCompressDynamicRange;
    private final JLabel mCompressionThresholdLabel;
    private final JSpinner mCompressionThreshold;
    private final JLabel mCompressionThresholdUnitsLabel;
    private final JLabel mCompressionRatioLabel;
    private final JSpinner mCompressionRatio;
    private final JLabel mCompressionRatioUnitsLabel;

    public EnhanceAudioCompressionPage(Settings settings, EnhanceAudioSettings enhanceSettings) {
        super(settings);
        mEnhanceSettings = enhanceSettings;

        setLayout(new BorderLayout());

        add(new EnhanceAudioIllustrationPanel(EnhanceAudioIllustrationPanel.Type.COMPRESSION), BorderLayout.NORTH);

        // Columns are indent, label, gap, 50dlu spinner, gap, units label, growing filler and
        // right margin; rows alternate content and gaps, with a wider 14dlu gap before the button
        // row.
        JPanel optionsPanel = new JPanel(new FormLayout(
            "12dlu, pref, 6dlu, 50dlu, 4dlu, pref, fill:12dlu:grow, 12dlu",
            "8dlu, pref, 5dlu, pref, 5dlu, pref, 4dlu, pref, 14dlu, pref"));
        add(optionsPanel, BorderLayout.CENTER);

        // Compress option
        mCompressDynamicRange = new JCheckBox(getString("Normalize_Audio_Compress_Dynamic_Range"));
        mCompressDynamicRange.addActionListener(e -> updateControls());
        // Spans columns 2 to 6 so the checkbox text can run past the narrow label column.
        optionsPanel.add(mCompressDynamicRange, "2, 2, 5, 1");
        // Labels under the checkbox are indented by its text offset so they line up with the
        // checkbox text rather than its box.
        EmptyBorder indent = new EmptyBorder(0, SwingUtils.getCheckBoxTextIndent(mCompressDynamicRange), 0, 0);

        mCompressionThresholdLabel = buildLabel(getString("Normalize_Audio_Compression_Threshold"));
        mCompressionThresholdLabel.setBorder(indent);
        optionsPanel.add(mCompressionThresholdLabel, "2, 4");

        mCompressionThreshold = buildDecimalSpinner(MIN_COMPRESSION_THRESHOLD, MAX_COMPRESSION_THRESHOLD, WHOLE_STEP);
        optionsPanel.add(mCompressionThreshold, "4, 4");
        mCompressionThresholdUnitsLabel = buildLabel(getString("Normalize_Audio_Decibels"));
        optionsPanel.add(mCompressionThresholdUnitsLabel, "6, 4");

        mCompressionRatioLabel = buildLabel(getString("Normalize_Audio_Compression_Ratio"));
        mCompressionRatioLabel.setBorder(indent);
        optionsPanel.add(mCompressionRatioLabel, "2, 6");
        mCompressionRatio = buildDecimalSpinner(MIN_COMPRESSION_RATIO, MAX_COMPRESSION_RATIO, HALF_STEP);
        optionsPanel.add(mCompressionRatio, "4, 6");
        mCompressionRatioUnitsLabel = buildLabel(getString("Normalize_Audio_Compression_Ratio_Units"));
        optionsPanel.add(mCompressionRatioUnitsLabel, "6, 6");

        optionsPanel.add(buildCheckBoxInfoLabel(mCompressDynamicRange,
            getString("Normalize_Audio_Compression_Info")), "2, 8, 6, 1");

        JButton btnRecommended = new JButton(getString("Normalize_Audio_Use_Recommended"));
        // Only the controls change here; mEnhanceSettings takes these defaults only if save runs
        // afterwards.
        btnRecommended.addActionListener(e -> showSettings(new EnhanceAudioSettings()));
        optionsPanel.add(btnRecommended, "2, 10, 1, 1, left, default");
    }

    private JSpinner buildDecimalSpinner(double min, double max, double step) {
        // The initial value is the maximum, so the threshold starts at -1 and the ratio at 20
        // until showSettings replaces them; the pattern "0.#" shows at most one decimal, so 2.5
        // reads as 2.5 and 3.0 as 3.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(max, min, max, step));
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.#"));
        return spinner;
    }

    @Override
    public void initialise() {
        showSettings(mEnhanceSettings);
    }

    private void showSettings(EnhanceAudioSettings settings) {
        mCompressDynamicRange.setSelected(settings.isCompressDynamicRange());
        mCompressionThreshold.setValue(settings.getCompressionThreshold());
        mCompressionRatio.setValue(settings.getCompressionRatio());
        updateControls();
    }

    private void updateControls() {
        boolean compressDynamicRange = mCompressDynamicRange.isSelected();

        mCompressionThresholdLabel.setEnabled(compressDynamicRange);
        mCompressionThreshold.setEnabled(compressDynamicRange);
        mCompressionThresholdUnitsLabel.setEnabled(compressDynamicRange);

        mCompressionRatioLabel.setEnabled(compressDynamicRange);
        mCompressionRatio.setEnabled(compressDynamicRange);
        mCompressionRatioUnitsLabel.setEnabled(compressDynamicRange);
    }

    private double getSpinnerValue(JSpinner spinner) {
        try {
            // Parses text typed in the editor, so a value typed without pressing Enter or moving
            // focus still counts; if it does not parse, the spinner keeps its last valid value.
            spinner.commitEdit();
        } catch (ParseException e) {
            // no harm in using uncommitted value
        }
        return ((Number) spinner.getValue()).doubleValue();
    }

    @Override
    public void save() {
        mEnhanceSettings.setCompressDynamicRange(mCompressDynamicRange.isSelected());
        // When compression is off, the earlier threshold and ratio stay in the settings unchanged.
        if (mEnhanceSettings.isCompressDynamicRange()) {
            mEnhanceSettings.setCompressionThreshold(getSpinnerValue(mCompressionThreshold));
            mEnhanceSettings.setCompressionRatio(getSpinnerValue(mCompressionRatio));
        }
    }

    @Override
    public String getPageTitle() {
        return getString("Enhance_Audio_Compression_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("Enhance_Audio_Compression_Subtitle");
    }

    @Override
    protected boolean onNextButtonClick() {
        // No validation on this page, so Next always saves and lets the wizard advance.
        save();
        return true;
    }
}
