/*
 * Pairs each song ordering with a text key and maps keys back to constants through a table filled
 * when the class loads.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SongOrder {
	BY_SONG_NUMBER("number"),
	BY_SONG_TITLE("title"),
	BY_FAVORITES("favorites");

	private final String mText;

	SongOrder(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, SongOrder> mLookup = new HashMap<>();
	static {
		for (SongOrder t : EnumSet.allOf(SongOrder.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Null or unknown text returns null, while "title" gives BY_SONG_TITLE.
	 */
	public static SongOrder fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
