/*
 * Maps a file name to the kind of book source it holds, using only the extension, not the file's
 * contents.
 */
package org.renvaren.app.lib.scripture.library;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum BookSourceType {
	
	NONE,
	SFM,
	USX,
	DOCX,
	HTML,
	EPUB;

	public static BookSourceType getFromFilename(String filename) {
		BookSourceType sourceType;
		
		// A blank name gives NONE. Extensions are compared ignoring case, so "Gen.XHTML" gives
		// HTML. Any extension not listed here falls through to SFM.
		if (StringUtils.isNotBlank(filename)) {
			String ext = StringUtils.getFilenameExt(filename);
			if (ext.equalsIgnoreCase("usx")) {
				sourceType = USX;
			} else if (ext.equalsIgnoreCase("docx")) {
				sourceType = DOCX;
			} else if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("xhtml")) {
				sourceType = HTML;
			} else if (ext.equalsIgnoreCase("epub")) {
				sourceType = EPUB;
			}  else {
				sourceType = SFM;
			}
		} else {
			sourceType = NONE;
		}

		return sourceType;
	}

}
