package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How text is laid out relative to an icon. STACKED keeps the two on separate lines;
 * INLINE puts the icon and the text on the same line.
 */
public enum IconTextLayout
{
    STACKED ("stacked"),
    INLINE ("inline"),
    ;

    private final String mText;
    private IconTextLayout(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Exact, case-sensitive lookup of "stacked" or "inline"; null or other text returns null, so
     * callers need their own default layout.
     */
    public static IconTextLayout fromString(String text) {
        if (text != null) {
            return mLookup.get(text);
        }
        return null;
    }

    private static final Map<String, IconTextLayout> mLookup = new HashMap<String, IconTextLayout>();
    static {
        // populate hashmap
        for (IconTextLayout t : EnumSet.allOf(IconTextLayout.class))
            mLookup.put(t.getText(), t);
    }

    public boolean isStacked() {
        return (this == STACKED);
    }

    public boolean isInline() {
        return (this == INLINE);
    }
}
