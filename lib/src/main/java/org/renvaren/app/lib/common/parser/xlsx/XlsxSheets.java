package org.renvaren.app.lib.common.parser.xlsx;

import java.util.ArrayList;

/**
 * This class is a list of worksheet items in the workbook.xml XML file.
 */
public class XlsxSheets extends ArrayList<XlsxSheet> {

	/**
	 * Add a new worksheet entry.
	 * 
	 * @param name
	 * @param sheetId
	 * @param relationshipId
	 * @return new worksheet
	 */
	public XlsxSheet add(String name, String sheetId, String relationshipId) {
		XlsxSheet sheet = new XlsxSheet(name, sheetId, relationshipId);
		add(sheet);
		return sheet;
	}

	/**
	 * Get the first worksheet item.
	 * 
	 * @return worksheet item or null
	 */
	public XlsxSheet getFirstSheet() {
		// Returns null when the workbook has no sheets.
		return (this.isEmpty() ? null : this.get(0));
	}

}
