/*
 * Splits a hyphen-separated language tag into primary language, extended language, script, region
 * and variant fields, and rebuilds the tag from those fields whenever one of them is set. Parsing
 * keeps the tag text exactly as given, while any part setter replaces it with a rebuilt one.
 * Getters return an empty string instead of null, and the has-methods treat blank values as
 * absent.
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.List;

import static org.renvaren.app.lib.common.utils.StringUtils.isBlank;
import static org.renvaren.app.lib.common.utils.StringUtils.isNotBlank;
import static org.renvaren.app.lib.common.utils.StringUtils.isPositiveInteger;
import static org.renvaren.app.lib.common.utils.StringUtils.nullToEmpty;
import static org.renvaren.app.lib.common.utils.StringUtils.split;
import static org.renvaren.app.lib.common.utils.StringUtils.startsWithDigit;

public class LanguageTag {
	public LanguageTag() {
		
	}

	public LanguageTag(String fullTag) {
		setFullTag(fullTag);
	}
	
	private String mFullTag;
	private String mPrimaryLanguage;
	private String mExtendedLanguage;
	private String mScript;
	private String mRegion;
	private String mVariant;
	
	/**
	 * Resets every field to null, so all getters return empty strings afterwards.
	 */
	public void clear() {
		mFullTag = null;
		mPrimaryLanguage = null;
		mExtendedLanguage = null;
		mScript = null;
		mRegion = null;
		mVariant = null;
	}
	
	public String getFullTag() {
		return nullToEmpty(mFullTag);
	}

	/**
	 * Clears first so that parts from an earlier tag never survive. Subtags after the first are
	 * sorted by length, and each field keeps only its first match. For example
	 * "zh-yue-Hant-HK-fonipa" gives language zh, extended language yue (3 letters), script Hant (4
	 * letters, no leading digit), region HK (2 letters) and variant fonipa (more than 4).
	 */
	public void setFullTag(String fullTag) {
		clear();
		
		// The raw text is stored unchanged, so it can still hold subtags that no field took, such
		// as one-character subtags or a second region.
		mFullTag = fullTag;
		List<String> subtags = split(fullTag, '-');
		if (!subtags.isEmpty()) {
			mPrimaryLanguage = subtags.get(0);
			int index = 0;
			for (String subtag : subtags) {
				if (index > 0) {
					int subtagLength = subtag.length();
					switch (subtagLength) {
					case 2:
						// A 2-character subtag after the language is treated as a region code
						if (!hasRegion()) {
							mRegion = subtag;
						}
						break;
					case 3:
						// A 3-character numeric subtag becomes the region only while no region is
						// set. Otherwise it falls through to the extended language slot if that
						// slot is free.
						if (!hasRegion() && isPositiveInteger(subtag)) {
							// Numeric region code
							mRegion = subtag;
						} else if (!hasExtendedLanguage()) {
							mExtendedLanguage = subtag;
						}
						break;
					case 4:
						// Check for variant with one or more leading digits
						if (startsWithDigit(subtag) && !hasVariant()) {
							mVariant = subtag;
						}
						// Otherwise treat as script, unless a script is already defined
						else if (!hasScript()) {
							mScript = subtag;
						}
						break;
					}
					// Check for variant with 5 or more characters
					if (subtagLength > 4 && isBlank(mVariant)) {
						mVariant = subtag;
					}
				}
				index++;
			}
		}
	}

	public String getPrimaryLanguage() {
		return nullToEmpty(mPrimaryLanguage);
	}

	public void setPrimaryLanguage(String code) {
		mPrimaryLanguage = code;
		buildFullTagFromSubtags();
	}

	public String getExtendedLanguage() {
		return nullToEmpty(mExtendedLanguage);
	}

	private boolean hasExtendedLanguage() {
		return isNotBlank(mExtendedLanguage);
	}

	public void setExtendedLanguage(String code) {
		mExtendedLanguage = code;
		buildFullTagFromSubtags();
	}

	public String getScript() {
		return nullToEmpty(mScript);
	}

	public boolean hasScript() {
		return isNotBlank(mScript);
	}

	public void setScript(String script) {
		mScript = script;
		buildFullTagFromSubtags();
	}

	/**
	 * Rebuilds the tag in a fixed order of language, extended language, script, region and
	 * variant, skipping blank parts. Subtags that only the raw tag held are lost here. For
	 * example, setting region "US" on a tag parsed from "en" gives "en-US".
	 */
	private void buildFullTagFromSubtags() {
		mFullTag = nullToEmpty(getPrimaryLanguage());
		if (hasExtendedLanguage()) {
			mFullTag += "-" + getExtendedLanguage();
		}
		if (hasScript()) {
			mFullTag += "-" + getScript();
		}
		if (hasRegion()) {
			mFullTag += "-" + getRegion();
		}
		if (hasVariant()) {
			mFullTag += "-" + getVariant();
		}
	}

	public String getRegion() {
		return nullToEmpty(mRegion);
	}

	public boolean hasRegion() {
		return isNotBlank(mRegion);
	}

	public void setRegion(String region) {
		mRegion = region;
		buildFullTagFromSubtags();
	}

	public String getVariant() {
		return nullToEmpty(mVariant);
	}
	
	public boolean hasVariant() {
		return isNotBlank(mVariant);
	}

	public void setVariant(String variant) {
		mVariant = variant;
		buildFullTagFromSubtags();
	}
}
