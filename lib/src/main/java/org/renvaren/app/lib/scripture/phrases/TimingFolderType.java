/*
 * Pairs each timing folder kind with a text key and turns keys back into constants through a table
 * built at class load.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TimingFolderType {

	APP_DATA("app-data"),
	OTHER("other");

	private final String mText;

	TimingFolderType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, TimingFolderType> mLookup = new HashMap<>();

	static {
		for (TimingFolderType t : EnumSet.allOf(TimingFolderType.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * "app-data" gives APP_DATA, while null or "app_data" returns null.
	 */
	public static TimingFolderType fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
