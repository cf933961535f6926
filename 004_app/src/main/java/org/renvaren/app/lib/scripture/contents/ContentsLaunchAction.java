/*
 * Maps launch actions to their stored text, "contents" or "previous", and back through a map
 * filled by the static block.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsLaunchAction {
	ALWAYS_SHOW_CONTENTS("contents"),
	GO_TO_PREVIOUS_REFERENCE("previous");

	private static final Map<String,ContentsLaunchAction> mLookup = new HashMap<String,ContentsLaunchAction>();
	static {
	     for(ContentsLaunchAction t : EnumSet.allOf(ContentsLaunchAction.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private ContentsLaunchAction(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or any other text, including the constant names, gives null.
	 */
	public static ContentsLaunchAction fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
