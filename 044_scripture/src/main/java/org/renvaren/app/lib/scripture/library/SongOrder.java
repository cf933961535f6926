/*
 * Maps each song ordering, by number or by title, to and from its text key. A lookup table is
 * filled once when the enum class loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SongOrder {
    BY_SONG_NUMBER("number"),
    BY_SONG_TITLE("title");

    private static final Map<String, SongOrder> mLookup = new HashMap<String, SongOrder>();

    static {
        for(SongOrder t : EnumSet.allOf(SongOrder.class))
            mLookup.put(t.getText(), t);
    }

    private final String mText;

    SongOrder(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Matching is exact and case-sensitive. Null or unknown text gives null.
     */
    public static SongOrder fromString(String text) {
        return (text != null) ? mLookup.get(text) : null;
    }
}
