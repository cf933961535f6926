/*
 * Holds an ordered list of books together with a case-insensitive map from book ID to book. Single
 * adds go through the overrides that also index the book, and lookups try the map first. Lookups
 * fall back to scanning the list when the map has no entry.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Books extends ArrayList<Book> {

	// for fast look up by Book ID
	private final Map<String, Book> mBookLookup = new HashMap<String, Book>();
	
	public boolean add(Book book) {
		super.add(book);
		addBookToLookupTable(book.getBookId(), book);
		return true;
	}

	public void add(int index, Book book) {
		super.add(index, book);
		addBookToLookupTable(book.getBookId(), book);
	}

	public void remove(Book book) {
		String bookId = book.getBookId();
		mBookLookup.remove(bookId != null ? bookId.toUpperCase() : null);
		super.remove(book);
	}

	public Book getBook(String bookId) {
		Book book = null;
		
		if (StringUtils.isNotBlank(bookId)) {
			book = getBookFromLookupTable(bookId);
			
			// If the map misses, the list is scanned ignoring case. A match is cached so the next
			// call is served from the map.
			if (book == null) {
				for (Book tempBook : this) {
					if (tempBook.getBookId().equalsIgnoreCase(bookId)) {
						book = tempBook;
						addBookToLookupTable(bookId, tempBook);
						break;
					}
				}
			}
		}
		
		return book;
	}
	
	private void addBookToLookupTable(String bookId, Book book) {
		mBookLookup.put(bookId.toUpperCase(), book);
	}
	
	private Book getBookFromLookupTable(String bookId) {
		return mBookLookup.get(bookId.toUpperCase());
	}
	
	public Book getBookFromType(final BookType bookType) {
		Book result = null;
		for (Book book : this) {
			if (book.getBookType() == bookType) {
				result = book;
				break;
			}
		}
		return result;
	}
	
	public void reorder(int startIndex, int endIndex) {
		// Removing first shifts every later element down by one, so a forward move needs endIndex
		// reduced. Example: moving index 1 to 4 inserts at 3, which places the book just before
		// the element that was at 4. The insert goes through the indexed add, so the book is
		// mapped again.
		Book book = remove(startIndex);
		if (startIndex < endIndex) {
			endIndex--;
		}
		add(endIndex, book);
	}
	
	public boolean isAudioOnlyBooks() {
		// This is true only when the list is non-empty and every book is audio-only. An empty list
		// returns false.
		boolean result = false;
		for (Book book : this) {
			if (!book.isAudioOnly()) {
				result = false;
				break;
			}
			result = true;
		}
		return result;
	}

	/********************************************************************/
	
}
