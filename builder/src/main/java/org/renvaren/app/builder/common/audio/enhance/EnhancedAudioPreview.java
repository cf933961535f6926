package org.renvaren.app.builder.common.audio.enhance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.audio.denoise.NoiseReductionMethod;
import org.renvaren.app.builder.common.audio.denoise.dpdfnet.DPDFNetNoiseReducer;
import org.renvaren.app.builder.common.utils.AudioFileProperties;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.FileUtils;

/**
 * Renders a preview audio file with enhancements (noise reduction and
 * compression) applied, so the user can listen before committing to convert.
 */
public class EnhancedAudioPreview
{
  private static final String PREVIEW_FOLDER = "enhance-preview";

  private final String mFfmpegCommand;
  private final String mFfprobeCommand;

  public EnhancedAudioPreview(String ffmpegCommand, String ffprobeCommand)
  {
    mFfmpegCommand = ffmpegCommand;
    mFfprobeCommand = ffprobeCommand;
  }

  /**
   * Cleans the preview folder.
   */
  public static void cleanPreviewFolder()
  {
    FileUtils.cleanDirectory(getPreviewFolder());
  }

  private static String getPreviewFolder()
  {
    return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), PREVIEW_FOLDER);
  }

  /**
   * Renders a preview file applying the specified enhancement options to the
   * specified input file.
   *
   * @param audioFilename the audio file to preview
   * @param noiseReductionLevel the noise reduction intensity (0 = none)
   * @param noiseReductionMethod the noise reduction method to use when
   *        {@code noiseReductionLevel} is greater than 0
   * @param compressDynamicRange whether to compress the dynamic range
   * @return the filename of the rendered preview WAV file
   * @throws Exception if rendering fails
   */
  public String render(String audioFilename, int noiseReductionLevel, NoiseReductionMethod noiseReductionMethod,
          boolean compressDynamicRange) throws Exception
  {
    EnhanceAudioSettings enhanceSettings = new EnhanceAudioSettings();
    enhanceSettings.setCompressDynamicRange(compressDynamicRange);
    enhanceSettings.setReduceNoise(noiseReductionLevel > 0);
    if (enhanceSettings.isReduceNoise())
    {
      enhanceSettings.setNoiseReductionAmount(noiseReductionLevel);
      enhanceSettings.setNoiseReductionMethod(noiseReductionMethod);
    }

    AudioFileProperties props = AudioUtils.getFFprobeAudioProperties(audioFilename, mFfprobeCommand);
    // 44100 is the fallback when probing fails.
    int sampleRate = (props != null) ? (int)props.getSampleRateHz() : 44100;

    String previewFolder = getPreviewFolder();
    FileUtils.makeDirectories(previewFolder);

    // Include the noise reduction level and methods used in the filename so that each configuration gets its own file
    String filePrefix = FileUtils.filenameWithoutPathAndExt(new File(audioFilename).getName());
    // For example, "song.mp3" at level 75 with DPDFNet and compression becomes
    // "song-enhanced-75-dpdfnet-compressed.wav", so each combination is cached separately.
    String infoSuffix = "-enhanced-" + noiseReductionLevel + (enhanceSettings.isDPDFNetNoiseReduction() ? "-dpdfnet" : "")
            + (compressDynamicRange ? "-compressed" : "");
    String outputFilename = FileUtils.fileSep(previewFolder, filePrefix + infoSuffix + ".wav");

    String filterInput = audioFilename;
    String intermediateFilename = null;

    if (enhanceSettings.isDPDFNetNoiseReduction())
    {
      // Run DPDFNet separately first, writing to an intermediate file that is
      // used as the input for the filters and deleted afterwards.
      intermediateFilename = FileUtils.fileSep(previewFolder, filePrefix + infoSuffix + "-noise-reduced.wav");
      DPDFNetNoiseReducer dpdfnet = new DPDFNetNoiseReducer(mFfmpegCommand);
      // The level given to DPDFNet is the raw percentage, not a fraction.
      dpdfnet.process(audioFilename, intermediateFilename, noiseReductionLevel);
      filterInput = intermediateFilename;
    }

    // Build ffmpeg command to render WAV
    List<String> Java_ffmpeg_commandLst = new ArrayList<String>();
    Java_ffmpeg_commandLst.add(mFfmpegCommand);
    Java_ffmpeg_commandLst.add("-y");
    Java_ffmpeg_commandLst.add("-hide_banner");
    Java_ffmpeg_commandLst.add("-loglevel");
    Java_ffmpeg_commandLst.add("error");
    Java_ffmpeg_commandLst.add("-i");
    Java_ffmpeg_commandLst.add(filterInput);
    Java_ffmpeg_commandLst.add("-vn");
    Java_ffmpeg_commandLst.add("-af");
    Java_ffmpeg_commandLst.add(enhanceSettings.buildAudioFilter());
    Java_ffmpeg_commandLst.add("-ar");
    Java_ffmpeg_commandLst.add(Integer.toString(sampleRate));
    Java_ffmpeg_commandLst.add("-acodec");
    Java_ffmpeg_commandLst.add("pcm_s16le");
    Java_ffmpeg_commandLst.add(outputFilename);

    ProcessBuilder pb = new ProcessBuilder(Java_ffmpeg_commandLst);
    pb.redirectErrorStream(true);
    Process p = pb.start();
    // Error output is merged into stdout and read fully before waitFor, so a full pipe cannot
    // block ffmpeg, and the text can go into the exception.
    String programOutput = new String(p.getInputStream().readAllBytes());
    int exitVal = p.waitFor();

    // The intermediate file is deleted before the result is checked, so it is removed whether or
    // not rendering succeeded.
    if (intermediateFilename != null)
      FileUtils.deleteFile(intermediateFilename);

    // A zero exit is not trusted on its own; the output file must also exist.
    if ((exitVal != 0) || !FileUtils.fileExists(outputFilename))
      throw new IOException("Enhanced preview failed: " + programOutput.trim());

    return outputFilename;
  }
}
