/*
 * Holds one contents screen: an id, a localized title, screen-level features and an ordered list
 * of contents items. Its queries scan the top-level items. getItemFromIndex flattens carousel and
 * grid containers one level deep, so callers can address leaf items by a single running index that
 * skips items hidden for the interface language.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ContentsScreen {

	private String mId;
	private final Translations mTitle;
	private final ContentsItems mItems;
	final private Features mFeatures;
	
	public ContentsScreen(String id) {
		mId = id;
		mTitle = new Translations();
		mItems = new ContentsItems();
		mFeatures = new Features();
	}
	
	/**
	 * contains relies on ContentsItem.equals, which compares content, so an equal but distinct
	 * item is also treated as already present.
	 */
	public void addItemIfNotAlready(ContentsItem item) {
		if (!getItems().contains(item)) {
			getItems().add(item);
		}
	}
	
	public String getId() {
		return mId;
	}
	
	public boolean hasId() {
		return (StringUtils.isNotBlank(mId));
	}

	public void setId(String id) {
		mId = id;
	}

	public ContentsItems getItems() {
		return mItems;
	}

	public boolean hasItems() {
		return !mItems.isEmpty();
	}

	public Translations getTitle() {
		return mTitle;
	}

	public boolean hasTitle() {
		return !mTitle.isEmpty();
	}

	public Features getFeatures() {
		return mFeatures;
	}
	
	public boolean hasAudio() {
		boolean result = false;
		for (ContentsItem item : mItems) {
			if (item.hasAudio()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only the first item with a title or subtitle decides the result: it counts as text unless
	 * its image-width value is above 95. For example, "100" returns false without checking later
	 * items.
	 */
	public boolean hasText() {
		boolean result = false;
		for (ContentsItem item : mItems) {
			if (item.hasTitle() || item.hasSubtitle()) {
				String imgWidth = null;
				if (item.hasFeatures()) {
					imgWidth = item.getFeatures().getValueOrDefault(ContentsItem.FEATURE_IMAGE_WIDTH, null);
				}
				if (imgWidth != null) {
					int width = StringUtils.getIntFromString(imgWidth);
					if (width <= 95) {
						result = true;
					}
				} else {
					result = true;
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * returns the contents item (that is a leaf item, not a container) for the given index - 
	 * based only on leaf items in the collection and within first level of any containers.
	 */
	public ContentsItem getItemFromIndex(int itemIndex) {
		return getItemFromIndex(itemIndex, null);
	}
	
	/**
	 * Top-level DEFAULT, HEADING and VERSE_OF_THE_DAY items take one index each. CAROUSEL and GRID
	 * items take one index per shown sub-item. Other types and hidden items take none. For
	 * example, [heading, grid(a, b), default] puts b at 2 and the default item at 3. A null
	 * langCode hides every item that has a language restriction, and an out-of-range index returns
	 * null.
	 */
	public ContentsItem getItemFromIndex(int itemIndex, String langCode) {
		ContentsItem result = null;
		int i = 0;
		for (ContentsItem item : mItems) {
			if (item.isShownForInterfaceLanguage(langCode)) {
				switch (item.getItemType()) {
					case DEFAULT: // falls through
					case HEADING: // falls through
					case VERSE_OF_THE_DAY:
						if (i == itemIndex) {
							result = item;
						}
						i++;
						break;
					case CAROUSEL: // falls through
					case GRID:
						// getSubItems creates an empty list for a container without sub-items, so
						// such a container contributes no indices.
						for (ContentsItem subItem : item.getSubItems()) {
							if (subItem.isShownForInterfaceLanguage(langCode)) {
								if (i == itemIndex) {
									result = subItem;
								}
								i++;
							}
						}
						break;
					default:
						// ignore
						break;
				}
				if (result != null) {
					// found it, so done looking!
					break;
				}
			}	
		}
		return result;
	}
	
	/**
	 * Checks only top-level item types; sub-items inside containers are not searched.
	 */
	public boolean hasFeed() {
		boolean result = false;
		for (ContentsItem item : mItems) {
			if (item.getItemType().isFeed()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Like hasFeed, this stops at the first matching top-level item.
	 */
	public boolean hasVerseOfTheDay() {
		boolean result = false;
		for (ContentsItem item : mItems) {
			if (item.getItemType().isVerseOfTheDay()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
