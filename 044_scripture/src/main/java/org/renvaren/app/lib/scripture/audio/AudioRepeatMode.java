/*
 * Maps each audio repeat mode to a text key and back. The static block registers every constant
 * under its text so fromString can turn a stored key back into a mode.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioRepeatMode {
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("repeat-off-continue"),
    REPEAT_OFF_STOP_AT_END_OF_PAGE("repeat-off-stop"),
    REPEAT_PAGE("repeat-page"),
    REPEAT_SELECTION("repeat-selection");

    private static final Map<String, AudioRepeatMode> mLookup = new HashMap<String, AudioRepeatMode>();

    private final String mText;

    AudioRepeatMode(final String text) {
        mText = text;
    }

    public String getText() { return mText; }

    static {
        for (AudioRepeatMode t : EnumSet.allOf(AudioRepeatMode.class))
            mLookup.put(t.getText(), t);
    }

    public static AudioRepeatMode fromString(String text) {
        // Null or unrecognised text gives null, so callers need their own default mode.
        return text != null ? mLookup.get(text) : null;
    }
}
