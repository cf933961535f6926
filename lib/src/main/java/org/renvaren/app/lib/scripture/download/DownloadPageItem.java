/*
 * Holds the mutable state of one row on a download page, which stands for a book collection, a
 * book or a chapter depending on its level. The id is kept as text and read as a number when
 * needed; for chapter rows that number is the chapter passed to Book.getAudioForChapter.
 * Selection, download state, progress, size and download date are plain fields set by callers,
 * with zero or null meaning absent.
 */
package org.renvaren.app.lib.scripture.download;

import java.util.Date;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class DownloadPageItem {

	// *******************************************************************************************
	// ---------- Public Methods ----------
	// *******************************************************************************************

	public String getId() {
		return mId;
	}

	/**
	 * Reads the text id as a number through StringUtils.getIntFromString; getAudioFileInfo relies
	 * on this for chapter rows.
	 */
	public int getIdAsInt() {
		return StringUtils.getIntFromString(mId);
	}

	public void setId(String value) {
		mId = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean value) {
		mSelected = value;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean value) {
		mSelectable = value;
	}

	/**
	 * Flips selection without checking mSelectable, unlike the list-wide selectAll and
	 * deselectAll.
	 */
	public void toggleSelected() {
		mSelected = (mSelected == false);
	}

	public DownloadPageItemState getDownloadState() {
		return mDownloadState;
	}

	public void setDownloadState(DownloadPageItemState value) {
		mDownloadState = value;
	}

	public DownloadPageItemLevel getLevel() {
		return mLevel;
	}

	public void setLevel(DownloadPageItemLevel value) {
		mLevel = value;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * A size of zero or below counts as no size.
	 */
	public boolean hasFileSize() {
		return mFileSize > 0;
	}

	public void setFileSize(long value) {
		mFileSize = value;
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	public void setBookCollection(BookCollection value) {
		mBookCollection = value;
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book value) {
		mBook = value;
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Progress of 0 reads as none, so a download at 0 percent looks the same as one that has
	 * reported no progress.
	 */
	public boolean hasProgress() {
		return mProgress > 0;
	}

	public void setProgress(int percent) {
		mProgress = percent;
	}

	public AudioFileInfo getAudioFileInfo() {
		AudioFileInfo result = null;

		// Audio is looked up only for chapter rows with a book; any other level, a missing book or
		// a chapter without audio gives null.
		if (mBook != null && mLevel == DownloadPageItemLevel.CHAPTER) {
			AudioInfo audioInfo = mBook.getAudioForChapter(getIdAsInt());

			if (audioInfo != null) {
				result = audioInfo.getAudioFile();
			}
		}

		return result;
	}

	public Date getDateDownloaded() {
		return mDateDownloaded;
	}

	public boolean hasDateDownloaded() {
		return (mDateDownloaded != null);
	}

	public void setDateDownloaded(Date value) {
		mDateDownloaded = value;
	}

	// *******************************************************************************************
	// ---------- Member Variables ----------
	// *******************************************************************************************

	private String mId;
	private String mName;
	private DownloadPageItemLevel mLevel;
	private BookCollection mBookCollection;
	private Book mBook;
	private boolean mSelected;
	private boolean mSelectable;
	private DownloadPageItemState mDownloadState;
	private int mProgress;
	private long mFileSize;
	private Date mDateDownloaded;
}
