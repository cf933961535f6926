/*
 * Maps each font-choice constant to its text form and back, using a text-keyed map filled once
 * when the enum loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FontChoiceType {
    ALL_FONTS("all"),
    SELECTED_FONTS("selected"),
    BOOK_COLLECTION_FONTS("book-collection");

    private final String mText;
    private static final Map<String, FontChoiceType> mLookup = new HashMap<String, FontChoiceType>();

    static {
        for (FontChoiceType t : EnumSet.allOf(FontChoiceType.class))
            mLookup.put(t.getText(), t);
    }

    private FontChoiceType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Matching is exact and case-sensitive: "book-collection" gives BOOK_COLLECTION_FONTS, while
     * "BOOK_COLLECTION_FONTS" or null gives null.
     */
    public static FontChoiceType fromString(String text) {
        if (text != null)
            return mLookup.get(text);
        else
            return null;
    }
}
