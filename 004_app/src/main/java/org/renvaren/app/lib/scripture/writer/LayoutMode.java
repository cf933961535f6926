/*
 * Maps layout mode names to constants through a lookup table that is filled once from every
 * constant's text when the enum class loads.
 */
package org.renvaren.app.lib.scripture.writer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LayoutMode {
    SINGLE_PANE ("single"),
    TWO_PANE ("two"),
    VERSE_BY_VERSE ("verse-by-verse");

    private final String mText;

    LayoutMode(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    private static final Map<String, LayoutMode> mlookup = new HashMap<>();
    static {
        for (LayoutMode t : EnumSet.allOf(LayoutMode.class))
            mlookup.put(t.getText(), t);
    }

    /**
     * Null input gives null, and so does text that is unknown or differently cased.
     */
    public static LayoutMode fromString(String text) {
        return (text != null) ? mlookup.get(text) : null;
    }
}
