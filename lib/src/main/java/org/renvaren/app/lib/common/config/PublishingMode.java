/*
 * Defines the manual and service publishing modes and converts between each constant and its text
 * through a map filled at class load.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PublishingMode {
	MANUAL("manual"),
	SERVICE("service");
	private String mText;
	private final static Map<String, PublishingMode> mLookup = new HashMap<String, PublishingMode>();

	static {
		for (PublishingMode t : EnumSet.allOf(PublishingMode.class))
			mLookup.put(t.getText(), t);
	}

	private PublishingMode(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	/**
	 * Null or unknown text returns null.
	 */
	public static PublishingMode fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}
}
