/*
 * Holds the tab entries of one book. Each entry is a Book that carries this ID and a tab type.
 */
package org.renvaren.app.lib.scripture.library;

public class BookTabs extends Books {
	
	private final String mBookId;
	
	public BookTabs(String bookId) {
		mBookId = bookId;
	}
	
	/********************************************************************/

	public String getBookId() {
		return mBookId;
	}
	
	public Book add(String tabTypeId) {
		Book book = new Book();
		book.setBookId(getBookId());
		book.setTabTypeId(tabTypeId);
		book.setBookTab(true);
		// This goes through Books.add, so the entry is indexed. Because all tabs share one ID, the
		// lookup keeps only the newest tab.
		add(book);
		return book;
	}
	
	/********************************************************************/

}
