package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// ContentsTitle Type
public enum ContentsTitleType {
	/**
	 * fromString recognises only these exact texts. "custom" maps to CUSTOM_TITLE and "none" to
	 * NO_TITLE.
	 */
	APP_NAME("app-name"),
	CUSTOM_TITLE("custom"),
	SCREEN_TITLE("screen"),
	NO_TITLE("none");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsTitleType(final String text) {
		mText = text;
	}

	/**
	 * Text from the title type.
	 * @return
	 */
	public String getText() {
		return mText;
	}

	/** A map to get the ContentsTitleType value based on the text version.
	 */
	private static final Map<String, ContentsTitleType> mLookup = new HashMap<>();

	static {
		for (ContentsTitleType t : EnumSet.allOf(ContentsTitleType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsTitleType based on the text version
	 * @param text
	 */
	public static ContentsTitleType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}

}
