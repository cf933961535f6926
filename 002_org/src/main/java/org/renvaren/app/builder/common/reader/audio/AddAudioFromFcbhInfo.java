/*
 * Holds the state shared by the add-audio wizard, so a choice made on one page can be read by
 * later pages. Each page is given the same instance and writes its choices into it: API key,
 * language, audio bible, which kinds of file to download, and the audio source type. Most members
 * are plain accessors. setAudioSourceType narrows its input to two allowed values, and
 * getDownloadKey joins several selections into one string.
 */
package org.renvaren.app.builder.common.reader.audio;

import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

class AddAudioFromFcbhInfo
{
	private AppLibrary mLibrary;
	private BookCollection mBookCollection;
	private Book mBook;
	private String mApiKey;
	private String mCountryCode;
	private FcbhAudioLanguage mLanguage;
	private FcbhAudioBible mAudioBible;
	private int mDownloadedCount;
	private int mDownloadedAudioCount;
	private int mDownloadedTimingCount;
	/**
	 * Defaults to true, so the Files page checkbox starts ticked and the Distribution page's
	 * isPageShown returns true until the user unticks it.
	 */
	private boolean mDownloadAudioFiles = true;
	/**
	 * Defaults to true, so the timing-files checkbox also starts ticked.
	 */
	private boolean mDownloadTimingFiles = true;
	/**
	 * Starts as ASSETS, so the Distribution page preselects the assets option unless FCBH has been
	 * saved.
	 */
	private AudioSourceType mAudioSourceType = AudioSourceType.ASSETS;

	public AppLibrary getLibrary()
	{
		return mLibrary;
	}

	public void setLibrary(AppLibrary library)
	{
		mLibrary = library;
	}

	public BookCollection getBookCollection()
	{
		return mBookCollection;
	}

	public void setBookCollection(BookCollection bookCollection)
	{
		mBookCollection = bookCollection;
	}

	public Book getBook()
	{
		return mBook;
	}

	public void setBook(Book book)
	{
		mBook = book;
	}

	/**
	 * Returns false when the wizard was built with a null book.
	 */
	public boolean hasBook()
	{
		return mBook != null;
	}

	public String getApiKey()
	{
		return mApiKey;
	}

	public void setApiKey(String apiKey)
	{
		mApiKey = apiKey;
	}

	public String getCountryCode()
	{
		return mCountryCode;
	}

	public void setCountryCode(String countryCode)
	{
		mCountryCode = countryCode;
	}

	public FcbhAudioLanguage getLanguage()
	{
		return mLanguage;
	}

	public void setLanguage(FcbhAudioLanguage language)
	{
		mLanguage = language;
	}

	public FcbhAudioBible getAudioBible()
	{
		return mAudioBible;
	}

	public void setAudioBible(FcbhAudioBible audioBible)
	{
		mAudioBible = audioBible;
	}

	public int getDownloadedCount()
	{
		return mDownloadedCount;
	}

	public void setDownloadedCount(int downloadedCount)
	{
		mDownloadedCount = downloadedCount;
	}

	public int getDownloadedAudioCount()
	{
		return mDownloadedAudioCount;
	}

	public void setDownloadedAudioCount(int downloadedAudioCount)
	{
		mDownloadedAudioCount = downloadedAudioCount;
	}

	public int getDownloadedTimingCount()
	{
		return mDownloadedTimingCount;
	}

	public void setDownloadedTimingCount(int downloadedTimingCount)
	{
		mDownloadedTimingCount = downloadedTimingCount;
	}

	public boolean isDownloadAudioFiles()
	{
		return mDownloadAudioFiles;
	}

	public void setDownloadAudioFiles(boolean downloadAudioFiles)
	{
		mDownloadAudioFiles = downloadAudioFiles;
	}

	public boolean isDownloadTimingFiles()
	{
		return mDownloadTimingFiles;
	}

	public void setDownloadTimingFiles(boolean downloadTimingFiles)
	{
		mDownloadTimingFiles = downloadTimingFiles;
	}

	public AudioSourceType getAudioSourceType()
	{
		return mAudioSourceType;
	}

	public void setAudioSourceType(AudioSourceType audioSourceType)
	{
		// Any value other than ASSETS or FCBH, including null, is stored as ASSETS. Together with
		// the initial value, this keeps the field at one of those two.
		if ((audioSourceType != AudioSourceType.ASSETS) && (audioSourceType != AudioSourceType.FCBH))
			audioSourceType = AudioSourceType.ASSETS;
		mAudioSourceType = audioSourceType;
	}

	public boolean isAudioPackagedInAssets()
	{
		// Because of the invariant in setAudioSourceType, exactly one of this and
		// isAudioDownloadedFromFcbh is true.
		return mAudioSourceType == AudioSourceType.ASSETS;
	}

	public boolean isAudioDownloadedFromFcbh()
	{
		return mAudioSourceType == AudioSourceType.FCBH;
	}

	public String getDownloadKey()
	{
		// A null audio bible, book or collection becomes an empty part instead of causing a
		// NullPointerException.
		String audioId = (mAudioBible != null) ? mAudioBible.getFilesetId() : "";
		String bookId = (mBook != null) ? mBook.getBookId() : "";
		String bcId = (mBookCollection != null) ? mBookCollection.getId() : "";

		// The parts are joined in the order fileset, collection, book, audio flag, timing flag,
		// source type. For example, fileset "A", collection "C1", no book and the default flags
		// give "A|C1||true|true|" followed by the source type's string form. The key changes
		// whenever any of the six parts changes.
		return audioId + "|" + bcId + "|" + bookId + "|" + mDownloadAudioFiles + "|" +
			mDownloadTimingFiles + "|" + mAudioSourceType;
	}
}
