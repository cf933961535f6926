/*
 * Maps each tab style to its text form and back; the static lookup map is filled from all
 * constants once, when the enum loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TabStyle {
	IMAGE("image"),
	TEXT("text"),
	BOTH("both");

	private final String mText;

	private static final Map<String, TabStyle> mLookup = new HashMap<String, TabStyle>();

	static {
		for (TabStyle t : EnumSet.allOf(TabStyle.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	private TabStyle(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Returns null for null or unrecognised text.
	 */
	public static TabStyle fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}


}
