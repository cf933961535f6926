/*
 * Pairs one layout item type with the book collection id it shows; equality needs both the type
 * and the id to match, with the type checked first.
 */
package org.renvaren.app.lib.scripture.config;

/**
 * Represents one item in a layout: an item type and a book collection ID.
 *
 */

public class LayoutItem {

	private String mBcId;
	private LayoutItemType mType;
	
	public LayoutItem(LayoutItemType type, String bookCollectionId) {
		mBcId = bookCollectionId;
		mType = type;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof LayoutItem) {
			LayoutItem item = (LayoutItem)obj;
			result = (mType == item.getType());
			if (result) {
				// Reached only for items of the same type; the ids are compared as exact strings.
				result = (mBcId.equals(item.getBookCollectionId()));
			}
		}
		return result;
	}

	/* accessor methods */

	public String getBookCollectionId() {
		return mBcId;
	}

	public void setBookCollectionId(String id) {
		mBcId = id;
	}

	public LayoutItemType getType() {
		return mType;
	}

	public void setType(LayoutItemType type) {
		mType = type;
	}

}
