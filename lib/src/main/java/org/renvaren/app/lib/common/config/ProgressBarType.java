/*
 * Names the progress bar kinds and translates between each constant and its text through a lookup
 * map filled once at class load.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ProgressBarType {
	NONE("none"),
	DETERMINATE("determinate"),
	INDETERMINATE("indeterminate");

	private final String mText;
	private static final Map<String, ProgressBarType> mLookup = new HashMap<String, ProgressBarType>();

	static {
		for (ProgressBarType t : EnumSet.allOf(ProgressBarType.class))
			mLookup.put(t.getText(), t);
	}

	private ProgressBarType(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	/**
	 * An unknown or null name returns null rather than NONE.
	 */
	public static ProgressBarType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}
}
