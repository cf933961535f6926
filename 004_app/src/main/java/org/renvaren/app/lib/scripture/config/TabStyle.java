/*
 * Maps each tab style to the text it is stored as and back; fromString does an exact,
 * case-sensitive map lookup.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TabStyle {
	IMAGE("image"),
	TEXT("text"),
	BOTH("both");

	private static final Map<String,TabStyle> mLookup = new HashMap<String,TabStyle>();
	static {
	     for(TabStyle t : EnumSet.allOf(TabStyle.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	TabStyle(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or unmatched text, such as "Image", gives null.
	 */
	public static TabStyle fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
