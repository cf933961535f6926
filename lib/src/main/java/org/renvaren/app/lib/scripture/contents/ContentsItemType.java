package org.renvaren.app.lib.scripture.contents;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/// ContentsItem Type
public enum ContentsItemType {
	/**
	 * The text values are case-sensitive keys for fromString. Renaming one breaks parsing of
	 * stored values.
	 */
	DEFAULT("default"),
	HEADING("heading"),
	CAROUSEL("carousel"),
	GRID("grid"),
	FEED("feed"),
	VIDEO("video"),
	VERSE_OF_THE_DAY("verse-of-the-day");

	private final String mText;

	/**
	 * Constructor.
	 * @param text
	 */
	ContentsItemType(final String text) {
		mText = text;
	}

	/**
	 * Text from the item type.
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

	/** A map to get the ContentsItemType value based on the text version.
	 */
	private static final Map<String, ContentsItemType> mLookup = new HashMap<>();

	static {
		for (ContentsItemType t : EnumSet.allOf(ContentsItemType.class)) {
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Get an ContentsItemType based on the text version
	 * @param text
	 */
	public static ContentsItemType fromString(String text) {
		return text != null ? mLookup.get(text) : null;
	}

	/**
	 * Is the ContentsItemType the default?
	 * 
	 * @return
	 */
	public boolean isDefault() {
		return this == DEFAULT;
	}

	/**
	 * Is the ContentsItemType a heading?
	 * 
	 * @return
	 */
	public boolean isHeading() {
		return this == HEADING;
	}

	/**
	 * Is the ContentsItemType a carousel?
	 * 
	 * @return
	 */
	public boolean isCarousel() {
		return this == CAROUSEL;
	}

	/**
	 * Is the ContentsItemType a feed?
	 * 
	 * @return
	 */
	public boolean isFeed() {
		return this == FEED;
	}

	public boolean isVerseOfTheDay() {
		return (this == ContentsItemType.VERSE_OF_THE_DAY);
	}

	/**
	 * Is the ContentsItemType a grid?
	 * 
	 * @return
	 */
	public boolean isGrid() {
		return this == GRID;
	}

	/**
	 * Does this ContentsItemType have a single item per row?
	 * 
	 * @return
	 */
	public boolean isSingleItemPerRow() {
		// FEED and VIDEO fall into neither row category. Both this and isMultipleItemsPerRow
		// return false for them.
		return this == DEFAULT || this == HEADING;
	}

	/**
	 * Does this ContentsItemType have multiple items per row?
	 * 
	 * @return
	 */
	public boolean isMultipleItemsPerRow() {
		// These are the types whose sub-items ContentsScreen.getItemFromIndex counts one by one.
		return this == CAROUSEL || this == GRID;
	}
}
