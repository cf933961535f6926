/*
 * Holds the choices shared by the FCBH add-audio wizard pages: the target collection and book, API
 * key, country, language and audio Bible, which files to download, and where the audio comes from.
 * Timing availability is not set by the pages directly. updateTimingAvailability derives it from a
 * cached set of fileset ids for one fileset and records which fileset it was checked for.
 * getDownloadKey sums up the current selection as one string, so two selections can be compared by
 * string equality.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.Locale;
import java.util.Set;

import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhInfo
{
	private AppLibrary mLibrary; // TODO: Is this needed?
	private BookCollection mBookCollection;
	private Book mBook;
	private String mApiKey;
	private String mCountryCode;
	private FcbhAudioLanguage mLanguage;
	private FcbhAudioBible mAudioBible;
	private int mDownloadedCount; // TODO: Is this really used?
	private int mDownloadedAudioCount; // TODO: Is this really used?
	private int mDownloadedTimingCount; // TODO: Is this really used?
	/**
	 * Both kinds of files are downloaded by default, and timing counts as available until a
	 * fileset is checked.
	 */
	private boolean mDownloadAudioFiles = true;
	private boolean mDownloadTimingFiles = true;
	private boolean mTimingAvailable = true;
	/**
	 * Names the fileset that mTimingAvailable was last worked out for. It is empty until
	 * updateTimingAvailability is first called.
	 */
	private String mTimingCheckedFilesetId = "";
	/**
	 * Timing counts as available only for ids found in this set, and lookups use upper case.
	 */
	private Set<String> mTimingFilesetIds; // cache
	private AudioSourceType mAudioSourceType = AudioSourceType.ASSETS;

	public AddAudioFromFcbhInfo()
	{
	}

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

	/**
	 * @return the book
	 */
	public Book getBook()
	{
		return mBook;
	}

	/**
	 * @param book the book to set
	 */
	public void setBook(Book book)
	{
		mBook = book;
	}

	public boolean hasBook()
	{
		return (mBook != null);
	}

	public String getApiKey()
	{
		return mApiKey;
	}

	public void setApiKey(String apiKey)
	{
		mApiKey = apiKey;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode()
	{
		return mCountryCode;
	}

	/**
	 * @param countryCode the countryCode to set
	 */
	public void setCountryCode(String countryCode)
	{
		mCountryCode = countryCode;
	}

	/**
	 * @return the language
	 */
	public FcbhAudioLanguage getLanguage()
	{
		return mLanguage;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(FcbhAudioLanguage language)
	{
		mLanguage = language;
	}

	/**
	 * @return the audio bible
	 */
	public FcbhAudioBible getAudioBible()
	{
		return mAudioBible;
	}

	/**
	 * @param audioBible the audio bible to set
	 */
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

	public boolean isTimingAvailable()
	{
		return mTimingAvailable;
	}

	public void setTimingAvailable(boolean timingAvailable)
	{
		mTimingAvailable = timingAvailable;
	}

	public String getTimingCheckedFilesetId()
	{
		return mTimingCheckedFilesetId;
	}

	public void setTimingCheckedFilesetId(String filesetId)
	{
		mTimingCheckedFilesetId = filesetId;
	}

	public Set<String> getTimingFilesetIds()
	{
		return mTimingFilesetIds;
	}

	public void setTimingFilesetIds(Set<String> filesetIds)
	{
		mTimingFilesetIds = filesetIds;
	}

	public void updateTimingAvailability(String filesetId)
	{
		// The id is upper-cased with Locale.ROOT before the lookup, so the set must hold
		// upper-case ids. For example, "abcd" is looked up as "ABCD". A null set makes timing
		// unavailable, and the id is stored as given, not upper-cased.
		mTimingAvailable = (mTimingFilesetIds != null && mTimingFilesetIds.contains(filesetId.toUpperCase(Locale.ROOT)));
		mTimingCheckedFilesetId = filesetId;
	}

	public AudioSourceType getAudioSourceType()
	{
		return mAudioSourceType;
	}

	public void setAudioSourceType(AudioSourceType audioSourceType)
	{
		// Any other value, including null, is replaced by ASSETS, so the field only ever holds
		// ASSETS or FCBH.
		if (audioSourceType != AudioSourceType.ASSETS && audioSourceType != AudioSourceType.FCBH)
			audioSourceType = AudioSourceType.ASSETS;

		mAudioSourceType = audioSourceType;
	}

	/**
	 * Because the setter allows only the two values, exactly one of this method and
	 * isAudioDownloadedFromFcbh returns true.
	 */
	public boolean isAudioPackagedInAssets()
	{
		return (mAudioSourceType == AudioSourceType.ASSETS);
	}

	public boolean isAudioDownloadedFromFcbh()
	{
		return (mAudioSourceType == AudioSourceType.FCBH);
	}

	public String getDownloadKey()
	{
		// A missing audio Bible, book or collection adds an empty part, so the separators stay in
		// place.
		String filesetId = (mAudioBible != null ? mAudioBible.getFilesetId() : "");
		String bookId = (mBook != null ? mBook.getBookId() : "");
		String bcId = (mBookCollection != null ? mBookCollection.getId() : "");
		// Parts are fileset, collection, book, the two download flags and the source type, in that
		// order. For example, fileset F1, collection C01, no book and only audio downloads give
		// "F1|C01||true|false|" followed by the source type.
		return filesetId + "|" + bcId + "|" + bookId + "|" + mDownloadAudioFiles + "|" + mDownloadTimingFiles + "|" + mAudioSourceType;
	}
}
