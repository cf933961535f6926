/*
 * Holds a book reference that can also carry a chapter, the owning collection and an integer
 * index. Any of these may be null, and the has-methods test for that. BookChapterVerse extends it
 * with a verse.
 */
package org.renvaren.app.lib.scripture.library;

public class BookChapter {
	private BookCollection mBookCollection;
	private Book mBook;
	private Chapter mChapter;
	private int mIndex;

	public BookChapter() {
		this.setIndex(0);
	}
	
	/**
	 * The collection is left null, and the index keeps the int default of 0.
	 */
	public BookChapter(Book book, Chapter chapter) {
		this.mBook = book;
		this.mChapter = chapter;
	}
	
	public BookChapter(BookCollection bc, Book book, Chapter chapter) {
		this.mBookCollection = bc;
		this.mBook = book;
		this.mChapter = chapter;
		this.mIndex = 0;
	}

	/**
	 * The chapter stays null, so hasChapter() is false until setChapter is called.
	 */
	public BookChapter(BookCollection bc, Book book) {
		this.mBookCollection = bc;
		this.mBook = book;
		this.mChapter = null;
		this.mIndex = 0;
	}

	public Book getBook() { return this.mBook; }
	public void setBook(Book value) { this.mBook = value; }
	public boolean hasBook() { return this.mBook != null; }
	/**
	 * This null-safe form gives false for a null BookChapter as well as for one with no book.
	 */
	public static boolean hasBook(BookChapter bkCh) { return bkCh != null && bkCh.hasBook(); }

	public Chapter getChapter() { return this.mChapter; }
	public void setChapter(Chapter value) { this.mChapter = value; }
	public boolean hasChapter() { return this.mChapter != null; }
	public static boolean hasChapter(BookChapter bkCh) { return bkCh != null && bkCh.hasChapter(); }

	public BookCollection getBookCollection() { return this.mBookCollection; }
	public void setBookCollection(BookCollection value) { this.mBookCollection = value; }
	public boolean hasBookCollection() { return this.mBookCollection != null; }

	public int getIndex() { return this.mIndex; }
	public void setIndex(int value) { this.mIndex = value; }
}
