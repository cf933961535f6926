/*
 * Pairs each processing mode with a text key and maps keys back to constants through a table
 * filled once when the class loads.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SyncTaskProcessingMode {

	MULTIPLE_TASKS("tasks"),
	SINGLE_JOB("job");

	private final String mText;

	SyncTaskProcessingMode(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, SyncTaskProcessingMode> mLookup = new HashMap<>();

	static {
		for (SyncTaskProcessingMode t : EnumSet.allOf(SyncTaskProcessingMode.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * "tasks" gives MULTIPLE_TASKS and "job" gives SINGLE_JOB; null or any other text returns
	 * null.
	 */
	public static SyncTaskProcessingMode fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
