/*
 * Wizard page for editing the loudness normalization part of a shared EnhanceAudioSettings object.
 * The constructor builds a loudness spinner, a peak-amplitude checkbox with its spinner and dB
 * label, a note, and a recommended-settings button. initialise copies the stored values into the
 * controls. save, which runs when Next is clicked, copies them back. The checkbox enables or
 * disables the peak controls, and the recommended button reloads the defaults of a fresh
 * EnhanceAudioSettings.
 */
package org.renvaren.app.builder.common.audio.enhance;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;

@SuppressWarnings("serial")
public class NormalizeAudioOptionsPage extends BaseWizardPage
{
  /**
   * Spinner bounds: peak amplitude from -9 to 0 dB in half steps, perceived loudness from -70 to
   * -5 LUFS in whole steps.
   */
  private static final double MIN_PEAK_AMPLITUDE = -9.0;
  private static final double MAX_PEAK_AMPLITUDE = 0.0;
  private static final double MIN_PERCEIVED_LOUDNESS = -70.0;
  private static final double MAX_PERCEIVED_LOUDNESS = -5.0;
  private static final double WHOLE_STEP = 1.0;
  private static final double HALF_STEP = 0.5;

  /**
   * Settings object owned by the caller; only save changes it, and the other steps of the wizard
   * see those changes.
   */
  private final EnhanceAudioSettings mEnhanceSettings;
  private final JSpinner mPerceivedLoudness;
  private final JCheckBox mNormalizePeakAmplitude;
  private final JSpinner mPeakAmplitude;
  private final JLabel mDbLabel;

  public NormalizeAudioOptionsPage(Settings settings, EnhanceAudioSettings info)
  {
    super(settings);

    mEnhanceSettings = info;

    this.setLayout(new BorderLayout());

    this.add(new EnhanceAudioIllustrationPanel(EnhanceAudioIllustrationPanel.Type.NORMALIZATION), BorderLayout.NORTH);

    // --------- Options ---------
    JPanel optionsPanel = new JPanel(new FormLayout(
            "12dlu, pref, 6dlu, 50dlu, 4dlu, pref, fill:12dlu:grow, 12dlu",  // columns
            "8dlu, pref, 8dlu, pref, 4dlu, pref, 14dlu, pref")); // rows
    this.add(optionsPanel, BorderLayout.CENTER);

    // First row: perceived loudness
    optionsPanel.add(buildLabel(getString("Normalize_Audio_Perceived_Loudness")), "2, 2");
    // Perceived loudness spinner, from -70 to -5 in steps of 1.
    mPerceivedLoudness = buildDecimalSpinner(MIN_PERCEIVED_LOUDNESS, MAX_PERCEIVED_LOUDNESS, WHOLE_STEP);
    optionsPanel.add(mPerceivedLoudness, "4, 2");
    optionsPanel.add(buildLabel(getString("Normalize_Audio_Loudness_Units")), "6, 2");

    // Second row: peak amplitude
    mNormalizePeakAmplitude = new JCheckBox(getString("Normalize_Audio_Peak_Amplitude"));
    // Fires on user clicks so the peak spinner and its label follow the checkbox state.
    mNormalizePeakAmplitude.addActionListener((ActionEvent e) -> {
      updateControls();
    });
    optionsPanel.add(mNormalizePeakAmplitude, "2, 4");
    // Peak spinner steps by 0.5, e.g. -2.0 to -2.5, which the "0.#" format can show.
    mPeakAmplitude = buildDecimalSpinner(MIN_PEAK_AMPLITUDE, MAX_PEAK_AMPLITUDE, HALF_STEP);
    optionsPanel.add(mPeakAmplitude, "4, 4");
    mDbLabel = buildLabel(getString("Normalize_Audio_Decibels"));
    optionsPanel.add(mDbLabel, "6, 4");

    // Notes...
    optionsPanel.add(buildTextAreaLabel(getString("Normalize_Audio_Peak_Amplitude_Info")), "2, 6, 6, 1");

    // Recommended settings button
    JButton btnRecommended = new JButton(getString("Normalize_Audio_Use_Recommended"));
    btnRecommended.addActionListener((ActionEvent e) -> {
      useRecommendedSettings();
    });
    // Button sits at column 2, row 8, one cell wide and left-aligned, so it is not stretched
    // across the column.
    optionsPanel.add(btnRecommended, "2, 8, 1, 1, left, default"); // x, y, w, h
  }

  /**
   * The spinner starts at max, so it shows the upper bound until initialise loads the stored
   * value.
   */
  private JSpinner buildDecimalSpinner(double min, double max, double step)
  {
    // Note: If the min value is outside of the displayed range of numbers with
    // the decimal format specified below, the value won't display correctly.
    // When this happens, it is recommended to change the number format to one
    // with more needed digits after the decimal point. For example: change
    // from "0.#" to "0.0#"
    JSpinner spinner = new JSpinner(new SpinnerNumberModel(max, min, max, step));
    // The "0.#" pattern shows at most one decimal digit, matching the 0.5 step.
    spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.#"));
    return spinner;
  }

  @Override
  public void initialise()
  {
    showSettings(mEnhanceSettings);
  }

  private void showSettings(EnhanceAudioSettings info)
  {
    mPerceivedLoudness.setValue(info.getPerceivedLoudness());
    mNormalizePeakAmplitude.setSelected(info.isNormalizePeakAmplitude());
    mPeakAmplitude.setValue(info.getPeakAmplitude());

    // Calling setSelected in code does not fire an ActionEvent, so the enabled state must be
    // refreshed here explicitly.
    updateControls();
  }

  private void useRecommendedSettings()
  {
    // A fresh settings object carries the defaults: -18 LUFS loudness, peak normalization on, and
    // a -2 dB peak. Only the controls are updated; the stored settings change on save.
    showSettings(new EnhanceAudioSettings());
  }

  private void updateControls()
  {
    boolean normalizePeakAmplitude = mNormalizePeakAmplitude.isSelected();
    // Enable/disable peak amplitude controls
    mPeakAmplitude.setEnabled(normalizePeakAmplitude);
    mDbLabel.setEnabled(normalizePeakAmplitude);
  }

  /**
   * commitEdit pushes any text still being typed into the model. If the text does not parse, e.g.
   * "abc", the previous valid value is returned instead.
   */
  private double getSpinnerValue(JSpinner spinner)
  {
    // Commit any typed text before reading the value
    try
    {
      spinner.commitEdit();
    }
    catch (ParseException ex)
    {
      // Do nothing - the spinner keeps its last valid value
    }

    // The model may hold a Double or another Number, so the value is read through Number.
    return ((Number)spinner.getValue()).doubleValue();
  }

  @Override
  public void save()
  {
    mEnhanceSettings.setPerceivedLoudness(getSpinnerValue(mPerceivedLoudness));

    mEnhanceSettings.setNormalizePeakAmplitude(mNormalizePeakAmplitude.isSelected());
    // The peak value is stored only when the checkbox is on. Otherwise the old stored peak is kept
    // and the loudnorm filter leaves out TP.
    if (mEnhanceSettings.isNormalizePeakAmplitude())
      mEnhanceSettings.setPeakAmplitude(getSpinnerValue(mPeakAmplitude));
  }

  @Override
  public String getPageTitle()
  {
    return getString("Normalize_Audio_Options_Title");
  }

  @Override
  public String getPageSubtitle()
  {
    return getString("Normalize_Audio_Options_Subtitle");
  }

  @Override
  protected boolean onNextButtonClick()
  {
    // Saves before returning, so later pages read the updated settings. Nothing is validated here,
    // and it always returns true.
    save();
    return true;
  }
}
