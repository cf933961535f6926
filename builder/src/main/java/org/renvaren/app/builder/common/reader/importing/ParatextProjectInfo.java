/*
 * Immutable record of a project's folder path, short and full names, and language name and code;
 * ParatextBookInfo keeps one of these for its project.
 */
package org.renvaren.app.builder.common.reader.importing;

public class ParatextProjectInfo {
	private final String mProjectFolderPath;
	private final String mProjectName;
	private final String mProjectFullName;
	private final String mLanguageName;
	private final String mLanguageCode;

	public ParatextProjectInfo(String projectFolderPath, String projectName, String projectFullName,
							   String languageName, String languageCode) {
		// Values are stored exactly as passed, with no checks, so any of them may be null.
		mProjectFolderPath = projectFolderPath;
		mProjectName = projectName;
		mProjectFullName = projectFullName;
		mLanguageName = languageName;
		mLanguageCode = languageCode;
	}

	public String getProjectFolderPath() {
		return mProjectFolderPath;
	}

	public String getProjectName() {
		return mProjectName;
	}

	public String getProjectFullName() {
		return mProjectFullName;
	}

	public String getLanguageName() {
		return mLanguageName;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}

}
