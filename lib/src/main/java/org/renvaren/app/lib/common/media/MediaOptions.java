package org.renvaren.app.lib.common.media;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Media Options.
 */
public class MediaOptions {
    private String mFileFormat;
    private int mBitrate;
    private int mSamplingFrequency;
    private int mNumChannels;
    private FFmpegPreset mPreset;

    private String mAudioCodec;
    private String mVideoCodec;
    private String mPixelFormat;

    /**
     * True by default, so input metadata is copied unless turned off.
     */
    private boolean mKeepMetadata;

    public static final int BITRATE_3GP = 12200;
    public static final int SAMPLING_RATE_3GP = 8000;

    // List of audio codecs
    public static final String AUDIO_CODEC_AAC = "aac";
    public static final String AUDIO_CODEC_VORBIS = "libvorbis";
    public static final String AUDIO_CODEC_MP3 = "libmp3lame";
    public static final String AUDIO_CODEC_OPUS = "libopus";

    // List of Audio file extensions
    public static final String AUDIO_EXT_M4A = "m4a";
    public static final String AUDIO_EXT_MP3 = "mp3";
    public static final String AUDIO_EXT_WEBM = "webm";

    // List of video codecs
    public static final String VIDEO_CODEC_MPEG4 = "mpeg4";
    public static final String VIDEO_CODEC_VP9 = "libvpx-vp9";
    public static final String VIDEO_CODEC_VP8 = "libvpx";

    // Others
    public static final String PIXEL_FORMAT_YUV420P = "yuv420p";

    /**
     * Case-insensitive match on the extension without a dot; any other extension gives an empty
     * string, which hasAudioCodec treats as unset. A null extension throws.
     */
    public static String getAudioCodecByExtension(String ext) {
        String audioCodec = "";
        if (ext.compareToIgnoreCase(AUDIO_EXT_MP3) == 0) {
            audioCodec = AUDIO_CODEC_MP3;
        } else if (ext.compareToIgnoreCase(AUDIO_EXT_M4A) == 0) {
            audioCodec = AUDIO_CODEC_AAC;
        } else if (ext.compareToIgnoreCase(AUDIO_EXT_WEBM) == 0) {
            audioCodec = AUDIO_CODEC_OPUS;
        }

        return audioCodec;
    }

    public MediaOptions() {
        // By default, use optional value (if set to 0 or ""), keep the same values of the input file.
        mFileFormat = "";
        mBitrate = 0;
        mSamplingFrequency = 0;
        mNumChannels = 0;
        // MEDIUM is the default and counts as unset, so hasPreset is true only for any other
        // preset.
        mPreset = FFmpegPreset.MEDIUM;

        mAudioCodec = "";
        mVideoCodec = "";
        mPixelFormat = "";

        mKeepMetadata = true;
    }

    /**
     * @return the File format of the output file
     */
    public String getFileFormat() {
        return mFileFormat;
    }

    /**
     * @param fileFormat the desired File format of the output file
     */
    public void setFileFormat(String fileFormat) {
        this.mFileFormat = fileFormat;
    }

    public boolean hasFileFormat() {
        return StringUtils.isNotBlank(mFileFormat);
    }

    /**
     * @return the desired bitrate
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * @param bitrate the desired bitrate
     */
    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    /**
     * @return true if bitrate is set
     */
    public boolean hasBitrate() {
        // Negative values count as unset, the same as zero.
        return (mBitrate > 0);
    }

    /**
     * @return the desired sampling frequency
     */
    public int getSamplingFrequency() {
        return mSamplingFrequency;
    }

    /**
     * @param samplingFrequency desired sampling frequency
     */
    public void setSamplingFrequency(int samplingFrequency) {
        this.mSamplingFrequency = samplingFrequency;
    }

    /**
     * @return true if Sampling Frequency is set
     */
    public boolean hasSamplingFrequency() {
        return (mSamplingFrequency > 0);
    }

    /**
     * @return number of channels
     */
    public int getNumChannels() {
        return mNumChannels;
    }

    /**
     * @param numChan number of channels
     */
    public void setNumChannels(int numChan) {
        this.mNumChannels = numChan;
    }

    public boolean hasNumChannels() {
        return (mNumChannels > 0);
    }

    /**
     * @return the desired encoding preset
     */
    public FFmpegPreset getPreset() {
        return mPreset;
    }

    /**
     * Setting MEDIUM explicitly is indistinguishable from leaving the default.
     */
    public boolean hasPreset() { return (mPreset != FFmpegPreset.MEDIUM); }

    /**
     * @param preset the encoding preset
     */
    public void setPreset(FFmpegPreset preset) {
        this.mPreset = preset;
    }

    /**
     * Check if we are going to apply the same values as the input.
     *
     * @return true if we apply the same values as the input file
     */
    public boolean isKeepTheSame() {
        return !hasFileFormat()
                && !hasBitrate()
                && !hasSamplingFrequency()
                && !hasNumChannels()
                ;
    }

    /**
     * @return the audioCodec
     */
    public String getAudioCodec() {
        return mAudioCodec;
    }

    /**
     * @return true if audio codec is set
     */
    public boolean hasAudioCodec() {
        return StringUtils.isNotBlank(mAudioCodec);
    }

    /**
     * @param audioCodec the audioCodec to set
     */
    public void setAudioCodec(String audioCodec) {
        this.mAudioCodec = audioCodec;
    }

    /**
     * @return the videoCodec
     */
    public String getVideoCodec() {
        return mVideoCodec;
    }

    /**
     * @return true if video codec is set
     */
    public boolean hasVideoCodec() {
        return StringUtils.isNotBlank(mVideoCodec);
    }

    /**
     * @param videoCodec the videoCodec to set
     */
    public void setVideoCodec(String videoCodec) {
        this.mVideoCodec = videoCodec;
    }

    /**
     * @return the pixelFormat
     */
    public String getPixelFormat() {
        return mPixelFormat;
    }

    /**
     * @return true if pixel format is set
     */
    public boolean hasPixelFormat() {
        return StringUtils.isNotBlank(mPixelFormat);
    }

    /**
     * @param pixelFormat the pixelFormat to set
     */
    public void setPixelFormat(String pixelFormat) {
        this.mPixelFormat = pixelFormat;
    }

    public boolean isKeepMetadata() {
        return mKeepMetadata;
    }

    public void setKeepMetadata(boolean keepMetadata) {
        this.mKeepMetadata = keepMetadata;
    }
}
