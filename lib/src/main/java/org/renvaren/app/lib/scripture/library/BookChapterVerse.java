/*
 * Adds a verse string to a book-chapter reference and prints it as book id, a space, the chapter
 * number, a colon and the verse.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BookChapterVerse extends BookChapter{
	private String mVerse;

	public String getVerse() { return this.mVerse; }
	public void setVerse(String value) { this.mVerse = value; }
	public boolean hasVerse() { return StringUtils.isNotBlank(this.mVerse); }
	
	@Override
	public String toString() {
		// Missing parts are skipped, so a blank verse drops the colon and an empty reference gives
		// an empty string.
		String result = "";
		if (this.hasBook()) { result += this.getBook().getBookId() + " "; }
		if (this.hasChapter()) { result += this.getChapter().getChapterNumberAsString(); }
		if (this.hasVerse()) { result += ":" + this.getVerse(); }
		return result;
	}
}
