/*
 * Maps each audio book category to a fixed text key and back. The static block fills the lookup
 * map from every constant's key when the enum loads, and fromString reads that map.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioBookType {
	NEW_TESTAMENT_BOOKS("new-testament"),
	OLD_TESTAMENT_BOOKS("old-testament"),
	SELECTED_BIBLE_BOOKS("selected-bible-books"),
	OTHER_AUDIO_BOOK("other");

    private static final Map<String, AudioBookType> mlookup = new HashMap<>();

    static {
    	for (AudioBookType t : EnumSet.allOf(AudioBookType.class))
    		mlookup.put(t.getText(), t);
    }

    private final String mText;

    AudioBookType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static AudioBookType fromString(String text) {
        // Null input and any text that is not an exact, case-sensitive key both give null.
        return text != null ? mlookup.get(text) : null;
    }
};
