/*
 * Holds the code, id and long, short and abbreviated names of one book, each starting as an empty
 * string. The setters store values as given, so a null can replace the default, and callers such
 * as DblBookNames check for null.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

/**
 * The names of one book, from DBL metadata or a Paratext BookNames.xml file.
 */
public class DblBookName {
	private String mCode = "";
	private String mId = "";
	private String mLongName = "";
	private String mShortName = "";
	private String mAbbrev = "";

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setLongName(String longName) {
		mLongName = longName;
	}

	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	public String getAbbrev() {
		return mAbbrev;
	}

	public void setAbbrev(String abbrev) {
		mAbbrev = abbrev;
	}
}
