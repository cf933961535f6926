/*
 * Defines three display styles, each paired with a lower-case text, and a static map, filled once
 * from all constants, that turns that text back into its constant.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MediaDisplayStyle {
    NORMAL("normal"),
    SMALL("small"),
    HIDDEN("hidden");

    private final String mText;
    private static final Map<String, MediaDisplayStyle> mlookup
            = new HashMap<String, MediaDisplayStyle>();
    static
    {
        for(MediaDisplayStyle t : EnumSet.allOf(MediaDisplayStyle.class))
            mlookup.put(t.getText(), t);

    }

    MediaDisplayStyle(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public static MediaDisplayStyle fromString(String text) {
        // Matches exactly and by case: small gives SMALL, while Small, unknown text or null give
        // null.
        return text != null ? mlookup.get(text) :
                null;
    }
}
