/*
 * Holds a list of book selection entries and finds one by its book ID.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;

public class BookSelectionItems extends ArrayList<BookSelectionItem> {

	public BookSelectionItem getItemFromBookId(String bookId) {
		BookSelectionItem selectedItem = null;
		
		if (bookId != null) {
			for (BookSelectionItem item : this) {
				// The comparison is case-sensitive and returns the first match. Entries with a
				// blank ID are skipped.
				if (item.hasBookId() && item.getBookId().equals(bookId)) {
					selectedItem = item;
					break;
				}
			}
		}
		
		return selectedItem;
	}

	/********************************************************************/
	
}
