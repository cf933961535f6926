/*
 * Holds one named metadata value with an optional language tag; the has methods report whether the
 * language or the content is non-blank.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class MetadataItem {
	/**
	 * Leaves the language null, so hasLanguage returns false until setLanguage supplies a
	 * non-blank value.
	 */
	public MetadataItem(String name, String content) {
		mName = name;
		mContent = content;
	}

	public MetadataItem(String name, String lang, String content) {
		mName = name;
		mLanguage = lang;
		mContent = content;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	private String mName;

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String value) {
		mLanguage = value;
	}

	public boolean hasLanguage() {
		return StringUtils.isNotBlank(mLanguage);
	}

	private String mLanguage;

	public String getContent() {
		return mContent;
	}

	public void setContent(String value) {
		mContent = value;
	}

	public boolean hasContent() {
		return StringUtils.isNotBlank(mContent);
	}

	private String mContent;
}
