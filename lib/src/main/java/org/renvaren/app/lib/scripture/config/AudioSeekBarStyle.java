/*
 * Maps audio seek bar display styles to their text forms and back, using a lookup map built once
 * from all the constants.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioSeekBarStyle {
    NEVER("never"),
    /**
     * The text is "always", so fromString("always") gives SHOW_ALWAYS, while "show-always" or null
     * gives null.
     */
    SHOW_ALWAYS("always"),
    SHOW_IF_NO_TIMING_INFO("if-no-timing-info");

    private final String mText;
    private static final Map<String, AudioSeekBarStyle> mlookup = new HashMap<String, AudioSeekBarStyle>();

    static {
        for (AudioSeekBarStyle t : EnumSet.allOf(AudioSeekBarStyle.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    private AudioSeekBarStyle(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static AudioSeekBarStyle fromString(String text) {
        if (text != null)
            return mlookup.get(text);
        else
            return null;
    }
}
