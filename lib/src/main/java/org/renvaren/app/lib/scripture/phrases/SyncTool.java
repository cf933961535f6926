/*
 * Pairs each sync tool with a text key, looks keys up in a static table, and offers identity tests
 * for each constant.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTool {
	AENEAS( "aeneas"),
	AERO("aero");

	private final String mText;

	SyncTool(String instr) {
		mText = instr;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, SyncTool> mLookup = new HashMap<>();

	static {
		for (SyncTool t : EnumSet.allOf(SyncTool.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Returns null for null or unlisted text, such as "Aero".
	 */
	public static SyncTool fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}

	/**
	 * Comparing with == works because each enum constant is a single instance.
	 */
	public boolean isAeneas() { return this == AENEAS; }
	public boolean isAero() { return this == AERO; }
}
