/*
 * Holds the state that the FCBH audio wizard's pages share: the target library, collection and
 * optional book, the API key, the chosen language and audio Bible, download flags and counters,
 * and the audio source type. The wizard fills in the library, collection and book, and the pages
 * then read and write the same object through its setters. getDownloadKey folds the current
 * selection into one string.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AddAudioFromFcbhInfo {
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
	 * Both download flags and the timing flag start true, so audio and timing files are wanted
	 * until a page turns them off.
	 */
	private boolean mDownloadAudioFiles = true;
	private boolean mDownloadTimingFiles = true;
	private boolean mTimingAvailable = true;
	/**
	 * Starts as an empty string rather than null, so callers can compare it with a fileset id
	 * without a null check.
	 */
	private String mTimingCheckedFilesetId = "";
	/**
	 * Audio starts as packaged in assets, which matches what setAudioSourceType falls back to.
	 */
	private AudioSourceType mAudioSourceType = AudioSourceType.ASSETS;

	public AppLibrary getLibrary() {
		return mLibrary;
	}

	public void setLibrary(AppLibrary Library) {
		mLibrary = Library;
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	public void setBookCollection(BookCollection BookCollection) {
		mBookCollection = BookCollection;
	}

	public Book getBook() {
		return mBook;
	}

	public void setBook(Book Book) {
		mBook = Book;
	}

	/**
	 * A null book means the wizard was opened without a single book, for example at collection
	 * level.
	 */
	public boolean hasBook() {
		return mBook != null;
	}

	public String getApiKey() {
		return mApiKey;
	}

	public void setApiKey(String apiKey) {
		mApiKey = apiKey;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public FcbhAudioLanguage getLanguage() {
		return mLanguage;
	}

	public void setLanguage(FcbhAudioLanguage language) {
		mLanguage = language;
	}

	public FcbhAudioBible getAudioBible() {
		return mAudioBible;
	}

	public void setAudioBible(FcbhAudioBible audioBible) {
		mAudioBible = audioBible;
	}

	public int getDownloadedCount() {
		return mDownloadedCount;
	}

	public void setDownloadedCount(int downloadedCount) {
		mDownloadedCount = downloadedCount;
	}

	public int getDownloadedAudioCount() {
		return mDownloadedAudioCount;
	}

	public void setDownloadedAudioCount(int downloadedAudioCount) {
		mDownloadedAudioCount = downloadedAudioCount;
	}

	public int getDownloadedTimingCount() {
		return mDownloadedTimingCount;
	}

	public void setDownloadedTimingCount(int downloadedTimingCount) {
		mDownloadedTimingCount = downloadedTimingCount;
	}

	public boolean isDownloadAudioFiles() {
		return mDownloadAudioFiles;
	}

	public void setDownloadAudioFiles(boolean downloadAudioFiles) {
		mDownloadAudioFiles = downloadAudioFiles;
	}

	public boolean isDownloadTimingFiles() {
		return mDownloadTimingFiles;
	}

	public void setDownloadTimingFiles(boolean downloadTimingFiles) {
		mDownloadTimingFiles = downloadTimingFiles;
	}

	public boolean isTimingAvailable() {
		return mTimingAvailable;
	}

	public void setTimingAvailable(boolean timingAvailable) {
		mTimingAvailable = timingAvailable;
	}

	public String getTimingCheckedFilesetId() {
		return mTimingCheckedFilesetId;
	}

	public void setTimingCheckedFilesetId(String filesetId) {
		mTimingCheckedFilesetId = filesetId;
	}

	public AudioSourceType getAudioSourceType() {
		return mAudioSourceType;
	}

	/**
	 * Only ASSETS and FCBH are kept; any other value, including null, is stored as ASSETS. Because
	 * of this, isAudioPackagedInAssets and isAudioDownloadedFromFcbh never both return false.
	 */
	public void setAudioSourceType(AudioSourceType audioSourceType) {
		if (audioSourceType != AudioSourceType.ASSETS && audioSourceType != AudioSourceType.FCBH) {
			audioSourceType = AudioSourceType.ASSETS;
		}
		mAudioSourceType = audioSourceType;
	}

	public boolean isAudioPackagedInAssets() {
		return mAudioSourceType == AudioSourceType.ASSETS;
	}

	public boolean isAudioDownloadedFromFcbh() {
		return mAudioSourceType == AudioSourceType.FCBH;
	}

	/**
	 * Each missing object adds an empty field instead of failing. Example: fileset F1, collection
	 * C1, book B1, both flags true and source ASSETS give "F1|C1|B1|true|true|" followed by the
	 * source type's string form. With no book set, the result is "F1|C1||true|true|...".
	 */
	public String getDownloadKey() {
		String filesetId = mAudioBible != null ? mAudioBible.getFilesetId() : "";
		String bookId = mBook != null ? mBook.getBookId() : "";
		String bcId = mBookCollection != null ? mBookCollection.getId() : "";
		return filesetId + "|" + bcId + "|" + bookId + "|" + mDownloadAudioFiles + "|" + mDownloadTimingFiles + "|" + mAudioSourceType;
	}
}
