package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// Contents Navigation Type
public enum ContentsNavigationType {
	/**
	 * Only "up" and "menu" are recognised. Other text gives null from fromString.
	 */
	UP_NAVIGATION("up"),
	MENU_NAVIGATION("menu");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsNavigationType(final String text) {
		this.mText = text;
	}

	/**
	 * Text from the navigation type.
	 * @return
	 */
	public String getText() {
		return mText;
	}

	/** A map to get the ContentsNavigationType value based on the text version.
	 */
	private static final Map<String, ContentsNavigationType> mLookup = new HashMap<>();

	static {
		for (ContentsNavigationType t : EnumSet.allOf(ContentsNavigationType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsNavigationType value based on the text version
	 * @param text
	 */
	public static ContentsNavigationType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}
}
