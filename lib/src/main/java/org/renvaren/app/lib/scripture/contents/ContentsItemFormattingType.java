package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// ContentsItem Formatting Type
public enum ContentsItemFormattingType {
	/**
	 * Each text value is the form used when reading and writing features. Matching in fromString
	 * is exact and case-sensitive.
	 */
	DEFAULT("default"),
	CUSTOM("custom"),
	NONE("none");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsItemFormattingType(final String text) {
		mText = text;
	}

	/**
	 * Text from the formatting type.
	 * @return
	 */
	public String getText() {
		return mText;
	}

	/**
	 * To String method
	 * @return
	 */
	@Override
	public String toString() {
		return mText;
	}

	/** A map to get the ContentsItemFormattingType value based on the text version.
	 */
	private static final Map<String, ContentsItemFormattingType> mLookup = new HashMap<>();

	static {
		for (ContentsItemFormattingType t : EnumSet.allOf(ContentsItemFormattingType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsItemFormattingType based on the text version
	 * @param text
	 */
	public static ContentsItemFormattingType fromString(String text) {
		// Unknown text and null both give null, so callers must supply their own default.
		return text != null ? mLookup.get(text) : null;
	}

}
