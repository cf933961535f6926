/*
 * Loads translations from the first sheet of a spreadsheet into a TranslationMappings. The header
 * row lists language codes from cell 2 onward, and any code not yet known is added using the code
 * for both arguments. Each later row holds a string id in cell 1 and one text per language in the
 * matching column. Parse failure or a missing sheet gives false.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.parser.xlsx.XlsxFileParser;
import org.renvaren.app.lib.common.parser.xlsx.XlsxRow;
import org.renvaren.app.lib.common.parser.xlsx.XlsxSheet;
import org.renvaren.app.lib.common.utils.StringUtils;

public class TranslationMappingsXlsxReader {
	private TranslationMappingsXlsxReader() {}

	/**
	 * Blank cells and rows with a blank id are skipped, so they leave any existing entry
	 * untouched.
	 */
	public static boolean readFromFile(TranslationMappings translationMappings, String filename) {
		XlsxFileParser parser = new XlsxFileParser();
		if (!parser.parseFile(filename))
			return false;
		XlsxSheet worksheet = parser.getFirstSheet();
		if (worksheet == null)
			return false;
		List<XlsxRow> rows = worksheet.getRows();
		if (rows.isEmpty())	// an empty mapping file is okay
			return true;
		// interpret the first record as headers
		XlsxRow row = rows.get(0);
		List<String> languageCodes = readLanguageCodes(row);
		for (String code : languageCodes) {
			if (!translationMappings.getLanguages().hasTranslation(code))
				translationMappings.addLanguage(code, code);
		}
		// for each row read the data into the appropriate languages
		for (int r = 1; r < rows.size(); r++) {
			row = rows.get(r);
			String stringId = row.getCell(1).trim();
			if (StringUtils.isBlank(stringId))	// skip ids that are empty
				continue;
			for (int c = 0; c < languageCodes.size(); c++) {
				String langCode = languageCodes.get(c);
				// Column c + 2 matches the header cell that produced languageCodes.get(c); for
				// example, c = 0 reads cell 2.
				String data = row.getCell(c + 2).trim();
				if (StringUtils.isNotBlank(data))
					translationMappings.addOrModifyTranslation(langCode, stringId, data);
			}
		}
		return true;
	}

	private static List<String> readLanguageCodes(XlsxRow row) {
		List<String> languages = new ArrayList<String>();
		// Stops at the first blank header cell, so a gap hides every language column after it.
		for (int c = 2;;c++) {
			String code = row.getCell(c).trim();
			if (StringUtils.isBlank(code))
				break;
			languages.add(code);
		}
		return languages;
	}
}
