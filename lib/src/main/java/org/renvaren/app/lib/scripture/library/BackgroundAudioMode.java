package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each mode is stored as its text value; fromString maps that text back, so renaming a text breaks
 * values already written.
 */
public enum BackgroundAudioMode {

	/** No background audio is played. */
	NONE("none"),
	/** Continue playing previous background audio. */
	CONTINUE_FROM_PREVIOUS("continue"),
	/** Begin playing the background audio file. */
	PLAY_FILE("play");

	private final String mText;

	BackgroundAudioMode(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, BackgroundAudioMode> mlookup = new HashMap<>();

	static {
		for (BackgroundAudioMode t : EnumSet.allOf(BackgroundAudioMode.class))
			mlookup.put(t.getText(), t);
	}

	/**
	 * Case-sensitive exact match; returns null for null or any unrecognised text, so callers must
	 * handle null.
	 */
	public static BackgroundAudioMode fromString(String instr) {
		return instr != null ? mlookup.get(instr) : null;
	}
}
