package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Controls the way that audio appears in picture story books.
 */
public enum StoryBookAudioMode {

	/**
	 * NONE is selected only by the text "none"; fromString never falls back to it.
	 */
	NONE("none"),
	SINGLE_FILE("single-file"),
	FILE_PER_PAGE("file-per-page"), // Each page has a separate .wav file.
	FILE_PER_PHRASE("file-per-phrase"); // Each page has a separate .wav file for each phrase;

	private final String mText;

	StoryBookAudioMode(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, StoryBookAudioMode> mlookup = new HashMap<>();

	static {
		for (StoryBookAudioMode t : EnumSet.allOf(StoryBookAudioMode.class))
			mlookup.put(t.getText(), t);
	}

	/**
	 * Returns null for null or unrecognised text, so a missing setting is not the same as NONE.
	 */
	public static StoryBookAudioMode fromString(String instr) {
		return instr != null ? mlookup.get(instr) : null;
	}
}
