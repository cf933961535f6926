/*
 * Maps each storybook audio layout (no audio, one file, one file per page, or one file per phrase)
 * to and from its text key. A static lookup table is built from all constants when the class
 * loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StoryBookAudioMode {
    NONE("none"),
    SINGLE_FILE("single-file"),
    FILE_PER_PAGE("file-per-page"),
    FILE_PER_PHRASE("file-per-phrase");

    // lookup table
    private static final Map<String, StoryBookAudioMode> mlookup = new HashMap<String, StoryBookAudioMode>();

    static {
        for(StoryBookAudioMode t : EnumSet.allOf(StoryBookAudioMode.class))
            mlookup.put(t.getText(), t);
    }

    private final String mText;

    StoryBookAudioMode(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns null for null input or for a key such as "single_file" that differs from
     * "single-file".
     */
    public static StoryBookAudioMode fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }
}
