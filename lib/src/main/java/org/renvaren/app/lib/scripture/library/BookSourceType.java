/*
 * Maps a file name or a stored text value to a BookSourceType. getFromFilename decides by
 * extension, and fromString parses a name into a constant, falling back to NONE.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Source type for a book/ingredient.
 */
public enum BookSourceType {
	NONE,
	SFM,
	USX,
	DOCX,
	HTML,
	EPUB,
	MARKDOWN,
	CHORDPRO,
	YOUVERSION;

	public static final String ENCRYPTED_USX_EXTENSION = ".usx.enc";
	public static final String ENCRYPTED_USFM_EXTENSION = ".usfm.enc";

	/**
	 * Checks the extension in a fixed order. Only a blank or null name gives NONE; any non-blank
	 * name gives some other type.
	 */
	public static BookSourceType getFromFilename(String filename) {
		BookSourceType result;

		if (StringUtils.isNotBlank(filename)) {
			String ext = StringUtils.getFilenameExt(filename);
			String lowerCaseFilename = filename.toLowerCase(Locale.ROOT);

			// The suffix test runs on the root-locale lower-cased name, so "Book.USX.ENC" also
			// maps to USX.
			if (ext.equalsIgnoreCase("usx") || lowerCaseFilename.endsWith(ENCRYPTED_USX_EXTENSION)) {
				result = USX;
			} else if (ext.equalsIgnoreCase("usfm") || lowerCaseFilename.endsWith(ENCRYPTED_USFM_EXTENSION)) {
				result = BookSourceType.SFM;
			} else if (ext.equalsIgnoreCase("docx")) {
				result = DOCX;
			} else if (ext.equalsIgnoreCase("htm") || ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("xhtml")) {
				result = HTML;
			} else if (ext.equalsIgnoreCase("epub")) {
				result = BookSourceType.EPUB;
			} else if (ext.equalsIgnoreCase("cho") || ext.equalsIgnoreCase("chordpro") ||
						ext.equalsIgnoreCase("chopro") || ext.equalsIgnoreCase("crd") ||
						ext.equalsIgnoreCase("pro")) {
				result = BookSourceType.CHORDPRO;
			} else if (ext.equalsIgnoreCase("yvr")) {
				result = BookSourceType.YOUVERSION;
			} else if (ext.equalsIgnoreCase("md")) {
				result = BookSourceType.MARKDOWN;
			} else {
				// Any extension not listed, such as "notes.txt", falls back to SFM.
				result = BookSourceType.SFM;
			}
		} else {
			result = BookSourceType.NONE;
		}

		return result;
	}

	/**
	 * Trims and upper-cases the value and turns hyphens into underscores before valueOf. For
	 * example, " usx " becomes "USX", which gives USX. Null, blank and unmatched names give NONE.
	 */
	public static BookSourceType fromString(String value) {
		BookSourceType result = NONE;
		String normalized = StringUtils.nullToEmpty(value).trim().toUpperCase(Locale.ROOT)
			.replace('-', '_');

		if (StringUtils.isNotBlank(normalized)) {
			try {
				result = BookSourceType.valueOf(normalized);
			} catch (IllegalArgumentException e) {
				result = BookSourceType.NONE;
			}
		}

		return result;
	}
}
