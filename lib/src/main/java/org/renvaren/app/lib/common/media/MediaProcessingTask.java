package org.renvaren.app.lib.common.media;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Media Processing Class.
 */
public class MediaProcessingTask {
    private String mDescription;

    private MediaOptions mMediaOptions;

    // In milliseconds
    private int mStartTimeMs = -1;
    private int mEndTimeMs = -1;

    private String mInputFilename;
    private String mMetadataInputFilename;
    private String mAudioFilter;
    private boolean mQuoteData = true;
    private String mOutputFilename;
    private String mConcatListFilename;
    private MediaImages mImages;

    // Size of the video to make; 0 x 0 means it is taken from the first image
    private final MediaImageSize mVideoSize = new MediaImageSize(0, 0);

    private StringBuilder mStringBuilder;
    private List<String> mStringList;

    public MediaProcessingTask() {
        mMediaOptions = new MediaOptions();
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasDescription() {
        return StringUtils.isNotBlank(mDescription);
    }

    /**
     * @return the mediaOptions
     */
    public MediaOptions getMediaOptions() {
        return mMediaOptions;
    }

    /**
     * @param mediaOptions the mediaOptions to set
     */
    public void setMediaOptions(MediaOptions mediaOptions) {
        this.mMediaOptions = mediaOptions;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * @return the OutputFilename
     */
    public String getOutputFilename() {
        return mOutputFilename;
    }

    public void setOutputFilename(String outputFilename) {
        this.mOutputFilename = outputFilename;
    }

    public boolean hasOutputFilename() {
        return StringUtils.isNotBlank(mOutputFilename);
    }

    /**
     * @return the inputFilename
     */
    public String getInputFilename() {
        return mInputFilename;
    }

    public boolean hasInputFilename() {
        return StringUtils.isNotBlank(mInputFilename);
    }

    /**
     * @param inputFilename the inputFilename to set
     */
    public void setInputFilename(String inputFilename) {
        this.mInputFilename = inputFilename;
    }

    /**
     * @return the concat list filename
     */
    /**
     * A second input whose metadata (tags) is written to the output, for when the input is a
     * prepared copy of the original file.
     */
    public void setMetadataInputFilename(String filename) {
        mMetadataInputFilename = filename;
    }

    /**
     * An ffmpeg audio filter chain (-af) applied to the output.
     */
    public void setAudioFilter(String audioFilter) {
        mAudioFilter = audioFilter;
    }

    /**
     * The options as separate arguments for running ffmpeg without a shell, so values are never
     * quoted; the program name is left out.
     */
    public List<String> buildFfmpegCommandOptionList() {
        mStringList = new ArrayList<String>();
        mStringBuilder = null;
        mQuoteData = false;
        try {
            addFfmpegCommandOptions();
        } finally {
            mQuoteData = true;
        }
        return mStringList;
    }

    public String getConcatListFilename() {
        return mConcatListFilename;
    }

    public boolean hasConcatListFilename() {
        return StringUtils.isNotBlank(mConcatListFilename);
    }

    /**
     * @param concatListFilename the concat list filename to set
     */
    public void setConcatListFilename(String concatListFilename) {
        this.mConcatListFilename = concatListFilename;
    }

    /**
     * Created lazily, so calling this makes hasImage look at an empty collection rather than null.
     */
    public MediaImages getImages() {
        if (mImages == null) {
            mImages = new MediaImages();
        }

        return mImages;
    }

    public MediaImageSize getVideoSize() {
        return mVideoSize;
    }

    public boolean hasImage() {
        return (mImages != null && !mImages.isEmpty());
    }

    public boolean hasSingleImage() {
        return (hasImage() && mImages.size() == 1);
    }

    public String getStartTimeAsString() {
        return msToHHMMSSFormat(mStartTimeMs);
    }

    public String getEndTimeAsString() {
        return msToHHMMSSFormat(mEndTimeMs);
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and remainder; 3723004 gives
     * "01:02:03.004". Hours are not capped at 24, and the unset value -1 is never formatted by the
     * builder.
     */
    private String msToHHMMSSFormat(long millis) {
        String s = String.format("%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)),
                        millis - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis)));

        return s;
    }

    public int getStartTimeMs() {
        return mStartTimeMs;
    }

    public void setStartTimeMs(int startTimeMs) {
        this.mStartTimeMs = startTimeMs;
    }

    public int getEndTimeMs() {
        return mEndTimeMs;
    }

    public void setEndTimeMs(int endTimeMs) {
        this.mEndTimeMs = endTimeMs;
    }

    public String getFfmpegCommand() {
        return "ffmpeg";
    }

    /**
     * Resets both buffers so addOption writes to the builder only; the previous string list is
     * dropped.
     */
    public String buildFfmpegCommand() {
        mStringBuilder = new StringBuilder();
        mStringList = null;
        addOption(getFfmpegCommand());
        addFfmpegCommandOptions();

        return mStringBuilder.toString();
    }

    /**
     * Uses the list instead; the options are joined by single spaces and the program name is left
     * out.
     */
    public String buildFfmpegCommandOptions() {
        mStringList = new ArrayList<String>();
        mStringBuilder = null;
        addFfmpegCommandOptions();

        return listToString(mStringList);
    }

    private String listToString(List<String> cmdList) {
        StringBuilder sb = new StringBuilder();

        for (String s: cmdList) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * ffmpeg reads options by position, so input options must come before their -i and output
     * options before the output name.
     */
    private void addFfmpegCommandOptions() {
        MediaOptions options = mMediaOptions;

        // Overwriting output file without asking, always "on"
        addOption("-y");

        // MUST be before input
        if (hasConcatListFilename()) {
            // -safe 0 lets the concat list hold paths that the concat demuxer would otherwise
            // reject.
            addOption("-f", "concat");
            addOption("-safe", "0");
            addOption("-i", getConcatListFilename());
        }

        // Single image (not for slide show)
        if (hasSingleImage()) {
            addOption("-framerate", "2");
            addOption("-loop", "1");
            addOption("-i", getImages().get(0).getImageFilename());
        }
        // Audio/video input filename
        if (hasInputFilename()) {
            addOption("-i", getInputFilename());
        }
        boolean hasMetadataInput = StringUtils.isNotBlank(mMetadataInputFilename);
        if (hasMetadataInput) {
            addOption("-i", mMetadataInputFilename);
        }
        // Metadata comes from the metadata input, which follows the image and audio inputs, or
        // else from the first input; -1 drops it.
        addOption("-map_metadata", (options.isKeepMetadata()) ? (hasMetadataInput ? String.valueOf(getAudioInputIndex() + (hasInputFilename() ? 1 : 0)) : "0") : "-1");
        // Only the audio input's audio goes to the output, unless a later option maps it already.
        boolean mapsAudio = (mEndTimeMs > -1) || (options.hasFileFormat() && options.getFileFormat().equals("webm"));
        if (hasMetadataInput && !mapsAudio) {
            addOption("-map", getAudioInputIndex() + ":a");
        }

        // Placed after the inputs, so it trims the output rather than seeking the input.
        if (mStartTimeMs > -1) {
            // -ss [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}
            String s = getStartTimeAsString();
            addOption("-ss", s);
        }
        if (mEndTimeMs > -1) {
            // -to [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}
            String s = getEndTimeAsString();
            addOption("-to", s);

            // WebM audio resides on video stream in FFmpeg
            // Workaround? Track 0 should be audio and track 1 should be video
            if (!(options.hasFileFormat() && options.getFileFormat().equals("webm"))) {
                addOption("-map", getAudioInputIndex() + ":a");
            }
        }

        // Add audio/video codecs/bitrate info here
        addAudioOptions(options);
        addVideoOptions(options);

        // Output filename
        if (hasOutputFilename()) {
            // An empty option name makes addOption write only the value, so the filename is the
            // final argument.
            addOption("", mOutputFilename);
        }
    }

    /**
     * Only sets the audio codec when the extensions differ, ignoring case; an unknown output
     * extension sets an empty codec, which counts as unset.
     */
    public void setCodecByFilenames() {
        // Determine the correct codec by audio filename extension
        if (hasInputFilename() && hasOutputFilename()) {
            String inFileExt = StringUtils.getFilenameExt(getInputFilename());
            String outFileExt = StringUtils.getFilenameExt(getOutputFilename());

            // Different extension so set the correct audio codec
            if (inFileExt.compareToIgnoreCase(outFileExt) != 0) {
                getMediaOptions().setAudioCodec(MediaOptions.getAudioCodecByExtension(outFileExt));
            }
        }
    }

    private void addAudioOptions(MediaOptions options) {
        if (StringUtils.isNotBlank(mAudioFilter)) {
            addOption("-af", mAudioFilter);
        }
        // Audio codec -acodec
        if (options.hasAudioCodec()){
            addOption("-acodec", options.getAudioCodec());
        } else if (options.isKeepTheSame()) {
            // ffmpeg -i sample.wav -acodec copy sample.mp3
            addOption("-acodec", "copy");
        }
        if (options.hasSamplingFrequency()) {
            // ffmpeg -i test.wav -ar 8000 -ac 1 -ab 12.2k test.3gp
            // -b:a     alias for -ab (audio bitrate)
            addOption("-ar", Integer.toString(options.getSamplingFrequency()));
        }
        if (options.hasNumChannels()) {
            addOption("-ac", Integer.toString(options.getNumChannels()));
        }

        // Disable writing of the Xing/Info frame
        addOption("-write_xing", "0");

        if (options.hasBitrate()) {
            // 12200 becomes "12.2k"; the format keeps one decimal.
            double bitrateInKb = options.getBitrate() / 1000.0;
            DecimalFormat df = new DecimalFormat("#.#");
            addOption("-b:a", df.format(bitrateInKb) + "k");
        }

        if (options.hasFileFormat() && options.getFileFormat().equals("3gp")) {
            addOption("-s", "128x96");
            addOption("-vn");
        }
        if (options.hasFileFormat() && options.getFileFormat().equals("webm")) {
            // WebM audio resides on video stream in ffmpeg
            // Workaround? Track 0 should be audio and track 1 should be video
            addOption("-map", getAudioInputIndex() + ":a");
            addOption("-vbr", "off");
            // Optimize: voice
            addOption("-application", "voip");
        }
    }

    /**
     * Video options are emitted only when there are images; audio-only runs skip them all.
     */
    private void addVideoOptions(MediaOptions options) {
        if (hasImage()) {
            boolean singleImage = hasSingleImage();

            // Video codec -vcodec
            if (options.hasVideoCodec()){
                addOption("-vcodec", options.getVideoCodec());
            }

            // Encoding speed preset
            if (options.hasPreset()) {
                addOption("-preset", options.getPreset().getText());
            }

            // Tune for still image
            if (singleImage) {
                addOption("-tune", "stillimage");
            }

            // Pixel format
            if (options.hasPixelFormat()) {
                addOption("-pix_fmt", options.getPixelFormat());
            }

            addOption("-qscale:v", "4");
            addOption("-r", "24");
            // Stops the output when its shortest stream ends, so a looped image does not run
            // forever.
            addOption("-shortest");
        }
    }

    private int getAudioInputIndex() {
        return (hasConcatListFilename() ? 1 : 0) + (hasSingleImage() ? 1 : 0);
    }

    private void addOption(String option) {
        addOption(option, "");
    }

    /**
     * Blank option or data is skipped, and data holding a space is wrapped in double quotes. Only
     * the buffer left non-null by the last build call is written to.
     */
    private void addOption(String option, String data) {
        if (mStringBuilder != null) {
            if (StringUtils.isNotBlank(option)) {
                if (mStringBuilder.length() > 0) {
                    // Add separator
                    mStringBuilder.append(" ");
                }
                mStringBuilder.append(option);
            }
            if (StringUtils.isNotBlank(data)) {
                mStringBuilder.append(" ");
                if (data.contains(" ")) {
                    mStringBuilder.append("\"");
                }
                mStringBuilder.append(data);
                if (data.contains(" ")) {
                    mStringBuilder.append("\"");
                }
            }
        } else {
            if (StringUtils.isNotBlank(option)) {
                mStringList.add(option);
            }
            if (StringUtils.isNotBlank(data)) {
                if (mQuoteData && data.contains(" ")) {
                    mStringList.add("\"" + data + "\"");
                } else {
                    mStringList.add(data);
                }
            }
        }
    }

    public List<String> getImageListForConcatMuxer() {
        return getImages().getImageListForConcatMuxer();
    }
}
