/*
 * Lists the x264 speed presets that ffmpeg takes after -preset, ordered from fastest encoding to
 * slowest.
 */
package org.renvaren.app.lib.common.media;

/**
 * The ffmpeg x264 encoding presets (-preset), fastest first.
 */
public enum FFmpegPreset {
    ULTRA_FAST("ultrafast"),
    SUPER_FAST("superfast"),
    VERY_FAST("veryfast"),
    FASTER("faster"),
    FAST("fast"),
    MEDIUM("medium"),
    SLOW("slow"),
    SLOWER("slower"),
    VERY_SLOW("veryslow");

    /**
     * The exact ffmpeg spelling, which differs from name().
     */
    private final String mText;

    FFmpegPreset(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
