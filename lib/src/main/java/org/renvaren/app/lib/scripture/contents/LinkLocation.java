/*
 * Maps each link location to the lowercase text used in contents data and back. The static block
 * fills a text-keyed map once all constants exist, and fromString returns null both for null input
 * and for text matching no constant.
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

	private static final Map<String, LinkLocation> mLookup =
		new HashMap<String, LinkLocation>();

	static {
		for (LinkLocation linkLocation : EnumSet.allOf(LinkLocation.class)) {
			mLookup.put(linkLocation.getText(), linkLocation);
		}
	}

	private final String mText;

	LinkLocation(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static LinkLocation fromString(String text) {
		return (text != null ? mLookup.get(text) : null);
	}
}
