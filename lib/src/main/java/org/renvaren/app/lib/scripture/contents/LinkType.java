/*
 * Pairs each link kind with the text written as a link's type attribute and resolves that text
 * back through a static map; fromString yields null for null or unrecognized text.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LinkType {
	NONE("none"),
	LINK_TO_SCREEN("screen"),
	LINK_TO_REFERENCE("reference"),
	LINK_TO_OTHER("other");

	private static final Map<String, LinkType> mLookup =
		new HashMap<String, LinkType>();

	static {
		for (LinkType linkType : EnumSet.allOf(LinkType.class)) {
			mLookup.put(linkType.getText(), linkType);
		}
	}

	private final String mText;

	LinkType(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static LinkType fromString(String text) {
		return (text != null ? mLookup.get(text) : null);
	}
}
