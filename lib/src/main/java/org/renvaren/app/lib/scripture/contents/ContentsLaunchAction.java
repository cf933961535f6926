package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// Contents Launch Action
public enum ContentsLaunchAction {
	/**
	 * fromString returns null for any text other than "contents" or "previous", so callers need
	 * their own default.
	 */
	ALWAYS_SHOW_CONTENTS("contents"),
	GO_TO_PREVIOUS_REFERENCE("previous");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsLaunchAction(final String text) {
		mText = text;
	}

	/**
	 * Text from the launch action.
	 * @return
	 */
	public String getText() {
		return mText;
	}

	/** A map to get the ContentsLaunchAction value based on the text version.
	 */
	private static final Map<String, ContentsLaunchAction> mLookup = new HashMap<>();

	static {
		for (ContentsLaunchAction t : EnumSet.allOf(ContentsLaunchAction.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsLaunchAction value based on the text version
	 * @param text
	 */
	public static ContentsLaunchAction fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}

}
