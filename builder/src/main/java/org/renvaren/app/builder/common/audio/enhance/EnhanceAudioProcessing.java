/*
 * Connects the enhancement settings to the audio conversion steps. When DPDFNet noise reduction is
 * selected, prepareFiles runs it on each selected file ahead of time, writing into a temporary
 * folder and relaying progress to the listener. It returns a map from each input file to a
 * produced path, which is empty when DPDFNet is not selected. getAudioFilter and
 * buildOutputOptions pass the ffmpeg filter chain and per-file output options on from the
 * settings. cleanUp empties the same temporary folder that prepareFiles filled.
 */
package org.renvaren.app.builder.common.audio.enhance;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.audio.convert.ConvertAudioProcessing;
import org.renvaren.app.builder.common.audio.denoise.dpdfnet.DPDFNetNoiseReducer;
import org.renvaren.app.builder.common.utils.AudioFileProperties;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Represents audio processing to enhance specified files based on specified
 * settings.
 */
public class EnhanceAudioProcessing implements ConvertAudioProcessing
{
  /**
   * Subfolder of the app builder temp directory holding DPDFNet output; prepareFiles and cleanUp
   * both resolve it through getNoiseReductionFolder.
   */
  private static final String NOISE_REDUCTION_FOLDER = "dpdfnet";

  private final EnhanceAudioSettings mSettings;
  private final String mFfmpegCommand;
  private final String mFfprobeCommand;

  public EnhanceAudioProcessing(EnhanceAudioSettings info, String ffmpegCommand, String ffprobeCommand)
  {
    mSettings = info;
    // Commands are stored with any enclosing quote pair removed, so the ffmpeg and ffprobe calls
    // get the bare path.
    mFfmpegCommand = stripSurroundingQuotes(ffmpegCommand);
    mFfprobeCommand = stripSurroundingQuotes(ffprobeCommand);
  }

  /**
   * Removes one pair of double quotes only when the string both starts and ends with one. For
   * example, "\"a b\"" becomes "a b", a lone "\"" is kept because it is shorter than 2, and null
   * is returned as null.
   */
  private static String stripSurroundingQuotes(String filename)
  {
    String nameWithoutQuotes = filename;
    if ((nameWithoutQuotes != null) && (nameWithoutQuotes.length() >= 2))
    {
      // Only strip quotes if they surround it
      if (nameWithoutQuotes.startsWith("\"") && nameWithoutQuotes.endsWith("\""))
        nameWithoutQuotes = nameWithoutQuotes.substring(1, nameWithoutQuotes.length() - 1);
    }
    return nameWithoutQuotes;
  }

  private static String getNoiseReductionFolder()
  {
    return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), NOISE_REDUCTION_FOLDER);
  }

  @Override
  public Map<File, String> prepareFiles(List<File> selectedFiles, Map<File, String> errMsgs, ProgressListener listener)
          throws InterruptedException
  {
    Map<File, String> outputFiles = new HashMap<File, String>();

    if (mSettings.isDPDFNetNoiseReduction())
    {
      // Process files individually if DPDFNet will be used for noise reduction
      String noiseReductionFolder = getNoiseReductionFolder();
      // Creating and then cleaning the folder ensures it exists and holds no leftover files from
      // an earlier run before new output is written.
      FileUtils.makeDirectories(noiseReductionFolder);
      FileUtils.cleanDirectory(noiseReductionFolder);

      int totalFiles = selectedFiles.size();
      // Reports 0 of N before any work starts, so progress text is shown while the first file is
      // still being processed.
      listener.onProgress(0, totalFiles, formatNoiseReductionProgress(0, totalFiles));
      DPDFNetNoiseReducer noiseReducer = new DPDFNetNoiseReducer(mFfmpegCommand);
      // The lambda turns each reducer update into a listener call with localized text; errMsgs is
      // handed on unchanged to the reducer.
      outputFiles = noiseReducer.processFiles(selectedFiles, noiseReductionFolder, mSettings.getNoiseReductionAmount(),
              errMsgs, (completedFiles, totalNumFiles) -> listener.onProgress(completedFiles, totalNumFiles,
              formatNoiseReductionProgress(completedFiles, totalNumFiles)));
    }

    return outputFiles;
  }

  /**
   * Fills the two placeholders of the localized template with grouped integers, e.g. 1234 becomes
   * "1,234" in an English locale.
   */
  private static String formatNoiseReductionProgress(int completedFiles, int totalFiles)
  {
    NumberFormat nf = NumberFormat.getIntegerInstance();
    String text = StringManager.INSTANCE.getString("Enhance_Audio_Progress_Reducing_Noise");
    return String.format(text, nf.format(completedFiles), nf.format(totalFiles));
  }

  @Override
  public String getAudioFilter()
  {
    return mSettings.buildAudioFilter();
  }

  @Override
  public MediaOptions buildOutputOptions(File file, String origFileExt, MediaOptions mediaOptions)
  {
    // Output options are derived per file from its probed properties; the settings method also
    // handles null properties by keeping the default sample rate and setting no bitrate.
    AudioFileProperties props = AudioUtils.getFFprobeAudioProperties(file.getPath(), mFfprobeCommand);
    return mSettings.buildOutputOptions(props, origFileExt, mediaOptions.getFileFormat());
  }

  @Override
  public void cleanUp()
  {
    // Uses the same condition as prepareFiles, so the folder is only touched when DPDFNet could
    // have written to it.
    if (mSettings.isDPDFNetNoiseReduction())
    {
      // If noise reduction was performed, clean up the intermediate files
      String noiseReductionFolder = getNoiseReductionFolder();
      FileUtils.cleanDirectory(noiseReductionFolder);
    }
  }
}
