/*
 * Keeps books in list order beside a map keyed by upper-cased book id, so getBook can find a book
 * case-insensitively without scanning. Both add overloads and remove(Book) update the map; on a
 * miss, getBook scans the list and caches the match.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Books extends ArrayList<Book> {

	/**
	 * Keys are always upper-cased, so "gen" and "GEN" share one entry.
	 */
	private final Map<String, Book> mBookLookup = new HashMap<>();


	@Override
	public boolean add(Book book) {
		super.add(book);
		addBookToLookupTable(book.getBookId(), book);
		return true;
	}
	@Override
	public void add(int position, Book book) {
		super.add(position, book);
		addBookToLookupTable(book.getBookId(), book);
	}

	public void remove(Book book) {
		mBookLookup.remove(book.getBookId().toUpperCase());
		super.remove(book);
	}

	public Book getBook(final String bookId) {
		Book returnBook = null;

		if (StringUtils.isNotBlank(bookId)) {
			returnBook = getBookFromLookupTable(bookId);
			// On a cache miss, the list is scanned with equalsIgnoreCase and the match is stored
			// under the upper-cased argument.
			if (returnBook == null) {
				for (Book book : this) {
					if (book.getBookId().equalsIgnoreCase(bookId)) {
						addBookToLookupTable(bookId, book);
						returnBook = book;
						break;
					}
				}
			}
		}

		return returnBook;
	}

	private void addBookToLookupTable(final String bookId, final Book book) {
		mBookLookup.put(bookId.toUpperCase(), book);
	}

	private Book getBookFromLookupTable(final String bookId) {
		return mBookLookup.get(bookId.toUpperCase());
	}

	public Book getBookFromType(final BookType bookType) {
		Book returnBook = null;
		for (Book book : this) {
			if (book.getBookType() == bookType) {
				returnBook = book;
				break;
			}
		}
		return returnBook;
	}

	public void reorder(int from, int to) {
		Book book = remove(from);
		// Removing shifts later items down one, so moving from 1 to 4 inserts at index 3.
		add(from < to ? to - 1 : to, book);
	}

	public boolean isAudioOnlyBooks() {
		// An empty list yields false, as does any book that is not audio-only.
		boolean bIsAudioOnly = false;
		for (Book book : this) {
			if (!book.isAudioOnly()) {
				bIsAudioOnly = false;
				break;
			} else
				bIsAudioOnly = true;
		}
		return bIsAudioOnly;
	}

	public boolean hasEncryptedBooks()
	{
		boolean hasEncryptedBooks = false;
		for (Book book : this) {
			if (book.isEncryptedBook())
			{
				hasEncryptedBooks = true;
				break;
			}
		}
		return hasEncryptedBooks;
	}
}
