/*
 * Holds one flavor entry of the burrito metadata: its name, USFM version, translation type,
 * audience and project type. It classifies the name against two known values.
 */
package org.renvaren.app.lib.scripture.parser.burrito;

import org.renvaren.app.lib.common.utils.StringUtils;

public class BurritoFlavor {
	/**
	 * Names are compared exactly and case-sensitively against these constants.
	 */
	public static final String TEXT_TRANSLATION = "textTranslation";
	public static final String TEXT_STORIES = "textStories";

	/**
	 * Every field starts as "" rather than null, and the setters store any value given, null
	 * included.
	 */
	private String mName = "";
	private String mUsfmVersion = "";
	private String mTranslationType = "";
	private String mAudience = "";
	private String mProjectType = "";

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean isTextTranslation() {
		return TEXT_TRANSLATION.equals(mName);
	}

	public boolean isTextStories() {
		return TEXT_STORIES.equals(mName);
	}

	public String getUsfmVersion() {
		return mUsfmVersion;
	}

	public void setUsfmVersion(String usfmVersion) {
		mUsfmVersion = usfmVersion;
	}

	/**
	 * True only when the version has non-whitespace text.
	 */
	public boolean hasUsfmVersion() {
		return StringUtils.isNotBlank(mUsfmVersion);
	}

	public String getTranslationType() {
		return mTranslationType;
	}

	public void setTranslationType(String translationType) {
		mTranslationType = translationType;
	}

	public String getAudience() {
		return mAudience;
	}

	public void setAudience(String audience) {
		mAudience = audience;
	}

	public String getProjectType() {
		return mProjectType;
	}

	public void setProjectType(String projectType) {
		mProjectType = projectType;
	}
}
