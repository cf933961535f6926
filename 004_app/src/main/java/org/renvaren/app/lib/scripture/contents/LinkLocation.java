/*
 * Maps link locations to their stored text and back, through a map filled once with every
 * constant's text when the enum loads.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkLocation {
	NONE("none"),
	ABOUT("about"),
	CHAT("chat"),
	DOCUMENT("document"),
	FEED("feed"),
	IMAGE("image"),
	LAYOUT("layout"),
	SETTINGS("settings"),
	PLANS("plans"),
	RADIO("radio"),
	WEBSITE("website");

	private static final Map<String,LinkLocation> mLookup = new HashMap<String,LinkLocation>();
	static {
	     for(LinkLocation t : EnumSet.allOf(LinkLocation.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	private LinkLocation(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Null or unknown text returns null; NONE comes back only for the exact text "none".
	 */
	public static LinkLocation fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}
}
