/*
 * Turns USX text into a parsed UsxBook, fills book names from it, and converts USX lines or files
 * into USFM lines. Each parse joins the lines with StringUtils.concatStringList, encodes them as
 * UTF-8 and feeds them to a UsxParser through an in-memory stream. Exceptions are printed and
 * swallowed, so callers get a partly filled book or an empty list rather than an error.
 */
package org.renvaren.app.builder.common.reader.importing;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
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

// Methods for importing USX files.
public class UsxImportManager {
	
	public UsxImportManager(){
		
	}
	
	public UsxBook getBookFromUsxFile(UsxParser usxParser, List<String> allLines ) {
		UsxBook book = null;
		try {
			// The book is created before parsing starts, so a failed parse returns a partly filled
			// book rather than null.
			book = new UsxBook();
			usxParser.setBook(book);
			byte[] bytes = StringUtils.concatStringList(allLines).getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(bytes);
			usxParser.setInputStream(is);
			usxParser.parse();
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * The name comes from the metadata short name for the code, then the toc2 paragraph, then h.
	 * The abbreviation comes from the metadata, then toc3. Nothing changes when usxBook is null,
	 * and book must not be null.
	 */
	public void findBookNamesFromUsxFile(DblMetadata metadata, String bookCode, UsxBook usxBook, Book book) {
		if (usxBook != null) {
			if (metadata != null) {
				DblBookName dblBookName = metadata.getBookNameFromCode(bookCode);
				if (dblBookName != null) {
					book.setName(dblBookName.getShortName());
					book.setAbbrevName(dblBookName.getAbbrev());
				}
			}
			// Also runs after metadata was used, so a blank name from metadata is still filled
			// from the headers.
			if (StringUtils.isBlank(book.getName())) {
				String name = usxBook.getHeaderParas().getFirstParaContent("toc2");
				if (StringUtils.isBlank(name)) {
					name = usxBook.getHeaderParas().getFirstParaContent("h");
				}
				book.setName(name);
			}
			if (StringUtils.isBlank(book.getAbbrevName())) {
				String abbrevName = usxBook.getHeaderParas().getFirstParaContent("toc3");
				book.setAbbrevName(abbrevName);
			}
		}
	}

	public boolean convertUsxFileToUsfm(String srcUsxFilename, String destUsfmFilename,
									 AppLibrary library) {
		List<String> usxLines = FileUtils.readFileToStringList(srcUsxFilename);
		return convertUsxLinesToUsfm(usxLines, destUsfmFilename, library);
	}

	public boolean convertUsxLinesToUsfm(List<String> usxLines, String destUsfmFilename, AppLibrary library) {
		boolean success = false;
		List<String> usfmLines = getUsfmLinesFromUsxLines(usxLines, library);
		// True means conversion produced lines and they were passed to FileUtils.writeToFile; an
		// empty result writes nothing and returns false.
		if (!usfmLines.isEmpty()) {
			FileUtils.writeToFile(usfmLines, destUsfmFilename);
			success = true;
		}
		return success;
	}

	public List<String> getUsfmLinesFromUsxLines(List<String> usxLines, AppLibrary library) {
		List<String> usfmLines = new ArrayList<String>();

		UsxBook usxBook = new UsxBook();
		// Null or empty input returns an empty list without parsing. Otherwise library must be
		// non-null, because its marker set configures the parser.
		if (usxLines != null && !usxLines.isEmpty()) {
			try {
				UsxParser usxParser = new UsxParser();
				usxParser.setBook(usxBook);
				usxParser.setMarkers(library.getConfig().getMarkers());
				byte[] bytes = StringUtils.concatStringList(usxLines).getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bytes);
				usxParser.setInputStream(is);
				usxParser.parse();
				is.close();
				UsxToUsfmConverter usxConverter = new UsxToUsfmConverter();
				usfmLines = usxConverter.getUsfmFromUsxBook(usxBook);
				// The list returned is never null: a null converter result or any exception leaves
				// an empty list.
				if (usfmLines == null) {
					usfmLines = new ArrayList<String>();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usfmLines;
	}
}
