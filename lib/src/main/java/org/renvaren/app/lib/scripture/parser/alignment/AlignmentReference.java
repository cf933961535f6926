/*
 * Splits a numeric token id into book, chapter, verse, word and part numbers and formats them as a
 * readable reference. Instances are immutable and made only by parse.
 */
package org.renvaren.app.lib.scripture.parser.alignment;

import org.renvaren.app.lib.scripture.library.BookCodes;

/**
 * Parses 11- or 12-digit alignment token IDs.
 * 
 * Format: BBCCCVVVWWW[P]
 * - B = 2 digit book number
 * - C = 3 digit chapter number
 * - V = 3 digit verse number
 * - W = 3 digit word number
 * - P = optional 1 digit part number
 */
public class AlignmentReference {
	private final int mBookNumber;
	private final int mChapter;
	private final int mVerse;
	private final int mWord;
	private final int mPart;

	private AlignmentReference(int bookNumber, int chapter, int verse, int word, int part) {
		mBookNumber = bookNumber;
		mChapter = chapter;
		mVerse = verse;
		mWord = word;
		mPart = part;
	}

	public static AlignmentReference parse(String id) {
		AlignmentReference ref = null;
		
		// Returns null for null, empty or non-digit input, and also for any digit string that is
		// not 11 or 12 long.
		if (id == null || !isAllDigits(id)) {
			return ref;
		}

		// For example, "010010010021" gives book 1, chapter 1, verse 1, word 2 and part 1, and its
		// first 11 digits alone give the same with part 0.
		if (id.length() == 11) {
			ref = new AlignmentReference(
				Integer.parseInt(id.substring(0, 2)),
				Integer.parseInt(id.substring(2, 5)),
				Integer.parseInt(id.substring(5, 8)),
				Integer.parseInt(id.substring(8, 11)),
				0
			);
		} else if (id.length() == 12) {
			ref = new AlignmentReference(
				Integer.parseInt(id.substring(0, 2)),
				Integer.parseInt(id.substring(2, 5)),
				Integer.parseInt(id.substring(5, 8)),
				Integer.parseInt(id.substring(8, 11)),
				Integer.parseInt(id.substring(11, 12))
			);
		}

		return ref;
	}

	private static boolean isAllDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		// The loop passing means every character is a digit, so this only rejects the empty
		// string.
		return !s.isEmpty();
	}

	public int getBookNumber() { return mBookNumber; }
	public String getBookCode() { return BookCodes.getBookCodeFromAquiferBookNumber(String.valueOf(mBookNumber)); }
	public int getChapter() { return mChapter; }
	public int getVerse() { return mVerse; }
	public int getWord() { return mWord; }
	public int getPart() { return mPart; }
	/**
	 * Part 0 means none, so an explicit trailing 0 in a 12-digit id reads the same as an 11-digit
	 * id.
	 */
	public boolean hasPart() { return mPart > 0; }

	@Override
	public String toString() {
		// For the example id above, this gives the book code followed by " 1:1.2.1".
		String result = getBookCode() + " " + mChapter + ":" + mVerse + "." + mWord;
		return hasPart() ? result + "." + mPart : result;
	}
}
