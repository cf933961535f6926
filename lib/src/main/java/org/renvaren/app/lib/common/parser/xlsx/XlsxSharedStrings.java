package org.renvaren.app.lib.common.parser.xlsx;

import java.util.ArrayList;

/**
 * This class is a list of shared string values in an Excel XML (XLSX) file.
 */
public class XlsxSharedStrings extends ArrayList<String> {

	/**
	 * Get a shared string value given its index.
	 * 
	 * @param index
	 * @return value
	 */
	public String getFromIndex(String index) {
		String result = "";
		try {
			int i = Integer.parseInt(index);
			if (i >= 0 && i < size()) {
				result = get(i);
			}
		} catch (NumberFormatException ex) {
			result = "";
		}
		return result;
	}

}
