package org.renvaren.app.builder.common.reader.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * This class represents the combo box for displaying a list of Book Collection
 * names.
 *
 */
public class BookCollectionComboBox extends JComboBox<String> {
	private boolean mIncludeBlank = false;
	/**
	 * Parallel to the displayed items; when the blank entry is on, index 0 holds an empty string.
	 */
	private List<String> mCollectionIds;
	private AppLibrary mLibrary;
	private String mBookshelfId;

	// **********************************************************
	// Public Attributes
	// **********************************************************
	public static boolean INCLUDE_BLANK = true;

	// **********************************************************
	// Private Attributes
	// **********************************************************
	private static final String BLANK_LINE = "-----";

	/**
	 * Creates a new instance of <code>BookCollectionComboBox</code>.
	 */
	public BookCollectionComboBox() {
		init(false);
	}

	/**
	 * Creates a new instance of <code>BookCollectionComboBox</code>.
	 *
	 * @param includeBlank	true if a blank first entry should be included
	 */
	public BookCollectionComboBox(boolean includeBlank) {
		init(includeBlank);
	}

	// **********************************************************
	// Private Methods (Mostly initialization)
	// **********************************************************
	/**
	 * Initialization
	 *
	 * @param includeBlank	true if a blank first entry should be included
	 */
	private void init(boolean includeBlank) {
		mIncludeBlank = includeBlank;
		mCollectionIds = new ArrayList<String>();
	}

	/**
	 * Set the selected bookCollection to be the passed in string.
	 *
	 * @param id	The ID of the book collection to select
	 */
	public void setSelectedBookCollection(String id) {
		if (id != null) {
			int index = mCollectionIds.indexOf(id);
			if(index >= 0) {
				setSelectedIndex(index);
			}
		}
	}

	/**
	 * Return the id of the currently selected collection.
	 *
	 * @return the Book Collection ID for the selected Book Collection
	 */
	public String getSelectedBookCollectionId() {
		int selIndex = this.getSelectedIndex();
		return (selIndex >= 0 && selIndex < mCollectionIds.size() ? mCollectionIds.get(selIndex) : null);
	}

	/**
	 * Return the currently selected Book Collection.
	 *
	 * @return the selected Book Collection
	 */
	public BookCollection getSelectedBookCollection() {
		int selIndex = this.getSelectedIndex();
		// The blank entry takes index 0, so the collection index is shifted back by one; the blank
		// itself gives -1 and so null.
		int bcIndex = mIncludeBlank ? selIndex - 1 : selIndex;
		// The library index ignores the bookshelf filter used by setLibrary, so it matches the
		// displayed row only when every collection is listed.
		return bcIndex >= 0 ? mLibrary.getBookCollections().get(bcIndex) : null;
	}

	/**
	 * Set the library to construct the combo box. The combo box needs to be re-constructed
	 *
	 * @param library	The library whose book collections are listed
	 */
	public void setLibrary(AppLibrary library) {
		mLibrary = library;
		removeAllItems();
		mCollectionIds.clear();
		if (mIncludeBlank) {
			// The blank line is added before any collection so it always sits at index 0.
			addItem(BLANK_LINE);
			mCollectionIds.add("");
		}
		for (BookCollection bc : library.getBookCollections()) {
			// mBookshelfId is never assigned in this class, so the match test always receives null
			// here.
			if (bc.isMatchingBookshelf(mBookshelfId)) {
				String abbrev = bc.getAbbrev().getFirstText();
				String name;
				if (StringUtils.isNotBlank(abbrev)) {
					name = bc.getName().getFirstText();
					// The abbreviation is appended only when it differs, giving for example
					// "Genesis (Gen)" but just "Gen" when both are "Gen".
					if (!name.equals(abbrev)) {
						name = name + " (" + abbrev + ")";
					}
				}
				else {
					name = bc.getName().getFirstText();
				}
				addItem(name);
				mCollectionIds.add(bc.getId());
			}
		}
	}

	/**
	 * Sometimes we can't handle the user selecting the same collection. In that case
	 * we need to re-set the user selection to something else.
	 *
	 * @param bcId	The collection ID that must not be selected
	 */
	public void setSelectedBookToBeDifferent(String bcId) {
		String currentId = getSelectedBookCollectionId();
		if (currentId != null && currentId.equals(bcId)) {
			// Picks the first entry whose ID differs, which may be the blank entry's empty ID; if
			// every entry matches, the selection stays as it is.
			for (int i = 0; i < mCollectionIds.size(); i++) {
				String name = mCollectionIds.get(i);
				if (!name.equals(bcId)) {
					setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Sometimes we can't handle the user selecting the same collection. In that case
	 * we need to re-set the user selection to something else.
	 *
	 * @param bcId1	A collection ID that must not be selected
	 * @param bcId2	Another collection ID that must not be selected
	 */
	public void setSelectedBookToBeDifferent(String bcId1, String bcId2) {
		String currentId = getSelectedBookCollectionId();
		// A null current ID means nothing is selected, so there is nothing to move away from.
		if (currentId != null && (currentId.equals(bcId1) || currentId.equals(bcId2))) {
			for (int i = 0; i < mCollectionIds.size(); i++) {
				String name = mCollectionIds.get(i);
				// Skips both IDs and selects the first remaining entry; if none remains, the
				// selection is left unchanged.
				if (!name.equals(bcId1) && !name.equals(bcId2)) {
					setSelectedIndex(i);
					break;
				}
			}
		}
	}
}
