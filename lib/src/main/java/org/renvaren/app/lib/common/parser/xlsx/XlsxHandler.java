/*
 * Streams one worksheet part and fills a sheet with rows of cell text keyed by column number.
 * Start tags for row and c set the current row and the current cell's type and column. End tags
 * for v and for inline-string elements turn the text into a cell value, and the end of a row hands
 * that row to the sheet. Shared-string indexes are resolved against the table set beforehand.
 */
package org.renvaren.app.lib.common.parser.xlsx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

/**
 * This class is a handler for the XML elements in a worksheet part file.
 */
public class XlsxHandler extends XmlHandler {

	private XlsxSheet mSheet;
	private XlsxSharedStrings mSharedStrings;
	/**
	 * Starts as an empty row so that cells seen before any row element still have a row to count
	 * against.
	 */
	private XlsxRow mCurrentRow = new XlsxRow();
	private String mCellType;
	private int mCellColumnIndex;
	private boolean mInInlineString;
	private final StringBuilder mInlineString = new StringBuilder();
	/**
	 * Matches upper-case references such as B7, with group 1 holding the column letters. A
	 * lower-case or missing reference does not match, and the column is inferred instead.
	 */
	private static final Pattern CELL_REF_PATTERN = Pattern.compile("([A-Z]+)([0-9]+)");

	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		if (tag.equalsIgnoreCase("row")) {
			mCurrentRow = new XlsxRow();
			mCurrentRow.setRowNumber(StringUtils.getIntFromString(attributes.getValue("r")));
		} else if (tag.equalsIgnoreCase("c")) {
			// A missing t attribute becomes empty, so the value is kept as written; s means a
			// shared string index and b a boolean.
			mCellType = StringUtils.nullToEmpty(attributes.getValue("t"));
			mCellColumnIndex = getColumnIndex(attributes.getValue("r"));
			// Inline text is reset for every cell, so runs from an earlier cell are never carried
			// over.
			mInInlineString = false;
			mInlineString.setLength(0);
		} else if (tag.equalsIgnoreCase("is")) {
			mInInlineString = true;
		}
	}

	@Override
	protected void onEndElement(String tag, String elementValue) {
		if (tag.equalsIgnoreCase("v")) {
			addCellValue(getCellValue(elementValue));
		} else if (tag.equalsIgnoreCase("t") && mInInlineString) {
			mInlineString.append(elementValue);
		} else if (tag.equalsIgnoreCase("is")) {
			addCellValue(mInlineString.toString());
			mInInlineString = false;
		} else if (tag.equalsIgnoreCase("row")) {
			addRow();
		}
	}

	private void addCellValue(String value) {
		// Cells whose column index is zero or less are dropped.
		if (mCellColumnIndex > 0) {
			mCurrentRow.addCell(mCellColumnIndex, cleanCellValue(value));
		}
	}

	private String getCellValue(String value) {
		String result = value;
		// The value is an index into the shared string table, and an index that is out of range or
		// not a number yields an empty string. Without a table, the raw index is kept.
		if (mCellType.equalsIgnoreCase("s") && mSharedStrings != null) {
			result = mSharedStrings.getFromIndex(value);
		} else if (mCellType.equalsIgnoreCase("b")) {
			result = "1".equals(value) ? "true" : "false";
		}
		return result;
	}

	private String cleanCellValue(String value) {
		// Windows line breaks become single newlines and surrounding whitespace is removed, so a
		// cell holding only whitespace later counts as blank.
		return StringUtils.nullToEmpty(value).replace("\r\n", "\n").trim();
	}

	private int getColumnIndex(String cellRef) {
		// The fallback column is one past the number of cells already stored in the row: with two
		// cells stored, a cell without a usable reference goes to column 3.
		int result = mCurrentRow.getCells().size() + 1;
		Matcher matcher = CELL_REF_PATTERN.matcher(StringUtils.nullToEmpty(cellRef));
		if (matcher.matches()) {
			result = XlsxUtils.columnLettersToIndex(matcher.group(1));
		}
		return result;
	}

	private void addRow() {
		// Rows whose cells are all blank are not added to the sheet.
		if (mSheet != null && mCurrentRow.hasContent()) {
			mSheet.addRow(mCurrentRow);
		}
	}

	/**
	 * Set the sheet data to be populated.
	 * 
	 * @param sheet
	 */
	public void setSheet(XlsxSheet sheet) {
		mSheet = sheet;
	}

	/**
	 * Set the shared strings data.
	 * 
	 * @param sharedStrings
	 */
	public void setSharedStrings(XlsxSharedStrings sharedStrings) {
		mSharedStrings = sharedStrings;
	}

}
