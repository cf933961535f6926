/*
 * Holds the language section of DBL metadata as plain strings, each an empty string until its
 * setter stores a value. Only the ISO code and name can be read back, and hasIso and hasName tell
 * a blank value from a usable one.
 */
package org.renvaren.app.lib.scripture.parser.dbl;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The language section of DBL metadata.
 */
public class DblLanguage {
	private String mIso = "";
	private String mName = "";
	private String mScript = "";
	private String mScriptDirection = "";
	private String mLdml = "";
	private String mNumerals = "";

	public String getIso() {
		return mIso;
	}

	public void setIso(String iso) {
		mIso = iso;
	}

	/**
	 * A code of only spaces counts as absent here, even though getIso would return it.
	 */
	public boolean hasIso() {
		return StringUtils.isNotBlank(mIso);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean hasName() {
		return StringUtils.isNotBlank(mName);
	}

	public void setScript(String script) {
		mScript = script;
	}

	public void setScriptDirection(String scriptDirection) {
		mScriptDirection = scriptDirection;
	}

	public void setLdml(String ldml) {
		mLdml = ldml;
	}

	public void setNumerals(String numerals) {
		mNumerals = numerals;
	}
}
