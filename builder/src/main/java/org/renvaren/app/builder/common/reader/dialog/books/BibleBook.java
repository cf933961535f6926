/*
 * Holds a Bible book's code and display name, fixed at construction, plus a selection flag that
 * starts false and can be changed.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

public class BibleBook {
	
	private boolean mSelected;
	private final String mBookCode;
	private final String mBookName;

	public BibleBook(String bookCode, String name)
	{
		mBookCode = bookCode;
		mBookName = name;
	}
	
	public boolean isSelected()
	{
		return mSelected;
	}
	
	public void setSelected(boolean value)
	{
		mSelected = value;
	}
	
	public String getBookCode()
	{
		return mBookCode;
	}
	
	public String getBookName()
	{
		return mBookName;
	}
}
