package org.renvaren.app.lib.scripture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.renvaren.app.lib.common.FileManagerCommon;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsParser;
import org.renvaren.app.lib.scripture.contents.LoadContentsResult;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

/**
 * Static helpers shared by the app for loading config, books, contents and strings for an
 * AppLibrary.
 */
public class FactoryCommon {
	private static final String CONFIG_FILENAME = "Config.xml";

	public static void setMappings(AppLibrary appLibrary) {
		StringManager.INSTANCE.setMappings(appLibrary.getConfig().getTranslationMappings());
	}

	/**
	 * Always returns true once parsing returns; a failure inside loading or parsing surfaces only
	 * as an exception, not as false.
	 */
	public static boolean loadBookFromExternalFile(String bookFilename, Book book, AppLibrary appLibrary) {
		boolean success = false;
		List<String> input = FileManagerCommon.loadExternalFileToStringList(bookFilename);
		SfmParser sfmParser = new SfmParser(appLibrary);
		sfmParser.loadBookFromStringList(input, book);
		success = true;

		return success;
	}


	/**
	 * Gets the filename of the config file: either the plain config filename or a
	 * 10-character name without an extension that contains 'c'.
	 * @return blank string if not found
	 */
	public static String getConfigFilename(List<String> fileList) {
		String output = "";
		for (String filename : fileList) {
			if (StringUtils.isNotBlank(filename)) {
				// A match is either the exact config filename or any 10-character name with no dot
				// that contains a lowercase 'c'. The first match in list order wins, so a
				// different entry earlier in the list shadows the real config file.
				if ((filename.equals(CONFIG_FILENAME)) || (filename.contains("c") && !filename.contains(".") && filename.length() == 10)) {
					output = filename;
					break;
				}
			}
		}
		return output;
	}

	/**
	 * Parse ("prepare") the glossary for display, if a writer is given.
	 */
	public static void parseGlossary(BookCollection bc, Book glossaryBook, DisplayWriter writer) {
		if (writer != null) {
			writer.parseGlossary(bc, glossaryBook);
		}
	}

	/**
	 * Picks the book to show first: the last viewed book, unless the config has the
	 * 'start-at-reference-always' feature; otherwise the config start book, and finally
	 * the first book of the library.
	 * @param bookIdToShow - last book that was being viewed
	 */
	public static Book getBookToShowFirst(AppLibrary appLibrary, String bookIdToShow) {
		Book book = null;
		BookCollection bc = appLibrary.getCurrentBookCollection();
		// With 'start-at-reference-always' set, the last viewed book is ignored and selection goes
		// straight to the config start book.
		if (!appLibrary.getConfig().getFeatures().hasFeature("start-at-reference-always")) {
			if (StringUtils.isNotBlank(bookIdToShow)) {
				if (bc != null) {
					book = bc.getBook(bookIdToShow);
				}
			}
		}
		// Each fallback runs only if the previous step found nothing, including when the id was
		// given but the collection has no such book.
		if (book == null) {
			bookIdToShow = appLibrary.getConfig().getStartBookId();
			if (StringUtils.isNotBlank(bookIdToShow)) {
				if (bc != null) {
					book = bc.getBook(bookIdToShow);
				}
			}
		}
		if (book == null) {
			// This may still be null if the library has no books.
			book = appLibrary.getFirstBook();
		}

		return book;
	}


	/**
	 * Get the string for the given id for the current language.
	 */
	public static String getString(String name) {
		return StringManager.INSTANCE.getString(name);
	}

	/**
	 * No contents filename counts as success with no error message. Once a filename is set, an
	 * empty or blank file leaves success false but still gives no error message.
	 */
	public static LoadContentsResult loadContentsFromAssetsFile(FileManagerCommon fileManager, AppLibrary appLibrary) {
		boolean success = true;
		String errorMessage = null;
		String filename = appLibrary.getContents().getFilename();
		if (StringUtils.isNotBlank(filename)) {
			success = false;
			String str = FactoryCommon.loadStringFromAssetsFile(fileManager, appLibrary, filename);
			if (StringUtils.isNotBlank(str)) {
				ContentsParser contentsParser = new ContentsParser();
				contentsParser.setContents(appLibrary.getContents());
				try {
					// The string is re-encoded as UTF-8 bytes because the parser reads from a
					// stream; the stream is closed even when parsing fails.
					InputStream inputStream = new ByteArrayInputStream(str.getBytes("UTF-8"));
					try {
						contentsParser.setInputStream(inputStream);
						contentsParser.parse();
					} finally {
						inputStream.close();
					}
					success = true;
				} catch (IOException e) {
					errorMessage = "Could not process contents file: " + filename;
				}
			}
		}
		return new LoadContentsResult(success, errorMessage);
	}

	public static String loadStringFromAssetsFile(FileManagerCommon fileManager, AppLibrary appLibrary, String filename) {
		String str;
		// Compressed data takes priority; the encryption check applies only to uncompressed asset
		// files.
		if (appLibrary.isDataCompressed()) {
			str = fileManager.loadStringFromCompressedFile(filename);
		} else {
			StringBuilder sb;
			boolean isEncrypted = FileManagerCommon.isEncryptedFile(filename);
			sb = fileManager.loadAssetsFileToStringBuilder(filename, isEncrypted);
			str = sb.toString();
		}
		return str;
	}
}
