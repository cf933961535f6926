/*
 * Holds a book ID and name plus a selected flag for one entry in a choosable list of books. The
 * flag starts false until setSelected is called.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BookSelectionItem {

	private boolean mSelected;
	private String mBookId;
	private String mBookName;
	
	public BookSelectionItem(String bookId, String bookName) {
		mBookId = bookId;
		mBookName = bookName;
	}
	
	/********************************************************************/
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public void setSelected(boolean selected) {
		mSelected = selected;
	}
	
	public String getBookId() {
		return mBookId;
	}
	
	public void setBookId(String bookId) {
		mBookId = bookId;
	}
	
	public String getBookName() {
		return mBookName;
	}
	
	public void setBookName(String bookName) {
		mBookName = bookName;
	}
	
	/********************************************************************/

	public boolean hasBookId() {
		return StringUtils.isNotBlank(mBookId);
	}

}
