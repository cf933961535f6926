/*
 * Names the three sources a text font family can come from and maps each to and from its text:
 * "all", "selected" or "book-collection".
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Type for where to get the font from for text font-family
 */

public enum FontChoiceType {
	ALL_FONTS("all"),
	SELECTED_FONTS("selected"),
	BOOK_COLLECTION_FONTS("book-collection");

	private static final Map<String, FontChoiceType> mLookup = new HashMap<String, FontChoiceType>();
	private final String mText;
	
	static {
		for (FontChoiceType t : EnumSet.allOf(FontChoiceType.class))
	        mLookup.put(t.getText(), t);
	}
	
	FontChoiceType(final String text) {
	    mText = text;
	}

	public String getText() {
	    return mText;
	}
	
	/**
	 * Null or unmatched text, including a different letter case, yields null rather than an
	 * exception.
	 */
	public static FontChoiceType fromString(String text) {
	    return text != null ? mLookup.get(text) : null;
	}
	
}
