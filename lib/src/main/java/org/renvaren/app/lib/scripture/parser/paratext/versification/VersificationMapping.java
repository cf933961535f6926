package org.renvaren.app.lib.scripture.parser.paratext.versification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.scripture.library.Reference;

/**
 * One verse mapping of a versification: a verse or verse range in this versification
 * (reference 1) and the verse or verse range it corresponds to in the original versification
 * (reference 2), e.g. "PSA 51:1-2 = PSA 51:3-4".
 */
public class VersificationMapping {
	// "PSA 51:1-2" as written in .vrs files, or "PSA.51.1-2"
	private static final Pattern REFERENCE_PATTERN =
			Pattern.compile("^\\s*(\\w+)[ .]+(\\d+)[:.](\\d+\\w?(?:-\\d+\\w?)?)\\s*$");

	private final Reference mReference1;
	private final Reference mReference2;

	public VersificationMapping(Reference reference1, Reference reference2) {
		mReference1 = reference1;
		mReference2 = reference2;
	}

	public Reference getReference1() {
		return mReference1;
	}

	public Reference getReference2() {
		return mReference2;
	}

	/**
	 * Maps a verse from one side of the mapping to the other.
	 *
	 * @param bookId book of the verse
	 * @param chapterNumber chapter of the verse
	 * @param verse verse number
	 * @param toOriginal true to map from this versification to the original one, false for the
	 *        other way
	 * @return the corresponding reference, or null if the verse is not covered by this mapping
	 */
	Reference mapVerse(String bookId, int chapterNumber, int verse, boolean toOriginal) {
		// The direction only swaps which side is matched, so one mapping serves both ways.
		Reference from = toOriginal ? mReference1 : mReference2;
		Reference to = toOriginal ? mReference2 : mReference1;
		Reference result = null;
		// Book ids match ignoring case, and a verse outside the from side's range gives null.
		if (from.getBookId().equalsIgnoreCase(bookId) && from.getChapterNumber() == chapterNumber &&
				verse >= from.getFromVerse() && verse <= getLastVerse(from)) {
			// Each count is the span minus one, so 1-2 gives 1 and a single verse gives 0.
			int fromCount = getLastVerse(from) - from.getFromVerse();
			int toCount = getLastVerse(to) - to.getFromVerse();
			String verseRange;
			if (fromCount == toCount) {
				// Equal spans map verse by verse. With 1-2 = 3-4, verse 2 maps to 3 + 2 - 1 = 4.
				verseRange = Integer.toString(to.getFromVerse() + verse - from.getFromVerse());
			} else if (toCount == 0) {
				// several verses correspond to one verse
				verseRange = Integer.toString(to.getFromVerse());
			} else {
				// one verse corresponds to several verses
				verseRange = to.getFromVerse() + "-" + getLastVerse(to);
			}
			result = new Reference(to.getBookId(), to.getChapterNumber(), verseRange);
		}
		return result;
	}

	private static int getLastVerse(Reference ref) {
		return ref.hasToVerse() ? ref.getToVerse() : ref.getFromVerse();
	}

	/**
	 * Reads a mapping reference such as "PSA 51:0" or "PSA 51:1-2". Verse 0 (a psalm title) is
	 * kept as a verse.
	 */
	static Reference parseReference(String text) {
		Reference result;
		Matcher m = REFERENCE_PATTERN.matcher(text);
		if (m.matches()) {
			// Group 3 keeps verse letters and ranges such as "12a" or "1-2". A chapter too large
			// for an int throws NumberFormatException.
			result = new Reference(m.group(1), Integer.parseInt(m.group(2)), m.group(3));
		} else {
			// Text the pattern rejects, such as a reference without a verse, is left for Reference
			// to read.
			result = new Reference(text.trim());
		}
		return result;
	}
}
