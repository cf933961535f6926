package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

/// Table of contents screen
public class ContentsScreen {

	///////////////////////////////////////////////////////////////////////////////////////////
	// Private variables
	private String mId;

	// Title.
	private final Translations mTitle;

	// Items.
	private final ContentsItems mItems;

	// Features.
	private final Features mFeatures;

	/**
	 * Constructor. 
	 * @param id
	 */
	public ContentsScreen(String id) {
		mId = id;
		mTitle = new Translations();
		mItems = new ContentsItems();
		mFeatures = new Features();
	}

	/**
	 * Add a ContentsItem if not already in list.
	 * @param item
	 */
	public void addItemIfNotAlready(ContentsItem item) {
		// contains uses ContentsItem.equals, which compares content, so an equal but separate item
		// is not added twice.
		if (!getItems().contains(item)) {
			getItems().add(item);
		}
	}

	/**
	 * Get the ContentsScreen identifier.
	 * @return
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Determine if the ContentsScreen has an id.
	 * @return
	 */
	public boolean hasId() {
		return StringUtils.isNotBlank(mId);
	}

	/**
	 * Set the ContentsScreen id.
	 * @param id
	 */
	public void setId(String id) {
		mId = id;
	}

	/**
	 * Get ContentsItems
	 * @return
	 */
	public ContentsItems getItems() {
		return mItems;
	}

	/**
	 * Determine if the ContentsScreen has any ContentsItem's.
	 * @return
	 */
	public boolean hasItems() {
		return (!mItems.isEmpty());
	}

	/**
	 * Get the title.
	 * @return
	 */
	public Translations getTitle() {
		return mTitle;
	}

	/**
	 * Determine if there is a title.
	 * @return
	 */
	public boolean hasTitle() {
		return !mTitle.isEmpty();
	}

	/**
	 * Get the features.
	 * @return
	 */
	public Features getFeatures() {
		return mFeatures;
	}


	/**
	 * Does the Contents screen contain any audio content?
	 * @return
	 */
	public boolean hasAudio()
	{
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
	 * Does the first Contents screen item with a title or subtitle show its text?
	 * @return
	 */
	public boolean hasText()
	{
		boolean result = false;
		for (ContentsItem item : mItems) {
			if (item.hasTitle() || item.hasSubtitle()) {
				// Only an explicit image-width feature is read. Features are not allocated when
				// the item has none.
				String imgWidth = item.hasFeatures() ? item.getFeatures().getValueOrDefault(ContentsItem.FEATURE_IMAGE_WIDTH, null) : null;
				if (imgWidth != null) {
					int width = StringUtils.getIntFromString(imgWidth);
					// Only the first item with a title or subtitle decides. It shows text when its
					// image width is at most 95, or when no image width is set.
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
	 * Get the ContentsItem from an index.
	 * @param itemIndex
	 * @return
	 */
	public ContentsItem getItemFromIndex(int itemIndex) {
		int index = 0;
		for (ContentsItem item : mItems) {
			// Only DEFAULT, HEADING, CAROUSEL and GRID are counted. FEED and VIDEO items are
			// skipped, and a carousel or grid counts its sub-items instead of itself.
			switch (item.getItemType()) {
			case DEFAULT:
			case HEADING:
				if (index == itemIndex) {
					return item;
				} else {
					index++;
				}
				break;
			case CAROUSEL:
			case GRID:
				for (ContentsItem subItem : item.getSubItems()) {
					if (index == itemIndex) {
						return subItem;
					} else {
						index++;
					}
				}
				break;
			}
		}
		// Returns null when the index is past the last counted item.
		return null;
	}

	/**
	 * Does the Contents screen contain a feed?
	 * @return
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
}
