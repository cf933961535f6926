/*
 * Keeps an ordered list of books together with a lookup map from upper-cased book id to book. The
 * add, remove and clear overrides keep the map in step with the list. getBook first checks the
 * map, then scans the list case-insensitively and caches what it finds. The other methods scan the
 * list in order.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Books extends ArrayList<Book> {
	/**
	 * Keys are always upper-cased, so "gen" and "GEN" reach the same entry; a later book with the
	 * same id replaces the earlier map entry.
	 */
	private final Map<String,Book> mBookLookup = new HashMap<String,Book>();
	
	/**
	 * The book's id must be non-null because it is upper-cased for the map.
	 */
	public boolean add(Book book) {
		super.add(book);
		this.addBookToLookupTable(book.getBookId(), book);
		return true;
	}
	
	public void add(int index, Book book) {
		super.add(index, book);
		this.addBookToLookupTable(book.getBookId(), book);
	}
	
	public void remove(Book book) {
		String bookId = book.getBookId();
		this.mBookLookup.remove(bookId != null ? bookId.toUpperCase() : null);
		super.remove(book);
	}
	
	public void clear() {
		this.mBookLookup.clear();
		super.clear();
	}
	
	/**
	 * A blank id gives null. A map miss falls back to a case-insensitive scan, and any hit is
	 * stored in the map.
	 */
	public Book getBook(String bookId) {
		Book result = null;
		
		if (StringUtils.isNotBlank(bookId)) {
			result = this.getBookFromLookupTable(bookId);
			if (result == null) {
				for (Book book : this) {
					if (book.getBookId().equalsIgnoreCase(bookId)) {
						this.addBookToLookupTable(bookId, book);
						result = book;
						break;
					}
				}
			}
		}

		return result;
	}

	
	private void addBookToLookupTable(String bookId, Book book) {
		this.mBookLookup.put(bookId.toUpperCase(), book);
	}
	
	private Book getBookFromLookupTable(String bookId) {
		return this.mBookLookup.get(bookId.toUpperCase());
	}
	
	public Book getBookFromType(BookType type) {
		Book result = null;
		
		for (Book book : this) {
			if (book.getBookType() == type) {
				result = book;
				break;
			}
		}
	
		return result;
	}
	
	/**
	 * to is the index before the removal: moving from 1 to 4 removes index 1, so the old slot 4 is
	 * now 3, and the book goes there.
	 */
	public void reorder(int from, int to) {
		Book book = this.remove(from);
		if (from < to)
			to--;
		this.add(to, book);
	}


	/**
	 * An empty list gives false, since result only becomes true inside the loop.
	 */
	public boolean isAudioOnlyBooks() {
		// returns true if ALL books are audio only
		boolean result = false;
		
		for (Book book : this) {
			if (!book.isAudioOnly()) {
				result = false;
				break;
			} else {
				result = true;
			}
		}
		
		return result;
	}

	public boolean hasEncryptedBooks() {
		// returns true if at least one book is encrypted
		boolean result = false;
		
		for (Book book : this) {
			if (book.isEncryptedBook()) {
				result = true;
				break;
			}
		}
		
		return result;
	}

}
