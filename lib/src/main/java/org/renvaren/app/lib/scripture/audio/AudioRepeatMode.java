/*
 * Converts audio repeat modes to and from their shorter text forms through a text-keyed map filled
 * when the class loads.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioRepeatMode {
    /**
     * Text forms differ from the constant names: this one is "repeat-off-continue", so
     * fromString("repeat-off-continue-to-next-page") returns null.
     */
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("repeat-off-continue"),
    REPEAT_OFF_STOP_AT_END_OF_PAGE("repeat-off-stop"),
    REPEAT_PAGE("repeat-page"),
    REPEAT_SELECTION("repeat-selection");

    private final String mText;
    private static final Map<String, AudioRepeatMode> mLookup = new HashMap<String, AudioRepeatMode>();

    static {
        for (AudioRepeatMode t : EnumSet.allOf(AudioRepeatMode.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private AudioRepeatMode(String text) {
        mText = text;
    }

    public String getText() { return mText; }

    public static AudioRepeatMode fromString(String text) {
        if (text != null)
            return mLookup.get(text);
        else
            return null;
    }
}
