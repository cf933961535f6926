/*
 * Pairs each subtitles output folder choice with a text key, and a static map built at class load
 * turns a key back into its constant.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SubtitlesOutputFolderType {
    AUDIO("audio"),
    OTHER("other");

    private final String mText;

    private SubtitlesOutputFolderType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, SubtitlesOutputFolderType> mLookup = new HashMap<String, SubtitlesOutputFolderType>();
    static {
         for (SubtitlesOutputFolderType t : EnumSet.allOf(SubtitlesOutputFolderType.class))
             mLookup.put(t.getText(), t);
    }

    /**
     * Only the exact keys "audio" and "other" resolve; null, a differently cased key or any other
     * text yields null.
     */
    public static SubtitlesOutputFolderType fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
