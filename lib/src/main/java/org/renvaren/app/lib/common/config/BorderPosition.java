/*
 * Names the border and corner positions with their text forms. fromString looks the text up in a
 * map built when the enum loads and gives null for null or unknown text.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BorderPosition {
    TOP("top"),
    LEFT("left"),
    RIGHT("right"),
    BOTTOM("bottom"),
    TOP_LEFT("top-left"),
    BOTTOM_LEFT("bottom-left"),
    /**
     * Its text uses an underscore, so fromString maps only "top_right", not "top-right", to this
     * constant.
     */
    TOP_RIGHT("top_right"),
    BOTTOM_RIGHT("bottom-right");

    private static final Map<String, BorderPosition> mLookup = new HashMap<>();

    static {
        for (BorderPosition t : EnumSet.allOf(BorderPosition.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private String mText;

    BorderPosition(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static BorderPosition fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
