package org.renvaren.app.lib.scripture.parser.paratext.versification;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Reads the lines of a Paratext versification (.vrs) file into a Versification:
 * <pre>
 * # comment
 * GEN 1:31 2:25 3:24        last verse of each chapter
 * PSA 51:1-2 = PSA 51:3-4   mapping from this versification to the original one
 * -ACT 8:37                 excluded verse (not used here)
 * </pre>
 */
public class VersificationParser {
	private final Versification mVersification;

	public VersificationParser(Versification versification) {
		mVersification = versification;
	}

	/**
	 * Lines are handled in order. The Versification given to the constructor is filled in place.
	 */
	public void parse(List<String> lines) {
		for (String input : lines) {
			// Trimming first lets an indented '#', '-' or '*' line still be recognised and
			// skipped.
			String line = input.trim();
			if (StringUtils.isNotBlank(line) && !line.startsWith("#") && !line.startsWith("-") &&
					!line.startsWith("*")) {
				// Any '=' makes the line a mapping, so a mapping line is never read as verse
				// counts.
				if (line.contains("=")) {
					parseMapping(line);
				} else {
					parseVerseCounts(line);
				}
			}
		}
	}

	private void parseMapping(String line) {
		int pos = line.indexOf('=');
		// The split is at the first '=' only, so the original side keeps any later '='.
		String thisRef = line.substring(0, pos).trim();
		String originalRef = line.substring(pos + 1).trim();
		// '&' marks a one-to-many mapping
		if (thisRef.startsWith("&")) {
			thisRef = thisRef.substring(1).trim();
		}
		// A side left blank, e.g. a lone "&" before '=', drops the mapping without error.
		if (StringUtils.isNotBlank(thisRef) && StringUtils.isNotBlank(originalRef)) {
			mVersification.addMapping(VersificationMapping.parseReference(thisRef),
					VersificationMapping.parseReference(originalRef));
		}
	}

	private void parseVerseCounts(String line) {
		String[] tokens = line.split("\\s+");
		// The line is non-blank after trimming, so the first token is never empty.
		String bookId = tokens[0];
		for (int i = 1; i < tokens.length; i++) {
			int colonPos = tokens[i].indexOf(':');
			// colonPos > 0 needs text before the ':'. Tokens without a colon, or starting with
			// one, are skipped.
			if (colonPos > 0) {
				int chapter = StringUtils.parseToInt(tokens[i].substring(0, colonPos), -1);
				int verse = StringUtils.parseToInt(tokens[i].substring(colonPos + 1), -1);
				// A part that does not parse gives -1 and is skipped. Verse 0 is accepted but
				// chapter 0 is not. For example "GEN 1:31 2:25" sets chapter 1 to 31 and chapter 2
				// to 25.
				if (chapter > 0 && verse >= 0) {
					mVersification.setMaxVerseNumber(bookId, chapter, verse);
				}
			}
		}
	}
}
