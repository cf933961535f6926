/*
 * Pairs each subtitle format with a lowercase text key, and a static map filled once at class load
 * turns a key back into its constant.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SubtitlesFormat {
    SRT("srt"),
    SAMI("sami"),
    ENCORE("encore"),
    WEBVTT("webvtt");

    private final String mText;

    private SubtitlesFormat(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, SubtitlesFormat> mLookup = new HashMap<String, SubtitlesFormat>();
    static {
         for (SubtitlesFormat t : EnumSet.allOf(SubtitlesFormat.class))
             mLookup.put(t.getText(), t);
    }

    /**
     * Matching is exact and case-sensitive, so "srt" gives SRT but "SRT", null and any unknown key
     * give null.
     */
    public static SubtitlesFormat fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
