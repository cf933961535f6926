/*
 * Pairs each boundary adjustment choice with a text key and converts keys back to constants
 * through a static table built once at class load.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskAdjustBoundaryAlgorithm {

	NONE("none"),
	PERCENT("percent"),
	PERCENT_50("percent50"),
	AFTER_CURRENT("aftercurrent"),
	BEFORE_NEXT("beforenext"),
	RATE("rate");

	private final String mText;

	SyncTaskAdjustBoundaryAlgorithm(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, SyncTaskAdjustBoundaryAlgorithm> mLookup = new HashMap<>();

	static {
		for (SyncTaskAdjustBoundaryAlgorithm t : EnumSet.allOf(SyncTaskAdjustBoundaryAlgorithm.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Keys are compact forms, so "percent50" gives PERCENT_50 while "percent-50" gives null; null
	 * input also returns null.
	 */
	public static SyncTaskAdjustBoundaryAlgorithm fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
