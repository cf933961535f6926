/*
 * Names how a contents item places its image and text, converts each layout to and from its text
 * form, and answers whether a layout shows an image, text or both.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsItemLayoutType {
	IMAGE_LEFT_TEXT_RIGHT("image-left-text-right"),
	IMAGE_RIGHT_TEXT_LEFT("image-right-text-left"),
	IMAGE_TOP_TEXT_BOTTOM("image-top-text-bottom"),
	TEXT_ONLY("text-only"),
	IMAGE_ONLY("image-only");

	private static final Map<String,ContentsItemLayoutType> mLookup = new HashMap<String,ContentsItemLayoutType>();
	static {
	     for(ContentsItemLayoutType t : EnumSet.allOf(ContentsItemLayoutType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private ContentsItemLayoutType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public String toString() {
		return mText;
	}

	/**
	 * Gives null for null or unmatched text.
	 */
	public static ContentsItemLayoutType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}

	/**
	 * True for every layout except TEXT_ONLY.
	 */
	public boolean hasImage() {
		switch (this) {
		case IMAGE_LEFT_TEXT_RIGHT:
		case IMAGE_RIGHT_TEXT_LEFT:
		case IMAGE_TOP_TEXT_BOTTOM:
		case IMAGE_ONLY:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True for every layout except IMAGE_ONLY; the three mixed layouts answer true both here and
	 * in hasImage.
	 */
	public boolean hasText() {
		switch (this) {
		case IMAGE_LEFT_TEXT_RIGHT:
		case IMAGE_RIGHT_TEXT_LEFT:
		case IMAGE_TOP_TEXT_BOTTOM:
		case TEXT_ONLY:
			return true;
		default:
			return false;
		}
	}
}
