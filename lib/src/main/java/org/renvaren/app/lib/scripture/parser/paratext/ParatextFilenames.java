package org.renvaren.app.lib.scripture.parser.paratext;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Names of the files that Paratext installs for its biblical terms.
 */
public class ParatextFilenames {

	/**
	 * The file holding the glosses and definitions of the biblical terms in one language, e.g.
	 * "BiblicalTermsFr.xml" for "fr".
	 *
	 * @param lang language code
	 * @return the filename, or an empty string for a blank language code
	 */
	public static String getBiblicalTermLocalizationFilename(String lang) {
		String result = "";
		if (StringUtils.isNotBlank(lang)) {
			String code = lang.trim();
			// Trimmed first, so " fr " gives "BiblicalTermsFr.xml". Only the first letter is
			// upper-cased and the rest keeps its case.
			result = "BiblicalTerms" + code.substring(0, 1).toUpperCase() + code.substring(1) + ".xml";
		}
		return result;
	}
}
