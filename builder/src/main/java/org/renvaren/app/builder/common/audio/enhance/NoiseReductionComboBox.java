package org.renvaren.app.builder.common.audio.enhance;

import org.renvaren.app.builder.common.audio.convert.AudioOptionComboBox;

/**
 * Represents a combo box for selecting a noise reduction level.
 */
@SuppressWarnings("serial")
public class NoiseReductionComboBox extends AudioOptionComboBox
{
  @Override
  protected void addItems(boolean withKeepSameItem)
  {
    // "Keep same" option is not applicable to noise reduction
    addItem(EnhanceAudioSettings.NOISE_REDUCTION_LIGHT);
    // The items are listed from light to strong, matching the preset constants in
    // EnhanceAudioSettings.
    addItem(EnhanceAudioSettings.NOISE_REDUCTION_MEDIUM);
    addItem(EnhanceAudioSettings.NOISE_REDUCTION_STRONG);
  }

  @Override
  protected String getDisplayName(int option)
  {
    // Values are matched by threshold, so any value of 100 or more shows as Strong, 75 to 99 as
    // Medium, and anything below as Light.
    if (option >= EnhanceAudioSettings.NOISE_REDUCTION_STRONG)
      return getString("Enhance_Audio_Noise_Reduction_Strong");
    else if (option >= EnhanceAudioSettings.NOISE_REDUCTION_MEDIUM)
      return getString("Enhance_Audio_Noise_Reduction_Medium");

    return getString("Enhance_Audio_Noise_Reduction_Light");
  }
}
