/*
 * Separates audio from video media by a lowercase key. It offers a key lookup plus two yes/no
 * checks for which kind a value is.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioVideoType
{
    AUDIO ("audio"),
    VIDEO ("video"),
    ;

    private final String mText;
    private AudioVideoType(String text) {
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }

    /**
     * Returns null for null or for any text other than exactly "audio" or "video", so callers must
     * handle the null.
     */
    public static AudioVideoType fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }

    private static final Map<String, AudioVideoType> mlookup = new HashMap<String, AudioVideoType>();
    static {
        // populate hashmap
        for (AudioVideoType t : EnumSet.allOf(AudioVideoType.class))
            mlookup.put(t.getText(), t);
    }

    /**
     * Compared by identity, which is reliable for enum constants. Exactly one of isAudio and
     * isVideo is true for any value.
     */
    public boolean isAudio() {
        return (this == AUDIO);
    }

    public boolean isVideo() {
        return (this == VIDEO);
    }
}
