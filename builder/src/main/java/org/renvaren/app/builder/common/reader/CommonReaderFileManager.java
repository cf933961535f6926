/*
 * Works out where a reader app's data files sit on disk and runs the file and tool-check tasks
 * built on those paths. All members are static and keep no state of their own beyond the
 * folder-name constants. Path helpers join the app data folder (from getDataDir) with these
 * constants, and lookup methods try candidate folders in a fixed order, keeping the first file
 * that exists. Copy, mark-for-deletion and delete methods reuse the same folder layout, so a
 * change to one path helper affects every caller. The rest builds and runs a script that reports
 * the aeneas, Dido, eSpeak and Python setup, probing Python by running it.
 */
package org.renvaren.app.builder.common.reader;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.reader.espeak.EspeakVoicesWriter;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsParser;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;

/**
 * Extends FileManager for getDataDir, getFullFilename, getIllustrationsFolder,
 * getTempAppBuilderDir and the mark-for-deletion helpers that the methods below depend on.
 */
public class CommonReaderFileManager extends FileManager {

	/**
	 * Folder names used under the app data folder and the temp folder; the css and js names are
	 * also looked for under per-book and per-collection folders.
	 */
	public static final String FOLDER_BOOKS = "books";
	public static final String FOLDER_TIMINGS = "timings";
	public static final String FOLDER_CONTENTS = "contents";
	public static final String FOLDER_CSS = "css";
	public static final String FOLDER_JS = "js";

	public static String getDataContentsDir(AppLibrary library) {
		return FileUtils.fileSep(getDataDir(library), CommonReaderFileManager.FOLDER_CONTENTS);
	}

	public static String getDataContentsImagesDir(AppLibrary library) {
		return FileUtils.fileSep(getDataDir(library), CommonReaderFileManager.FOLDER_CONTENTS, "images");
	}

	public static String getDataContentsAudioDir(AppLibrary library) {
		return FileUtils.fileSep(getDataDir(library), CommonReaderFileManager.FOLDER_CONTENTS, "audio");
	}

	/**
	 * Radio images sit under the data folder's images/radio, not under the contents folder like
	 * the other contents paths.
	 */
	public static String getDataRadioImagesDir(AppLibrary library) {
		return FileUtils.fileSep(getDataDir(library), "images", "radio");
	}

	/**
	 * Tries candidates in order, each only while the current result does not exist: the name as
	 * given, the contents images folder, the book illustration lookup, then for Bloom books the
	 * folder of the book's own file and its images subfolder. Most steps resolve the name
	 * case-insensitively. If nothing matches, the value left from the illustration lookup is
	 * returned, which can be null, so callers must still check existence.
	 */
	public static String getFullContentsImageFilename(String filename, AppLibrary library, BookCollection bc, Book book) {
		String result = FileUtils.resolveCaseInsensitiveFilename(filename);
		if (!FileUtils.fileExists(result)) {
			String imagesDir = getDataContentsImagesDir(library);
			result = FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(imagesDir, filename));
		}
		if (!FileUtils.fileExists(result)) {
			result = getFullIllustrationFilename(filename, bc, book, getDataDir(library));
		}
		if (!FileUtils.fileExists(result) && (book != null) && book.isBloomBook()) {
			String bookFilename = getFullBookFilename(bc, book, getDataDir(library));
			if (FileUtils.fileExists(bookFilename)) {
				String bookHtmlDir = FileUtils.getParentDirOfFile(bookFilename);
				String imgFilename = FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(bookHtmlDir, filename));
				if (FileUtils.fileExists(imgFilename)) {
					result = imgFilename;
				} else {
					imgFilename = FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(bookHtmlDir, "images", filename));
					if (FileUtils.fileExists(imgFilename)) {
						result = imgFilename;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the image lookup, no case-insensitive resolution is done, and when neither path
	 * exists the original filename is returned unchanged.
	 */
	public static String getFullContentsAudioFilename(String filename, AppLibrary library) {
		String result = filename;
		if (!FileUtils.fileExists(result)) {
			String audioDir = getDataContentsAudioDir(library);
			String audioFilename = FileUtils.fileSep(audioDir, filename);
			if (FileUtils.fileExists(audioFilename)) {
				result = audioFilename;
			}
		}
		return result;
	}

	/**
	 * Looks in the timings folder first and then the audio folder; a blank result means the timing
	 * file was found in neither.
	 */
	public static String getFullTimingFilename(AudioInfo audio, String dataDir) {
		String filename = getFullFilename(audio.getTimingFilename(), dataDir, CommonReaderFileManager.FOLDER_TIMINGS);
		if (StringUtils.isBlank(filename)) {
			filename = getFullFilename(audio.getTimingFilename(), dataDir, "audio");
		}
		return filename;
	}

	public static String getDataAudioTimingsDir(AppDefinition app) {
		return FileUtils.fileSep(CommonReaderFileManager.getDataDir(app), CommonReaderFileManager.FOLDER_TIMINGS);
	}

	/**
	 * The book must not be null here because its filename is read before the null-tolerant lookup
	 * runs.
	 */
	public static String getFullBookFilename(BookCollection bc, Book book, String dataDir) {
		return getFullBookSourceFilename(bc, book, book.getFilename(), dataDir);
	}

	/**
	 * Search order: the book's own folder under books/<collection id>, then for Bloom books the
	 * psb and bloom subfolders of that book folder, then the collection folder, then the top books
	 * folder. Each later step runs only while the result is blank, so the first hit wins. A null
	 * book gives "", and a null collection skips straight to the top books folder.
	 */
	public static String getFullBookSourceFilename(BookCollection bc, Book book, String bkFilename, String dataDir) {
		String filename = "";
		if (book != null) {
			String booksDir = FileUtils.fileSep(dataDir, CommonReaderFileManager.FOLDER_BOOKS);
			if (bc != null) {
				filename = getFullFilename(bkFilename, FileUtils.fileSep(booksDir, bc.getId()), book.getBookId());
			}
			// if not found look in Bloom or Storybuilder directory
			if (StringUtils.isBlank(filename) && (bc != null) && book.isBloomBook()) {
				String bookDir = getBookSpecificDataFolder(bc, book, dataDir);
				// The psb copy is preferred over the bloom copy, but only for Bloom books not
				// shown with the Bloom player.
				if (!book.isUsingBloomPlayer() && FileUtils.fileExists(FileUtils.fileSep(bookDir, "psb", bkFilename))) {
					filename = FileUtils.fileSep(bookDir, "psb", bkFilename);
				}
				if (StringUtils.isBlank(filename) && FileUtils.fileExists(FileUtils.fileSep(bookDir, "bloom", bkFilename))) {
					filename = FileUtils.fileSep(bookDir, "bloom", bkFilename);
				}
			}
			// if not found look in collection directory
			if (StringUtils.isBlank(filename) && (bc != null)) {
				filename = getFullFilename(bkFilename, booksDir, bc.getId());
			}
			// if not found look in books directory
			if (StringUtils.isBlank(filename)) {
				filename = getFullFilename(bkFilename, dataDir, CommonReaderFileManager.FOLDER_BOOKS);
			}
		}
		return filename;
	}

	/**
	 * Gives books/<collection id>/<book id> with no psb or bloom subfolder; both arguments must be
	 * non-null.
	 */
	public static String getBookSpecificDataFolder(BookCollection bc, Book book, String dataDir) {
		return FileUtils.fileSep(dataDir, CommonReaderFileManager.FOLDER_BOOKS, bc.getId(), book.getBookId());
	}

	/**
	 * Returns null when the name is blank or no candidate exists; isFound keeps later steps from
	 * overwriting an earlier hit.
	 */
	public static String getFullIllustrationFilename(String filename, BookCollection bc, Book book, String dataDir) {
		String result = null;
		boolean isFound = false;
		if (StringUtils.isNotBlank(filename)) {
			// look in book specific image folder
			String bookImagesFolder = getFullPathForBookImagesFolder(bc, book, dataDir);
			String imgFilename =  FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(bookImagesFolder, filename));
			if (FileUtils.fileExists(imgFilename)) {
				result = imgFilename;
				isFound = true;
			}
			// look for the image filename without its book prefix
			if (!isFound) {
				String prefix = AppLibrary.getImageFilenamePrefix(bc, book);
				// The prefix match ignores case: with a prefix "ab_" the name "AB_pic.png" is
				// retried as "pic.png" in the same folder.
				if (StringUtils.isNotBlank(prefix) && filename.regionMatches(true, 0, prefix, 0, prefix.length())) {
					String filenameWithoutPrefix = filename.substring(prefix.length());
					imgFilename =  FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(bookImagesFolder, filenameWithoutPrefix));
					if (FileUtils.fileExists(imgFilename)) {
						result = imgFilename;
						isFound = true;
					}
				}
			}
			// look in app level images directory
			if (!isFound) {
				// The app-level folder is searched with the full name, prefix included.
				String illusFolder = getIllustrationsFolder(dataDir);
				imgFilename =  FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(illusFolder, filename));
				if (FileUtils.fileExists(imgFilename)) {
					result = imgFilename;
				}
			}
		}
		return result;
	}

	public static boolean isStoryImageMissing(String imageFilename, BookCollection bc, Book book, AppLibrary library) {
		// A blank image name never counts as missing; otherwise missing means the illustration
		// lookup found no file.
		return StringUtils.isNotBlank(imageFilename) && StringUtils.isBlank(getFullIllustrationFilename(imageFilename, bc, book, library.getDataDir()));
	}

	/**
	 * Walks collections, then their books, then chapter configs in list order and returns the
	 * first story book with a missing chapter image, or null when none is missing.
	 */
	public static Book findFirstStoryBookWithMissingImage(AppLibrary library) {
		for (BookCollection bc : library.getBookCollections()) {
			for (Book book : bc.getBooks()) {
				if (book.isStoryBook()) {
					for (ChapterConfig chapterConfig : book.getChapterConfigs()) {
						if (isStoryImageMissing(chapterConfig.getImageFilename(), bc, book, library)) {
							return book;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the bare file name is used, and only the app-level illustrations folder is checked,
	 * ignoring case.
	 */
	public static boolean isImageInAppLevelIllustrationsFolder(String filename, String dataDir) {
		String illusFolder = getIllustrationsFolder(dataDir);
		String imgFilename =  FileUtils.fileSep(illusFolder, FileUtils.filenameWithoutPath(filename));
		return FileUtils.fileExistsCaseInsensitive(imgFilename).exists;
	}

	/**
	 * Joins the data folder with the relative book folder path computed below.
	 */
	public static String getFullPathForBookFolder(BookCollection bc, Book book, String dataDir) {
		String relPath = getRelativePathForBookFolder(bc, book);
		return FileUtils.fileSep(dataDir, relPath);
	}

	/**
	 * Builds books/<collection id>/<book id>, adding psb for Bloom story books and bloom for other
	 * Bloom books; for collection C1 and Bloom story book B1 this gives books/C1/B1/psb. Returns
	 * null when either argument is null, and the images, js and css helpers pass that null on.
	 */
	public static String getRelativePathForBookFolder(BookCollection bc, Book book) {
		String folder = null;
		if (bc != null && book != null) {
			folder = FileUtils.fileSep(CommonReaderFileManager.FOLDER_BOOKS, bc.getId(), book.getBookId());
			if (book.isBloomBook()) {
				if (book.isStoryBook()) {
					folder = FileUtils.fileSep(folder, "psb");
				} else {
					folder = FileUtils.fileSep(folder, "bloom");
				}
			}
		}
		return folder;
	}

	public static String getRelativePathForBookImagesFolder(BookCollection bc, Book book) {
		String folder = getRelativePathForBookFolder(bc, book);
		return (folder != null) ? FileUtils.fileSep(folder, "images") : null;
	}

	public static String getFullPathForBookImagesFolder(BookCollection bc, Book book, String dataDir) {
		String relPath = getRelativePathForBookImagesFolder(bc, book);
		return FileUtils.fileSep(dataDir, relPath);
	}

	public static String getRelativePathForBookJsFolder(BookCollection bc, Book book) {
		String folder = getRelativePathForBookFolder(bc, book);
		return (folder != null) ? FileUtils.fileSep(folder, "js") : null;
	}

	public static String getFullPathForBookJsFolder(BookCollection bc, Book book, String dataDir) {
		String relPath = getRelativePathForBookJsFolder(bc, book);
		return FileUtils.fileSep(dataDir, relPath);
	}

	public static String getRelativePathForBookCssFolder(BookCollection bc, Book book) {
		String folder = getRelativePathForBookFolder(bc, book);
		return (folder != null) ? FileUtils.fileSep(folder, "css") : null;
	}

	public static String getFullPathForBookCssFolder(BookCollection bc, Book book, String dataDir) {
		String relPath = getRelativePathForBookCssFolder(bc, book);
		return FileUtils.fileSep(dataDir, relPath);
	}

	/**
	 * Looks for the CSS file in the css subfolder of, in order, the book folder, the book's psb
	 * folder for Bloom books, the collection folder and the top books folder. A non-null
	 * collection needs a non-null book because the book id is read.
	 */
	public static String getFullCssFilename(BookCollection bc, Book book, String cssFilename, String dataDir) {
		String filename = "";
		String booksDir = FileUtils.fileSep(dataDir, CommonReaderFileManager.FOLDER_BOOKS);
		if (bc != null) {
			filename = getFullFilename(cssFilename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId()), CommonReaderFileManager.FOLDER_CSS);
		}
		if (StringUtils.isBlank(filename) && (bc != null) && book.isBloomBook()) {
			filename = getFullFilename(cssFilename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId(), "psb"), CommonReaderFileManager.FOLDER_CSS);
		}
		if (StringUtils.isBlank(filename) && (bc != null)) {
			filename = getFullFilename(cssFilename, FileUtils.fileSep(booksDir, bc.getId()), CommonReaderFileManager.FOLDER_CSS);
		}
		if (StringUtils.isBlank(filename)) {
			filename = getFullFilename(cssFilename, booksDir, CommonReaderFileManager.FOLDER_CSS);
		}
		return filename;
	}

	/**
	 * Same search order as the CSS lookup, using the js subfolder instead.
	 */
	public static String getFullJsFilename(BookCollection bc, Book book, String jsFilename, String dataDir) {
		String filename = "";
		String booksDir = FileUtils.fileSep(dataDir, CommonReaderFileManager.FOLDER_BOOKS);
		if (bc != null) {
			filename = getFullFilename(jsFilename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId()), CommonReaderFileManager.FOLDER_JS);
		}
		if (StringUtils.isBlank(filename) && (bc != null) && book.isBloomBook()) {
			filename = getFullFilename(jsFilename, FileUtils.fileSep(booksDir, bc.getId(), book.getBookId(), "psb"), CommonReaderFileManager.FOLDER_JS);
		}
		if (StringUtils.isBlank(filename) && (bc != null)) {
			filename = getFullFilename(jsFilename, FileUtils.fileSep(booksDir, bc.getId()), CommonReaderFileManager.FOLDER_JS);
		}
		if (StringUtils.isBlank(filename)) {
			filename = getFullFilename(jsFilename, booksDir, CommonReaderFileManager.FOLDER_JS);
		}
		return filename;
	}

	/**
	 * HTML and DOCX books are copied into their own book-id folder, with a bloom subfolder for
	 * Bloom books; other source types go straight into the collection folder.
	 */
	public static void copyBookIntoAppDefDir(BookCollection bc, Book book, String dataDir) {
		String bookDir = null;
		if (book.getBookSourceType() == BookSourceType.HTML || book.getBookSourceType() == BookSourceType.DOCX) {
			bookDir = book.getBookId();
			if (book.isBloomBook()) {
				bookDir = FileUtils.fileSep(bookDir, "bloom");
			}
		}
		copyFileIntoAppBooksDir(bc, book.getFilename(), dataDir, bookDir);
		// store the filename without the path
		String filename = FileUtils.filenameWithoutPath(book.getFilename());
		book.setFilename(filename);
	}
	
	public static void copyFileIntoAppBooksDir(BookCollection bc, String srcFilename, String dataDir) {
		copyFileIntoAppBooksDir(bc, srcFilename, dataDir, null);
	}

	/**
	 * Creates the destination folders before copying and keeps the source file's name.
	 */
	public static void copyFileIntoAppBooksDir(BookCollection bc, String srcFilename, String dataDir, String bookDir) {
		String destDir = getAppBookDir(bc, dataDir, bookDir);
		FileUtils.makeDirectories(destDir);
		String filename = FileUtils.filenameWithoutPath(srcFilename);
		String destFilename = FileUtils.fileSep(destDir, filename);
		FileUtils.copy(srcFilename, destFilename);
	}

	/**
	 * HTML and DOCX books map to books/<collection id>/<book id>; other types map to the
	 * collection folder itself.
	 */
	public static String getAppBookDir(BookCollection bc, Book book, String dataDir) {
		String bookDir = null;
		if (book.getBookSourceType() == BookSourceType.HTML || book.getBookSourceType() == BookSourceType.DOCX) {
			bookDir = book.getBookId();
		}
		return getAppBookDir(bc, dataDir, bookDir);
	}

	public static String getAppBookDir(BookCollection bc, String dataDir, String bookDir) {
		String booksDir = FileUtils.fileSep(dataDir, CommonReaderFileManager.FOLDER_BOOKS);
		String destDir;
		// A blank book folder means the file belongs directly in the collection folder.
		if (StringUtils.isNotBlank(bookDir)) {
			destDir = FileUtils.fileSep(booksDir, bc.getId(), bookDir);
		} else {
			destDir = FileUtils.fileSep(booksDir, bc.getId());
		}
		return destDir;
	}

	/**
	 * Renames books/<old id> to the new id when that folder exists; nothing happens if it is
	 * missing.
	 */
	public static void changeBookCollectionFolder(AppLibrary mLibrary, String oldId, String newId) {
		String booksDir = FileUtils.fileSep(getDataDir(mLibrary), CommonReaderFileManager.FOLDER_BOOKS);
		String oldDir = FileUtils.fileSep(booksDir, oldId);
		if (FileUtils.directoryExists(oldDir)) {
			FileUtils.renameDirectory(oldDir, newId);
		}
	}

	/**
	 * Ordinary books have their book file and every file in their images, js and css folders
	 * marked one by one. Bloom books and HTML5 modules instead have their whole book-specific
	 * folder marked. Nothing is marked when the book or collection is null.
	 */
	public static void markBookForDeletion(AppLibrary library, BookCollection bc, Book book) {
		if (book != null && bc != null) {
			if (!book.isBloomBook() && !book.isHtml5Module()) {
				String bookFilename = getFullBookFilename(bc, book, getDataDir(library));
				markFileForDeletion(bookFilename);
				String imgDir = getFullPathForBookImagesFolder(bc, book, getDataDir(library));
				markAllFilesInFolderForDeletion(imgDir);
				String jsDir = getFullPathForBookJsFolder(bc, book, getDataDir(library));
				markAllFilesInFolderForDeletion(jsDir);
				String cssDir = getFullPathForBookCssFolder(bc, book, getDataDir(library));
				markAllFilesInFolderForDeletion(cssDir);
			} else {
				String bookDir = getBookSpecificDataFolder(bc, book, getDataDir(library));
				markFolderForDeletion(bookDir);
			}
		}
	}

	/**
	 * Deletes the book file first, then empties and removes the book folder, which for Bloom books
	 * is the psb or bloom subfolder.
	 */
	public static void deleteBookFiles(AppLibrary library, BookCollection bc, Book book) {
		String bookFilename = getFullBookFilename(bc, book, getDataDir(library));
		FileUtils.deleteFile(bookFilename);
		String bookFolder = getFullPathForBookFolder(bc, book, getDataDir(library));
		FileUtils.cleanDirectory(bookFolder);
		FileUtils.deleteFile(bookFolder);
	}

	/**
	 * The temp folders reuse the same folder names as the app data folder.
	 */
	public static String getTempBooksDir() {
		return FileUtils.fileSep(getTempAppBuilderDir(), CommonReaderFileManager.FOLDER_BOOKS);
	}

	public static String getTempTimingDir() {
		return FileUtils.fileSep(getTempAppBuilderDir(), CommonReaderFileManager.FOLDER_TIMINGS);
	}

	public static String getTempContentsDir() {
		return FileUtils.fileSep(getTempAppBuilderDir(), CommonReaderFileManager.FOLDER_CONTENTS);
	}

	/**
	 * A missing file leaves the passed Contents unchanged, and an IOException is only printed, so
	 * callers get no error signal.
	 */
	public static void loadContentsFromFile(String contentsFilename, Contents contents) {
		if (FileUtils.fileExists(contentsFilename)) {
			try {
				InputStream is;
				is = new FileInputStream(contentsFilename);
				// The UTF-8 byte order mark is dropped before parsing so it is not read as
				// content.
				InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
				ContentsParser contentsParser = new ContentsParser();
				contentsParser.setContents(contents);
				try {
					contentsParser.setInputStream(isWithoutBom);
					contentsParser.parse();
				} finally {
					is.close();
					isWithoutBom.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void generateEspeakVoicesJson(String cliFolder) {
		EspeakVoicesWriter.writeVoicesJson(cliFolder);
	}

	/**
	 * Writes a platform script into the temp folder and runs it in a dialog that shows its output.
	 * The script has an aeneas CLI section if that executable exists and a Dido section if that
	 * one exists. The Python section is added only when neither exists.
	 */
	public static void checkAeneasInstallation(Window window, String aeneasDir, Settings settings) {
		String tempDir = FileUtils.getTempDir();
		File dir = new File(tempDir);
		ScriptWriter s = AppWriter.createScriptWriter();
		String scriptFilename = OsUtils.getScriptName("check-aeneas");
		String fullScriptFilename = FileUtils.fileSep(tempDir, scriptFilename);
		String aeneasCliPath = StringUtils.isNotBlank(aeneasDir) ? FileUtils.fileSep(aeneasDir, OsUtils.getExecutableName("aeneas-cli")) : "";
		boolean hasAeneasCli = FileUtils.fileExists(aeneasCliPath);
		String didoDir = settings.getDefaultFolder("dido");
		String didoCliPath = StringUtils.isNotBlank(didoDir) ? FileUtils.fileSep(didoDir, OsUtils.getExecutableName("dido")) : "";
		boolean hasDidoCli = FileUtils.fileExists(didoCliPath);

		s.beginScript();
		s.add(s.hideCommands());
		// The ffmpeg folder is appended to PATH in the script so the checked tools can find
		// ffmpeg.
		String ffmpegPath = FileUtils.getParentDirOfFile(settings.getBuildEnv().getFfmpegCommandPath("ffmpeg"));
		s.add(s.appendEnvironment("PATH", s.quote(ffmpegPath)));
		s.addBlankMessage();
		s.addMessage("Checking aeneas installation...");
		s.addBlankMessage();
		if (hasAeneasCli) {
			String espeakCliPath;
			String espeakDataPath;
			String aeneasCliBinDir = FileUtils.getParentDirOfFile(aeneasCliPath);
			// Except on Linux, the espeak-ng binary and its data folder are expected beside
			// aeneas-cli; on Linux the system espeak is used from PATH and no data path is set.
			if (!OsUtils.isLinux()) {
				espeakCliPath = FileUtils.fileSep(aeneasCliBinDir, "espeak-ng");
				espeakDataPath = FileUtils.fileSep(aeneasCliBinDir, "espeak-ng-data");
			} else {
				espeakCliPath = "espeak";
				espeakDataPath = "";
			}
			s.addMessage("Aeneas CLI : " + aeneasCliPath);
			s.addMessage("eSpeak     : " + espeakCliPath);

			// On macOS the CLI's own folder is put on the library path so shared libraries beside
			// it can be loaded.
			if (OsUtils.isMac()) {
				s.add(s.setEnvironment("DYLD_LIBRARY_PATH", aeneasCliBinDir));
			}
			if (StringUtils.isNotBlank(espeakDataPath)) {
				s.add(s.setEnvironment("ESPEAK_DATA_PATH", espeakDataPath));
			}

			// Command echo is turned on only around the version calls so the user sees what ran,
			// then turned off again.
			s.add(s.showCommands());
			s.add(StringUtils.quoteString(aeneasCliPath) + " --version");
			s.add(StringUtils.quoteString(espeakCliPath) + " --version");

			s.add(s.hideCommands());
			s.addBlankMessage();
		}

		if (hasDidoCli) {
			String didoCliBinDir = FileUtils.getParentDirOfFile(didoCliPath);
			String espeakCliPath;
			String espeakDataPath;
			// For Dido on Linux the system espeak-ng is used, while other platforms use the copy
			// beside the Dido executable.
			if (OsUtils.isLinux()) {
				espeakCliPath = "espeak-ng";
				espeakDataPath = "";
			} else {
				espeakCliPath = FileUtils.fileSep(didoCliBinDir, "espeak-ng");
				espeakDataPath = FileUtils.fileSep(didoCliBinDir, "espeak-ng-data");
			}
			s.addMessage("Dido CLI   : " + didoCliPath);
			s.addMessage("eSpeak     : " + espeakCliPath);

			if (OsUtils.isMac()) {
				s.add(s.setEnvironment("DYLD_LIBRARY_PATH", didoCliBinDir));
			}
			if (StringUtils.isNotBlank(espeakDataPath)) {
				s.add(s.setEnvironment("ESPEAK_DATA_PATH", espeakDataPath));
			}

			s.add(s.showCommands());
			s.add(StringUtils.quoteString(didoCliPath) + " --version");
			s.add(StringUtils.quoteString(espeakCliPath) + " --version");

			s.add(s.hideCommands());
			s.addBlankMessage();
		}

		if (!hasAeneasCli && !hasDidoCli) {
			String pythonInterpreter = getPythonInterpreterForAeneas(settings);
			if (pythonInterpreter == null) {
				getPythonInterpreterForModule("aeneas");
			}
		
			String pythonCommand = "";
			if (pythonInterpreter != null) {
				// Prefers a diagnostics script found in the aeneas folder, aeneas_check_setup.py
				// before check_dependencies.py, and falls back to running the aeneas.diagnostics
				// module.
				if (StringUtils.isNotBlank(aeneasDir)) {
					// find the diagnostics script name to use
					String pyFilename = "aeneas_check_setup.py";
					if (!FileUtils.fileExists(FileUtils.fileSep(aeneasDir, pyFilename))) {
						pyFilename = "check_dependencies.py";
					}
					if (FileUtils.fileExists(FileUtils.fileSep(aeneasDir, pyFilename))) {
						// The script name is relative, which is why the script changes into the
						// aeneas folder below before running it.
						pythonCommand = pythonInterpreter + " " + pyFilename;
					}
				}
				if (StringUtils.isBlank(pythonCommand)) {
					pythonCommand = pythonInterpreter + " -m aeneas.diagnostics";
				}
			}

			if (StringUtils.isNotBlank(pythonInterpreter)) {
				// The version is looked up now, while the script is built, and written into it as
				// a fixed message.
				String version = getPythonModuleVersion(pythonInterpreter, "aeneas");
				s.addMessage("Aeneas Version: " + version);
				s.addBlankMessage();
			}

			if (StringUtils.isNotBlank(aeneasDir)) {
				s.add(s.chdir(aeneasDir));
			}
			if (StringUtils.isNotBlank(pythonInterpreter)) {
				// Makes Python write UTF-8 to the console so the diagnostics output is not
				// garbled.
				s.add(s.setEnvironment("PYTHONIOENCODING", "UTF-8"));
				s.add("");
				s.add(pythonInterpreter + " --version");
				s.add(pythonCommand);
			} else {
				s.addMessage("Python not found");
			}
			s.addBlankMessage();
		}
		s.endScript(true);

		s.writeToFile(fullScriptFilename, "UTF-8");

		// The script is run by its bare name with the temp folder as working directory, which is
		// where it was written.
		String[] cmdArgs = OsUtils.getCommandArrayForRunScript(scriptFilename);
		ExecuteCommandDialog dlg = new ExecuteCommandDialog(window, settings,
				StringManager.INSTANCE.getString("Menu_Tools_Check_Aeneas_Install"), cmdArgs, dir);
		dlg.setVisible(true);
	}

	/**
	 * Works the interpreter out from the aeneas package folder. On Windows three parents up plus
	 * "python": X\Lib\site-packages\aeneas gives X\python. On macOS four parents up plus bin:
	 * X/lib/python3.9/site-packages/aeneas gives X/bin/python3, or python when the path holds
	 * "python2.". Linux probes standard folders, and any remaining null falls back to a PATH
	 * search.
	 */
	public static String getPythonInterpreterForAeneas(Settings settings) {
		String cmdPython = null;
		CommonReaderSettings settings1 = (CommonReaderSettings) settings;
		String aeneasInstallPackagePath = CommonReaderSettings.getAeneasPackageFolder();
		if (OsUtils.isWindows()) {
			String pythonDir = FileUtils
					.getParentDir(FileUtils.getParentDir(FileUtils.getParentDir(aeneasInstallPackagePath)));
			cmdPython = StringUtils.quoteString(pythonDir + "\\python");
		} else if (OsUtils.isMac()) {
			String pythonDir = FileUtils.getParentDir(
					FileUtils.getParentDir(FileUtils.getParentDir(FileUtils.getParentDir(aeneasInstallPackagePath))));
			String pythonName = aeneasInstallPackagePath.contains("python2.") ? "python" : "python3";
			cmdPython = pythonDir + "/bin/" + pythonName;
		} else if (OsUtils.isLinux()) {
			cmdPython = getPythonInterpreterForModule("aeneas");
		}
		if (cmdPython == null) {
			cmdPython = getPythonInterpreterInPath("aeneas");
		}
		return cmdPython;
	}

	/**
	 * Probes a fixed list of install folders per platform and returns the first interpreter that
	 * can import the module, otherwise the result of the PATH search. On Windows the candidates
	 * are tried without checking that the folder exists.
	 */
	public static String getPythonInterpreterForModule(String module) {
		String cmdPython = null;
		if (OsUtils.isWindows()) {
			String programFilesDir = System.getenv("ProgramFiles");
			String pythonInstalldDirectories[] = { programFilesDir + "\\Python39", "C:\\Python310", "C:\\Python37-32",
					"C:\\Python27" };
			for (String pythonInstallDirectory : pythonInstalldDirectories) {
				// The Windows and macOS candidates are quoted, while the Linux ones are passed as
				// plain paths.
				String pythonInterpreter = StringUtils.quoteString(pythonInstallDirectory + "\\python");
				if (isPythonModuleInstalled(pythonInterpreter, module)) {
					cmdPython = pythonInterpreter;
					break;
				}
			}
		} else if (OsUtils.isMac()) {
			String pythonInstallDirectories[] = { "/Library/Frameworks/Python.framework/Versions/Current/bin",
					"/Library/Frameworks/Python.framework/Versions/3.9/bin",
					"/Library/Frameworks/Python.framework/Versions/3.7/bin" };
			for (String pythonInstallDirectory : pythonInstallDirectories) {
				if (FileUtils.directoryExists(pythonInstallDirectory)) {
					String pythonInterpreter = StringUtils.quoteString(pythonInstallDirectory + "/python3");
					if (isPythonModuleInstalled(pythonInterpreter, module)) {
						cmdPython = pythonInterpreter;
						break;
					}
				}
			}
		} else if (OsUtils.isLinux()) {
			String pythonInstallDirectories[] = { "/usr/bin", "/bin" };
			for (String pythonInstallDirectory : pythonInstallDirectories) {
				if (FileUtils.directoryExists(pythonInstallDirectory)) {
					String pythonInterpreter = pythonInstallDirectory + "/python3";
					if (isPythonModuleInstalled(pythonInterpreter, module)) {
						cmdPython = pythonInterpreter;
						break;
					}
				}
			}
		}
		if (cmdPython == null) {
			cmdPython = getPythonInterpreterInPath(module);
		}
		return cmdPython;
	}

	/**
	 * Tries python, python3 and python2 in that order and returns null if none can import the
	 * module.
	 */
	public static String getPythonInterpreterInPath(String module) {
		// try to find an interpreter known by the system
		String cmdPython = "python";
		if (!isPythonModuleInstalled(cmdPython, module)) {
			cmdPython = "python3";
			if (!isPythonModuleInstalled(cmdPython, module)) {
				cmdPython = "python2";
				if (!isPythonModuleInstalled(cmdPython, module)) {
					cmdPython = null;
				}
			}
		}
		return cmdPython;
	}

	/**
	 * Runs the interpreter with a one-line import; an exit code of 0 means the module loads. The
	 * flag lives in an array so the callback can set it.
	 */
	public static Boolean isPythonModuleInstalled(String pythonInterpreter, String module) {
		final boolean[] installed = new boolean[] { false };
		String cmd[] = { pythonInterpreter, "-c", "import " + module };

		FileUtils.executeCommand(cmd, null, new FileUtils.ExecuteCommandCallback() {

			@Override
			public void commandOutput(String line) {
				System.out.println(line);
			}

			@Override
			public void commandErrorOutput(String line) {
				System.err.println(line);
			}

			@Override
			public void commandError(Exception exception) {
			}

			@Override
			public void commandExit(int result) {
				// The flag is read right after executeCommand returns, so it stays false unless
				// this has reported 0 by then; a failure to start leaves it false.
				installed[0] = result == 0;
			}

		});

		return installed[0];
	}

	public static String getPythonModuleVersion(String pythonInterpreter, String module) {
		// Prints the module's __version__ attribute; any output other than exactly one line gives
		// "".
		String cmd[] = { pythonInterpreter, "-c", "import " + module + "; print(" + module + ".__version__)" };
		List<String> output = FileUtils.executeCommandToStringList(cmd);
		return (output.size() == 1) ? output.get(0).trim() : "";
	}

	/**
	 * Same one-line rule as the module version: extra or missing output lines give "".
	 */
	public static String getCliAeneasVersion(String aeneasPath) {
		String cmd[] = { aeneasPath, "--version" };
		List<String> output = FileUtils.executeCommandToStringList(cmd);
		return (output.size() == 1) ? output.get(0).trim() : "";
	}

	/**
	 * Adds every file listed in the named gallery folder under the menu item images folder to the
	 * tab type's images; a missing folder or null list adds nothing.
	 */
	public static void addImagesFromGalleryToTabType(AppDefinition app, TabType tabType, String dir,
			Settings settings) {
		String imgDir = FileUtils.fileSep(settings.getMenuItemImagesDir(), dir);
		if (FileUtils.directoryExists(imgDir)) {
			List<String> fileList = FileUtils.getFilenameList(imgDir);
			if (fileList != null) {
				ImageManager imgManager = new ImageManager(app);
				for (String filename : fileList) {
					imgManager.addImage(tabType.getImages(), FileUtils.fileSep(imgDir, filename));
				}
			}
		}
	}

}
