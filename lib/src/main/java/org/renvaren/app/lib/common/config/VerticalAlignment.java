package org.renvaren.app.lib.common.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum VerticalAlignment {
	NONE("none"),
	CENTER("center"),
	BOTTOM("bottom"),
	TOP("top");

	private String mText;

	VerticalAlignment(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	// Lookup table
	private static final Map<String, VerticalAlignment> mLookup = new HashMap<String, VerticalAlignment>();

	// Populate the lookup table on loading time
	static {
		for (VerticalAlignment t : EnumSet.allOf(VerticalAlignment.class))
			mLookup.put(t.getText(), t);
	}

	// This method can be used for reverse lookup purpose
	public static VerticalAlignment fromString(String text) {
		// Only the exact lower-case text matches, so "Center" or an unknown text returns null.
		return (text != null) ? mLookup.get(text) : null;
	}
}
