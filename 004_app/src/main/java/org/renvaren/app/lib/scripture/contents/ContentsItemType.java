/*
 * Lists the kinds of contents items, converts them to and from text through a lookup map, and
 * offers one-line checks on the kind, including how many items a row holds.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContentsItemType {
	DEFAULT("default"),
	HEADING("heading"),
	CAROUSEL("carousel"),
	GRID("grid"),
	FEED("feed"),
	VIDEO("video"),
	VERSE_OF_THE_DAY("verse-of-the-day");

	private static final Map<String,ContentsItemType> mLookup = new HashMap<String,ContentsItemType>();
	static {
	     for(ContentsItemType t : EnumSet.allOf(ContentsItemType.class))
	          mLookup.put(t.getText(), t);
	}

	private final String mText;

	ContentsItemType(String text) {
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
	 * Returns null for null or text with no exact match, so callers must check the result before
	 * calling the is methods on it.
	 */
	public static ContentsItemType fromString(String text) {
	    return (text != null ? mLookup.get(text) : null);
	}

	public boolean isDefault() {
		return (this == ContentsItemType.DEFAULT);
	}

	public boolean isHeading() {
		return (this == ContentsItemType.HEADING);
	}

	public boolean isCarousel() {
		return (this == ContentsItemType.CAROUSEL);
	}

	public boolean isFeed() {
		return (this == ContentsItemType.FEED);
	}

	public boolean isVerseOfTheDay() {
		return (this == ContentsItemType.VERSE_OF_THE_DAY);
	}

	public boolean isGrid() {
		return (this == ContentsItemType.GRID);
	}

	/**
	 * isSingleItemPerRow and isMultipleItemsPerRow are not opposites: for FEED, VIDEO and
	 * VERSE_OF_THE_DAY both return false.
	 */
	public boolean isSingleItemPerRow() {
		return (this == ContentsItemType.DEFAULT || this == ContentsItemType.HEADING);
	}

	public boolean isMultipleItemsPerRow() {
		return (this == ContentsItemType.CAROUSEL || this == ContentsItemType.GRID);
	}
}
