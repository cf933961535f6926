package org.renvaren.app.builder.common.audio.enhance;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.audio.denoise.NoiseReductionMethod;
import org.renvaren.app.builder.common.audio.denoise.rnnoise.RNNoiseModel;
import org.renvaren.app.builder.common.utils.AudioFileProperties;
import org.renvaren.app.lib.common.media.MediaOptions;

/**
 * Represents configuration settings for how to enhance audio in files.
 */
public class EnhanceAudioSettings
{
  /** Default noise reduction (no reduction) */
  public static final int NOISE_REDUCTION_NONE = 0;
  /** Preset (initial) value for light amount of noise reduction */
  public static final int NOISE_REDUCTION_LIGHT = 50;
  /** Preset (initial) value for medium amount of noise reduction */
  public static final int NOISE_REDUCTION_MEDIUM = 75;
  /** Preset (initial) value for strong amount of noise reduction */
  public static final int NOISE_REDUCTION_STRONG = 100;
  private static final int DEFAULT_SAMPLE_RATE = 44100;
  private static final int MIN_MONO_BITRATE_KBPS = 32;
  private static final int MAX_BITRATE_KBPS = 320;

  private boolean mNormalizePeakAmplitude = true;
  private double mPeakAmplitude = -2.0;
  private double mPerceivedLoudness = -18.0;
  private boolean mCompressDynamicRange = false;
  private double mCompressionThreshold = -24.0;
  private double mCompressionRatio = 2.5;
  private boolean mTrimLeadingAndTrailingSilence = false;
  private boolean mConvertToMono = false;
  private boolean mReduceNoise = false;
  private boolean mApplyShortFades = false;
  private int mNoiseReductionAmount = NOISE_REDUCTION_MEDIUM;
  private NoiseReductionMethod mNoiseReductionMethod = NoiseReductionMethod.RNNOISE;

  /**
   * Gets whether to normalize to a target peak amplitude.
   *
   * @return {@code true} to normalize to a target peak amplitude;
   *         {@code false} to just normalize to a target perceived loudness
   */
  public boolean isNormalizePeakAmplitude()
  {
    return mNormalizePeakAmplitude;
  }

  /**
   * Sets whether to normalize to a target peak amplitude.
   *
   * @param normalizePeakAmplitude {@code true} to normalize to a target peak
   *        amplitude, {@code false} to just normalize to a target perceived
   *        loudness
   */
  public void setNormalizePeakAmplitude(boolean normalizePeakAmplitude)
  {
    mNormalizePeakAmplitude = normalizePeakAmplitude;
  }

  /**
   * Gets the peak amplitude to normalize to (true peak).
   *
   * @return the peak amplitude in decibels (dB)
   */
  public double getPeakAmplitude()
  {
    return mPeakAmplitude;
  }

  /**
   * Sets the peak amplitude to normalize to (true peak).
   *
   * @param peakAmplitude the peak amplitude in decibels (dB)
   */
  public void setPeakAmplitude(double peakAmplitude)
  {
    mPeakAmplitude = peakAmplitude;
  }

  /**
   * Gets the target perceived loudness to normalize to.
   *
   * @return the perceived loudness in loudness units full scale (LUFS)
   */
  public double getPerceivedLoudness()
  {
    return mPerceivedLoudness;
  }

  /**
   * Sets the target perceived loudness to normalize to.
   *
   * @param perceivedLoudness the perceived loudness in loudness units full
   *        scale (LUFS)
   */
  public void setPerceivedLoudness(double perceivedLoudness)
  {
    mPerceivedLoudness = perceivedLoudness;
  }

  /**
   * Gets whether to compress the dynamic range.
   *
   * @return {@code true} to compress the dynamic range;
   *         {@code false} to not compress
   */
  public boolean isCompressDynamicRange()
  {
    return mCompressDynamicRange;
  }

  /**
   * Sets whether to compress the dynamic range.
   *
   * @param compressDynamicRange {@code true} to compress the dynamic range,
   *        {@code false} to not compress
   */
  public void setCompressDynamicRange(boolean compressDynamicRange)
  {
    mCompressDynamicRange = compressDynamicRange;
  }

  /**
   * Gets the compression threshold to apply when compressing the dynamic range.
   *
   * @return the threshold in decibels below full scale (dBFS). The range of
   *         this value is typically from {@code 0.0} to {@code -60.0}, with a
   *         lower value meaning more compression.
   */
  public double getCompressionThreshold()
  {
    return mCompressionThreshold;
  }

  /**
   * Sets the compression threshold to apply when compressing the dynamic range.
   *
   * @param thresholdDB the threshold in decibels below full scale (dBFS). The
   *        range of this value is typically from {@code 0.0} to {@code -60.0},
   *        with a lower value meaning more compression.
   */
  public void setCompressionThreshold(double thresholdDB)
  {
    mCompressionThreshold = thresholdDB;
  }

  /**
   * Gets the amount to reduce the volume by for each multiple of volume above
   * the compression threshold.
   *
   * @return the ratio in the form {@code number:1}, such as {@code 2.5} for
   *         {@code 2.5:1}
   */
  public double getCompressionRatio()
  {
    return mCompressionRatio;
  }

  /**
   * Sets the amount to reduce the volume by for each multiple of volume above
   * the compression threshold.
   *
   * @param ratio the ratio to use in the form {@code number:1}, such as
   *        {@code 2.5} for {@code 2.5:1}
   */
  public void setCompressionRatio(double ratio)
  {
    mCompressionRatio = ratio;
  }

  /**
   * Gets whether to trim any length of leading or trailing silence greater than
   * 0.3 seconds long.
   *
   * @return {@code true} to trim any length of leading or trailing silence
   *         greater than 0.3 seconds long; {@code false} to not trim silence
   */
  public boolean isTrimLeadingAndTrailingSilence()
  {
    return mTrimLeadingAndTrailingSilence;
  }

  /**
   * Sets whether to trim any length of leading or trailing silence greater than
   * 0.3 seconds long.
   *
   * @param trimLeadingAndTrailingSilence {@code true} to trim any length of
   *        leading or trailing silence greater than 0.3 seconds long;
   *        {@code false} to not trim silence
   */
  public void setTrimLeadingAndTrailingSilence(boolean trimLeadingAndTrailingSilence)
  {
    mTrimLeadingAndTrailingSilence = trimLeadingAndTrailingSilence;
  }

  /**
   * Gets whether to convert the audio to monaural.
   *
   * @return {@code true} to convert to monaural; {@code false} to leave as-is
   */
  public boolean isConvertToMono()
  {
    return mConvertToMono;
  }

  /**
   * Sets whether to convert the audio to monaural.
   *
   * @param convertToMono {@code true} to convert to monaural,
   *        {@code false} to leave as-is
   */
  public void setConvertToMono(boolean convertToMono)
  {
    mConvertToMono = convertToMono;
  }

  /**
   * Gets whether to reduce noise.
   *
   * @return {@code true} to reduce noise;
   *         {@code false} to not reduce noise
   */
  public boolean isReduceNoise()
  {
    return mReduceNoise;
  }

  /**
   * Sets whether to reduce noise.
   *
   * @param reduceNoise {@code true} to reduce noise,
   *        {@code false} to not reduce noise
   */
  public void setReduceNoise(boolean reduceNoise)
  {
    mReduceNoise = reduceNoise;
  }

  /**
   * Gets whether to apply a short fade-in and fade-out at the beginning
   * and end of the audio.
   *
   * @return {@code true} to apply short fades {@code false} to not
   */
  public boolean isApplyShortFades()
  {
    return mApplyShortFades;
  }

  /**
   * Sets whether to apply a short fade-in and fade-out at the beginning
   * and end of the audio.
   *
   * @param applyShortFades {@code true} to apply short fades,
   *        {@code false} to not
   */
  public void setApplyShortFades(boolean applyShortFades)
  {
    mApplyShortFades = applyShortFades;
  }

  /**
   * Gets the noise reduction method to use.
   *
   * @return the noise reduction method
   */
  public NoiseReductionMethod getNoiseReductionMethod()
  {
    return mNoiseReductionMethod;
  }

  /**
   * Sets the noise reduction method to use.
   *
   * @param method the noise reduction method
   */
  public void setNoiseReductionMethod(NoiseReductionMethod method)
  {
    mNoiseReductionMethod = method;
  }

  /**
   * Gets whether DPDFNet is to be used for noise reduction.
   *
   * @return {@code true} to use DPDFNet; {@code false} otherwise
   */
  public boolean isDPDFNetNoiseReduction()
  {
    return mReduceNoise && (mNoiseReductionMethod == NoiseReductionMethod.DPDFNET);
  }

  /**
   * Gets the amount of noise reduction (intensity) to apply, as a percentage
   * where 0 is no noise reduction and 100 is the maximum amount of noise
   * reduction. If RNNoise is used, this is passed on as a fraction of 1.
   *
   * @return the percentage to use
   */
  public int getNoiseReductionAmount()
  {
    return mNoiseReductionAmount;
  }

  /**
   * Sets the amount of noise reduction (intensity) to apply, as a percentage
   * where 0 is no noise reduction and 100 is the maximum amount of noise
   * reduction. If RNNoise is used, this is passed on as a fraction of 1.
   *
   * @param value the percentage to use
   */
  public void setNoiseReductionAmount(int value)
  {
    mNoiseReductionAmount = value;
  }

  /**
   * Builds an audio filter for ffmpeg for enhancing audio.
   *
   * @return an audio filter for ffmpeg to enhance audio based on the selected
   *         options
   */
  public String buildAudioFilter()
  {
    // Build chain of audio filters for ffmpeg of options requested
    List<String> filters = new ArrayList<String>();

    // Filter order matters: the high-pass and denoise filters run first, then trim and fade, then
    // compression, with loudness normalization always last so it measures the final signal.
    if (mReduceNoise)
    {
      // Apply high-pass filter first to remove low-frequency rumble
      filters.add("highpass=f=80");

      // DPDFNet is run separately before filtering; otherwise use RNNoise if
      // available, or fall back to FFmpeg's FFT denoiser.
      if (!isDPDFNetNoiseReduction())
      {
        filters.add(buildNoiseReductionFilter());
      }
    }

    if (mTrimLeadingAndTrailingSilence || mApplyShortFades)
      filters.add(buildTrimAndFadeFilter());

    if (mCompressDynamicRange)
    {
      StringBuilder bldr = new StringBuilder();
      bldr.append("acompressor=threshold=").append(mCompressionThreshold).append("dB");
      bldr.append(":ratio=").append(mCompressionRatio);
      bldr.append(":attack=20:release=200");
      filters.add(bldr.toString());
    }

    // Apply EBU R128 loudness normalization
    StringBuilder bldr = new StringBuilder();
    bldr.append("loudnorm=I=").append(mPerceivedLoudness);
    // Without a TP value loudnorm falls back to its own true-peak default, so leaving the checkbox
    // off still normalizes loudness only.
    if (mNormalizePeakAmplitude)
      bldr.append(":TP=").append(mPeakAmplitude);
    bldr.append(":LRA=11");
    filters.add(bldr.toString());

    return String.join(",", filters);
  }

  /**
   * Trailing silence and the fade-out are handled by reversing the audio, applying the same
   * leading-edge filters, and reversing it back. With both options on the chain is
   * "silenceremove(0.3),afade,areverse,silenceremove(0.5),afade,areverse", so the end uses a 0.5
   * second threshold instead of 0.3.
   */
  private String buildTrimAndFadeFilter()
  {
    final String TRIM_FILTER_COMMAND_TOP = "silenceremove=start_periods=1:start_duration=0.2:start_threshold=-50dB:start_silence=";

    // Add fade filter if fades at beginning and end were requested
    String fadeFilter = (mApplyShortFades) ? "afade=t=in:d=0.02," : "";
    // Trim any longer-than-0.3-seconds silence periods at beginning
    String trimFilter1 = (mTrimLeadingAndTrailingSilence) ? TRIM_FILTER_COMMAND_TOP + "0.3," : "";
    // Trim any longer-than-0.5-seconds silence periods at end
    String trimFilter2 = (mTrimLeadingAndTrailingSilence) ? TRIM_FILTER_COMMAND_TOP + "0.5," : "";

    StringBuilder bldr = new StringBuilder();
    // Each part ends with a comma, so a disabled option leaves no gap, and the chain always
    // contains exactly two areverse steps.
    bldr.append(trimFilter1).append(fadeFilter).append("areverse,");
    bldr.append(trimFilter2).append(fadeFilter).append("areverse");
    return bldr.toString();
  }

  /**
   * The amount is passed as a fraction, so 75 becomes 0.75; the afftdn fallback ignores the
   * amount.
   */
  private String buildNoiseReductionFilter()
  {
    // If RNNoise is available, use it
    String rnnoiseModelPath = RNNoiseModel.getModelPath();
    // RNNoiseModel.getModelPath() returning null is treated as the model being unavailable.
    if (rnnoiseModelPath != null)
      return RNNoiseModel.buildFilter(rnnoiseModelPath, mNoiseReductionAmount / 100.0);

    return "afftdn=nr=12:nf=-50:tn=1";
  }

  /**
   * Builds options to use for the output file.
   *
   * @param props audio properties for the input file being processed
   * @param origFileExt original file extension
   * @param newFileFormat file format to use for the output file
   * @return options to use for the output file, including sample rate and change
   *         to monaural/mono (if selected) as well as applying codec "copy" to
   *         preserve key quality-related properties
   */
  public MediaOptions buildOutputOptions(AudioFileProperties props, String origFileExt, String newFileFormat)
  {
    MediaOptions options = new MediaOptions();

    // Set file format and default sample rate
    options.setFileFormat(newFileFormat);
    // 44100 is used only when the input could not be probed; otherwise the input's rate replaces
    // it below.
    options.setSamplingFrequency(DEFAULT_SAMPLE_RATE);

    // Convert to mono if selected
    if (mConvertToMono)
      options.setNumChannels(1);
    else if (isDPDFNetNoiseReduction() && (props != null))
    {
      // If DPDFNet is used, make sure that the output has as many channels as
      // the input.
      options.setNumChannels(props.getChannels());
    }

    // Preserve key quality-related properties
    options.setVideoCodec("copy");

    if (props != null)
    {
      options.setSamplingFrequency((int)props.getSampleRateHz());
      // Keep bit rate the same as the original
      int bitrateKbps = props.getBitrateKbps();
      // An extension with no known audio codec yields an empty string and is taken as lossless, so
      // no bit rate is set.
      boolean lossyOutput = (MediaOptions.getAudioCodecByExtension(origFileExt).length() != 0);
      if (lossyOutput && (bitrateKbps > 0))
      {
        // If converting from stereo to mono, reduce the bit rate by half - but
        // not below the minimum recommended mono bit rate.
        if (mConvertToMono && (props.getChannels() > 1))
          bitrateKbps = Math.max(MIN_MONO_BITRATE_KBPS, (bitrateKbps / 2));

        // Cap bitrate at a generous max to avoid bloated files.
        bitrateKbps = Math.min(bitrateKbps, MAX_BITRATE_KBPS);

        // The bit rate is stored in bits per second, so 128 kbps becomes 128000.
        options.setBitrate(bitrateKbps * 1000);
      }
    }

    return options;
  }
}
