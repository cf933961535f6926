/*
 * Names the two media kinds, audio and video, each with a lowercase text form. fromString maps
 * that text back to the constant through a map filled once when the enum loads, and returns null
 * for null or unknown text.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioVideoType {
    AUDIO("audio"),
    VIDEO("video");

    private static final Map<String, AudioVideoType> mlookup = new HashMap<>();

    static {
        for (AudioVideoType t : EnumSet.allOf(AudioVideoType.class)) {
            mlookup.put(t.getText(), t);
        }
    }

    private final String mText;

    AudioVideoType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static AudioVideoType fromString (String text) {
        return text != null ? mlookup.get(text) : null;
    }

}
