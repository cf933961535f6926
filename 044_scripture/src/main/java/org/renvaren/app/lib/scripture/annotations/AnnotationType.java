/*
 * Lists the annotation kinds, each with a long text form and a one-character form. One shared
 * lookup table, filled when the enum loads, resolves either form back to its constant.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnnotationType {
	NONE("none", "0"),
    HIGHLIGHT("highlight", "H"),
    NOTE("note", "N"),
	BOOKMARK("bookmark", "B");

	private final String mText;
	private final String mShortText;

	AnnotationType(final String text, final String shortText) {
		mText = text;
		mShortText = shortText;
	}

	public String getText() {
		return mText;
	}

	public String getShortText() {
		return mShortText;
	}

	private static final Map<String, AnnotationType> mlookup = new HashMap<String, AnnotationType>();

	static {
		for (AnnotationType t : EnumSet.allOf(AnnotationType.class)) {
			mlookup.put(t.getText(), t);
			// Both forms go into the same map, so "H" and "highlight" each resolve to HIGHLIGHT.
			mlookup.put(t.getShortText(), t);
		}
	}

	/**
	 * Returns null for null input or text matching neither form of any constant.
	 */
	public static AnnotationType fromString(String text) {
		return text != null ? mlookup.get(text) : null;
	}

}
