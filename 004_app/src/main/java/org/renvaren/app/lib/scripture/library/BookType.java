/*
 * Pairs each book type with its text key and maps keys back to constants through a table filled
 * once when the class loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BookType {
	DEFAULT("default"),
	PICTURE_STORY("story"),
	SONG_BOOK("songs"),
	AUDIO_ONLY("audio-only"),
	BLOOM_PLAYER("bloom-player"),
	HTML5_MODULE("html5-module"),
	GLOSSARY("glossary"),
	PLAN_NOTES("plan-notes"),
	QUIZ("quiz"),
	UNDEFINED("undefined");

	private final String mText;

	BookType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, BookType> mLookup = new HashMap<>();
	static {
		for (BookType t : EnumSet.allOf(BookType.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Null or unmatched text, such as "Story" rather than "story", returns null, so callers must
	 * check the result.
	 */
	public static BookType fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
