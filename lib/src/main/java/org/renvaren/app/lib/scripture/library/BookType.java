package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each type carries a label, and fromString looks the type up by that label, not by the constant
 * name.
 */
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

	/* internal lookup table */
	private static final Map<String, BookType> mLookup = new HashMap<String, BookType>();

	/* populate lookup table */
	static {
		// Labels must stay unique, or a later constant would replace an earlier one in the lookup
		// table.
		for (BookType t : EnumSet.allOf(BookType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/* internal label */
	private final String mText;

	/**
	 * Full constructor.
	 * @param text the label.
	 */
	BookType(final String text) {
		this.mText = text;
	}

	/**
	 * Get the label.
	 * @return the label.
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Returns null both for null input and for a label that matches no constant. It never returns
	 * UNDEFINED unless given "undefined".
	 */
	public static BookType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}
}
