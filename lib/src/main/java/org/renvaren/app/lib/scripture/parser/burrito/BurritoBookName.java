package org.renvaren.app.lib.scripture.parser.burrito;

import org.renvaren.app.lib.common.utils.StringUtils;

import java.util.Locale;

public class BurritoBookName {
	private String mKey = "";
	private String mAbbrev = "";
	private String mShortName = "";
	private String mLongName = "";

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	/**
	 * For example the key "book-gen" gives "GEN". Keys without the "book-" prefix give an empty
	 * string.
	 */
	public String getBookCode() {
		// Derive the code from key form "book-{code}". Falls back to blank when
		// the key does not follow the expected format.
		if (StringUtils.isNotBlank(mKey) && mKey.startsWith("book-")) {
			// toUpperCase uses the root locale here.
			return mKey.substring(5).toUpperCase(Locale.ROOT);
		}
		return "";
	}

	public String getAbbrev() {
		return mAbbrev;
	}

	public void setAbbrev(String abbrev) {
		mAbbrev = abbrev;
	}

	public boolean hasAbbrev() {
		return StringUtils.isNotBlank(mAbbrev);
	}

	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	public boolean hasShortName() {
		return StringUtils.isNotBlank(mShortName);
	}

	public String getLongName() {
		return mLongName;
	}

	public void setLongName(String longName) {
		mLongName = longName;
	}

	public boolean hasLongName() {
		return StringUtils.isNotBlank(mLongName);
	}
}
