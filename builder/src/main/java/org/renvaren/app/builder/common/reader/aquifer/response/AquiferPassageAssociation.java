/*
 * Gson holder for a scripture range running from a start book, chapter and verse to an end book,
 * chapter and verse. getUsfmReferenceString formats the range as a reference string.
 */
package org.renvaren.app.builder.common.reader.aquifer.response;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AquiferPassageAssociation {
	@SerializedName("startBookCode") private String mStartBookCode;
	@SerializedName("startChapter") private int mStartChapter;
	@SerializedName("startVerse") private int mStartVerse;
	@SerializedName("endBookCode") private String mEndBookCode;
	@SerializedName("endChapter") private int mEndChapter;
	@SerializedName("endVerse") private int mEndVerse;

	public String getStartBookCode() {
		return mStartBookCode;
	}

	public int getStartChapter() {
		return mStartChapter;
	}

	public int getStartVerse() {
		return mStartVerse;
	}

	public boolean hasStartVerse() {
		// Zero, the Gson default for a missing key, means no verse, and the reference then stops
		// at the chapter.
		return mStartVerse > 0;
	}

	public String getEndBookCode() {
		return mEndBookCode;
	}

	public int getEndChapter() {
		return mEndChapter;
	}

	public int getEndVerse() {
		return mEndVerse;
	}

	public boolean hasEndVerse() {
		return mEndVerse > 0;
	}

	public String getUsfmReferenceString() {
		// GEN 3:6
		String result = mStartBookCode + " " + mStartChapter;
		if (hasStartVerse()) {
			result += ":" + mStartVerse;
		}
		// Within one chapter, a suffix is added only for a real verse span. So 3:6 to 3:6 stays
		// "GEN 3:6", while 3:6 to 3:9 gives "GEN 3:6-9". The end book code plays no part in the
		// string.
		if (mStartChapter == mEndChapter) {
			if (hasEndVerse() && (mStartVerse != mEndVerse)) {
				result += "-" + mEndVerse;
			}
		} else {
			// Different chapters are joined with an em dash, not a hyphen: GEN 3:6 to 4:2 gives
			// "GEN 3:6—4:2".
			result += "—" + mEndChapter;
			if (hasEndVerse()) {
				result += ":" + mEndVerse;
			}
		}
		return result;
	}
}
