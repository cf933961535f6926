package org.renvaren.app.builder.common.reader.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * This class represents a book identifier combo box
 *
 */
public class BookCodeComboBox extends JComboBox<String> {

	/**
	 * Kept parallel to the combo box items, so a selected index maps straight to a book ID.
	 */
	private List<String> mBookIds = new ArrayList<String>();

	/**
	 * Replace the items with the book IDs of the given book collection
	 *
	 * @param bc	The book collection whose books are listed
	 */
	public void addBooks(BookCollection bc) {
		// Both lists are cleared together so positions keep lining up with the combo box items.
		mBookIds.clear();
		removeAllItems();
		for (Book book : bc.getBooks()) {
			addItem(book.getBookId());
			mBookIds.add(book.getBookId());
		}
	}

	/**
	 * Accessor for fetching the selected book ID
	 *
	 * @return the book ID string for the selected book
	 */
	public String getSelectedBookId() {
		int index = getSelectedIndex();
		// Returns null when nothing is selected (index -1) or the index lies outside the ID list.
		return (index >= 0 && index < mBookIds.size() ? mBookIds.get(index) : null);
	}

	/**
	 * Accessor for setting the selected book ID
	 *
	 * @param bookId the book ID string for the selected book
	 */
	public void setSelectedBookId(String bookId) {
		if (StringUtils.isNotBlank(bookId)) {
			// An ID not in the list gives -1, which leaves the current selection unchanged.
			int index = mBookIds.indexOf(bookId);
			if (index >= 0 && index < mBookIds.size()) {
				setSelectedIndex(index);
			}
		}
	}
}
