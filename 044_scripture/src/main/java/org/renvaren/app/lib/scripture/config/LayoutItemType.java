/*
 * Names the two kinds of layout item and maps each to and from its lowercase text, "main" or
 * "notes".
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Layout item type
 */

public enum LayoutItemType {
	MAIN("main"),
	NOTES("notes");
	
	private static final Map<String, LayoutItemType> mlookup = new HashMap<String, LayoutItemType>();
	private final String mText;
	
	static {
		for (LayoutItemType t : EnumSet.allOf(LayoutItemType.class))
	        mlookup.put(t.getText(), t);
	}
	
	LayoutItemType(final String text) {
	    mText = text;
	}

	public String getText() {
	    return mText;
	}
	
	/**
	 * Returns null for null text or any text other than the two names; matching is case-sensitive.
	 */
	public static LayoutItemType fromString(String text) {
	    return text != null ? mlookup.get(text) : null;
	}

}
