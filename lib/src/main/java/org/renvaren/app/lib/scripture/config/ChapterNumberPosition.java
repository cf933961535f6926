/*
 * Maps chapter number positions to their text forms and back through a lookup map built when the
 * enum class loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChapterNumberPosition {
    NONE("none"),
    /**
     * The text is "top", so fromString("top") gives TOP_OF_PAGE and fromString("top-of-page")
     * gives null.
     */
    TOP_OF_PAGE("top"),
    DROP_CAP("drop-cap"),
    INHERIT("inherit");

    private final String mText;
    private static final Map<String, ChapterNumberPosition> mLookup = new HashMap<String, ChapterNumberPosition>();

    static {
        for (ChapterNumberPosition t : EnumSet.allOf(ChapterNumberPosition.class))
            mLookup.put(t.getText(), t);
    }

    private ChapterNumberPosition(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    /**
     * Null or unmatched text yields null, not NONE or INHERIT.
     */
    public static ChapterNumberPosition fromString(String text) {
        if (text != null)
            return mLookup.get(text);
        else
            return null;
    }
}
