package org.renvaren.app.builder.common.reader.audio.extract;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the two ways clips can be chosen, each paired with a text key that fromString maps back to
 * the constant. fromString returns null for null text or text that matches no key.
 */
public enum ExtractAudioType {
    VERSES("verses"),
    SECTIONS("sections");

    /**
     * Filled once when the class loads, keyed by each constant's text, such as "verses".
     */
    private static final Map<String, ExtractAudioType> mLookup = new HashMap<String, ExtractAudioType>();
    static
    {
        for (ExtractAudioType t : EnumSet.allOf(ExtractAudioType.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private final String mText;

    private ExtractAudioType(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public static ExtractAudioType fromString(String text) {
        return text != null ? mLookup.get(text) : null;
    }
}
