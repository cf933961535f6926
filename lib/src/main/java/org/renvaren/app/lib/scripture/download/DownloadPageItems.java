/*
 * Keeps the rows of one download page level as a list, stamping that level on each row it creates.
 * Selection helpers change the rows in place, and getSelectedItems builds a new list at the same
 * level holding the same row objects. The owning collection and book are read from the first row,
 * so both getters return null for an empty list.
 */
package org.renvaren.app.lib.scripture.download;

import java.util.ArrayList;

import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class DownloadPageItems extends ArrayList<DownloadPageItem> {

	// *******************************************************************************************
	// ---------- Constructors ----------
	// *******************************************************************************************

	public DownloadPageItems(DownloadPageItemLevel level) {
		mLevel = level;
	}

	// *******************************************************************************************
	// ---------- Public Methods ----------
	// *******************************************************************************************

	public DownloadPageItem addItem(String id) {
		DownloadPageItem item = new DownloadPageItem();

		// Rows created here take the list's level; rows added through the inherited add keep
		// whatever level they had.
		item.setLevel(mLevel);
		item.setId(id);

		add(item);

		return item;
	}

	public DownloadPageItem addItem(int id) {
		DownloadPageItem item = new DownloadPageItem();

		item.setLevel(mLevel);
		// The number is stored as its decimal text, so addItem(3) and addItem("3") give equal ids
		// and getItem(3) finds either.
		item.setId(Integer.toString(id));

		add(item);

		return item;
	}

	public void selectAll() {
		for (DownloadPageItem item : this) {
			// Rows that are not selectable keep their current state, here and in deselectAll.
			if (item.isSelectable()) {
				item.setSelected(true);
			}
		}
	}

	public void deselectAll() {
		for (DownloadPageItem item : this) {
			if (item.isSelectable()) {
				item.setSelected(false);
			}
		}
	}

	public DownloadPageItem getItem(String id) {
		DownloadPageItem result = null;

		for (DownloadPageItem item : this) {
			if (item.getId().equals(id)) {
				result = item;
				break;
			}
		}

		return result;
	}

	public DownloadPageItem getItem(int id) {
		return getItem(Integer.toString(id));
	}

	public boolean hasSelectedItem() {
		boolean result = false;

		// Unlike hasUnselectedItem, this counts any selected row, selectable or not.
		for (DownloadPageItem item : this) {
			if (item.isSelected()) {
				result = true;
				break;
			}
		}

		return result;
	}

	public boolean hasUnselectedItem() {
		boolean result = false;

		for (DownloadPageItem item : this) {
			if (item.isSelectable() && item.isSelected() == false) {
				result = true;
				break;
			}
		}

		return result;
	}

	public DownloadPageItems getSelectedItems() {
		DownloadPageItems selectedItems = new DownloadPageItems(mLevel);

		for (DownloadPageItem item : this) {
			if (item.isSelectable() && item.isSelected()) {
				selectedItems.add(item);
			}
		}

		return selectedItems;
	}

	public DownloadPageItemLevel getLevel() {
		return mLevel;
	}

	public void setLevel(DownloadPageItemLevel value) {
		// Changes only the list's level; rows already added keep theirs.
		mLevel = value;
	}

	public BookCollection getBookCollection() {
		BookCollection result = null;

		// At the collection level null is returned; otherwise the first row's collection stands
		// for the whole list.
		if (mLevel != DownloadPageItemLevel.BOOK_COLLECTION) {
			result = (isEmpty() == false ? get(0).getBookCollection() : null);
		}

		return result;
	}

	public Book getBook() {
		Book result = null;

		// Only a chapter list has a book here; any other level returns null.
		if (mLevel == DownloadPageItemLevel.CHAPTER) {
			result = (isEmpty() == false ? get(0).getBook() : null);
		}

		return result;
	}

	// *******************************************************************************************
	// ---------- Member Variables ----------
	// *******************************************************************************************

	private DownloadPageItemLevel mLevel;

}
