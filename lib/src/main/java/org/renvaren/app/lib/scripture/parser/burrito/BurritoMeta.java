/*
 * Holds the metadata version, default locale and creation date as plain strings.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoMeta {
	private String mVersion = "";
	/**
	 * Stays "en" unless a non-blank locale is set, because the setter ignores blank input.
	 */
	private String mDefaultLocale = "en";
	private String mDateCreated = "";

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	/**
	 * True only for a version with non-whitespace text.
	 */
	public boolean hasVersion() {
		return StringUtils.isNotBlank(mVersion);
	}

	public String getDefaultLocale() {
		return mDefaultLocale;
	}

	public void setDefaultLocale(String defaultLocale) {
		if (StringUtils.isNotBlank(defaultLocale)) {
			mDefaultLocale = defaultLocale;
		}
	}

	public String getDateCreated() {
		return mDateCreated;
	}

	public void setDateCreated(String dateCreated) {
		mDateCreated = dateCreated;
	}
}
