/*
 * Converts between media display style constants and their lowercase text forms through a lookup
 * map built when the enum class loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MediaDisplayStyle {
    NORMAL("normal"),
    SMALL("small"),
    HIDDEN("hidden")
    ;

    private final String mText;
    private static final Map<String, MediaDisplayStyle> mlookup = new HashMap<String, MediaDisplayStyle>();

    static {
        // The map is filled here rather than in the constructor because an enum constructor may
        // not read the static map, which is still unset while the constants are being built.
        for (MediaDisplayStyle t : EnumSet.allOf(MediaDisplayStyle.class))
            mlookup.put(t.getText(), t);
    }

    private MediaDisplayStyle(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static MediaDisplayStyle fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
