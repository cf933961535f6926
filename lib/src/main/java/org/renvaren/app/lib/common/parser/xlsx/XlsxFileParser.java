/*
 * Reads an XLSX file, which is a zip archive, into a list of sheets with their rows and a shared
 * string table. parseFile first clears the previous results, then parses four parts in a fixed
 * order: shared strings, the workbook sheet list, the workbook relationships that give each sheet
 * its part path, and finally each worksheet, whose cells may index into the shared strings. Any
 * exception ends the run with false and an error message. The getters return the same live
 * objects, which the next parseFile clears.
 */
package org.renvaren.app.lib.common.parser.xlsx;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlParser;

/**
 * This is the main entry point for processing an Excel XML (XLSX) file.
 */
public class XlsxFileParser {

	private final XlsxSharedStrings mSharedStrings = new XlsxSharedStrings();
	private final XlsxSheets mSheets = new XlsxSheets();
	/**
	 * Empty after a successful parse; after a failure it holds the exception message, which may be
	 * null if the exception carries none.
	 */
	private String mErrorMessage;

	/**
	 * Parse the file.
	 * 
	 * @param filename
	 * @return true if successful; false otherwise.
	 */
	public boolean parseFile(String filename) {
		boolean success = false;
		// Results from any earlier call are discarded, so one instance can be reused for several
		// files.
		mSharedStrings.clear();
		mSheets.clear();
		mErrorMessage = "";
		try (ZipFile zipFile = new ZipFile(filename)) {
			// Shared strings come first because worksheet cells of type s are resolved against
			// them while each sheet is parsed. The sheet list must also exist before targets are
			// set and the sheets are read.
			parseSharedStrings(zipFile);
			parseWorkbook(zipFile);
			setSheetTargets(zipFile);
			parseWorksheets(zipFile);
			success = true;
		} catch (Exception ex) {
			mErrorMessage = ex.getMessage();
		}
		return success;
	}

	private void parseSharedStrings(ZipFile zipFile) throws Exception {
		XlsxSharedStringsParser parser = new XlsxSharedStringsParser();
		parser.setData(mSharedStrings);
		parseZipEntry(zipFile, "xl/sharedStrings.xml", parser);
	}

	private void parseWorkbook(ZipFile zipFile) throws Exception {
		XlsxWorkbookParser parser = new XlsxWorkbookParser();
		parser.setData(mSheets);
		parseZipEntry(zipFile, "xl/workbook.xml", parser);
	}

	private void setSheetTargets(ZipFile zipFile) throws Exception {
		XlsxRelationships rels = new XlsxRelationships();
		XlsxRelationshipsParser parser = new XlsxRelationshipsParser();
		parser.setData(rels);
		// If the relationships part is absent, rels stays empty and every lookup returns null, so
		// sheets keep the empty target set by their constructor.
		parseZipEntry(zipFile, "xl/_rels/workbook.xml.rels", parser);
		for (XlsxSheet sheet : mSheets) {
			String target = rels.getTargetFromId(sheet.getRelationshipId());
			if (StringUtils.isNotBlank(target)) {
				sheet.setTarget(target);
			}
		}
	}

	private void parseWorksheets(ZipFile zipFile) throws Exception {
		// When there are no sheet entries, as when workbook.xml is missing or lists none, a single
		// default sheet is assumed at its usual part path.
		if (mSheets.isEmpty()) {
			XlsxSheet sheet = mSheets.add("Sheet1", "1", "");
			sheet.setTarget("worksheets/sheet1.xml");
		}
		for (XlsxSheet sheet : mSheets) {
			XlsxParser parser = new XlsxParser();
			parser.setSheet(sheet);
			parser.setSharedStrings(mSharedStrings);
			parseZipEntry(zipFile, getWorksheetPath(sheet), parser);
		}
	}

	private String getWorksheetPath(XlsxSheet sheet) {
		// Backslashes become forward slashes because zip entry names use '/'.
		String target = StringUtils.nullToEmpty(sheet.getTarget()).replace("\\", "/");
		if (StringUtils.isBlank(target) && StringUtils.isNotBlank(sheet.getSheetId())) {
			// Falls back to the sheet ID: ID 3 gives worksheets/sheet3.xml, which the prefix step
			// below turns into xl/worksheets/sheet3.xml.
			target = "worksheets/sheet" + sheet.getSheetId() + ".xml";
		}
		// A leading '/' marks a path from the archive root, so "/xl/worksheets/sheet1.xml" becomes
		// "xl/worksheets/sheet1.xml". Other paths are taken as relative to xl/ unless they already
		// begin with it.
		if (target.startsWith("/")) {
			target = target.substring(1);
		} else if (!target.startsWith("xl/")) {
			target = "xl/" + target;
		}
		return XlsxUtils.normaliseZipPath(target);
	}

	private void parseZipEntry(ZipFile zipFile, String entryPath, XmlParser parser)
		throws Exception {
		ZipEntry entry = zipFile.getEntry(entryPath);
		// A missing part is skipped without error and its data stays empty; each part's stream is
		// closed once that part is parsed.
		if (entry != null) {
			try (InputStream is = zipFile.getInputStream(entry)) {
				parser.setInputStream(is);
				parser.parse();
			}
		}
	}

	/**
	 * Get the shared strings data.
	 * 
	 * @return data
	 */
	public XlsxSharedStrings getSharedStrings() {
		return mSharedStrings;
	}

	/**
	 * Get the sheets data.
	 * 
	 * @return data
	 */
	public XlsxSheets getSheets() {
		return mSheets;
	}

	/**
	 * Get the first sheet data.
	 * 
	 * @return first sheet
	 */
	public XlsxSheet getFirstSheet() {
		return mSheets.getFirstSheet();
	}

	/**
	 * Get the error message from the most recent parse.
	 * 
	 * @return message
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

}
