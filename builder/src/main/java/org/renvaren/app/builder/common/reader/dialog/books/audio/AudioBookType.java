/*
 * Kinds of audio book, each tied to a fixed text key, with a static map that is filled once so a
 * key can be turned back into its constant.
 */
package org.renvaren.app.builder.common.reader.dialog.books.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioBookType {
    NEW_TESTAMENT_BOOKS ("new-testament"),
    OLD_TESTAMENT_BOOKS ("old-testament"),
    SELECTED_BIBLE_BOOKS ("selected-bible-books"),
    OTHER_AUDIO_BOOK ("other");

    private final String mText;

    AudioBookType(String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    private static final Map<String, AudioBookType> mlookup = new HashMap<>();

    static {
        for (AudioBookType t : EnumSet.allOf(AudioBookType.class))
            mlookup.put(t.getText(), t);
    }

    /**
     * Returns null for null or unknown text; for example "other" gives OTHER_AUDIO_BOOK.
     */
    public static AudioBookType fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }
}
