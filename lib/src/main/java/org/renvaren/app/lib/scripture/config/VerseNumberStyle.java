/*
 * Lists the verse number styles with their text forms; a static map built when the enum loads
 * turns text back into a style.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Verse number styles
 */
public enum VerseNumberStyle {
	DEFAULT("default"),
	END_OF_AYAH("end-of-ayah");


	private final String mText;

	private static final Map<String, VerseNumberStyle> mlookup = new HashMap<String, VerseNumberStyle>();

	static {
		for (VerseNumberStyle t : EnumSet.allOf(VerseNumberStyle.class)) {
			mlookup.put(t.getText(), t);
		}
	}

	private VerseNumberStyle(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Returns null for null text or for text matching no style, so callers must supply their own
	 * default.
	 */
	public static VerseNumberStyle fromString(String text) {
		return text != null ? mlookup.get(text) : null;
	}


}
