/*
 * Converts link types to and from their text, such as LINK_TO_REFERENCE to "reference", by a map
 * built when the enum loads.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkType {
	NONE("none"),
	LINK_TO_SCREEN("screen"),
	LINK_TO_REFERENCE("reference"),
	LINK_TO_OTHER("other");

	private static final Map<String,LinkType> mLookup = new HashMap<String,LinkType>();
	static {
	     for(LinkType t : EnumSet.allOf(LinkType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private LinkType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or unmatched text gives null, not NONE.
	 */
	public static LinkType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
