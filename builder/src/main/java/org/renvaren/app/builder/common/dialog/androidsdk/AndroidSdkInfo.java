/*
 * Holds the mutable state that every page of the SDK install wizard shares: the repository, the
 * tools archive name and unzip folder, the final SDK folder, and the downloaded and unzipped
 * flags. Pages read and write it directly, so each page's isPageShown and canNext can depend on
 * answers given on earlier pages.
 */
package org.renvaren.app.builder.common.dialog.androidsdk;

import org.renvaren.app.lib.common.parser.androidsdk.AndroidRepository;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AndroidSdkInfo {
	private AndroidRepository mRepository;
	private String mToolsZipFilename;
	private String mToolsUnzipFolder;
	private String mAndroidSdkFolder;
	/**
	 * Both flags start true; the wizard clears them when a download is forced, and the tools page
	 * clears them when the user says nothing is downloaded.
	 */
	private boolean mDownloaded = true;
	private boolean mUnzipped = true;

	public AndroidSdkInfo() {
	}

	public boolean isDownloaded() {
		return mDownloaded;
	}

	public void setDownloaded(boolean value) {
		mDownloaded = value;
	}

	public boolean isUnzipped() {
		return mUnzipped;
	}

	public void setUnzipped(boolean value) {
		mUnzipped = value;
	}

	public String getToolsZipFilename() {
		return mToolsZipFilename;
	}

	/**
	 * A null, empty or whitespace-only name all count as having no filename.
	 */
	public boolean hasToolsFilename() {
		return StringUtils.isNotBlank(mToolsZipFilename);
	}

	public void setToolsZipFilename(String filename) {
		mToolsZipFilename = filename;
	}

	public String getToolsUnzipFolder() {
		return mToolsUnzipFolder;
	}

	public void setToolsUnzipFolder(String folder) {
		mToolsUnzipFolder = folder;
	}

	public AndroidRepository getRepository() {
		return mRepository;
	}

	/**
	 * A null repository means none has been set.
	 */
	public boolean hasRepository() {
		return mRepository != null;
	}

	public void setRepository(AndroidRepository value) {
		mRepository = value;
	}

	public String getAndroidSdkFolder() {
		return mAndroidSdkFolder;
	}

	public void setAndroidSdkFolder(String folder) {
		mAndroidSdkFolder = folder;
	}
}
