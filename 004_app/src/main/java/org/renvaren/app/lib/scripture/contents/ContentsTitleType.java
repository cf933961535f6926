/*
 * Converts title types to and from their text; the text differs from the constant name, e.g.
 * CUSTOM_TITLE is "custom" and NO_TITLE is "none".
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsTitleType {
	APP_NAME("app-name"),
	CUSTOM_TITLE("custom"),
	SCREEN_TITLE("screen"),
	NO_TITLE("none");

	private static final Map<String,ContentsTitleType> mLookup = new HashMap<String,ContentsTitleType>();
	static {
	     for(ContentsTitleType t : EnumSet.allOf(ContentsTitleType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private ContentsTitleType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or unmatched text gives null rather than a default.
	 */
	public static ContentsTitleType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
