package org.renvaren.app.lib.scripture.parser.paratext.versification;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.scripture.library.Reference;

/**
 * A versification scheme as read from a Paratext .vrs file: per book, the last verse of each
 * chapter and the verse mappings to the original versification.
 */
public class Versification {
	/**
	 * Keyed by upper-cased book id so lookups ignore case, in the order each book first appears.
	 */
	private final Map<String, VersificationBook> mBooks = new LinkedHashMap<String, VersificationBook>();

	/**
	 * @return the versification of the book, or null if the scheme says nothing about it
	 */
	public VersificationBook getVersificationForBook(String bookId) {
		return (bookId != null) ? mBooks.get(bookId.toUpperCase()) : null;
	}

	/**
	 * Creates the book on first use, so setting a verse count or adding a mapping for a new book
	 * adds that book.
	 */
	private VersificationBook getOrAddBook(String bookId) {
		String key = bookId.toUpperCase();
		VersificationBook book = mBooks.get(key);
		if (book == null) {
			book = new VersificationBook(key);
			mBooks.put(key, book);
		}
		return book;
	}

	/**
	 * @return the last verse of the chapter, or 0 if the book or chapter is unknown
	 */
	public int getMaxVerseNumber(String bookId, int chapterNumber) {
		VersificationBook book = getVersificationForBook(bookId);
		return (book != null) ? book.getMaxVerseNumber(chapterNumber) : 0;
	}

	/**
	 * A repeated chapter replaces the earlier count.
	 */
	public void setMaxVerseNumber(String bookId, int chapterNumber, int verseNumber) {
		getOrAddBook(bookId).setMaxVerseNumber(chapterNumber, verseNumber);
	}

	/**
	 * Adds a mapping from a reference in this versification to one in the original versification.
	 * It is kept with the book of the first reference.
	 */
	public void addMapping(Reference thisReference, Reference originalReference) {
		// The book id must be non-null here, because it is upper-cased without a check, unlike in
		// the getters.
		getOrAddBook(thisReference.getBookId()).addMapping(thisReference, originalReference);
	}

	public boolean hasMappings() {
		boolean result = false;
		for (VersificationBook book : mBooks.values()) {
			if (book.hasMappings()) {
				result = true;
				break;
			}
		}
		return result;
	}
}
