/*
 * Holds one book file of a project together with its selection flag and the progress and word
 * figures set on it after the file is scanned. Setters clamp negative values to 0.
 * hasContentForBooksTable judges Bible books by verse progress and all other books by word count.
 */
package org.renvaren.app.builder.common.reader.importing;

import java.io.File;

import org.renvaren.app.lib.scripture.library.BookCodes;

public class ParatextBookInfo {
	private final ParatextProjectInfo mProjectInfo;
	private final File mBookFile;
	private final String mBookId;
	private final String mBookName;

	private boolean mSelected;
	private int mVersesWithContent;
	private int mTotalVerses;
	private int mWordCount;

	public ParatextBookInfo(ParatextProjectInfo projectInfo, File bookFile, String bookId, String bookName) {
		mProjectInfo = projectInfo;
		mBookFile = bookFile;
		mBookId = bookId;
		mBookName = bookName;
		// New books start selected, with every figure at 0.
		mSelected = true;
		mVersesWithContent = 0;
		mTotalVerses = 0;
		mWordCount = 0;
	}

	public ParatextProjectInfo getProjectInfo() {
		return mProjectInfo;
	}

	public File getBookFile() {
		return mBookFile;
	}

	public String getBookId() {
		return mBookId;
	}

	public String getBookName() {
		return mBookName;
	}

	public boolean isBibleBook() {
		return BookCodes.isBibleBook(mBookId);
	}

	public String getFilename() {
		return mBookFile != null ? mBookFile.getName() : "";
	}

	public long getLastModified() {
		// Returns 0 when there is no file, which is also what File.lastModified gives for a file
		// that does not exist.
		return mBookFile != null ? mBookFile.lastModified() : 0;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public void setVerseContentProgress(int versesWithContent, int totalVerses) {
		mVersesWithContent = Math.max(0, versesWithContent);
		mTotalVerses = Math.max(0, totalVerses);
	}

	public int getVersesWithContent() {
		return mVersesWithContent;
	}

	public int getTotalVerses() {
		return mTotalVerses;
	}

	public int getVerseContentProgressPercent() {
		int result = 0;
		if (mTotalVerses > 0) {
			// Rounded to the nearest whole percent and capped at 100, since counted verses can
			// exceed the total. Example: 45 of 60 gives 75. 1 of 300 gives 0, so a Bible book with
			// that little text is not treated as having content.
			result = Math.min(100, Math.round((mVersesWithContent * 100f) / mTotalVerses));
		}
		return result;
	}

	public void setWordCount(int wordCount) {
		mWordCount = Math.max(0, wordCount);
	}

	public int getWordCount() {
		return mWordCount;
	}

	public boolean hasContentForBooksTable() {
		boolean result;
		if (isBibleBook()) {
			result = (getVerseContentProgressPercent() > 0);
		} else {
			result = mWordCount > 0;
		}
		return result;
	}
}
