/*
 * Maps each audio extraction mode to a text key and back. The static block builds a lookup map
 * from every constant when the enum loads, and fromString resolves a key through it.
 */
package org.renvaren.app.builder.common.reader.dialog.extract;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExtractAudioType {
	VERSES("verses"),
	SECTIONS("sections");

    private static final Map<String, ExtractAudioType> mLookup = new HashMap<>();

    static {
    	for (ExtractAudioType t : EnumSet.allOf(ExtractAudioType.class))
    		mLookup.put(t.getText(), t);
    }

    private final String mText;

    ExtractAudioType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static ExtractAudioType fromString(String text) {
        // Returns null for null input and for any key not in the map. Matching is exact and
        // case-sensitive.
        return text != null ? mLookup.get(text) : null;
    }
};
