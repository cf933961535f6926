/*
 * Finds Bible versions kept as sub-folders of the settings data directory's "bibles" folder,
 * describes each one from its "!books.xml" metadata, and imports chosen versions into an
 * AppLibrary as new book collections, rolling back every collection it added if any version fails.
 * It also encrypts selected source files to ".enc" siblings with a password derived from the
 * collection id in the nearest "!books.xml" above the files, and derives the same kind of password
 * again when books are read. The list of available versions is cached in CommonReaderSettings when
 * the settings are of that type, and nothing here refreshes that cache except
 * clearAvailableBibleVersionsCache. Background loading yields an empty list when isSab() is false
 * or when loading throws.
 */
package org.renvaren.app.builder.common.reader.books;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.dialog.books.AddBooksInfo;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileEncrypter;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

/**
 * Uses getSettings and encryptFile, which it inherits from FileEncrypter; each instance keeps no
 * state of its own beyond what that base class holds.
 */
public class BiblesManager extends FileEncrypter {
	/**
	 * Package-visible name of the metadata file; a folder counts as a version only if it holds
	 * this file, and its books element supplies the collection id used for passwords.
	 */
	static final String BOOKS_XML = "!books.xml";

	// Copyright notice file that should not be imported into the app's book collection.
	private static final String COPYRIGHT_NOTICE_FILENAME = "copr.htm";
	/**
	 * The two context strings are prefixed to the input before hashing, so the collection-id path
	 * and the app-key path give different passwords even for the same input text.
	 */
	private static final String BUNDLED_BIBLE_ENCRYPTION_CONTEXT = "app-builder-bible";
	private static final String YOUVERSION_ENCRYPTION_CONTEXT = "youversion-platform";
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * Group 1 captures the opening quote and the backreference forces the same closing quote;
	 * group 2 is the id, matched lazily. For <books lang="en" id='eng-web'>, group 2 is "eng-web".
	 * The [^>]* limits the match to the books tag itself, and DOTALL lets the attributes span
	 * lines.
	 */
	private static final Pattern BOOK_COLLECTION_ID_PATTERN =
		Pattern.compile("<books\\b[^>]*\\bid\\s*=\\s*(['\"])(.*?)\\1", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public BiblesManager(Settings settings) {
		super(settings);
	}

	/**
	 * Immutable description of one version folder, built from its metadata with the folder name as
	 * fallback name; empty strings mean a value was not found.
	 */
	public static class BookCollectionInfo {
		private final String mFolderName;
		private final String mFolderPath;
		private final String mDefaultId;
		private final String mDefaultName;
		private final String mDefaultDescription;
		private final String mDefaultAbbrev;
		private final String mDefaultCopyright;
		private final String mLanguageCode;
		private final String mLanguageDisplayName;

		BookCollectionInfo(String folderName, String folderPath, String defaultId, String defaultName,
			String defaultDescription, String defaultAbbrev, String defaultCopyright, String languageCode,
			String languageDisplayName) {
			mFolderName = folderName;
			mFolderPath = folderPath;
			mDefaultId = defaultId;
			mDefaultName = defaultName;
			mDefaultAbbrev = defaultAbbrev;
			mDefaultDescription = defaultDescription;
			mDefaultCopyright = defaultCopyright;
			mLanguageCode = languageCode;
			mLanguageDisplayName = languageDisplayName;
		}

		public String getFolderName() { return mFolderName; }
		public String getFolderPath() { return mFolderPath; }
		public String getDefaultId() { return mDefaultId; }
		public String getDefaultName() { return mDefaultName; }
		public String getDefaultDescription() { return mDefaultDescription; }
		/**
		 * The description is preferred when it is not blank; import failures report this text as
		 * the failed collection name.
		 */
		public String getDisplayName() {
			return StringUtils.isNotBlank(mDefaultDescription) ? mDefaultDescription : mDefaultName;
		}
		public String getDefaultAbbrev() { return mDefaultAbbrev; }
		public String getDefaultCopyright() { return mDefaultCopyright; }
		public String getLanguageCode() { return mLanguageCode; }
		public String getLanguageDisplayName() { return mLanguageDisplayName; }
	}

	/**
	 * Outcome of importing several versions; on failure the imported list is empty because earlier
	 * collections were already removed.
	 */
	public static class ImportBookCollectionsResult {
		private final boolean mSuccess;
		private final String mFailedCollectionName;
		private final List<BookCollection> mImportedBookCollections;


		ImportBookCollectionsResult(boolean success, String failedCollectionName) {
			this(success, failedCollectionName, Collections.emptyList());
		}

		ImportBookCollectionsResult(boolean success, String failedCollectionName,
			List<BookCollection> importedBookCollections) {
			mSuccess = success;
			mFailedCollectionName = failedCollectionName;
			// Copies the given list, so later changes to the caller's list do not show in the
			// result.
			mImportedBookCollections = new ArrayList<BookCollection>(importedBookCollections);
		}

		public boolean isSuccess() { return mSuccess; }
		public String getFailedCollectionName() { return mFailedCollectionName; }
		public List<BookCollection> getImportedBookCollections() { return mImportedBookCollections; }
	}

	/**
	 * passwordFound false means no file was encrypted, because no usable collection id was found.
	 */
	public static class EncryptBibleBooksResult {
		private final boolean mPasswordFound;
		private final int mNumEncrypted;
		private final int mNumFailed;

		EncryptBibleBooksResult(boolean passwordFound, int numEncrypted, int numFailed) {
			mPasswordFound = passwordFound;
			mNumEncrypted = numEncrypted;
			mNumFailed = numFailed;
		}

		public boolean isPasswordFound() { return mPasswordFound; }
		public int getNumEncrypted() { return mNumEncrypted; }
		public int getNumFailed() { return mNumFailed; }
	}

	/**
	 * Returns an empty string when there are no settings or the data directory is blank;
	 * loadAvailableBibleVersions passes this on to FileUtils.directoryExists.
	 */
	public String getBibleDataDir() {
		String result = "";
		Settings settings = getSettings();
		String dataDir = (settings != null ? settings.getDataDir() : "");
		if (StringUtils.isNotBlank(dataDir)) {
			result = FileUtils.fileSep(dataDir, "bibles");
		}
		return result;
	}

	/**
	 * Stops at the first selected file whose ".enc" output already exists; a null array gives
	 * false.
	 */
	public boolean hasEncryptedOutputFiles(File[] selectedFiles) {
		boolean result = false;

		if (selectedFiles != null) {
			for (File file : selectedFiles) {
				if (new File(getEncryptedFilename(file)).exists()) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The password is derived once, from the first file, and every selected file is encrypted with
	 * it, so all files are expected to sit under the same "!books.xml". With three files where one
	 * encryptFile call fails, the result is two encrypted and one failed.
	 */
	public EncryptBibleBooksResult encryptBibleBooks(File[] selectedFiles) {
		int numEncrypted = 0;
		int numFailed = 0;
		String password = "";

		if (selectedFiles != null && selectedFiles.length > 0) {
			password = derivePasswordForFile(selectedFiles[0]);
			
			// A blank password means the first file has no "!books.xml" above it or its id is
			// blank; the loop is skipped and both counts stay zero.
			if (StringUtils.isNotBlank(password)) {
				for (File file : selectedFiles) {
					String encryptedFilename = getEncryptedFilename(file);
					if (encryptFile(file.getPath(), encryptedFilename, password)) {
						numEncrypted++;
					} else {
						numFailed++;
					}
				}
			}
		}

		return new EncryptBibleBooksResult(StringUtils.isNotBlank(password), numEncrypted, numFailed);
	}

	/**
	 * For example "GEN.usfm" becomes "GEN.usfm.enc" in the same folder.
	 */
	public static String getEncryptedFilename(File file) {
		return file.getPath() + ".enc";
	}

	/**
	 * Loads from disk only when the cache returns null, which is every time for settings that are
	 * not CommonReaderSettings. A copy is returned, so callers can change their list without
	 * touching the cached one.
	 */
	public List<BookCollectionInfo> getAvailableBibleVersions() {
		List<BookCollectionInfo> result = getCachedAvailableBibleVersions();
		if (result == null) {
			result = loadAvailableBibleVersions();
			cacheAvailableBibleVersions(result);
		}
		return new ArrayList<BookCollectionInfo>(result);
	}

	/**
	 * Static so it can be called without a manager; for other settings types there is no cache and
	 * nothing happens.
	 */
	public static void clearAvailableBibleVersionsCache(Settings settings) {
		if (settings instanceof CommonReaderSettings) {
			CommonReaderSettings commonReaderSettings = (CommonReaderSettings)settings;
			commonReaderSettings.clearAvailableBibleVersions();
		}
	}

	/**
	 * Sub-folders are sorted case-insensitively, so the order of versions does not depend on the
	 * file system; folders lacking metadata or importable files are skipped.
	 */
	private List<BookCollectionInfo> loadAvailableBibleVersions() {
		List<BookCollectionInfo> result = new ArrayList<BookCollectionInfo>();
		Settings settings = getSettings();
		String bibleDataDir = getBibleDataDir();

		if (settings != null && FileUtils.directoryExists(bibleDataDir)) {
			List<String> folderNames = FileUtils.getSubDirectoryList(bibleDataDir);
			if (folderNames != null) {
				folderNames.sort(String.CASE_INSENSITIVE_ORDER);
				for (String folderName : folderNames) {
					String folderPath = FileUtils.fileSep(bibleDataDir, folderName);
					if (isValidBibleVersionDataFolder(folderPath)) {
						result.add(loadAvailableBibleVersionInfo(folderName, folderPath, settings));
					}
				}
			}
		}

		return result;
	}

	private List<BookCollectionInfo> getCachedAvailableBibleVersions() {
		List<BookCollectionInfo> result = null;
		Settings settings = getSettings();
		if (settings instanceof CommonReaderSettings) {
			CommonReaderSettings commonReaderSettings = (CommonReaderSettings)settings;
			result = commonReaderSettings.getAvailableBibleVersions();
		}
		return result;
	}

	private void cacheAvailableBibleVersions(List<BookCollectionInfo> versions) {
		Settings settings = getSettings();
		if (settings instanceof CommonReaderSettings) {
			CommonReaderSettings commonReaderSettings = (CommonReaderSettings)settings;
			commonReaderSettings.setAvailableBibleVersions(versions);
		}
	}

	/**
	 * settings must be non-null, since isSab() is called on it directly. The work runs on the
	 * common fork-join pool with a new manager; any exception is printed and turned into an empty
	 * list, so the future never completes exceptionally.
	 */
	public static CompletableFuture<List<BookCollectionInfo>> loadAvailableBibleVersionsInBackground(Settings settings) {
		CompletableFuture<List<BookCollectionInfo>> result;

		if (settings.isSab()) {
			result = CompletableFuture.supplyAsync(() -> {
				BiblesManager biblesManager = new BiblesManager(settings);
				return biblesManager.getAvailableBibleVersions();
			}).exceptionally(e -> {
				e.printStackTrace();
				return new ArrayList<BookCollectionInfo>();
			});
		} else {
			result = CompletableFuture.completedFuture(new ArrayList<BookCollectionInfo>());
		}

		return result;
	}

	/**
	 * Compares ids case-insensitively and returns the first match; versions with blank ids never
	 * match, and a null or unknown id gives null.
	 */
	public BookCollectionInfo findAvailableBibleVersion(String bcId) {
		BookCollectionInfo result = null;
		List<BookCollectionInfo> versions = getAvailableBibleVersions();

		for (BookCollectionInfo info : versions) {
			if (StringUtils.isNotBlank(info.getDefaultId()) && info.getDefaultId().equalsIgnoreCase(bcId)) {
				result = info;
				break;
			}
		}

		return result;
	}

	/**
	 * Needs both the metadata file and at least one importable file somewhere below the folder.
	 */
	private boolean isValidBibleVersionDataFolder(String folderPath) {
		boolean hasMetadata = FileUtils.fileExists(FileUtils.fileSep(folderPath, BOOKS_XML));
		boolean hasSourceFiles = hasImportableBookFile(new File(folderPath));

		return hasMetadata && hasSourceFiles;
	}

	/**
	 * Sorting by absolute path, ignoring case, gives a fixed import order across platforms.
	 */
	public List<File> getSourceFilesToImport(String folderPath) {
		List<File> files = new ArrayList<File>();

		addSourceFilesRecursively(new File(folderPath), files);
		files.sort(Comparator.comparing(File::getAbsolutePath, String.CASE_INSENSITIVE_ORDER));

		return files;
	}

	/**
	 * All or nothing: on the first failure every collection added earlier in this call is removed,
	 * the rest are not tried, and the failing version's display name is reported. With versions A,
	 * B and C where B fails, A is removed and C is never imported.
	 */
	public ImportBookCollectionsResult importAvailableBibleVersions(AppLibrary library,
		List<BookCollectionInfo> versions, boolean mainCollectionBooksOnly) {
		ImportBookCollectionsResult result = new ImportBookCollectionsResult(true, "");
		List<BookCollection> importedCollections = new ArrayList<BookCollection>();

		for (BookCollectionInfo info : versions) {
			BookCollection imported = importBibleVersion(library, info);
			// Filtering to the main collection's books can leave no books, which is treated as a
			// failed import and the collection is removed.
			if (imported != null && !filterImportedBooksToMainCollection(library, imported, mainCollectionBooksOnly)) {
				removeImportedBookCollection(library, imported);
				imported = null;
			}
			if (imported == null) {
				rollbackImportedBookCollections(library, importedCollections);
				result = new ImportBookCollectionsResult(false, info.getDisplayName());
				break;
			}
			importedCollections.add(imported);
		}

		if (result.isSuccess()) {
			// The lookup is rebuilt here only on success; the failure path rebuilds it inside
			// rollbackImportedBookCollections.
			library.rebuildBookCollectionLookup();
			result = new ImportBookCollectionsResult(true, "", importedCollections);
		}

		return result;
	}

	public ImportBookCollectionsResult importAvailableBibleVersions(AppLibrary library, AddBooksInfo info) {
		return importAvailableBibleVersions(library, info.getAdditionalBibleVersions(),
			info.isAdditionalVersionsMainCollectionBooksOnly());
	}

	/**
	 * The collection is added to the library before books are imported into it, and removed again
	 * if no book was added. When the folder holds no importable files nothing is added and null is
	 * returned.
	 */
	public BookCollection importBibleVersion(AppLibrary library, BookCollectionInfo info) {
		BookCollection result = null;
		List<File> files = getSourceFilesToImport(info.getFolderPath());

		if (!files.isEmpty()) {
			BookCollection bc = library.addBookCollection(getUniqueBookCollectionId(library, info.getDefaultId()));
			setBookCollectionDefaults(bc, info);
			BookManager manager = new BookManager(library, bc, null, getSettings());
			manager.addBooksToLibrary(files);

			if (bc.hasBooks()) {
				result = bc;
			} else {
				removeImportedBookCollection(library, bc);
			}
		}

		return result;
	}

	/**
	 * Keeps only books whose id also appears in the library's first collection. If there is no
	 * first collection, or the imported collection is the first, no book is removed. Returns
	 * whether any books remain.
	 */
	private static boolean filterImportedBooksToMainCollection(AppLibrary library,
		BookCollection importedCollection, boolean mainCollectionBooksOnly) {
		boolean result = importedCollection.hasBooks();

		if (mainCollectionBooksOnly) {
			BookCollection mainCollection = library.getFirstBookCollection();

			if (mainCollection != null && mainCollection != importedCollection) {
				Set<String> allowedBookIds = new HashSet<String>();
				for (Book book : mainCollection.getBooks()) {
					allowedBookIds.add(book.getBookId());
				}

				// Books to drop are gathered first and removed afterwards, so the collection's
				// book list is not changed while it is being iterated.
				List<Book> booksToRemove = new ArrayList<Book>();
				for (Book book : importedCollection.getBooks()) {
					if (!allowedBookIds.contains(book.getBookId())) {
						booksToRemove.add(book);
					}
				}

				for (Book book : booksToRemove) {
					// The book's files are deleted before the book is taken out of the collection.
					CommonReaderFileManager.deleteBookFiles(library, importedCollection, book);
					importedCollection.removeBook(book);
				}
			}

			result = importedCollection.hasBooks();
		}

		return result;
	}

	/**
	 * The name is always set, while the other values are set only when not blank, so empty
	 * metadata does not overwrite what the new collection already has.
	 */
	private static void setBookCollectionDefaults(BookCollection bc, BookCollectionInfo info) {
		bc.getName().addOrModify(Translations.DEFAULT, info.getDefaultName());

		if (StringUtils.isNotBlank(info.getDefaultDescription())) {
			bc.getDescription().addOrModify(Translations.DEFAULT, info.getDefaultDescription());
		}
		if (StringUtils.isNotBlank(info.getDefaultAbbrev())) {
			bc.getAbbrev().addOrModify(Translations.DEFAULT, info.getDefaultAbbrev());
		}
		if (StringUtils.isNotBlank(info.getDefaultCopyright())) {
			bc.getMetadata().addOrModifyItem("copyright-text", info.getDefaultCopyright());
		}
		if (StringUtils.isNotBlank(info.getLanguageCode())) {
			bc.getWritingSystem().setCode(info.getLanguageCode());
		}
		if (StringUtils.isNotBlank(info.getLanguageDisplayName())) {
			bc.getWritingSystem().getNames().addOrModify(Translations.DEFAULT, info.getLanguageDisplayName());
		}
	}

	private static void rollbackImportedBookCollections(AppLibrary library, List<BookCollection> importedCollections) {
		for (BookCollection bc : importedCollections) {
			removeImportedBookCollection(library, bc);
		}
		library.rebuildBookCollectionLookup();
	}

	/**
	 * Empties and deletes the collection's book directory, then removes it from the library list;
	 * the lookup is not rebuilt here, so callers must do that.
	 */
	private static void removeImportedBookCollection(AppLibrary library, BookCollection bc) {
		if (bc != null) {
			String dataDir = FileManager.getDataDir(library);
			String bcDir = CommonReaderFileManager.getAppBookDir(bc, dataDir, null);
			FileUtils.cleanDirectory(bcDir);
			FileUtils.deleteFile(bcDir);
			library.getBookCollections().remove(bc);
		}
	}

	/**
	 * Keeps the default id if no collection uses it, ignoring case; otherwise counts up from the
	 * number of collections. With three collections and "eng" taken, it tries "C04", then "C05",
	 * until one is free; past 99 the number simply grows wider.
	 */
	private static String getUniqueBookCollectionId(AppLibrary library, String defaultId) {
		String result = "";
		// A blank default id becomes null, which fails the not-blank test and leads straight to a
		// generated id.
		String currentId = (StringUtils.isNotBlank(defaultId) ? defaultId : null);

		if (StringUtils.isNotBlank(currentId) && !isBookCollectionIdUsedByAnotherCollection(library, currentId)) {
			result = currentId;
		} else {
			int count = library.getBookCollections().size();
			while (StringUtils.isBlank(result) || isBookCollectionIdUsedByAnotherCollection(library, result)) {
				count++;
				result = "C" + StringUtils.padWithInitialZeros(count, 2);
			}
		}

		return result;
	}

	private static boolean isBookCollectionIdUsedByAnotherCollection(AppLibrary library, String id) {
		boolean result = false;

		for (BookCollection bc : library.getBookCollections()) {
			if (id.equalsIgnoreCase(bc.getId())) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The folder name is the fallback name. If the metadata cannot be loaded as a collection, the
	 * id is still read from the file with the regular expression so that a password can be
	 * derived.
	 */
	private BookCollectionInfo loadAvailableBibleVersionInfo(String folderName, String folderPath, Settings settings) {
		String defaultId = "";
		String defaultName = folderName;
		String defaultDescription = "";
		String defaultAbbrev = "";
		String defaultCopyright = "";
		String languageCode = "";
		String languageDisplayName = "";
		String metadataFilename = FileUtils.fileSep(folderPath, BOOKS_XML);

		if (FileUtils.fileExists(metadataFilename)) {
			BookCollection bc = loadBookCollectionDefaults(metadataFilename, settings);
			if (bc != null) {
				defaultId = bc.getId();
				defaultName = getTranslationDisplayText(bc.getName(), defaultName);
				defaultDescription = getTranslationDisplayText(bc.getDescription(), "");
				defaultAbbrev = getTranslationDisplayText(bc.getAbbrev(), "");
				defaultCopyright = StringUtils.nullToEmpty(bc.getMetadata().getItemContent("copyright-text"));
				WritingSystem writingSystem = bc.getWritingSystem();
				if (writingSystem != null) {
					languageCode = writingSystem.getCode();
				}
				languageDisplayName = getLanguageDisplayName(writingSystem, settings);
			} else {
				defaultId = getBibleCollectionIdForFile(metadataFilename);
			}
		}

		return new BookCollectionInfo(folderName, folderPath, defaultId, defaultName, defaultDescription,
			defaultAbbrev, defaultCopyright, languageCode, languageDisplayName);
	}

	/**
	 * Parses the metadata into a throwaway library and takes its first collection; null when
	 * loading fails or no collection was defined.
	 */
	private BookCollection loadBookCollectionDefaults(String metadataFilename, Settings settings) {
		BookCollection result = null;
		AppLibrary library = new AppLibrary(settings.getProgram());

		if (BookManager.loadConfig(metadataFilename, library, settings, false)) {
			if (!library.getBookCollections().isEmpty()) {
				result = library.getBookCollections().get(0);
			}
		}

		return result;
	}

	/**
	 * Returns the default-language text, else another available translation as the method name
	 * says, and the given fallback when there is no text.
	 */
	private String getTranslationDisplayText(Translations translations, String defaultValue) {
		String result = defaultValue;

		if (translations != null && translations.hasText()) {
			result = translations.getStringForLanguageOrDefaultOrFirst(Translations.DEFAULT);
		}

		return result;
	}

	/**
	 * Falls back in order: the writing system's display name, the name for the full code, the name
	 * for the part before the first hyphen, then the code itself. For "xyz-Latn" with no known
	 * name, "xyz" is tried and then "xyz-Latn" is returned.
	 */
	private String getLanguageDisplayName(WritingSystem writingSystem, Settings settings) {
		String result = "";
		String languageCode = (writingSystem != null ? writingSystem.getCode() : "");

		if (writingSystem != null) {
			result = writingSystem.getNameToDisplay(Translations.DEFAULT);
		}

		if (StringUtils.isBlank(result) && StringUtils.isNotBlank(languageCode)) {
			result = settings.getLangCodes().getLangNameFromCode(languageCode);
			if (StringUtils.isBlank(result) && languageCode.contains("-")) {
				String primaryLanguage = languageCode.substring(0, languageCode.indexOf('-'));
				result = settings.getLangCodes().getLangNameFromCode(primaryLanguage);
			}
			if (StringUtils.isBlank(result)) {
				result = languageCode;
			}
		}

		return result;
	}

	/**
	 * listFiles returns null for a folder that cannot be listed, and such folders are skipped
	 * without error.
	 */
	private void addSourceFilesRecursively(File folder, List<File> files) {
		File[] fileArray = folder.listFiles();
		if (fileArray != null) {
			for (File file : fileArray) {
				if (file.isDirectory()) {
					addSourceFilesRecursively(file, files);
				} else if (isImportableBookFile(file.getName())) {
					files.add(file);
				}
			}
		}
	}

	/**
	 * Searches depth-first and stops at the first importable file; a sub-folder without one leaves
	 * the result false and the search goes on.
	 */
	private boolean hasImportableBookFile(File folder) {
		boolean result = false;
		File[] fileArray = folder.listFiles();

		if (fileArray != null) {
			for (File file : fileArray) {
				if (file.isDirectory()) {
					result = hasImportableBookFile(file);
				} else if (isImportableBookFile(file.getName())) {
					result = true;
				}
				if (result) {
					break;
				}
			}
		}

		return result;
	}

	private boolean isImportableBookFile(String filename) {
		boolean result;

		if (COPYRIGHT_NOTICE_FILENAME.equalsIgnoreCase(filename)) {
			result = false;
		} else {
			String ext = StringUtils.getFilenameExt(filename).toLowerCase(Locale.ROOT);
			result = (BookManager.isEncryptedBookSourceFile(filename) ||
				ext.equals("zip") ||
				ext.equals("bloompub") ||
				ext.equals("bloomd") ||
				ext.equals("epub") ||
				Book.RECOGNISED_BOOK_EXTENSIONS.contains(ext));
		}

		return result;
	}

	/**
	 * Uses the app-key password only when the collection has a Bible id of that kind and the
	 * library's app key is not blank; every other collection uses its id. A null collection gives
	 * an empty password.
	 */
	public String getEncryptedBookSourcePassword(AppLibrary library, BookCollection bc) {
		String password = "";
		String appKey = library.getYouVersionConfig().getAppKey();

		if (bc != null) {
			if (bc.hasYouVersionBibleId() && StringUtils.isNotBlank(appKey)) {
				password = derivePasswordFromAppKey(appKey);
			} else {
				password = derivePasswordFromBookCollectionId(bc.getId());
			}
		}

		return password;
	}

	/**
	 * Computes HMAC-SHA256, keyed with the master password, over "context:id" with the id trimmed
	 * and lowercased, then Base64-encodes the 32-byte result into 44 characters. " ENG-web " and
	 * "eng-web" give the same password, and a null or blank id gives an empty one.
	 */
	public static String derivePasswordFromBookCollectionId(String bibleCollectionId) {
		String password = "";
		String normalizedId = normalizeBibleCollectionId(bibleCollectionId);
		
		if (!normalizedId.isEmpty()) {
			try {
				Mac mac = Mac.getInstance(HMAC_ALGORITHM);
				SecretKeySpec keySpec = new SecretKeySpec(
					deriveMasterPassword().getBytes(StandardCharsets.UTF_8),
					HMAC_ALGORITHM
				);
				mac.init(keySpec);
				byte[] bytes = (BUNDLED_BIBLE_ENCRYPTION_CONTEXT + ":" + normalizedId).getBytes(StandardCharsets.UTF_8);
				password = Base64.getEncoder().encodeToString(mac.doFinal(bytes));
			} catch (Exception e) {
				// If the HMAC cannot be created or initialised, the master password and id are
				// joined instead, so a non-empty password is still returned.
				password = deriveMasterPassword() + ":" + normalizedId;
			}
		}

		return password;
	}

	/**
	 * Encryption and reading both go through the id from the nearest "!books.xml", so they match
	 * only when that lookup finds the same file.
	 */
	private static String derivePasswordForFile(File file) {
		return derivePasswordFromBookCollectionId(getBibleCollectionIdForFile(file));
	}

	/**
	 * Returns an empty string when no "!books.xml" is found above the file or it has no id
	 * attribute.
	 */
	public static String getBibleCollectionIdForFile(File file) {
		String result = "";
		File booksXmlFile = findNearestBooksXmlFile(file);

		if (booksXmlFile != null) {
			result = readBookCollectionIdFromBooksXmlFile(booksXmlFile);
		}

		return result;
	}

	/**
	 * A null filename becomes a null file, which gives an empty id.
	 */
	public static String getBibleCollectionIdForFile(String filename) {
		File file = (filename != null ? new File(filename) : null);
		return getBibleCollectionIdForFile(file);
	}

	/**
	 * Each output byte is byte i of the part combined with byte length-1-i of the mask, so the two
	 * arrays must keep the same length; a shorter mask would give a negative index.
	 */
	private static String deriveMasterPassword() {
		byte[] PASSWORD_PART = {
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00
		};

		byte[] PASSWORD_MASK = {
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00
		};

		byte[] password = new byte[PASSWORD_PART.length];

		// The master password is stored XOR-masked, with the mask applied in reverse order
		for (int i = 0; i < PASSWORD_PART.length; i++) {
			password[i] = (byte)(PASSWORD_PART[i] ^ PASSWORD_MASK[PASSWORD_MASK.length - 1 - i]);
		}

		return new String(password, StandardCharsets.UTF_8);
	}

	/**
	 * Null becomes empty; trimming and lowercasing with the root locale make the id compare the
	 * same however it is cased or padded.
	 */
	private static String normalizeBibleCollectionId(String bibleCollectionId) {
		String result = "";

		if (bibleCollectionId != null) {
			result = bibleCollectionId.trim().toLowerCase(Locale.ROOT);
		}

		return result;
	}

	/**
	 * Starts at the file itself when it is a directory, otherwise at its parent, and walks up to
	 * the root; the first "!books.xml" found wins. For bibles/eng/sub/GEN.usfm, the folders sub,
	 * then eng, then bibles are checked.
	 */
	private static File findNearestBooksXmlFile(File file) {
		File result = null;
		File dir = null;

		if (file != null) {
			dir = (file.isDirectory() ? file : file.getParentFile());
		}

		while (result == null && dir != null) {
			File booksXmlFile = new File(dir, BOOKS_XML);
			if (booksXmlFile.isFile()) {
				result = booksXmlFile;
			} else {
				dir = dir.getParentFile();
			}
		}

		return result;
	}

	/**
	 * Reads the file as UTF-8 and uses the first books element that has an id; a read failure,
	 * including bytes that are not valid UTF-8, gives an empty id.
	 */
	private static String readBookCollectionIdFromBooksXmlFile(File metadataFile) {
		String result = "";

		try {
			String xml = Files.readString(metadataFile.toPath());
			Matcher matcher = BOOK_COLLECTION_ID_PATTERN.matcher(xml);

			if (matcher.find()) {
				result = matcher.group(2).trim();
			}
		} catch (IOException e) {
			result = "";
		}

		return result;
	}

	/**
	 * A plain SHA-256 of "context:appKey", Base64-encoded, with no secret key mixed in; the app
	 * key itself is returned if the digest cannot be created.
	 */
	public static String derivePasswordFromAppKey(String appKey) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = (YOUVERSION_ENCRYPTION_CONTEXT + ":" + appKey).getBytes(StandardCharsets.UTF_8);
			byte[] hashed = digest.digest(bytes);
			return Base64.getEncoder().encodeToString(hashed);
		} catch (Exception e) {
			return appKey;
		}
	}
}
