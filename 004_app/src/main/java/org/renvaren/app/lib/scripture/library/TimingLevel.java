/*
 * Pairs each timing level with its text key, and a static table built at class load turns keys
 * back into constants.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TimingLevel {

	NONE("none"),
	VERSE_LEVEL("verse"),
	PHRASE_LEVEL("phrase"),
	HEADING_LEVEL("heading");

	private final String mText;

	TimingLevel(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, TimingLevel> mLookup = new HashMap<>();
	static {
		for (TimingLevel t : EnumSet.allOf(TimingLevel.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Matching is exact and case-sensitive: "verse" gives VERSE_LEVEL, and "Verse" gives null.
	 */
	public static TimingLevel fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
