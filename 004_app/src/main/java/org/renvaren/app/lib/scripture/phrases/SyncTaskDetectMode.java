/*
 * Pairs each detection mode with a short text key and resolves keys to constants through a table
 * built at class load.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskDetectMode {

	NONE("none"),
	FIXED_LENGTH("fixed"),
	AUTO_DETECT("auto");

	private final String mText;

	SyncTaskDetectMode(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, SyncTaskDetectMode> mLookup = new HashMap<>();

	static {
		for (SyncTaskDetectMode t : EnumSet.allOf(SyncTaskDetectMode.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Only the exact listed keys resolve: "fixed" gives FIXED_LENGTH, and any other text gives
	 * null.
	 */
	public static SyncTaskDetectMode fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
