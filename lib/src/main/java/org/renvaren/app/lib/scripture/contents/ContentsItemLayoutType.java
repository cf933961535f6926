package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// ContentsItem Layout Type
public enum ContentsItemLayoutType {
	IMAGE_LEFT_TEXT_RIGHT("image-left-text-right"),
	IMAGE_RIGHT_TEXT_LEFT("image-right-text-left"),
	IMAGE_TOP_TEXT_BOTTOM("image-top-text-bottom"),
	TEXT_ONLY("text-only"),
	IMAGE_ONLY("image-only");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsItemLayoutType(final String text) {
		mText = text;
	}

	/**
	 * Text from the layout type.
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

	/** A map to get the ContentsItemLayoutType value based on the text version.
	 */
	private static final Map<String, ContentsItemLayoutType> mLookup = new HashMap<>();

	static {
		for (ContentsItemLayoutType t : EnumSet.allOf(ContentsItemLayoutType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsItemLayoutType based on the text version
	 * @param text
	 */
	public static ContentsItemLayoutType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}

	/**
	 * TEXT_ONLY is the only layout without an image.
	 */
	public boolean hasImage() {
		switch(this)
		{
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
	 * IMAGE_ONLY is the only layout without text.
	 */
	public boolean hasText() {
		switch(this)
		{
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
