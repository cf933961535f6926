package org.renvaren.app.lib.common.parser.xlsx;

import java.util.Map;
import java.util.TreeMap;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class is an Excel XML (XLSX) row item.
 */
public class XlsxRow {

	private int mRowNumber;
	/**
	 * Keyed by 1-based column index and sorted, so iterating cells goes left to right with gaps
	 * left out.
	 */
	private final TreeMap<Integer, String> mCells;

	/**
	 * Constructor
	 */
	public XlsxRow() {
		mCells = new TreeMap<>();
	}

	/**
	 * Constructor
	 * 
	 * @param row Row to copy
	 */
	public XlsxRow(XlsxRow row) {
		mRowNumber = row.getRowNumber();
		// Copies the cell map so later changes to the source row do not affect this copy.
		mCells = new TreeMap<>(row.getCells());
	}

	/**
	 * Add a cell value to the row.
	 * 
	 * @param columnIndex
	 * @param value
	 */
	public void addCell(int columnIndex, String value) {
		if (columnIndex > 0) {
			mCells.put(columnIndex, value);
		}
	}

	/**
	 * Get a cell value.
	 * 
	 * @param columnIndex
	 * @return value
	 */
	public String getCell(int columnIndex) {
		// A missing column returns "" rather than null.
		return StringUtils.nullToEmpty(mCells.get(columnIndex));
	}

	/**
	 * Get a cell value.
	 * 
	 * @param columnLetters
	 * @return value
	 */
	public String getCell(String columnLetters) {
		return getCell(XlsxUtils.columnLettersToIndex(columnLetters));
	}

	/**
	 * Determine if this row has any content.
	 * 
	 * @return true if there is content; false if empty
	 */
	public boolean hasContent() {
		boolean result = false;
		for (String value : mCells.values()) {
			if (StringUtils.isNotBlank(value)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the row number.
	 * 
	 * @return row number
	 */
	public int getRowNumber() {
		return mRowNumber;
	}

	/**
	 * Set the row number.
	 * 
	 * @param rowNumber
	 */
	public void setRowNumber(int rowNumber) {
		mRowNumber = rowNumber;
	}

	/**
	 * Get the values in this sheet row.
	 * 
	 * @return map of cell values
	 */
	public TreeMap<Integer, String> getCells() {
		// Returns the live map; changes made to it change this row.
		return mCells;
	}

	/**
	 * Get the values in this sheet row.
	 * 
	 * @return map of cell values
	 */
	public Map<Integer, String> getCellsAsMap() {
		return mCells;
	}

}
