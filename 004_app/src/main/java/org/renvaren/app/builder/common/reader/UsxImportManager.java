/*
 * Parses USX scripture XML, given as a list of lines or read from a file, into a UsxBook: the
 * lines are joined, encoded as UTF-8 and fed to a UsxParser through an in-memory stream.
 * findBookNamesFromUsxFile then fills a Book's name and abbreviation, preferring DBL metadata and
 * falling back to the parsed book's header paragraphs. convertUsxFileToUsfm runs the same parse on
 * a file and writes the parsed book out as USFM lines.
 */
package org.renvaren.app.builder.common.reader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookName;
import org.renvaren.app.lib.scripture.parser.dbl.DblMetadata;
import org.renvaren.app.lib.scripture.parser.usx.UsxBook;
import org.renvaren.app.lib.scripture.parser.usx.UsxParser;
import org.renvaren.app.lib.scripture.parser.usx.UsxToUsfmConverter;

public class UsxImportManager {

	/**
	 * The caller's parser is given a fresh book before parsing. Once that book exists, a parse
	 * failure only prints the stack trace, and the book is still returned, filled only as far as
	 * parsing got.
	 */
	public UsxBook getBookFromUsxFile(UsxParser usxParser, List<String> lines) {
		UsxBook usxBook = null;

		try {
			usxBook = new UsxBook();
			usxParser.setBook(usxBook);
			byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
			InputStream is;
			is = new ByteArrayInputStream(bytes);
			usxParser.setInputStream(is);
			usxParser.parse();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usxBook;
	}

	/**
	 * Does nothing when usxBook is null. Metadata names are applied first, and each header
	 * fallback runs only for a field that is still blank, so a name from metadata or already on
	 * the book is kept. The name tries toc2 and then h; the abbreviation tries only toc3.
	 */
	public void findBookNamesFromUsxFile(DblMetadata metadata, String bookId, UsxBook usxBook, Book book) {
		if (usxBook != null) {
			if (metadata != null) {
				DblBookName dblName = metadata.getBookNameFromCode(bookId);
				if (dblName != null) {
					book.setName(dblName.getShortName());
					book.setAbbrevName(dblName.getAbbrev());
				}
			}

			if (StringUtils.isBlank(book.getName())) {
				String name = usxBook.getHeaderParas().getFirstParaContent("toc2");
				if (StringUtils.isBlank(name)) {
					name = usxBook.getHeaderParas().getFirstParaContent("h");
				}
				book.setName(name);
			}
			if (StringUtils.isBlank(book.getAbbrevName())) {
				String toc3 = usxBook.getHeaderParas().getFirstParaContent("toc3");
				book.setAbbrevName(toc3);
			}

		}
	}

	/**
	 * Returns false when the source file cannot be read or parsed, in which case no USFM file is
	 * written; otherwise writes the converted USFM file and returns true.
	 */
	public boolean convertUsxFileToUsfm(String srcFilename, String destFilename, AppLibrary library) {
		UsxParser usxParser;
		UsxBook usxBook;

		usxParser = new UsxParser();
		usxBook = new UsxBook();
		usxParser.setBook(usxBook);
		// Unlike getBookFromUsxFile, this parser is given the marker set from the library config
		// before parsing.
		usxParser.setMarkers(library.getConfig().getMarkers());

		try {
			List<String> lines = FileUtils.readFileToStringList(srcFilename);
			byte[] bytes = StringUtils.concatStringList(lines).getBytes("UTF-8");
			InputStream is;
			is = new ByteArrayInputStream(bytes);
			usxParser.setInputStream(is);
			usxParser.parse();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Reached only when reading and parsing succeeded; the converter works on the usxBook that
		// the parser filled.
		UsxToUsfmConverter converter = new UsxToUsfmConverter();
		List<String> usfmLines = converter.getUsfmFromUsxBook(usxBook);
		FileUtils.writeToFile(usfmLines, destFilename);

		return true;
	}

}
