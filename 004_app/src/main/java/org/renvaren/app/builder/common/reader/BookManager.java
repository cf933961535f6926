/*
 * Imports book files into a book collection of an app library and loads them for display or
 * export. Import starts at addBooksToLibrary, which routes zip bundles, bloompub/bloomd archives
 * and single files to addBook. addBook picks a per-format method that inserts the Book, guesses
 * collection settings from its text, copies its files into the data folder and notifies the change
 * listener. Loading later turns each stored file into USFM (or keeps it as HTML) through
 * processBookFileToGetFormatForApp, parses it with SfmParser and trims it to any selected
 * portions. State is shared across calls: the current collection in mBookCollection, which loading
 * methods overwrite, plus per-folder caches of project settings and book names.
 */
package org.renvaren.app.builder.common.reader;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.writer.CollatorSongItemCompare;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.reader.writer.EpubFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.epub.EpubContent;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookContentFormat;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SongItemCompare;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.parser.AudioTimingParser;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookName;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;
import org.renvaren.app.lib.scripture.parser.dbl.DblLanguage;
import org.renvaren.app.lib.scripture.parser.dbl.DblManifestResource;
import org.renvaren.app.lib.scripture.parser.dbl.DblMetadata;
import org.renvaren.app.lib.scripture.parser.dbl.DblMetadataParser;
import org.renvaren.app.lib.scripture.parser.paratext.ParatextDataManager;
import org.renvaren.app.lib.scripture.parser.paratext.booknames.BookNamesItems;
import org.renvaren.app.lib.scripture.parser.paratext.settings.ParatextProjectSettings;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationParser;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.parser.usx.UsxBook;
import org.renvaren.app.lib.scripture.parser.usx.UsxChapter;
import org.renvaren.app.lib.scripture.parser.usx.UsxPara;
import org.renvaren.app.lib.scripture.parser.usx.UsxParser;
import org.renvaren.app.lib.scripture.writer.TextWriter;

/**
 * Instances carry the current collection and the caches used during one import run; the static
 * methods work only on their arguments.
 */
public class BookManager {

	// Fields
	private AppLibrary mLibrary;
	private Settings mSettings = null;
	/**
	 * Collection that imports add to and that stored file paths are resolved against;
	 * loadBookIfNotAlreadyWithImgManager and loadAllBooksInCollection replace it with the
	 * collection they are given.
	 */
	private BookCollection mBookCollection = null;
	/**
	 * Called by addBook after every add attempt, with a null book when nothing was inserted; may
	 * itself be null.
	 */
	private BookChangeListener mBookChangeCallback = null;
	/**
	 * Book names read from a folder's book-names file, cached per folder by
	 * updateBookNamesFromBookNamesXml.
	 */
	private BookNamesItems mBookNamesItems = null;
	/**
	 * Project settings cached per source directory by getParatextProjectSettings;
	 * addBooksToLibrary(List) clears it so each import run rereads them.
	 */
	private Map<String, ParatextProjectSettings> mParatextSettings;
	/**
	 * Passed to conversions by loadBookIfNotAlready; may stay null.
	 */
	private ImageManager mImageManager = null;
	/**
	 * Created on first use by getUsxParser.
	 */
	private UsxParser mUsxParser = null;

	/**
	 * Upper bound on a book name taken from content in findBookNameFromContentIfNotAlready.
	 */
	private static final int MAX_BOOK_NAME_LENGTH = 25;

	// Constructor
	public BookManager(AppLibrary library, BookCollection bc,
					   BookChangeListener listener, Settings settings) {
		// Only this constructor creates the book-names and project-settings caches that the SFM
		// import path reads.
		mLibrary = library;
		mBookCollection = bc;
		mBookChangeCallback = listener;
		mSettings = settings;
		mBookNamesItems = new BookNamesItems();
		mParatextSettings = new HashMap<String, ParatextProjectSettings>();
	}

	/**
	 * Leaves the collection, listener and both caches unset.
	 */
	public BookManager(AppLibrary library, Settings settings) {
		mLibrary = library;
		mSettings = settings;
	}

	public BookManager(AppLibrary library) {
		mLibrary = library;
	}

	// Methods for Fields
	private AppLibrary getLibrary() {
		return mLibrary;
	}

	public void setLibrary(AppLibrary library) {
		mLibrary = library;
	}

	public void setBookCollection(BookCollection bc) {
		mBookCollection = bc;
	}

	public Settings getSettings() {
		return mSettings;
	}

	public void setSettings(Settings settings) {
		mSettings = settings;
	}

	/**
	 * Markers are copied from the library config on every call, not only on creation, so marker
	 * changes made after the first use still reach the parser.
	 */
	private UsxParser getUsxParser() {
		if (mUsxParser == null) {
			mUsxParser = new UsxParser();
		}
		if (mLibrary != null) {
			mUsxParser.setMarkers(mLibrary.getConfig().getMarkers());
		}
		return mUsxParser;
	}

	public void addBooksToLibrary(List<File> files) {
		// clear this at the start of each import
		mParatextSettings.clear();

		for (File file : files) {
			String filename = file.getPath();
			addBooksToLibrary(filename);
		}
	}

	/**
	 * Routes by extension, case-insensitively: zip is treated as a bundle, bloompub or bloomd as a
	 * zipped bloom book, and anything else goes to addBook, which chooses by BookSourceType and
	 * adds nothing for unknown types.
	 */
	public void addBooksToLibrary(String filename) {
		String ext = StringUtils.getFilenameExt(filename);
		if (ext.equalsIgnoreCase("zip")) {
			addZipContentsToLibrary(filename);
		} else if (ext.equalsIgnoreCase("bloompub") || ext.equalsIgnoreCase("bloomd")) {
			addBloomBook(filename);
		} else {
			addBook(filename);
		}
	}

	/**
	 * Imports only the first .htm file listed in the unzip folder, passing the original archive so
	 * it becomes the book's source path; nothing is added when unzipping fails or no .htm file is
	 * found.
	 */
	private void addBloomBook(String bloomdFilename) {
		String unzipDir = unzipBloomBookToTempFolder(bloomdFilename);
		if (StringUtils.isNotBlank(unzipDir)) {
			List<String> filenames = FileUtils.getFilenameList(unzipDir);
			for (String fn : filenames) {
				if (fn.toLowerCase().endsWith(".htm")) {
					String bookFilename = FileUtils.fileSep(unzipDir, fn);
					addBook(bookFilename, null, bloomdFilename);
					return;
				}
			}
		}
	}

	/**
	 * Returns the unzip folder, or an empty string when unzipping failed; callers test the result
	 * with isNotBlank.
	 */
	public String unzipBloomBookToTempFolder(String bloomdFilename) {
		String unzipDir = getUnzipDir(bloomdFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(bloomdFilename, unzipDir);
		return (unzipped) ? unzipDir : "";
	}

	/**
	 * Reads bookInstanceId from meta.json in the book's stored folder; returns null when that file
	 * is absent.
	 */
	public static String getBloomBookInstanceId(String dataDir, BookCollection bc, Book book) {
		String result = null;
		String bloomFolder = CommonReaderFileManager.getFullPathForBookFolder(bc, book, dataDir);
		String metaFilename = FileUtils.fileSep(bloomFolder, "meta.json");
		if (FileUtils.fileExists(metaFilename)) {
			String json = FileUtils.readFileToString(metaFilename);
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = parser.parse(json);
			result = jsonObject.getValueAsString("bookInstanceId");
		}
		return result;
	}

	/**
	 * metadata.xml is parsed if present, then USX files are sought one level down in each
	 * subfolder; only when none are found is the whole tree scanned for any recognised extension.
	 * After the books are added, the metadata's ISO code fills the writing system tag, language
	 * name and styles language code where still unset, and a versification file is loaded.
	 */
	private void addZipContentsToLibrary(String zipFilename) {
		// Passed to every addBook call even without metadata.xml, so the first USX book always
		// triggers initBookCollectionFromDblMetadata, possibly with empty metadata.
		DblMetadata metadata = new DblMetadata();
		boolean hasMetadata = false;
		String bundleDir = getUnzipDir(zipFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(zipFilename, bundleDir);
		if (unzipped) {
			String metadataFilename = FileUtils.fileSep(bundleDir, "metadata.xml");
			if (FileUtils.fileExists(metadataFilename)) {
				DblMetadataParser parser = new DblMetadataParser();
				parser.setMetadata(metadata);
				FileManager.parseFile(parser, metadataFilename);
				hasMetadata = true;
			}

			boolean foundUsxInSubFolder = false;
			List<String> subDirs = FileUtils.getSubDirectoryList(bundleDir);
			for (String subDir : subDirs) {
				String usxDir = FileUtils.fileSep(bundleDir, subDir);
				if (FileUtils.directoryExists(usxDir)) {
					List<String> usxFiles = FileUtils.getFilenameList(usxDir);
					for (String usxFile : usxFiles) {
						String ext = FileUtils.getFilenameExt(usxFile);
						if (ext.equalsIgnoreCase("usx")) {
							String usxFilename = FileUtils.fileSep(usxDir, usxFile);
							addBook(usxFilename, metadata, zipFilename);
							foundUsxInSubFolder = true;
						}
					}
				}
			}

			if (!foundUsxInSubFolder) {
				addBookFilesFromUnzipFolder(bundleDir, metadata, zipFilename);
			}

			// Language settings are only filled in, never overwritten, so a collection configured
			// earlier keeps its own tag and code.
			if (hasMetadata) {
				if (metadata.getLanguage().hasIso()) {
					String isoCode = metadata.getLanguage().getIso();
					WritingSystem ws = mBookCollection.getWritingSystem();
					if (!ws.hasLanguageTag()) {
						ws.getLanguageTag().setFullTag(isoCode);
						// A blank name from the settings' language code list leaves the writing
						// system names untouched.
						String langName = getSettings().getLangCodes().getLangNameFromCode(isoCode);
						if (StringUtils.isNotBlank(langName)) {
							ws.getNames().addOrModify(Translations.DEFAULT, langName);
						}
					}
					if (!mBookCollection.getStylesInfo().hasLanguageCode()) {
						mBookCollection.getStylesInfo().setLanguageCode(isoCode);
					}
				}

				addVersificationFromDblBundle(metadata, bundleDir);
			}
		}
	}

	/**
	 * Prefers the versification resource listed in the manifest, with its URI normalised to a
	 * local path, and otherwise uses versification.vrs at the bundle root; a missing file is
	 * skipped without error.
	 */
	private void addVersificationFromDblBundle(DblMetadata metadata, String bundleDir) {
		String vrsFilename;
		DblManifestResource versificationResource = metadata.getManifest().getVersificationResource();
		if (versificationResource != null) {
			vrsFilename = FileUtils.fileSep(bundleDir, StringUtils.normalizePath(versificationResource.getUri()));
		} else {
			vrsFilename = FileUtils.fileSep(bundleDir, "versification.vrs");
		}
		if (FileUtils.fileExists(vrsFilename)) {
			addVersificationToBookCollection(mBookCollection, vrsFilename);
		}
	}

	/**
	 * Builds the temp unzip folder plus the source name without extension, creating it and then
	 * emptying it. Sources sharing a base name, such as a.zip and a.bloompub, map to the same
	 * folder, so a later unzip clears the earlier one's files.
	 */
	private String getUnzipDir(String srcFilename) {
		String tempUnzipDir = getTempUnzipDir();
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		FileUtils.makeDirectories(unzipDir);
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	public static String getTempUnzipDir() {
		return FileManager.getTempUnzipDir();
	}

	/**
	 * Adds each file with a recognised extension in this folder, then recurses into subfolders. It
	 * stops as soon as a book comes back as an HTML5 module, because copyBookFilesIntoDataFolder
	 * copies that module's whole folder tree, so the remaining files and subfolders belong to it
	 * and are not imported as separate books.
	 */
	private void addBookFilesFromUnzipFolder(String dir, DblMetadata metadata, String zipFilename) {
		List<String> files = FileUtils.getFilenameList(dir);
		boolean finished = false;
		if (files != null) {
			for (String fname : files) {
				String ext = StringUtils.getFilenameExt(fname);
				if (isRecognisedFileExt(ext)) {
					String fullFilename = FileUtils.fileSep(dir, fname);
					Book book = addBook(fullFilename, metadata, zipFilename);
					if (book != null && book.isHtml5Module()) {
						finished = true;
						break;
					}
				}
			}
		}
		// if all files in this folder weren't added, drill down into the sub-folders
		if (!finished) {
			List<String> folders = FileUtils.getSubDirectoryList(dir);
			if (folders != null) {
				for (String folder : folders) {
					addBookFilesFromUnzipFolder(FileUtils.fileSep(dir, folder), metadata, zipFilename);
				}
			}
		}
	}

	/**
	 * Matched in lower case; epub and bloom archive extensions are not listed, so the recursive
	 * folder scan skips those files.
	 */
	private static final Set<String> RECOGNISED_EXTENSIONS = new HashSet<>(
			Arrays.asList("usfm", "sfm", "ptx", "usx", "docx", "html", "htm")
	);

	private boolean isRecognisedFileExt(String ext) {
		return ext != null && RECOGNISED_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT));
	}


	/**
	 * Entry point for a single file with no bundle metadata and no archive source.
	 */
	public Book addBook(String bookFilename) {
		return addBook(bookFilename, null, null);
	}

	/**
	 * Each importer may return null, for example when an SFM or USX book with the same file name
	 * is already present; the listener is still called with that null book.
	 */
	private Book addBook(String bookFilename, DblMetadata metadata, String zipFilename) {
		Book book = null;
		BookSourceType srcType = BookSourceType.getFromFilename(bookFilename);
		switch (srcType) {
			case DOCX:
				book = addDocxBook(bookFilename, zipFilename);
				break;
			case EPUB:
				book = addEpubBook(bookFilename, zipFilename);
				break;
			case HTML:
				book = addHtmlBook(bookFilename, zipFilename);
				break;
			case SFM:
				book = addSfmBook(bookFilename, zipFilename);
				break;
			case USX:
				book = addUsxBook(bookFilename, metadata, zipFilename);
				break;
			default:
				break;
		}
		if (mBookChangeCallback != null) {
			mBookChangeCallback.onBookAdded(book, mBookCollection);
		}
		return book;
	}

	/**
	 * The lines are read only for settings discovery, while the title comes from
	 * DocxImportManager. Insertion comes first so the Book exists when a blank title makes
	 * findBookNameFromContentIfNotAlready load and convert it.
	 */
	private Book addDocxBook(String bookFilename, String zipFilename) {
		List<String> lines = readFileToStringList(bookFilename);
		String bookId = getNextAvailableBookId();
		Book book = insertBook(bookId, bookFilename, zipFilename);

		DocxImportManager importMgr = new DocxImportManager(mLibrary, mBookCollection, book);
		String docTitle = importMgr.getDocxTitle(bookFilename);
		book.setName(docTitle);

		findBookNameFromContentIfNotAlready(mBookCollection, book);

		// Books of this format are shown without chapter numbers.
		book.getFeatures().setBooleanValue("show-chapter-numbers", false);

		discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.DOCX, lines, book);
		copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
		return book;
	}

	/**
	 * Epub books always get a generated id and are stored as HTML content, named from the epub's
	 * title.
	 */
	private Book addEpubBook(String bookFilename, String zipFilename) {
		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
		List<String> lines = readFileToStringList(bookFilename);
		String bookId = getNextAvailableBookId();
		Book book = insertBook(bookId, bookFilename, zipFilename);
		book.setContentFormat(BookContentFormat.HTML);
		EpubContent content = htmlImport.getEpubContent(bookFilename);
		book.setName(content.getTitle());
		discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.EPUB, lines, book);
		copyBookFilesIntoDataFolder(bookFilename, book, htmlImport, zipFilename);
		return book;
	}

	/**
	 * The title falls back to the file name without path and extension when the HTML has none, so
	 * /x/Story One.html gives "Story One".
	 */
	private Book addHtmlBook(String bookFilename, String zipFilename) {
		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
		List<String> lines = readFileToStringList(bookFilename);
		String bookId = getNextAvailableBookId();
		Book book = insertBook(bookId, bookFilename, zipFilename);
		book.setContentFormat(BookContentFormat.HTML);

		String html = htmlImport.readHtmlFromFile(bookFilename);
		String title = htmlImport.getTitleFromHtml(html);
		if (StringUtils.isBlank(title)) {
			title = FileUtils.filenameWithoutPathAndExt(bookFilename);
		}
		book.setName(title);

		// detectHtml5Module runs after this and can replace the bloom player type, while the bloom
		// flag set here stays true.
		if (htmlImport.isBloomBook(html)) {
			book.setBookType(BookType.BLOOM_PLAYER);
			book.setBloomBook(true);
		}

		detectHtml5Module(htmlImport, lines, book);

		book.getFeatures().setBooleanValue("show-chapter-numbers", false);

		discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.HTML, lines, book);
		copyBookFilesIntoDataFolder(bookFilename, book, htmlImport, zipFilename);
		return book;
	}

	/**
	 * Sets the HTML5 module type when the page's generator meta value contains any of three
	 * authoring-tool names; a blank or other generator leaves the type as it was.
	 */
	private void detectHtml5Module(HtmlImportManager htmlImport, List<String> lines, Book book) {
		String generator = htmlImport.getHtmlMetaValue(lines, "generator");
		if (StringUtils.isNotBlank(generator)) {
			if (generator.contains("ActivePresenter") || generator.contains("Adobe Captivate") || generator.contains("Articulate")) {
				book.setBookType(BookType.HTML5_MODULE);
			}
		}
	}

	/**
	 * Takes the id from the \id marker or generates one such as B001. If a book with that id
	 * exists and came from a file of the same name, ignoring case, the stored copy is refreshed
	 * when its modification time differs and null is returned; with a different file name the id
	 * gets a suffix, so MAT becomes MAT-2.
	 */
	private Book addSfmBook(String bookFilename, String zipFilename) {
		Book book = null;
		List<String> lines = readFileToStringList(bookFilename);
		String bookId = SfmParser.getMarkerContentFromUsfmStringList("id", lines);
		if (StringUtils.isBlank(bookId)) {
			bookId = getNextAvailableBookId();
		}
		if (StringUtils.isNotBlank(bookId)) {
			boolean isBookToBeAdded = true;
			Book b = mBookCollection.getBook(bookId);
			if (b != null) {
				String existingBookFilename = FileUtils.filenameWithoutPath(b.getFilename());
				if (!existingBookFilename.equalsIgnoreCase(FileUtils.filenameWithoutPath(bookFilename))) {
					bookId = getNextAvailableBookId(bookId);
				} else {
					replaceBookFileIfDateIsDifferent(bookFilename, b);
					isBookToBeAdded = false;
				}
			}
			if (isBookToBeAdded) {
				book = insertBook(bookId, bookFilename, zipFilename);

				// Names from a book-names file in the source folder are applied first; the
				// SfmParser fallbacks below only fill names still missing.
				updateBookNamesFromBookNamesXml(book, FileUtils.filePath(bookFilename));

				if (SfmParser.hasMarkerInUsfmStringList("quiz", lines)) {
					book.setBookType(BookType.QUIZ);
				}

				if (!book.hasName()) {
					SfmParser.updateBookNameFromSfmFile(lines, book);
				}
				if (!book.hasAbbrevName()) {
					SfmParser.updateBookAbbrevFromSfmFile(lines, book);
				}

				// The picture-story check runs after the quiz check, so a file matching both ends
				// up as a picture story.
				if (SfmParser.isPictureStoryBook(lines)) {
					book.setBookType(BookType.PICTURE_STORY);
				}
				discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.SFM, lines, book);
				copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
			}
		}
		return book;
	}

	/**
	 * Duplicate handling matches addSfmBook, but the id comes only from the parsed USX book code
	 * and is never generated; if parsing fails or the code is blank, nothing is added and null is
	 * returned.
	 */
	private Book addUsxBook(String bookFilename, DblMetadata metadata, String zipFilename) {
		Book book = null;
		UsxImportManager usxImport = new UsxImportManager();
		List<String> lines = readFileToStringList(bookFilename);
		if (mBookCollection.getBooks().isEmpty() && metadata != null) {
			// this is the first book being added so might need to configure the book collection
			initBookCollectionFromDblMetadata(metadata);
		}
		UsxBook usxBook = usxImport.getBookFromUsxFile(getUsxParser(), lines);
		String bookId = (usxBook != null) ? usxBook.getBookCode() : "";
		if (StringUtils.isNotBlank(bookId)) {
			boolean isBookToBeAdded = true;
			Book b = mBookCollection.getBook(bookId);
			if (b != null) {
				String existingBookFilename = FileUtils.filenameWithoutPath(b.getFilename());
				if (!existingBookFilename.equalsIgnoreCase(FileUtils.filenameWithoutPath(bookFilename))) {
					bookId = getNextAvailableBookId(bookId);
				} else {
					replaceBookFileIfDateIsDifferent(bookFilename, b);
					isBookToBeAdded = false;
				}
			}
			if (isBookToBeAdded) {
				book = insertBook(bookId, bookFilename, zipFilename);
				usxImport.findBookNamesFromUsxFile(metadata, bookId, usxBook, book);
				discoverSettingsWhenAddingBook(bookFilename, usxBook, BookSourceType.USX, lines, book);
				copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
			}
		}
		return book;
	}

	/**
	 * For bundle imports the archive path, not the extracted file, is kept as the source path that
	 * updateBookFromSource later compares against.
	 */
	private Book insertBook(String bookId, String bookFilename, String zipFilename) {
		Book book = mBookCollection.insertBook(bookId, bookFilename);
		// if the book came from a zip file, use the zip file as the source path
		String sourcePath = (StringUtils.isNotBlank(zipFilename)) ? zipFilename : bookFilename;
		book.setSourcePath(sourcePath);
		return book;
	}

	/**
	 * Reference separators are only sought when isSab is true. Text direction is recomputed for
	 * each added book, so the latest book decides it. Phrase-ending characters depend on that
	 * direction, so they come after it, and only while this book is the collection's only one.
	 */
	private void discoverSettingsWhenAddingBook(String bookFilename, UsxBook usxBook,
												BookSourceType srcType, List<String> lines, Book book) {
		if (getSettings().isSab()) {
			discoverScriptureReferenceSettings(bookFilename, usxBook, srcType, lines);
		}
		discoverTextDirection(usxBook, srcType, lines);
		if (mBookCollection.getBooks().size() == 1) {
			// The base language will be determined from the first book.
			discoverPhraseEndingChars(book, usxBook, srcType, lines);
		}
		discoverWordsOfJesus(book, usxBook, srcType, lines);
	}

	/**
	 * Any difference in modification time, newer or older, copies the new file over the stored
	 * one.
	 */
	private void replaceBookFileIfDateIsDifferent(String bookFilename, Book b) {
		String curBookFilename = CommonReaderFileManager.getFullBookFilename(mBookCollection, b, getDataDir());
		long curDateTime = FileUtils.getFileLastModified(curBookFilename);
		long newDateTime = FileUtils.getFileLastModified(bookFilename);
		if (curDateTime != newDateTime) {
			// it's a different source file for this book so save/replace over the one already in the library
			CommonReaderFileManager.copyFileIntoAppBooksDir(mBookCollection, bookFilename, getDataDir());
		}
	}

	/**
	 * Adds a tab of the given type to an existing book and stores the file against it. Unlike
	 * addBook, no settings are discovered and no listener is called; the quiz and picture-story
	 * checks run for every format other than DOCX and HTML.
	 */
	public void addBookTab(Book book, String bookFilename, String tabType) {
		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
		UsxImportManager usxImport = new UsxImportManager();
		BookSourceType srcType = BookSourceType.getFromFilename(bookFilename);

		List<String> lines = readFileToStringList(bookFilename);

		BookTabs bookTabs = mBookCollection.getBookTabs(book);
		Book bookTab = bookTabs.add(tabType);
		bookTab.setFilename(bookFilename);
		bookTab.setSourcePath(bookFilename);

		// add any book/file specific settings
		switch (srcType) {
			case DOCX:
				bookTab.getFeatures().setBooleanValue("show-chapter-numbers", false);
				break;
			case HTML:
				bookTab.setContentFormat(BookContentFormat.HTML);
				bookTab.getFeatures().setBooleanValue("show-chapter-numbers", false);
				break;
			default:
				if (SfmParser.hasMarkerInUsfmStringList("quiz", lines)) {
					bookTab.setBookType(BookType.QUIZ);
				}

				if (SfmParser.isPictureStoryBook(lines)) {
					bookTab.setBookType(BookType.PICTURE_STORY);
				}
				break;
		}
		// htmlImport is always passed here, so a tab that is neither a bloom book nor an HTML5
		// module has its associated HTML files extracted whatever its format.
		copyBookFilesIntoDataFolder(bookFilename, bookTab, htmlImport, null);
	}

	/**
	 * The name is taken from the language when the collection has none or is the library's first
	 * collection. The id is the upper-cased ISO code made unique across collections: for eng it
	 * tries ENG, then ENG-2, ENG-3, since index is incremented before its first use.
	 */
	private void initBookCollectionFromDblMetadata(DblMetadata metadata) {
		DblLanguage lang = metadata.getLanguage();
		if (lang.hasName() && (!mBookCollection.getName().hasText() || mBookCollection == mLibrary.getFirstBookCollection())) {
			mBookCollection.setName(lang.getName());
		}
		if (lang.hasIso()) {
			String baseId = lang.getIso().toUpperCase();
			String id = baseId;
			int index = 1;
			while (mLibrary.hasBookCollectionWithId(id)) {
				index++;
				id = baseId + "-" + index;
			}
			mBookCollection.setId(id);
		}

		if (metadata.getCopyright().hasFullStatement()) {
			String copyrightText = metadata.getCopyright().getFullStatement().getContent().trim();
			if (StringUtils.isNotBlank(copyrightText)) {
				mBookCollection.getMetadata().addOrModifyItem("copyright-text", copyrightText);
			}
		}

	}

	/**
	 * The book file always goes into the app definition folder first. Bloom books then get their
	 * source folder copied to a bloom subfolder, the archive copied beside it when present, and a
	 * default font; HTML5 modules get their folder emptied and refilled with the source tree;
	 * other books imported with an HTML importer get their associated files extracted.
	 */
	private void copyBookFilesIntoDataFolder(String bookFilename, Book book, HtmlImportManager htmlImport, String zipFilename) {
		// copy book file & folders into data folder
		CommonReaderFileManager.copyBookIntoAppDefDir(mBookCollection, book, getDataDir());
		if (book.isBloomBook()) {
			String srcDir = FileUtils.getParentDirOfFile(bookFilename);
			String bookDir = CommonReaderFileManager.getAppBookDir(mBookCollection, book, getDataDir());
			String destDir = FileUtils.fileSep(bookDir, "bloom");
			copyBloomBookFilesAndFolders(srcDir, destDir);
			if (FileUtils.fileExists(zipFilename)) {
				FileUtils.copy(zipFilename, FileUtils.fileSep(bookDir, FileUtils.filenameWithoutPath(zipFilename)));
			}
			addDefaultBloomFontIfNotAlready();
		} else if (book.isHtml5Module()) {
			String srcDir = FileUtils.getParentDirOfFile(bookFilename);
			String destDir = CommonReaderFileManager.getAppBookDir(mBookCollection, book, getDataDir());
			FileUtils.cleanDirectory(destDir);
			FileUtils.copyFolders(srcDir, destDir);
		} else if (htmlImport != null) {
			htmlImport.extractAssociatedHtmlFiles(mBookCollection, book, book.getSourcePath(), book.getAssociatedHtmlFiles());
		}
	}

	/**
	 * Recursive: the destination is created and emptied at each level, subfolders are copied
	 * before files, and files ending in .bak are left out.
	 */
	public void copyBloomBookFilesAndFolders(String srcDir, String destDir) {
		// copy the bloom folder to this destination directory
		FileUtils.makeDirectories(destDir);
		FileUtils.cleanDirectory(destDir);

		List<String> subFolders = FileUtils.getSubDirectoryList(srcDir);
		for (String subFolder : subFolders) {
			String srcSubDir = FileUtils.fileSep(srcDir, subFolder);
			String destSubDir = FileUtils.fileSep(destDir, subFolder);
			copyBloomBookFilesAndFolders(srcSubDir, destSubDir);
		}
		List<String> filenames = FileUtils.getFilenameList(srcDir);
		for (String filename : filenames) {
			if (includeBloomFile(filename)) {
				String srcFilename = FileUtils.fileSep(srcDir, filename);
				String destFilename = FileUtils.fileSep(destDir, filename);
				FileUtils.copy(srcFilename, destFilename);
			}
		}
	}

	/**
	 * Copies the book's HTML from the bloom subfolder into a freshly emptied psb subfolder and
	 * extracts associated files from the bloom copy; does nothing when that copy is missing.
	 */
	public void convertBloomBookToPictureStoryBook(BookCollection bc, Book book) {
		String bookFilename = FileUtils.fileSep(CommonReaderFileManager.getAppBookDir(bc, book, getDataDir()), "bloom", book.getFilename());
		if (FileUtils.fileExists(bookFilename)) {
			String bookDir = CommonReaderFileManager.getAppBookDir(bc, book, getDataDir());
			String destDir = FileUtils.fileSep(bookDir, "psb");
			FileUtils.makeDirectories(destDir);
			FileUtils.cleanDirectory(destDir);
			FileUtils.copy(bookFilename, FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(bookFilename)));

			HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
			htmlImport.extractAssociatedHtmlFiles(bc, book, bookFilename, book.getAssociatedHtmlFiles());
		}
	}

	private static boolean includeBloomFile(String filename) {
		boolean result = (!(filename.toLowerCase().endsWith(".bak")));
		return result;
	}

	/**
	 * Adds the named font family to the config, copying its files from the settings' font source
	 * folder, only when the config lacks it.
	 */
	private void addDefaultBloomFontIfNotAlready() {
		final String ANDIKA_NEW_BASIC = "Andika New Basic";
		Fonts fonts = getLibrary().getConfig().getFonts();
		if (!fonts.hasFont(ANDIKA_NEW_BASIC)) {
			FontFileManager ffMgr = new FontFileManager(getLibrary(), getSettings());
			FontGroup fontGroup = getSettings().getFontGroups().getFromFamilyName(ANDIKA_NEW_BASIC);
			ffMgr.addFontGroupAndCopyFiles(fonts, fontGroup, getSettings().getFontSourceDir(), ANDIKA_NEW_BASIC);
		}
	}

	/**
	 * Prefers thumbnail.jpg beside the book file, otherwise the first CSS background-image url in
	 * the HTML. For background-image:url('my%20pic.png') it returns the book folder joined with
	 * "my pic.png", as only %20 is decoded. Returns an empty string when neither is found.
	 */
	public static String getDefaultContentsImageFromBloomBook(BookCollection bc, Book book, String dataDir) {
		String imgFilename = "";
		String bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, dataDir);
		if (FileUtils.fileExists(bookFilename)) {
			String bookDir = FileUtils.getParentDirOfFile(bookFilename);
			if (FileUtils.fileExists(FileUtils.fileSep(bookDir, "thumbnail.jpg"))) {
				imgFilename = FileUtils.fileSep(bookDir, "thumbnail.jpg");
			}
			if (StringUtils.isBlank(imgFilename)) {
				String html = FileUtils.readFileToString(bookFilename);
				if (html != null) {
					Pattern pattern = Pattern.compile("background-image:url\\('(.*?)'\\)");
					Matcher m = pattern.matcher(html);
					if (m.find()) {
						imgFilename = FileUtils.fileSep(bookDir, m.group(1));
						imgFilename = imgFilename.replace("%20", " ");
					}
				}
			}
		}
		return imgFilename;
	}
	
	
	/**
	 * Libraries without a data folder use a temporary new-app folder, so imports still have a
	 * place to copy files.
	 */
	private String getDataDir() {
		return (mLibrary.hasDataDir()) ? mLibrary.getDataDir() : FileManager.getTempNewAppFolder();
	}

	/**
	 * Extracted files are appended to the book's list rather than replacing earlier entries.
	 */
	public void addAdditionalHtmlFilesToBook(Book book, String filename) {
		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
		FileInfoList fileList = new FileInfoList();
		htmlImport.extractAssociatedHtmlFiles(mBookCollection, book, filename, fileList);
		book.getAssociatedHtmlFiles().addAll(fileList);
	}

	/**
	 * Runs only while the collection still has the default ':' separator and no extra material, so
	 * values set by hand or by an earlier book are kept. SFM uses the project settings of the
	 * book's folder, guessing the separator from the text when they lack one; USX supplies only
	 * the separator. Blank values never overwrite.
	 */
	private void discoverScriptureReferenceSettings(String bookFilename, UsxBook usxBook,
													BookSourceType srcType, List<String> lines) {
		// Only detect if you haven't already got custom settings applied
		Features features = mBookCollection.getFeatures();
		String currentSep = features.getValue("ref-chapter-verse-separator");
		String currentExtra = features.getValue("ref-extra-material");
		String currentVerseRangeSep = features.getValue("ref-verse-range-separator");
		String currentChapRangeSep = features.getValue("ref-chapter-range-separator");

		if (currentSep.equals(":") && StringUtils.isBlank(currentExtra)) {
			String sep = null;
			String extra = null;
			String verseRangeSep = null;
			String chapterRangeSep = null;
			switch (srcType) {
				case SFM:
					// use the Paratext project settings if there are any
					ParatextProjectSettings projSettings = getParatextProjectSettings(bookFilename);
					sep = projSettings.getValue("ChapterVerseSeparator");
					extra = projSettings.getValue("ReferenceExtraMaterial");
					verseRangeSep = projSettings.getValue("RangeIndicator");
					chapterRangeSep = projSettings.getValue("ChapterRangeSeparator");
					// otherwise try and work out the separator from the text
					if (StringUtils.isBlank(sep)) {
						sep = SfmParser.getChapterVerseSeparator(lines);
					}
					break;
				case USX:
					if (usxBook != null) {
						sep = usxBook.getChapterVerseSeparator();
					}
				default:
					break;
			}
			if (StringUtils.isNotBlank(sep)) {
				features.setValue("ref-chapter-verse-separator", sep);
			}
			if (StringUtils.isNotBlank(verseRangeSep)) {
				features.setValue("ref-verse-range-separator", verseRangeSep);
			}
			if (StringUtils.isNotBlank(chapterRangeSep)) {
				features.setValue("ref-chapter-range-separator", chapterRangeSep);
			}
			if (StringUtils.isNotBlank(extra)) {
				features.setValue("ref-extra-material", extra);
			}
		}
	}

	/**
	 * Overwrites the collection's direction each time it runs, based on the sample text's script.
	 */
	private void discoverTextDirection(UsxBook usxBook, BookSourceType srcType, List<String> lines) {
		String sampleText = getSampleText(usxBook, srcType, lines);
		boolean isRTL = StringUtils.isRtl(sampleText);
		mBookCollection.getStylesInfo().setTextDirection(isRTL ? TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT);
	}

	/**
	 * Checked only for the eight ids listed. For SFM any line containing \wj counts; for USX the
	 * parsed book must use the wj character style. The feature is only ever set to true, never
	 * cleared.
	 */
	private void discoverWordsOfJesus(Book book, UsxBook usxBook, BookSourceType srcType, List<String> lines) {
		boolean foundWordsOfJesusMarker = false;
		String bookId = book.getBookId();
		if (bookId.equals("MAT") || bookId.equals("MRK") || bookId.equals("LUK") || bookId.equals("JHN")
				|| bookId.equals("ACT") || bookId.equals("1CO") || bookId.equals("2CO") || bookId.equals("REV")) {
			switch (srcType) {
				case SFM:
					for (String line : lines) {
						if (line.contains("\\wj")) {
							foundWordsOfJesusMarker = true;
							break;
						}
					}
					break;
				case USX:
					foundWordsOfJesusMarker = (usxBook != null) && (usxBook.hasCharStyle("wj"));
					break;
				default:
					break;
			}
			if (foundWordsOfJesusMarker) {
				book.getFeatures().setBooleanValue("wj-marked", true);
			}
		}
	}

	/**
	 * SFM lines are reformatted with line breaks before a sample is picked. For USX the first
	 * paragraph of the first chapter longer than eight characters is used, or an empty string if
	 * none is. Other formats get a fixed Latin word, which keeps them left-to-right.
	 */
	private String getSampleText(UsxBook usxBook, BookSourceType srcType, List<String> lines) {
		String sampleText = "";
		switch (srcType) {
			case SFM:
				List<String> reformatted = SfmParser.reformatWithLineBreaks(lines, mLibrary.getConfig().getMarkers());
				sampleText = SfmParser.getSampleTextFromFile(reformatted);
				break;
			case USX:
				if (usxBook != null && usxBook.hasChapter()) {
					UsxChapter ch = usxBook.getChapters().get(0);
					for (UsxPara para : ch.getParas()) {
						if (StringUtils.isNotBlank(para.getText()) && para.getText().length() > 8) {
							sampleText = para.getText();
							break;
						}
					}
				}
				break;
			default:
				sampleText = "sample"; // just to get it to not break below
		}
		return sampleText;
	}


	/**
	 * Acts only on right-to-left text whose sample passes isProbablyArabic. Each of two escape
	 * sequences is appended to the library's audio-phrase-end-chars unless already present; the
	 * check lowercases the stored value so either letter case of an existing escape counts, and
	 * repeat runs add no duplicates.
	 */
	private void discoverPhraseEndingChars(Book book, UsxBook usxBook, BookSourceType srcType, List<String> lines) {
		TextDirection direction = mBookCollection.getStylesInfo().getTextDirection();

		if (direction == TextDirection.RIGHT_TO_LEFT) {
			String sampleText = getSampleText(usxBook, srcType, lines);
			if (isProbablyArabic(sampleText)) {
				String phraseEndChars = getLibrary().getConfig().getFeatures().getValue("audio-phrase-end-chars");

				if (!phraseEndChars.toLowerCase().contains("\\u060c")) {
					phraseEndChars = phraseEndChars + " \\u060C";
				}
				if (!phraseEndChars.toLowerCase().contains("\\u061f")) {
					phraseEndChars = phraseEndChars + " \\u061F";
				}
				getLibrary().getConfig().getFeatures().setValue("audio-phrase-end-chars", phraseEndChars);
			}
		}

	}

	/**
	 * Steps by code point, moving two chars past a surrogate pair, and returns true at the first
	 * code point in 0x0600 to 0x06E0 inclusive; an empty string gives false.
	 */
	public static boolean isProbablyArabic(String input) {
		int c;
		for (int i = 0; i < input.length(); i += Character.charCount(c)) {
			c = input.codePointAt(i);
			if (c >= 0x0600 && c <= 0x06E0)
				return true;
		}
		return false;
	}


	/**
	 * Tries B001, B002 and so on, skipping ids used in the collection and ids that have a
	 * <id>.deleted folder under books/<collection id>, so a new book never shares a folder with a
	 * deleted one.
	 */
	private String getNextAvailableBookId() {
		final String BOOK_ID_PREFIX = "B";

		int i = 1;
		String bookId = BOOK_ID_PREFIX + StringUtils.padWithInitialZeros(i, 3);

		// we keep trying successive ids until we get one that isn't in use
		while (mBookCollection.hasBook(bookId) || hasDeletedBookFolder(bookId)) {
			i++;
			bookId = BOOK_ID_PREFIX + StringUtils.padWithInitialZeros(i, 3);
		}

		return bookId;
	}

	private boolean hasDeletedBookFolder(String bookId) {
		String bookFolder = FileUtils.fileSep(getDataDir(), "books", mBookCollection.getId(), bookId + ".deleted");
		return FileUtils.directoryExists(bookFolder);
	}

	/**
	 * Starts at suffix 2: with MAT-2 present it returns MAT-3. Only the collection is checked, not
	 * deleted folders.
	 */
	@NotNull
	private String getNextAvailableBookId(String bookId) {
		int index = 2;
		while (mBookCollection.hasBook(bookId + "-" + index)) {
			index++;
		}
		return bookId + "-" + index;
	}

	/**
	 * Returns true for a collection with no books and stops at the first name the font cannot
	 * display.
	 */
	public static boolean canDisplayBookNamesWithFont(BookCollection bc, Font font) {
		boolean result = true;
		for (Book book : bc.getBooks()) {
			result = FontUtils.canDisplay(font, book.getName());
			if (!result) {
				break;
			}
		}
		return result;
	}

	/**
	 * Looks in the per-folder cache before reading the book-names file; a match on the book id
	 * sets both the abbreviation and the short name, overwriting any earlier names.
	 */
	private void updateBookNamesFromBookNamesXml(Book book, String folder) {
		DblBookNames bookNames = mBookNamesItems.getBookNames(folder);
		if (bookNames == null) {
			bookNames = ParatextDataManager.getBookNamesFromParatextBookNamesFile(folder);
			mBookNamesItems.addItem(folder, bookNames);
		}
		if (bookNames != null) {
			DblBookName bookName = bookNames.getFromCode(book.getBookId());
			if (bookName != null) {
				book.setAbbrevName(bookName.getAbbrev());
				book.setName(bookName.getShortName());
			}
		}
	}

	/**
	 * Parses the app definition after dropping any UTF-8 byte-order mark; I/O errors are printed
	 * and give false. Only a successful parse runs the follow-up steps, which derive an adaptive
	 * icon from the legacy one and add default tab types when either is missing.
	 */
	public static boolean loadConfig(String appDefFilename, AppLibrary library, Settings settings) {
		boolean result = false;
		ConfigParser cfgParser = new ConfigParser();
		cfgParser.setLibrary(library);
		cfgParser.setBuilderProgram(settings.getProgram());
		try {
			InputStream is = new FileInputStream(appDefFilename);
			InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
			try {
				cfgParser.setInputStream(isWithoutBom);
				result = cfgParser.parse();
			} finally {
				is.close();
				isWithoutBom.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (result) {
			// do some house-keeping
			doAfterLoadingConfig(library, settings);
		}
		return result;
	}

	private static void doAfterLoadingConfig(AppLibrary library, Settings settings) {
		if (!library.getConfig().getAdaptiveIcon().isDefined()) {
			ImageManager imgMgr = new ImageManager(library);
			imgMgr.initAdaptiveAndroidIconFromLegacyIcon();
		}

		addDefaultTabTypes(library, settings);
	}

	/**
	 * Creates six tab types with ids T, Q, N, M, V and A, each with a default name and a gallery
	 * icon, only when the config has none; an existing list, even a partial one, is left alone.
	 */
	public static void addDefaultTabTypes(AppLibrary library, Settings settings) {
		TabTypes tabTypes = library.getConfig().getTabTypes();
		if (tabTypes.isEmpty()) {
			TabType tabType = tabTypes.add("T");
			tabType.getName().addOrModify(Translations.DEFAULT, "Text");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_article_black", settings);
			tabType = tabTypes.add("Q");
			tabType.getName().addOrModify(Translations.DEFAULT, "Questions");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_help_outline_black", settings);
			tabType = tabTypes.add("N");
			tabType.getName().addOrModify(Translations.DEFAULT, "Notes");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_info_black", settings);
			tabType = tabTypes.add("M");
			tabType.getName().addOrModify(Translations.DEFAULT, "Music");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_piano_black", settings);
			tabType = tabTypes.add("V");
			tabType.getName().addOrModify(Translations.DEFAULT, "Video");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_movie_black", settings);
			tabType = tabTypes.add("A");
			tabType.getName().addOrModify(Translations.DEFAULT, "Assistant");
			CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_contact_support_black", settings);

			tabTypes.setDefault(true);
		}
	}


	/**
	 * Writes a form the loader can parse into destDir and returns its path, after applying the
	 * collection's and book's find/replace changes. DOCX goes through a temporary USFM file and
	 * also sets the book type, SFM is reformatted with line breaks, and USX is converted. These
	 * give <destDir>/<name>.usfm, while HTML keeps its own file name; unknown types write nothing
	 * but still return the .usfm path.
	 */
	public String processBookFileToGetFormatForApp(BookCollection bc, Book book, String srcFilename, String destDir, ImageManager imgManager) {
		BookSourceType srcType = BookSourceType.getFromFilename(srcFilename);
		String usfmFilename = FileUtils.fileSep(destDir, StringUtils.filenameWithoutPathAndExt(srcFilename)) + ".usfm";
		String outputFilename = usfmFilename;
		switch (srcType) {
			case DOCX:
				// first convert it to a USFM file
				// TODO: This is a bit wasteful because we write the usfm file and then have to parse it again.
				// We might want to do the parsing directly without writing out the usfm in between.
				String tempUsfmFilename = FileUtils.fileSep(destDir, StringUtils.filenameWithoutPathAndExt(srcFilename)) + "-temp.usfm";
				DocxImportManager docxImport = new DocxImportManager(getLibrary(), mBookCollection, book);
				docxImport.convertDocxFileToUsfm(srcFilename, tempUsfmFilename, imgManager);
				// determine the book type present in the .docx file
				book.setBookType(docxImport.getBookType());

				// now apply any find/replace changes
				// and write out to the final directory
				String replFilename = findAndReplaceChanges(bc, book, tempUsfmFilename, destDir);
				FileUtils.copy(replFilename, usfmFilename);
				break;
			case HTML:
				replFilename = findAndReplaceChanges(bc, book, srcFilename, destDir);
				outputFilename = FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(srcFilename));
				FileUtils.copy(replFilename, outputFilename);
				book.setContentFormat(BookContentFormat.HTML);
				break;
			case SFM:
				replFilename = findAndReplaceChanges(bc, book, srcFilename, destDir);
				reformatSfmFileForLineBreaks(replFilename, usfmFilename, getLibrary());
				break;
			case USX:
				replFilename = findAndReplaceChanges(bc, book, srcFilename, destDir);
				UsxImportManager usxImport = new UsxImportManager();
				usxImport.convertUsxFileToUsfm(replFilename, usfmFilename, getLibrary());
				break;
			default:
				// TODO: unsupported format
				break;
		}
		// A type still undefined after conversion becomes the default type.
		if (book.getBookType() == BookType.UNDEFINED) {
			book.setBookType(BookType.DEFAULT);
		}
		return outputFilename;
	}


	/**
	 * Either argument may be null; its changes are then passed on as null.
	 */
	private String findAndReplaceChanges(BookCollection bc, Book book, String srcFilename, String destDir) {
		Changes bcChanges = (bc != null) ? bc.getChanges() : null;
		Changes bookChanges = (book != null) ? book.getChanges() : null;
		return FileManager.findAndReplaceChanges(srcFilename, destDir, getLibrary(), bcChanges, bookChanges);
	}

	private static void reformatSfmFileForLineBreaks(String srcFilename, String destFilename, AppLibrary library) {
		List<String> lines = readFileToStringList(srcFilename);
		List<String> reformatted = SfmParser.reformatWithLineBreaks(lines, library.getConfig().getMarkers());
		FileUtils.writeToFile(reformatted, destFilename);
	}


	/**
	 * Writes the id and two name markers, then for each chapter a page marker, its image and, for
	 * custom motion only, start and end rectangles, followed by each element's string form. A
	 * blank line precedes each page and follows each image block.
	 */
	public void saveStoryBookAsSfm(Book book, String filename) {
		List<String> lines = new ArrayList<>();
		lines.add("\\id " + book.getBookId());
		lines.add("\\toc2 " + book.getName());
		lines.add("\\toc3 " + book.getAbbrevName());

		for (Chapter chapter : book.getChapters()) {
			lines.add("");
			lines.add("\\page " + chapter.getChapterNumberAsString());
			if (chapter.hasImage()) {
				lines.add("\\img " + chapter.getImageFilename());

				if (chapter.hasImageMotion()) {
					ImageMotion motion = chapter.getImageMotion();
					switch (motion.getMotionType()) {
						case CUSTOM:
							if (motion.hasStartRect()) {
								ImageRect rect = motion.getStartRect();
								lines.add("\\imgms " + rect.getAsString());
							}
							if (motion.hasEndRect()) {
								ImageRect rect = motion.getEndRect();
								lines.add("\\imgme " + rect.getAsString());
							}
							break;
						default:
							break;
					}
				}
				lines.add("");
			}
			for (Element el : chapter.getElements()) {
				lines.add(el.getAsString());
			}
		}
		FileUtils.writeToFile(lines, filename);
	}


	/**
	 * Uses the stored image manager, which may be null.
	 */
	public void loadBookIfNotAlready(BookCollection bc, Book book) {
		loadBookIfNotAlreadyWithImgManager(bc, book, mImageManager); // mImageManager can be null
	}

	/**
	 * Does nothing for null or already-loaded books. The given collection becomes mBookCollection,
	 * so later imports on this instance target it. EPUB and HTML are built from associated files,
	 * bloom-player HTML only gets an empty chapter 1, and NONE loads only audio-only books;
	 * anything else is converted into the temp books folder, parsed as SFM and trimmed to its
	 * portions.
	 */
	public void loadBookIfNotAlreadyWithImgManager(BookCollection bc, Book book, ImageManager imgManager) {
		if (book != null && !book.isLoaded()) {
			mBookCollection = bc;
			String filename = CommonReaderFileManager.getFullBookFilename(mBookCollection, book, getDataDir());
			switch (book.getBookSourceType()) {
				case EPUB:
					loadEpubBook(book);
					break;
				case HTML:
					if (book.isUsingBloomPlayer()) {
						book.getOrAddChapter(1);
					} else {
						loadAssociatedFiles(book);
						AudioSource audioSource = null;
						// An HTML book with audio needs an audio source, so one is created when
						// the config has none and the default is passed on.
						if (book.getAssociatedHtmlFiles().hasAudio()) {
							getLibrary().getConfig().getAudioSources().ensureAtLeastOneAudioSource();
							audioSource = getLibrary().getConfig().getAudioSources().getDefault();
						}
						book.assignContentToChapters(audioSource);
					}
					break;
				case NONE:
					if (book.isAudioOnly()) {
						book.loadChaptersForAudioOnlyBook();
					}
					break;
				default:
					if (StringUtils.isNotBlank(filename)) {
						filename = processBookFileToGetFormatForApp(mBookCollection, book, filename, CommonReaderFileManager.getTempBooksDir(), imgManager);
						List<String> strs = readFileToStringList(filename);
						if (strs != null) {
							SfmParser parser = new SfmParser(getLibrary());
							parser.loadBookFromStringList(strs, book);
							removeUnselectedPortions(book);
						}
					}
					break;
			}
		}
	}

	/**
	 * Portion items are separated by commas or spaces. A plain number selects that chapter, with 0
	 * meaning the introduction; any other item becomes a Reference built from the book id, a dot
	 * and the item, so "3:5-10" on MAT gives MAT.3:5-10. Chapters not selected are dropped, and
	 * the introduction is removed unless 0 was given.
	 */
	private void removeUnselectedPortions(Book book) {
		if (book.hasPortions()) {
			// ok, we've got something to do

			// 1. replace ',' with ' '
			String portions = book.getPortions().replace(',', ' ');

			// 2. remove all double-spaces
			portions = StringUtils.removeDoubleSpaces(portions);

			// 3. split into strings on the basis of ' '
			List<String> portionList = StringUtils.split(portions, ' ');

			// 4. Make a new list of chapters, adding each chapter to be included

			boolean includeIntro = false;
			List<Chapter> includedChapters = new ArrayList<>();
			Markers markers = getLibrary().getConfig().getMarkers();

			// 5. For each item:
			for (String portionItem : portionList) {
				if (StringUtils.isPositiveInteger(portionItem)) {
					//    a) if digits only - add as a chapter number to be included
					int chapterNum = StringUtils.getIntFromString(portionItem);
					if (chapterNum == 0) {
						includeIntro = true;
						continue;
					}
					Chapter chapter = book.getChapter(chapterNum);
					if (chapter != null) {
						includedChapters.add(chapter);
					}

				} else {
					//    b) if a full usfm reference - add as a chapter number to be included
					//       and remove all text outside of the verse range

					String refStr = book.getBookId() + "." + portionItem;
					Reference ref = new Reference(refStr);
					// Visits each chapter the reference spans; chapter 0 again selects the
					// introduction.
					for (int c = ref.getChapterNumber(); c <= ref.getToChapter(); c++) {
						if (c == 0) {
							includeIntro = true;
							continue;
						}
						Chapter chapter = book.getChapter(c);
						if (chapter != null) {
							if (ref.hasVerse()) {
								int fromVerse, toVerse;
								// Across chapters, the first chapter starts at the reference's
								// from-verse, the last ends at its to-verse, and chapters between
								// run from verse 1 to the leading number of their last verse, so
								// "14-15" gives 14.
								if (ref.hasChapterRange()) {
									if (c == ref.getChapterNumber()) {
										fromVerse = ref.getFromVerse();
									} else {
										fromVerse = 1;
									}
									if (c == ref.getToChapter()) {
										toVerse = ref.getToVerse();
									} else {
										toVerse = StringUtils.getFirstDigitsAsInt(chapter.getLastVerse());
									}
								} else {
									// just one chapter ie just verse range to remove material
									fromVerse = ref.getFromVerse();
									toVerse = ref.getToVerse();
								}
								//    cc) reduce to just that verse range
								Elements elements = new Elements();
								// A chapter trimmed by an earlier item is restored from its saved
								// elements, keeping the range chosen so far with a b element
								// appended so the new range follows it; a first visit saves the
								// full elements so later items can restore them.
								if (includedChapters.contains(chapter) && chapter.hasSavedElements()) {
									elements = chapter.getElements();
									chapter.setElements(chapter.getSavedElements());
									elements.addElement("b","");
								} else {
									chapter.saveElements();
								}
								chapter.addElementsForVerseRange(elements, markers, fromVerse, toVerse);
								// Keeps a chapter marker at the front so the trimmed chapter still
								// parses as that chapter.
								if (!elements.hasMarker("c")) {
									final String CHAPTER_MARKER = "c";
									Element el = new Element(CHAPTER_MARKER, chapter.getChapterNumber(), "");
									elements.add(0, el);
								}
								chapter.setElements(elements);
							}
							if (!includedChapters.contains(chapter)) {
								includedChapters.add(chapter);
							}
						}
					}
				}
			}

			if (!includeIntro) {
				// remove the book introduction
				book.removeIntroduction();
			}
			// 6. remove other chapters / chapter combinations
			book.setChapters(includedChapters);
		}
	}

	private Elements getElementsFromChapter(Chapter chapter, int fromVerse, int toVerse) {
		return mLibrary.getElementsFromChapter(chapter, fromVerse, toVerse);
	}

	/**
	 * Adds the epub's files to the book's associated files before reading them in, then assigns
	 * content to chapters without an audio source.
	 */
	private void loadEpubBook(Book book) {
		HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
		htmlImport.addEpubFilesForBook(mBookCollection, book);
		loadAssociatedFiles(book);
		book.assignContentToChapters();
	}

	/**
	 * A file name that does not exist as given is resolved into the data folder by its type; files
	 * still missing get no contents. HTML contents go through the app config's find/replace
	 * changes before being stored.
	 */
	private void loadAssociatedFiles(Book book) {
		// once we've got it added to the library, we read in any associated HTML, CSS & JS files
		if (book.hasAssociatedHtmlFiles()) {
			for (FileInfo fi : book.getAssociatedHtmlFiles()) {
				String filename = fi.getFilename();
				if (!FileUtils.fileExists(filename)) {
					switch (fi.getFileType()) {
						case CSS:
							filename = CommonReaderFileManager.getFullCssFilename(mBookCollection, book, filename, getDataDir());
							break;
						case JAVASCRIPT:
							filename = CommonReaderFileManager.getFullJsFilename(mBookCollection, book, filename, getDataDir());
							break;
						case HTML:
							filename = CommonReaderFileManager.getFullBookSourceFilename(mBookCollection, book, filename, getDataDir());
							break;
						default:
							break;
					}
				}
				if (FileUtils.fileExists(filename)) {
					String contents = FileUtils.readFileToString(filename);
					if (fi.getFileType() == FileType.HTML) {
						contents = getLibrary().getAppConfig().getChanges().findAndReplace(contents, 256);
					}
					fi.setContents(contents);
				}
			}
		}
	}

	/**
	 * For unnamed books only: loads the book and takes the first element of its first chapter
	 * whose text, stripped of SFM formatting, has at least three characters. Above 25 characters
	 * it is cut at the last space while that space is past index 10, so "In the beginning God
	 * created the heavens" becomes "In the beginning God"; otherwise the first 24 characters plus
	 * an ellipsis. Trailing punctuation and spaces are then removed.
	 */
	private void findBookNameFromContentIfNotAlready(BookCollection bc, Book book) {
		if (!book.hasName()) {
			loadBookIfNotAlready(bc, book);
			Chapter chapter = book.getFirstChapter();
			if (chapter != null) {
				for (Element el : chapter.getElements()) {
					if (el.hasContent()) {
						String content = el.getContent();
						content = TextWriter.removeAllSfmFormatting(content, TextWriter.createFormattingMatcher());
						if (content.length() >= 3) {
							String name = content;
							while (name.length() > MAX_BOOK_NAME_LENGTH) {
								int spacePos = name.lastIndexOf(' ');
								if (spacePos > 10) {
									name = name.substring(0, spacePos);
								} else {
									// we can't find a space to use to cut off the string
									// so use the first part, then add an ellipsis
									// The '-1' means 1 less than the max, to allow room for the ellipsis
									name = StringUtils.left(content, (MAX_BOOK_NAME_LENGTH - 1)) + "\u2026";
								}
							}
							name = name.replaceAll("\\s*\\p{Punct}+\\s*$", "");
							book.setName(name);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the collection as current, then loads each book and each of its tabs; a null collection
	 * only clears the current one.
	 */
	public void loadAllBooksInCollection(BookCollection bc) {
		setBookCollection(bc);
		if (bc != null) {
			for (Book book : bc.getBooks()) {
				loadBookIfNotAlready(bc, book);
				BookTabs bookTabs = bc.getBookTabs(book);
				if (bookTabs != null) {
					for (Book bookTab : bookTabs) {
						loadBookIfNotAlready(bc, bookTab);
					}
				}
			}
		}
	}

	/**
	 * Loads each collection in turn, leaving the last one as the current collection.
	 */
	public void loadAllBooksInLibrary() {
		for (BookCollection bc : getLibrary().getBookCollections()) {
			loadAllBooksInCollection(bc);
		}
	}


	/**
	 * Returns the book name for chapter 0 or less. Otherwise the previous chapter's last section
	 * heading is the default, replaced by the chapter's first heading when no verse is given, or
	 * by the last heading before that verse's v marker. "//" is removed from headings, and an
	 * unknown chapter yields an empty string.
	 */
	public String getTitleFromReference(BookCollection bc, Reference ref) {
		String result = "";
		Book book = bc.getBook(ref.getBookId());
		if (book != null) {
			loadBookIfNotAlready(bc, book);
			if (ref.getChapterNumber() <= 0) {
				result = book.getName();
			} else {
				Chapter chapter;
				String sectionHeading = "";
				chapter = book.getChapter(ref.getChapterNumber());
				Chapter prevChapter = book.getPreviousChapter(chapter);
				if (prevChapter != null) {
					// get the last section heading in the previous chapter
					// to use it as a default sub title
					for (Element el : prevChapter.getElements()) {
						if (isSectionHeadingMarker(el)) {
							sectionHeading = el.getContent();
							sectionHeading = sectionHeading.replace("//", ""); // remove heading structure
						}
					}
				}

				if (chapter != null) {
					for (Element el : chapter.getElements()) {
						if (isSectionHeadingMarker(el)) {
							sectionHeading = el.getContent();
							sectionHeading = sectionHeading.replace("//", ""); // remove heading structure
							if (!ref.hasFromVerse()) {
								break;
							}
						} else if (el.getMarker().equals("v") && ref.hasFromVerse() && el.getIndex().equals(Integer.toString(ref.getFromVerse()))) {
							break;
						}
					}
					result = sectionHeading;
				}
			}
		}
		return result;
	}

	/**
	 * Only s, s1 and ms count as section headings here.
	 */
	private static boolean isSectionHeadingMarker(Element el) {
		return (el.getMarker().equals("s") || el.getMarker().equals("s1") || el.getMarker().equals("ms"));
	}


	/**
	 * Clears existing timings, then reloads them from the timing file, matched against the
	 * chapter's verse numbers when a chapter is given; a blank resolved path clears the timing
	 * file name instead.
	 */
	public static void loadAudioTimingsForChapter(AppLibrary library, Chapter chapter, AudioInfo audioInfo) {
		if (audioInfo != null && audioInfo.hasTimingFilename()) {
			AudioTimingParser parser = new AudioTimingParser();
			audioInfo.getTimings().clear();
			String filename = CommonReaderFileManager.getFullTimingFilename(audioInfo, library.getDataDir());
			if (StringUtils.isNotBlank(filename)) {
				List<String> strs = FileUtils.readFileToStringList(filename);
				if (strs != null) {
					List<String> verseNumbers = (chapter != null) ? chapter.getVerseNumbers() : null;
					parser.loadTimingsFromStringList(strs, audioInfo, verseNumbers);
				}
			} else {
				// there's no timing file so clear the setting
				audioInfo.setTimingFilename("");
			}
		}
	}

	/**
	 * Reads UTF-8 lines, removing a byte-order mark from the first line and dropping lines that
	 * start with \rem or \sts. Returns null for a blank name or a file that cannot be opened;
	 * lines read before a later I/O error are kept.
	 */
	private static List<String> readFileToStringList(String filename) {
		List<String> strs = null;
		if (StringUtils.isNotBlank(filename)) {
			boolean isFirstLine = true;
			try {
				InputStream is = new FileInputStream(filename);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				strs = new ArrayList<>();
				String line;
				while ((line = reader.readLine()) != null) {
					// Add the line unless it's information we don't want
					if (isFirstLine) {
						line = StringUtils.removeUTF8BOM(line); // if there's a BOM at the start, remove it
						isFirstLine = false;
					}
					if (!line.startsWith("\\rem") && !line.startsWith("\\sts")) {
						strs.add(line);
					}
				}
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strs;
	}

	public static void exportBookToEpub(AppLibrary library, Book book, CommonReaderSettings settings) {
		List<Book> books = new ArrayList<>();
		books.add(book);
		exportBooksToEpub(library, books, settings);
	}

	/**
	 * Writes one epub per book and opens the output folder once, after the first book.
	 */
	public static void exportBooksToEpub(AppLibrary library, List<Book> books, CommonReaderSettings settings) {
		EpubFileWriter epub = new EpubFileWriter(library, settings);
		String destDir = epub.getOutputDir();
		boolean folderOpen = false;
		for (Book book : books) {
			epub.writeEpubDocumentForBook(book);
			if (!folderOpen) {
				FileUtils.viewFolder(destDir); // only open the containing folder once
				folderOpen = true;
			}
		}
	}

	/**
	 * Builds a temp folder named after the app package holding books.xml and a books folder with
	 * each book's stored file, then zips both into the target file; this is the layout
	 * importBookCollection reads back. Zip errors are printed, not thrown.
	 */
	public void exportBookCollection(BookCollection bc, String filename) {
		String zipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip");
		String tempDir = FileUtils.fileSep(zipDir, getLibrary().getPackageName());
		FileUtils.makeDirectories(tempDir);
		FileUtils.cleanDirectory(tempDir);
		String booksFilename = FileUtils.fileSep(tempDir, "books.xml");

		// write out the books.xml file - use it as the control file
		CommonReaderAppWriter writer = new CommonReaderAppWriter(getLibrary(), getSettings());
		writer.writeBookCollectionXml(bc, booksFilename);

		// create the books sub-folder
		String booksDir = FileUtils.fileSep(tempDir, "books");
		FileUtils.makeDirectories(booksDir);
		// copy all the book files there
		for (Book book : bc.getBooks()) {
			String bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getDataDir());
			String destFilename = FileUtils.fileSep(booksDir, FileUtils.filenameWithoutPath(bookFilename));
			FileUtils.copy(bookFilename, destFilename);
		}

		// zip that up
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(filename);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

			ZipUtils.zipFile(booksFilename, zipOutputStream);
			ZipUtils.zipFolder(booksDir, zipOutputStream);
			// close the ZipOutputStream
			zipOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unzips, loads books.xml as configuration into the library, and copies the books folder into
	 * the data folder of the library's last collection, taken as the imported one. Returns null
	 * when unzipping, the control file, parsing or the books folder fails or is missing.
	 */
	public BookCollection importBookCollection(String bcFilename) {
		BookCollection bc = null;
		String unzipDir = getUnzipDir(bcFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(bcFilename, unzipDir);
		if (unzipped) {
			String booksXmlFilename = FileUtils.fileSep(unzipDir, "books.xml");
			if (FileUtils.fileExists(booksXmlFilename)) {
				// configure the app from the control file
				if (loadConfig(booksXmlFilename, getLibrary(), getSettings())) {
					// copy all the book files to the app's books folder (in data folder)
					String booksDir = FileUtils.fileSep(unzipDir, "books");
					if (FileUtils.directoryExists(booksDir)) {
						List<String> bookFilenames = FileUtils.getFilenameList(booksDir);

						bc = getLibrary().getBookCollections().get(getLibrary().getBookCollections().size()-1);

						for (String bookFilename : bookFilenames) {
							String srcFilename = FileUtils.fileSep(booksDir, bookFilename);
							CommonReaderFileManager.copyFileIntoAppBooksDir(bc, srcFilename, getDataDir());
						}

						getLibrary().setModified(true);
					}
				}
			}
		}
		return bc;
	}

	/**
	 * Keyed by the book's directory, so books from one folder share a single read until the next
	 * addBooksToLibrary(List) clears the cache.
	 */
	private ParatextProjectSettings getParatextProjectSettings(String bookFilename) {
		String bookDir = FileUtils.filePath(bookFilename);
		ParatextProjectSettings projSettings = mParatextSettings.get(bookDir);
		if (projSettings == null) {
			projSettings = ParatextDataManager.readParatextProjectSettings(bookDir);
			mParatextSettings.put(bookDir, projSettings);
		}
		return projSettings;
	}

	/**
	 * Sorts with a collator for the book's language code, falling back to the collection's when
	 * the book has none.
	 */
	public static SongItems getSortedSongItemsByTitle(BookCollection bc, Book book) {
		SongItems items = book.getSongItems(true);
		String lang = book.getStylesInfo().hasLanguageCode() ? book.getStylesInfo().getLanguageCode() : bc.getStylesInfo().getLanguageCode();
		WritingSystem ws = new WritingSystem(lang);
		SongItemCompare comp = new CollatorSongItemCompare(ws);
		items.sort(comp);
		return items;
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	public void setImageManager(ImageManager imgManager) {
		mImageManager = imgManager;
	}

	/**
	 * Replaces rather than merges any versification the collection already has, and returns the
	 * parsed one.
	 */
	public static Versification addVersificationToBookCollection(BookCollection bc, String vrsFilename) {
		List<String> lines = FileUtils.readFileToStringList(vrsFilename);
		Versification versification = new Versification();
		VersificationParser parser = new VersificationParser(versification);
		parser.parse(lines);
		bc.clearVersification();
		bc.addVersification(versification);
		return versification;
	}

	/**
	 * Acts only when the source is newer than the stored copy, and appends each copied file's name
	 * to updatedFiles. For bloom archives the stored copy is the archive in the book folder, and
	 * the bloom and psb folders are rebuilt from a fresh unzip. When the file names differ nothing
	 * is copied, yet the book is still cleared for reload and the library marked modified.
	 */
	public void updateBookFromSource(BookCollection bc, Book book, List<String> updatedFiles) {
		String srcFilename = book.getSourcePath();
		if (StringUtils.isNotBlank(srcFilename)) {
			String bookFilename;
			String bookDir;
			boolean isBloomd = false;
			String ext = FileUtils.getFilenameExt(srcFilename);
			if (book.isBloomBook() && (ext.equalsIgnoreCase("bloompub") || ext.equalsIgnoreCase("bloomd"))) {
				bookDir = CommonReaderFileManager.getAppBookDir(bc, book, getLibrary().getDataDir());
				bookFilename = FileUtils.fileSep(bookDir, FileUtils.filenameWithoutPath(srcFilename));
				isBloomd = true;
			} else {
				bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getLibrary().getDataDir());
				bookDir = FileUtils.getParentDirOfFile(bookFilename);
			}
			long sourceModified = FileUtils.getFileLastModified(srcFilename);
			long bookModified = FileUtils.getFileLastModified(bookFilename);
			if (sourceModified > bookModified) {
				String sourceFilenameWithoutPath = FileUtils.filenameWithoutPath(srcFilename);
				String bookFilenameWithoutPath = FileUtils.filenameWithoutPath(bookFilename);
				if (sourceFilenameWithoutPath.equalsIgnoreCase(bookFilenameWithoutPath)) {
					FileUtils.copy(srcFilename, bookFilename);
					updatedFiles.add(bookFilenameWithoutPath);
					if (isBloomd) {
						// now do the process that takes place normally when adding a bloom file
						FileUtils.deleteFolder(FileUtils.fileSep(bookDir, "bloom"));
						FileUtils.deleteFolder(FileUtils.fileSep(bookDir, "psb"));
						String unzipDir = unzipBloomBookToTempFolder(srcFilename);
						if (StringUtils.isNotBlank(unzipDir)) {
							copyBloomBookFilesAndFolders(unzipDir, FileUtils.fileSep(bookDir, "bloom"));
							if (book.isStoryBook()) {
								convertBloomBookToPictureStoryBook(bc, book);
							}
						}
					}
				}
				book.clearForReload();
				getLibrary().setModified();
			}
		}
	}

	/**
	 * Lists at most 12 file names: with 15 updated it shows 12 and then "and 3 more." An empty
	 * list shows a no-updates message instead.
	 */
	public void showUpdatedBookFilesMessage(Component parent, List<String> updatedFiles) {
		String msg;
		final int MAX_MESSAGE_LINES = 12;
		if (!updatedFiles.isEmpty()) {
			int lineCount = 0;
			msg = getString("Book_Collection_Update_From_Source_Files_Updated");
			for (String filename : updatedFiles) {
				if (lineCount < MAX_MESSAGE_LINES) {
					msg = msg + "\n    " + filename;
					lineCount++;
				} else {
					int moreCount = updatedFiles.size() - lineCount;
					msg = msg + "\n    and " + moreCount + " more.";
					break;
				}
			}
		} else {
			msg = getString("Book_Collection_Update_From_Source_No_Files_Updated");
		}
		JOptionPane.showMessageDialog(parent, msg, getSettings().getProgramName(), JOptionPane.INFORMATION_MESSAGE);
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
