/*
 * Lists the kinds of audio source, each with a text name and a one-letter prefix that AudioSources
 * puts in front of generated ids.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioSourceType {
    NONE("none", "n"),
    ASSETS("assets", "a"),
    FOLDER("folder", "f"),
    DOWNLOAD("download", "d"),
    FCBH("fcbh", "h");

    /**
     * The text and the prefix of every constant are both keys here, so fromString accepts "folder"
     * and "f" alike and returns null for anything else.
     */
    private static final Map<String, AudioSourceType> mLookup = new HashMap<>();

    static {
        for (AudioSourceType t : EnumSet.allOf(AudioSourceType.class)) {
            mLookup.put(t.getText(), t);
            mLookup.put(t.getPrefix(), t);
        }
    }

    private final String mText;
    private final String mPrefix;

    AudioSourceType(String text, String prefix) {
        mText = text;
        mPrefix = prefix;
    }

    public String getText() {
        return mText;
    }
    public String getPrefix() {
        return mPrefix;
    }

    public static AudioSourceType fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
