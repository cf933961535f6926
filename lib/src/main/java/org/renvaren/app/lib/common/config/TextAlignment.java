/*
 * Lists three horizontal text alignments, each paired with a lower-case name. fromString maps a
 * name back to its constant through a map built once when the class loads.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextAlignment {
    CENTER("center"),
    LEFT("left"),
    RIGHT("right");

    private String mText;
    private TextAlignment(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Filled in the static block below from each constant's getText(), so adding a constant also
     * makes it findable by name.
     */
    private static final Map<String, TextAlignment> mLookup = new HashMap<String, TextAlignment>();
    static {
        for (TextAlignment t : EnumSet.allOf(TextAlignment.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    public static TextAlignment fromString(String text) {
        // The match is exact and case-sensitive. "left" gives LEFT, while "Left", unknown text and
        // null all give null.
        return text != null ? mLookup.get(text) : null;
    }
}
