/*
 * Mutable holder for what AudioUtils learns about an audio file: duration, bitrate, sample rate,
 * channels, codec name and tags. Numeric fields stay 0 until set, and AudioUtils uses 0 to mean
 * not yet known, for example before filling bitrate. Each has method is true only for a non-blank
 * string, so a title of spaces counts as missing.
 */
package org.renvaren.app.builder.common.utils;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioFileProperties {
    /**
     * Milliseconds in an int, enough for about 24 days.
     */
    private int mDurationMs;
    private int mBitrateKbps;
    /**
     * Holds both the Matroska track's float sampling frequency and ffprobe's integer rate.
     */
    private float mSampleRateHz;
    private int mChannels;
    private String mEncoding;
    private String mTitle;
    private String mArtist;
    private String mAlbum;

    public int getDurationMs() {
        return mDurationMs;
    }
    public void setDurationMs(int duration) {
        mDurationMs = duration;
    }

    public int getBitrateKbps() {
        return mBitrateKbps;
    }
    public void setBitrateKbps(int bitrateKbps) {
        mBitrateKbps = bitrateKbps;
    }

    public float getSampleRateHz() {
        return mSampleRateHz;
    }
    public void setSampleRateHz(float sampleRateHz) {
        mSampleRateHz = sampleRateHz;
    }

    public int getChannels() {
        return mChannels;
    }
    public void setChannels(int channels) {
        mChannels = channels;
    }

    public String getEncoding() {
        return mEncoding;
    }
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }
    public boolean hasEncoding() {
        return StringUtils.isNotBlank(mEncoding);
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    public boolean hasTitle() {
        return StringUtils.isNotBlank(mTitle);
    }

    public String getArtist() {
        return mArtist;
    }
    public void setArtist(String artist) {
        mArtist = artist;
    }
    public boolean hasArtist() {
        return StringUtils.isNotBlank(mArtist);
    }

    public String getAlbum() {
        return mAlbum;
    }
    public void setAlbum(String album) {
        mAlbum = album;
    }
    public boolean hasAlbum() {
        return StringUtils.isNotBlank(mAlbum);
    }
}
