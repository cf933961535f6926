/*
 * Tree node for one book within a book collection, holding the book, its collection and an HTML
 * string that is null until setHtml stores one. The label is chosen by the book's kind and the
 * collection's text direction.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookNode extends BaseNode {
	private final Book mBook;
	private String mHtml;
	private final BookCollection mBookCollection;

	public BookNode(AppDefinition rAppDef, Book rBook, BookCollection rBookCollection) {
		super(rAppDef);
		mHtml = null;
		mBook = rBook;
		mBookCollection = rBookCollection;
	}

	public Book getBook() {
		return mBook;
	}

	public AppLibrary getLibrary() {
		return (AppLibrary)getAppDefinition();
	}

	@Override
	public String getPageId() {
		return "Book";
	}

	@Override
	public String toString() {
		boolean isRTL = mBookCollection.isTextDirectionRTL();

		String s;

		// Tab books are labelled by the name of their tab type, found by id in the library config;
		// an unmatched id gives "Unknown".
		if (mBook.isBookTab()) {
			TabType tabType = getLibrary().getConfig().getTabTypes().getFromId(mBook.getTabTypeId());
			s = (tabType != null) ? tabType.getName().getFirstText() : "Unknown";
		}
		else if (isRTL)
			s = mBook.getBookId();
		else {
			// Left-to-right books show their name, with the id in parentheses when isSab is true,
			// e.g. "Genesis" and "GEN" give "Genesis (GEN)"; right-to-left collections show only
			// the id.
			String sBookId = (getLibrary().getConfig().isSab()) ? " (" + mBook.getBookId() + ")" : "";
			s = mBook.getName() + sBookId;
		}

		return s;
	}

	public String getHtml() {
		return mHtml;
	}

	public void setHtml(String sHtml) {
		mHtml = sHtml;
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	@Override
	public String getIconName() {
		return "bk";
	}
}
