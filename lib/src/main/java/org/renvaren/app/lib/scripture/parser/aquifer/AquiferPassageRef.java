package org.renvaren.app.lib.scripture.parser.aquifer;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;

/**
 * AQuifer content resource passage reference class.
 */
public class AquiferPassageRef {
	
	private String mStartRef;
	private String mStartRefUsfm;
	private String mEndRef;
	private String mEndRefUsfm;
	
	/**
	 * Initializes a new instance of the AquiferPassageRef class.
	 */
	public AquiferPassageRef() {
		mStartRef = "";
		mStartRefUsfm = "";
		mEndRef = "";
		mEndRefUsfm = "";
	}

	/**
	 * Gets the start ref.
	 * @return the start ref
	 */
	public String getStartRef() {
		return mStartRef;
	}

	/**
	 * Sets the start ref.
	 * @param startRef the start ref
	 */
	public void setStartRef(String startRef) {
		mStartRef = (startRef != null ? startRef : "");
	}

	/**
	 * Gets the start ref USFM.
	 * @return the start ref USFM
	 */
	public String getStartRefUsfm() {
		return mStartRefUsfm;
	}

	/**
	 * Sets the start ref USFM.
	 * @param startRefUsfm the start ref USFM
	 */
	public void setStartRefUsfm(String startRefUsfm) {
		mStartRefUsfm = (startRefUsfm != null ? startRefUsfm : "");
	}

	/**
	 * Gets the end ref.
	 * @return the end ref
	 */
	public String getEndRef() {
		return mEndRef;
	}

	/**
	 * Sets the end ref.
	 * @param endRef the end ref
	 */
	public void setEndRef(String endRef) {
		mEndRef = (endRef != null ? endRef : "");
	}

	/**
	 * Gets the end ref USFM.
	 * @return the end ref USFM
	 */
	public String getEndRefUsfm() {
		return mEndRefUsfm;
	}

	/**
	 * Sets the end ref USFM.
	 * @param endRefUsfm the end ref USFM
	 */
	public void setEndRefUsfm(String endRefUsfm) {
		mEndRefUsfm = (endRefUsfm != null ? endRefUsfm : "");
	}
	
	/**
	 * Gets a value indicating whether this reference is a single reference or
	 * a reference that spans a range of content.
	 * @return true if single reference
	 */
	public boolean isSingleReference() {
		// Both refs must be non-blank and equal; two empty refs do not count as a single
		// reference.
		return StringUtils.isNotBlank(mStartRef) && mStartRef.equals(mEndRef);
	}

	/**
	 * Gets the start book code.
	 * @return the start book code
	 */
	public String getStartBookCode() {
		// Returns an empty string when the USFM start ref is blank.
		return splitUsfmReference(mStartRefUsfm)[0];
	}
	
	/**
	 * Gets the start chapter.
	 * @return the start chapter
	 */
	public int getStartChapter() {
		// Returns 0 when the chapter is missing or not numeric.
		return StringUtils.parseToInt(splitUsfmReference(mStartRefUsfm)[1], 0);
	}
	
	/**
	 * Gets the start verse.
	 * @return the start verse
	 */
	public int getStartVerse() {
		return StringUtils.parseToInt(splitUsfmReference(mStartRefUsfm)[2], 0);
	}
	
	/**
	 * Gets the USFM reference range string.
	 * @return the USFM reference range string
	 */
	public String getUsfmReferenceString() {
		String[] start = splitUsfmReference(mStartRefUsfm);
		String[] end = splitUsfmReference(mEndRefUsfm);
		return combineRange(start, end);
	}
	
	/**
	 * Formats a reference range in USFM format for the given raw references.
	 * @param startRawRef the start raw reference
	 * @param endRawRef the end raw reference
	 * @return a range reference in USFM format
	 */
	public static String formatUsfmRangeFromRawRefs(String startRawRef, String endRawRef) {
		String[] start = decodeRawRef(startRawRef);
		String[] end = decodeRawRef(endRawRef);
		return StringUtils.isNotBlank(start[0]) ? combineRange(start, end) : "";
	}
	
	private static String combineRange(String[] start, String[] end) {
		String bookCode = start[0];
		int startChapter = StringUtils.parseToInt(start[1], 0);
		int startVerse = StringUtils.parseToInt(start[2], 0);
		int endChapter = StringUtils.parseToInt(end[1], 0);
		int endVerse = StringUtils.parseToInt(end[2], 0);
		StringBuilder result = new StringBuilder(bookCode).append(" ").append(startChapter);
		if (startVerse > 0) {
			result.append(":").append(startVerse);
		}
		if (startChapter == endChapter) {
			// The end verse is left out when it equals the start verse, so "GEN 1:1" stays a
			// single verse.
			if (endVerse > 0 && startVerse != endVerse) {
				result.append("-").append(endVerse);
			}
		} else {
			// Em dash character
			result.append("\u2014").append(endChapter);
			if (endVerse > 0) {
				result.append(":").append(endVerse);
			}
		}
		return result.toString();
	}

	/**
	 * Splits a value such as "GEN 1:2" into {"GEN","1","2"}; missing parts are empty strings, and
	 * text with no space counts as a book code only.
	 */
	private static String[] splitUsfmReference(String usfm) {
		String bookCode = "";
		String chapter = "";
		String verse = "";
		if (StringUtils.isNotBlank(usfm)) {
			int spacePos = usfm.indexOf(' ');
			// When the space is at index 0, the whole string is taken as the book code.
			if (spacePos > 0) {
				bookCode = usfm.substring(0, spacePos);
				String chapterVerse = usfm.substring(spacePos + 1);
				int colonPos = chapterVerse.indexOf(':');
				if (colonPos >=0) {
					chapter = chapterVerse.substring(0, colonPos);
					verse = chapterVerse.substring(colonPos + 1);
				} else {
					chapter = chapterVerse;
				}
				
			} else {
				bookCode = usfm;
			}
		}
		
		return new String[] { bookCode, chapter, verse };
	}
	
	/**
	 * Digits 0-1 give the book number, 2-4 the chapter and 5-7 the verse. For example, "01002003"
	 * gives chapter 2, verse 3. Any other input gives three empty strings.
	 */
	private static String[] decodeRawRef(String rawRef) {
		String bookCode = "";
		String chapter = "";
		String verse = "";
		if (isEightDigits(rawRef)) {
			bookCode = BookCodes.getBookCodeFromAquiferBookNumber(rawRef.substring(0, 2));
			// Going through parseToInt drops leading zeros, so "002" becomes "2".
			chapter = String.valueOf(StringUtils.parseToInt(rawRef.substring(2, 5), 0));
			verse = String.valueOf(StringUtils.parseToInt(rawRef.substring(5, 8), 0));
		}
		
		return new String[] { bookCode, chapter, verse };
	}
	
	private static boolean isEightDigits(String rawRef) {
		boolean result = (rawRef != null && rawRef.length() == 8);
		if (result) {
			for (int i = 0; i < rawRef.length(); i++) {
				if (!Character.isDigit(rawRef.charAt(i))) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

}
