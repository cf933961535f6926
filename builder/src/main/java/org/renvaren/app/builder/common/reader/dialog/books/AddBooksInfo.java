/*
 * Holds the state an add-books wizard gathers across its pages: the target library and book
 * collection, the chosen source (Paratext projects, YouVersion bibles, additional versions or
 * audio-only books) and the audio-only image choices. When a collection is set, its current books
 * are recorded in a snapshot, and books added later are found as the difference from it;
 * getBooksAdded, removeBooksAdded and addAudioBookImages all rely on that snapshot. So
 * setBookCollection must be called before any books are added. Setting Paratext projects also
 * writes the project's language into the collection, unless the wizard is adding books to an
 * existing collection.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.IPCheckerInfo;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.reader.dialog.books.audio.AudioBookType;
import org.renvaren.app.builder.common.reader.importing.ParatextBookInfo;
import org.renvaren.app.builder.common.reader.importing.ParatextProjectInfo;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;

public class AddBooksInfo {
	private AddBooksType mType;
	private AppLibrary mLibrary;
	private BookCollection mBookCollection;
	private AddBooksContext mContext;

	/**
	 * Snapshot of the books present when setBookCollection was called. Within this class it is
	 * only added to, so a second call records the new collection's books alongside the old ones
	 * instead of replacing them.
	 */
	private final Books mBooksAlready;

	private boolean mAddContentsItems;
	private final ContentsItems mContentsItems;
	private String mAudioOnlyImageFilename;
	private String mDefaultAudioOnlyImageFilename;
	/**
	 * Set when the user deliberately removes the image, which stops useDefaultAudioOnlyImageIfNone
	 * from putting the default back.
	 */
	private boolean mAudioOnlyImageCleared = false;

	private IPCheckerInfo mIPCheckerInfo;
	// The audio books page starts with all New Testament books chosen, until the user or a stored
	// preference picks another type.
	private AudioBookType mAudioBookType = AudioBookType.NEW_TESTAMENT_BOOKS;
	/**
	 * Null until getBibleBooks first builds it.
	 */
	private ArrayList<BibleBook> mBibleBooks;

	private String mCountryCode;
	private String mYouVersionLanguageCode;
	private LanguageItem mYouVersionLanguageItem;
	private BibleItem mYouVersionBible;
	private List<BibleItem> mYouVersionBibles = new ArrayList<>();
	private YouVersionPlatformManager mYouVersionPlatformManager;
	private List<BiblesManager.BookCollectionInfo> mAdditionalBibleVersions = new ArrayList<>();
	private boolean mAdditionalVersionsMainCollectionBooksOnly = true; // only create books in main book collection by default
	private boolean mDownloadFromFcbh = false;

	private ParatextProjectInfo mParatextProject;
	private List<ParatextProjectInfo> mParatextProjects = new ArrayList<>();
	private List<ParatextBookInfo> mParatextBooks = new ArrayList<>();

	/**
	 * Starts with the DEFAULT type, the UNKNOWN context and an empty snapshot; the library,
	 * collection and YouVersion selections stay null until set.
	 */
	public AddBooksInfo() {
		mType = AddBooksType.DEFAULT;
		mContext = AddBooksContext.UNKNOWN;
		mBooksAlready = new Books();
		mContentsItems = new ContentsItems();
		mCountryCode = "";
	}

	public AddBooksContext getContext() {
		return mContext;
	}

	public void setContext(AddBooksContext context) {
		// A null context is stored as UNKNOWN, so the wizard checks below never compare against
		// null.
		mContext = context != null ? context : AddBooksContext.UNKNOWN;
	}

	public boolean isNewAppWizard() {
		return (mContext == AddBooksContext.NEW_APP);
	}

	public boolean isAddBooksWizard() {
		return (mContext == AddBooksContext.ADD_BOOKS);
	}

	public boolean isAddBookCollectionWizard() {
		return (mContext == AddBooksContext.ADD_BOOK_COLLECTION);
	}

	public AddBooksType getType() {
		return mType;
	}

	public void setType(AddBooksType mType) {
		this.mType = mType;
	}

	public String getAudioOnlyImageFilename() {
		return mAudioOnlyImageFilename;
	}

	public boolean hasAudioOnlyImage() {
		return StringUtils.isNotBlank(mAudioOnlyImageFilename);
	}

	public void setAudioOnlyImageFilename(String filename) {
		mAudioOnlyImageFilename = filename;
	}

	public void setDefaultAudioOnlyImageFilename(String filename) {
		mDefaultAudioOnlyImageFilename = filename;
	}

	public void setAudioOnlyImageCleared(boolean cleared) {
		mAudioOnlyImageCleared = cleared;
	}

	/**
	 * Fills in the default only for audio-only additions with no image chosen, no image cleared by
	 * the user, and a default file that exists on disk. For example, a cleared image stays blank
	 * even when the default file is present.
	 */
	public void useDefaultAudioOnlyImageIfNone() {
		if (mType == AddBooksType.AUDIO_ONLY &&
			!hasAudioOnlyImage() &&
			!mAudioOnlyImageCleared &&
			FileUtils.fileExists(mDefaultAudioOnlyImageFilename))
		{
			mAudioOnlyImageFilename = mDefaultAudioOnlyImageFilename;
		}
	}

	public ContentsItems getContentsItems() {
		return mContentsItems;
	}

	public boolean isAddContentsItems() {
		return mAddContentsItems;
	}

	public void setAddContentsItems(boolean value) {
		mAddContentsItems = value;
	}

	public AppLibrary getLibrary() {
		return mLibrary;
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
	}

	public BookCollection getBookCollection() {
		return mBookCollection;
	}

	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
		// Passing null clears the collection but leaves the snapshot as it was.
		if (bc != null) {
			mBooksAlready.addAll(mBookCollection.getBooks());
		}
	}

	public boolean isBookAlreadyAdded(Book book) {
		return mBooksAlready.contains(book);
	}

	public Books getBooksAlreadyAdded() {
		return mBooksAlready;
	}

	/**
	 * Builds a fresh list of the books now in the collection that are absent from the snapshot.
	 * For example, a snapshot of {GEN, EXO} and a collection of {GEN, EXO, LEV} gives {LEV}. The
	 * list is empty when no collection is set.
	 */
	public Books getBooksAdded() {
		Books books = new Books();
		if (mBookCollection != null) {
			for (Book book : mBookCollection.getBooks()) {
				if (!isBookAlreadyAdded(book)) {
					books.add(book);
				}
			}
		}

		return books;
	}

	public void removeBooksAdded() {
		if (mBookCollection != null) {
			// Works on the computed list rather than the collection's own list, so removing books
			// does not disturb the loop.
			Books booksAdded = getBooksAdded();
			for (Book book : booksAdded) {
				mBookCollection.removeBook(book);
			}
		}
	}

	/**
	 * Licensed text is signalled only by an IPCheckerInfo being present.
	 */
	public boolean hasLicensedText() {
		return (mIPCheckerInfo != null);
	}

	public void setLicensedTextInfo(IPCheckerInfo IPCheckerInfo) {
		mIPCheckerInfo = IPCheckerInfo;
	}

	public IPCheckerInfo getLicensedTextInfo() {
		return mIPCheckerInfo;
	}

	/**
	 * Built once, on the first call, from the recognised codes. It keeps Old and New Testament
	 * codes in the order getRecognisedBookCodes gives them and names each book through the
	 * "Bible_Book_" + code string. Later calls return the same mutable list.
	 */
	public List<BibleBook> getBibleBooks() {
		if (mBibleBooks == null) {
			mBibleBooks = new ArrayList<>();
			List<String> bookCodes = BookCodes.getRecognisedBookCodes();
			for (String code : bookCodes) {
				if (BookCodes.isNewTestamentBook(code) || BookCodes.isOldTestamentBook(code)) {
					BibleBook book = new BibleBook(code, StringManager.INSTANCE.getString("Bible_Book_" + code));
					mBibleBooks.add(book);
				}
			}
		}

		return mBibleBooks;
	}

	/**
	 * Adds one audio-only book for each recognised code in the chosen testament. An audio book
	 * type other than the two testament types matches no code, so no books are added.
	 */
	public void addAudioBibleBooks() {
		// add all books depending on audio book type
		List<String> bookCodes = BookCodes.getRecognisedBookCodes();
		for (String code : bookCodes) {
			boolean toAdd = false;
			if (getAudioBookType() == AudioBookType.NEW_TESTAMENT_BOOKS) {
				if (BookCodes.isNewTestamentBook(code)) {
					toAdd = true;
				}
			} else if (getAudioBookType() == AudioBookType.OLD_TESTAMENT_BOOKS) {
				if (BookCodes.isOldTestamentBook(code)) {
					toAdd = true;
				}
			}

			if (toAdd) {
				addAudioBibleBook(code);
			}
		}
	}

	public void addAudioBibleBook(String code) {
		Book book = new Book();
		book.setBookId(code);
		book.setBookType(BookType.AUDIO_ONLY);
		String name = StringManager.INSTANCE.getString("Bible_Book_" + code);
		book.setName(name);
		// A subgroup is set only when the code also has a group.
		String group = BookCodes.getGroupFromBookCode(code);
		if (StringUtils.isNotBlank(group)) {
			book.setGroup(group);
			String subGroup = BookCodes.getSubGroupFromBookCode(code);
			if (StringUtils.isNotBlank(subGroup)) {
				book.setSubGroup(subGroup);
			}
		}

		// get number of chapters and set chapters accordingly
		int numChapters = BookCodes.getNumChaptersFromBookCode(code);
		// For example, 28 chapters give "1-28" and a one-chapter book gives "1". Zero leaves the
		// chapters unset.
		if (numChapters > 0) {
			if (numChapters > 1) {
				book.setAudioOnlyChapters("1-" + numChapters);
			} else {
				book.setAudioOnlyChapters("1");
			}
		}

		// Appends straight to the collection's list, so the book counts as added in getBooksAdded.
		// A collection must be set first, or this dereferences null.
		getBookCollection().getBooks().add(book);
	}

	/**
	 * Counts up from 1 until makeBookId gives an id the collection lacks. If the ids for 1 and 2
	 * are taken, the book gets the id for 3.
	 */
	public void addAudioBook() {
		BookCollection bc = getBookCollection();
		Book book = new Book();
		int i = 1;
		String bookId = makeBookId(i);
		while (bc.hasBook(bookId)) {
			++i;
			bookId = makeBookId(i);
		}
		book.setBookId(bookId);
		book.setBookType(BookType.AUDIO_ONLY);

		// default name to the short audio-only book type name, with no abbreviation
		book.setName(StringManager.INSTANCE.getString("Book_Type_Audio_Only_Short"));
		book.setAbbrevName("");

		bc.getBooks().add(book);
	}

	@NotNull
	private static String makeBookId(int i) {
		return "AB" + StringUtils.padWithInitialZeros(i, 3);
	}

	public AudioBookType getAudioBookType() {
		return mAudioBookType;
	}

	public void setAudioBookType(AudioBookType audioBookType) {
		mAudioBookType = audioBookType;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	public String getYouVersionLanguage() {
		return mYouVersionLanguageCode;
	}

	public boolean hasYouVersionLanguage() {
		return StringUtils.isNotBlank(mYouVersionLanguageCode);
	}

	public void setYouVersionLanguage(String languageCode) {
		mYouVersionLanguageCode = languageCode;
	}

	public LanguageItem getYouVersionLanguageItem() {
		return mYouVersionLanguageItem;
	}

	public boolean hasYouVersionLanguageItem() {
		return (mYouVersionLanguageItem != null);
	}

	public void setYouVersionLanguageItem(LanguageItem languageItem) {
		mYouVersionLanguageItem = languageItem;
	}

	public BibleItem getYouVersionBible() {
		return mYouVersionBible;
	}

	public boolean hasYouVersionBible() {
		return (mYouVersionBible != null);
	}

	public void setYouVersionBible(BibleItem bible) {
		mYouVersionBible = bible;
	}

	public List<BibleItem> getYouVersionBibles() {
		return mYouVersionBibles;
	}

	public boolean hasYouVersionBibles() {
		return (mYouVersionBibles != null && !mYouVersionBibles.isEmpty());
	}

	public void setYouVersionBibles(List<BibleItem> bibles) {
		// Stores a copy, so later edits to the caller's list have no effect here; null becomes an
		// empty list. getYouVersionBibles returns this stored list itself, while the other list
		// getters return copies.
		mYouVersionBibles = (bibles != null ? new ArrayList<>(bibles) : new ArrayList<>());
	}

	public List<BiblesManager.BookCollectionInfo> getAdditionalBibleVersions() {
		return new ArrayList<>(mAdditionalBibleVersions);
	}

	public void setAdditionalBibleVersions(List<BiblesManager.BookCollectionInfo> versions) {
		mAdditionalBibleVersions = (versions != null ? new ArrayList<>(versions) : new ArrayList<>());
	}

	public boolean hasAdditionalBibleVersions() {
		return !mAdditionalBibleVersions.isEmpty();
	}

	public List<ParatextProjectInfo> getParatextProjects() {
		return new ArrayList<>(mParatextProjects);
	}

	public void setParatextProjects(List<ParatextProjectInfo> projects) {
		mParatextProjects = (projects != null ? new ArrayList<>(projects) : new ArrayList<>());
		// The first project becomes the current one, or null when the list is empty, before the
		// language update runs.
		mParatextProject = (!mParatextProjects.isEmpty() ? mParatextProjects.get(0) : null);
		updateBookCollectionLanguageFromParatextProject();
	}

	public boolean hasParatextProjects() {
		return !mParatextProjects.isEmpty();
	}

	public ParatextProjectInfo getParatextProject() {
		return mParatextProject;
	}

	public void setParatextProject(ParatextProjectInfo project) {
		// Replaces the whole list with just this project, or empties it on null, so the list and
		// the current project always agree.
		mParatextProject = project;
		mParatextProjects.clear();
		if (project != null) {
			mParatextProjects.add(project);
		}
		updateBookCollectionLanguageFromParatextProject();
	}

	public boolean hasParatextProject() {
		return (mParatextProject != null);
	}

	public List<ParatextBookInfo> getParatextBooks() {
		return new ArrayList<>(mParatextBooks);
	}

	public void setParatextBooks(List<ParatextBookInfo> books) {
		mParatextBooks = (books != null ? new ArrayList<>(books) : new ArrayList<>());
	}

	public boolean hasParatextBooks() {
		return !mParatextBooks.isEmpty();
	}

	/**
	 * Runs only when both a collection and a project are set, and not in the add-books context, so
	 * an existing collection's language is left alone. It runs only when projects are set, so the
	 * collection must be set first for it to take effect. A blank code or name leaves that setting
	 * unchanged. The code goes to both the writing system and the styles info, and the name is
	 * stored under Translations.DEFAULT.
	 */
	private void updateBookCollectionLanguageFromParatextProject() {
		if (mBookCollection != null && mParatextProject != null && !isAddBooksWizard()) {
			String languageCode = mParatextProject.getLanguageCode();
			String languageName = mParatextProject.getLanguageName();
			WritingSystem writingSystem = mBookCollection.getWritingSystem();
			if (StringUtils.isNotBlank(languageCode)) {
				writingSystem.setCode(languageCode);
				mBookCollection.getStylesInfo().setLanguageCode(languageCode);
			}
			if (StringUtils.isNotBlank(languageName)) {
				writingSystem.getNames().addOrModify(Translations.DEFAULT, languageName);
			}
		}
	}

	public boolean isDownloadFromFcbh() {
		return mDownloadFromFcbh;
	}

	public void setDownloadFromFcbh(boolean downloadFromFcbh) {
		mDownloadFromFcbh = downloadFromFcbh;
	}

	public boolean isAdditionalVersionsMainCollectionBooksOnly() {
		return mAdditionalVersionsMainCollectionBooksOnly;
	}

	public void setAdditionalVersionsMainCollectionBooksOnly(boolean value) {
		mAdditionalVersionsMainCollectionBooksOnly = value;
	}

	/**
	 * Created on the first request and reused afterwards.
	 */
	public YouVersionPlatformManager getYouVersionPlatformManager() {
		if (mYouVersionPlatformManager == null) {
			mYouVersionPlatformManager = new YouVersionPlatformManager();
		}
		return mYouVersionPlatformManager;
	}

	/**
	 * Does nothing when no books were added. Otherwise it may fall back to the default image. For
	 * the audio-only type with an image, each added book gets the bare filename with the path
	 * stripped, and the file is copied into app data. The library is marked modified whenever
	 * books were added, whatever the type.
	 */
	public void addAudioBookImages() {
		Books booksAdded = getBooksAdded();
		if (!booksAdded.isEmpty()) {
			useDefaultAudioOnlyImageIfNone();

			if (hasAudioOnlyImage() && (mType == AddBooksType.AUDIO_ONLY)) {
				String imgFilename = getAudioOnlyImageFilename();
				String imgFilenameWithoutPath = FileUtils.filenameWithoutPath(imgFilename);
				for (Book book : booksAdded) {
					book.setAudioOnlyImageFilename(imgFilenameWithoutPath);
				}

				copyAudioImageToAppData();
			}

			// make sure to set library as modified if we added books
			getLibrary().setModified();
		}
	}

	/**
	 * If the library has a data folder, the image goes to its illustrations folder through
	 * ImageManager. Otherwise it is copied into the illustrations folder under the temporary
	 * new-app folder, after creating the directories, under the bare filename that
	 * addAudioBookImages stores on the books.
	 */
	public void copyAudioImageToAppData() {
		if (hasAudioOnlyImage()) {
			// copy audio book image to illustrations folder
			String imgFilename = getAudioOnlyImageFilename();
			String imgFilenameWithoutPath = FileUtils.filenameWithoutPath(imgFilename);
			if (getLibrary().hasDataDir()) {
				ImageManager.copyImageToIllustrationsFolder(imgFilename, getLibrary());
			} else {
				String tempDir = FileManager.getTempNewAppFolder();
				String tempIllustrationsDir = FileManager.getIllustrationsFolder(tempDir);
				FileUtils.makeDirectories(tempIllustrationsDir);
				FileUtils.copy(imgFilename, FileUtils.fileSep(tempIllustrationsDir, imgFilenameWithoutPath));
			}
		}
	}
}
