/*
 * Defines the three media sync choices and converts between each constant and its text through a
 * map built when the enum loads.
 */
package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PublishingMediaSyncMode {
	ALL("all"),
	ASSET("asset"),
	NONE("none");
	private String mText;
	private final static Map<String, PublishingMediaSyncMode> mLookup = new HashMap<String, PublishingMediaSyncMode>();

	static {
		for (PublishingMediaSyncMode t : EnumSet.allOf(PublishingMediaSyncMode.class))
			mLookup.put(t.getText(), t);
	}

	private PublishingMediaSyncMode(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	/**
	 * Null or unmatched text yields null, not NONE.
	 */
	public static PublishingMediaSyncMode fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}
}
