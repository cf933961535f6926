/*
 * Converts navigation types to and from their text, "up" or "menu", using a map filled once from
 * all constants.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsNavigationType {
	UP_NAVIGATION("up"),
	MENU_NAVIGATION("menu");

	private static final Map<String,ContentsNavigationType> mLookup = new HashMap<String,ContentsNavigationType>();
	static {
	     for(ContentsNavigationType t : EnumSet.allOf(ContentsNavigationType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private ContentsNavigationType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Lookup is exact; null or text such as "UP" returns null.
	 */
	public static ContentsNavigationType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
