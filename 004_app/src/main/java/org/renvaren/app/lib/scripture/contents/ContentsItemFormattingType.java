/*
 * Converts contents item formatting types to and from their text; toString returns the same text
 * as getText, so string concatenation yields "custom" rather than the constant name CUSTOM.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsItemFormattingType {
	DEFAULT("default"),
	CUSTOM("custom"),
	NONE("none");

	private static final Map<String,ContentsItemFormattingType> mLookup = new HashMap<String,ContentsItemFormattingType>();
	static {
	     for(ContentsItemFormattingType t : EnumSet.allOf(ContentsItemFormattingType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	ContentsItemFormattingType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public String toString() {
		return mText;
	}

	/**
	 * Null or unmatched text gives null, never DEFAULT.
	 */
	public static ContentsItemFormattingType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
