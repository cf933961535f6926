/*
 * Converts verse number styles to and from their text form, such as "end-of-ayah", through a map
 * built once when the enum loads.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum VerseNumberStyle {
	DEFAULT("default"),
	END_OF_AYAH("end-of-ayah");

	private static final Map<String,VerseNumberStyle> mlookup = new HashMap<String,VerseNumberStyle>();
	static {
	     for(VerseNumberStyle t : EnumSet.allOf(VerseNumberStyle.class))
	          mlookup.put(t.getText(), t);
	}

	private final String mText;

	VerseNumberStyle(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Gives null for null or text with no exact, case-sensitive match.
	 */
	public static VerseNumberStyle fromString(String text) {
	    return (text != null ? mlookup.get(text) : null);
	}
}
