/*
 * Gson fills a passage range by start and end book, chapter and verse, and the class builds a
 * readable reference string from it.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

public class AquiferPassageAssociation {
	@SerializedName("start_book_code")
	private String mStartBookCode;

	@SerializedName("start_chapter")
	private int mStartChapter;

	@SerializedName("start_verse")
	private int mStartVerse;

	@SerializedName("end_book_code")
	private String mEndBookCode;

	@SerializedName("end_chapter")
	private int mEndChapter;

	@SerializedName("end_verse")
	private int mEndVerse;

	public String getStartBookCode() { return mStartBookCode; }

	public int getStartChapter() { return mStartChapter; }

	public int getStartVerse() { return mStartVerse; }

	/**
	 * A verse of 0, which Gson leaves when the key is absent, means the range starts at the
	 * chapter.
	 */
	public boolean hasStartVerse() { return mStartVerse > 0; }

	public String getEndBookCode() { return mEndBookCode; }

	public int getEndChapter() { return mEndChapter; }

	public int getEndVerse() { return mEndVerse; }

	public boolean hasEndVerse() { return mEndVerse > 0; }

	/**
	 * Same chapter: "JHN 3:16-18", or "JHN 3:16" when the end verse equals the start verse.
	 * Different chapters use an em dash: start 3:16 and end 4:2 give "JHN 3:16—4:2". Only the
	 * start book code appears in the string.
	 */
	public String getUsfmReferenceString() {
		String result = mStartBookCode + " " + mStartChapter;
		if (hasStartVerse()) {
			result += ":" + mStartVerse;
		}
		if (mStartChapter == mEndChapter) {
			if (hasEndVerse() && mStartVerse != mEndVerse) {
				result += "-" + mEndVerse;
			}
		} else {
			result += "\u2014" + mEndChapter;
			if (hasEndVerse()) {
				result += ":" + mEndVerse;
			}
		}
		return result;
	}
}
