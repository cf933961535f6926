package org.renvaren.app.builder.common.reader.audio.fcbh;

/**
 * One audio file of a Bible Brain fileset: the book and chapter (or verse range) it covers, its
 * path, duration in seconds and size in bytes. An audio section item covers part of a chapter.
 */
public class FcbhAudioItem {
	/**
	 * Fields not set stay 0, false or null. The duration is an int, while the file size is a long,
	 * so sizes above 2 GiB still fit.
	 */
	private String mBookId;
	private int mChapterStart;
	private int mChapterEnd;
	private int mVerseStart;
	private int mVerseEnd;
	private String mPath;
	private int mDuration;
	private long mFileSize;
	private boolean mAudioSection;

	public String getBookId() {
		return mBookId;
	}

	public void setBookId(String bookId) {
		mBookId = bookId;
	}

	public int getChapterStart() {
		return mChapterStart;
	}

	public void setChapterStart(int chapterStart) {
		mChapterStart = chapterStart;
	}

	public int getChapterEnd() {
		return mChapterEnd;
	}

	public void setChapterEnd(int chapterEnd) {
		mChapterEnd = chapterEnd;
	}

	public int getVerseStart() {
		return mVerseStart;
	}

	public void setVerseStart(int verseStart) {
		mVerseStart = verseStart;
	}

	public int getVerseEnd() {
		return mVerseEnd;
	}

	public void setVerseEnd(int verseEnd) {
		mVerseEnd = verseEnd;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public boolean isAudioSection() {
		return mAudioSection;
	}

	public void setAudioSection(boolean audioSection) {
		mAudioSection = audioSection;
	}
}
