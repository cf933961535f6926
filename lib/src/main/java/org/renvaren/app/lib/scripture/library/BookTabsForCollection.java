/*
 * Groups tab entries into one BookTabs per book ID, creating a group the first time its ID is
 * used. It can also find which group holds a given tab Book.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BookTabsForCollection extends ArrayList<BookTabs> {
	
	public void addBookTab(String tabTypeId, String bookId) {
		BookTabs bookTabs = getOrAddBookTabs(bookId);
		bookTabs.add(tabTypeId);
	}
	
	public BookTabs getBookTabs(String bookId) {
		BookTabs bookTabs = null;
		
		// A blank ID skips the search and returns null. Because of this, getOrAddBookTabs adds a
		// new group on every call with a blank ID.
		if (StringUtils.isNotBlank(bookId)) {
			for (BookTabs book : this) {
				if (book.getBookId().equals(bookId)) {
					bookTabs = book;
					break;
				}
			}
		}
		return bookTabs;
	}
	
	public BookTabs getBookTabsContainingBook(final Book bookTab) {
		BookTabs result = null;
		if (bookTab != null) {
			for (BookTabs bookTabs : this) {
				// The match relies on contains, so it follows Book's equals. The first group that
				// contains the tab wins.
				if (bookTabs.contains(bookTab)) {
					result = bookTabs;
					break;
				}
			}
		}
		return result;
	}

	public int getTabIndexFromBookTab(final Book bookTab) {
		int result = -1;
		BookTabs bookTabs = getBookTabsContainingBook(bookTab);
		if (bookTabs != null) {
			// The result is 1-based, so the first group gives 1. When no group holds the tab, the
			// result stays -1.
			result = this.indexOf(bookTabs) + 1;
		}
		return result;
	}
	
	public BookTabs getOrAddBookTabs(String bookId) {
		BookTabs bookTabs = getBookTabs(bookId);
		
		if (bookTabs == null) {
			bookTabs = new BookTabs(bookId);
			add(bookTabs);
		}
		return bookTabs;
	}
	
	public boolean hasBook(final Book queryBook) {
		boolean isFound = false;
		for (BookTabs bookTabs : this) {
			if (bookTabs.contains(queryBook)) {
				isFound = true;
				break;
			}
		}
		return isFound;
	}
	
}
