/*
 * Mutable state shared by the wizard pages: the JDK folder the user chose, which later steps may
 * replace with a resolved subfolder, and a flag set once download and unzip succeed.
 */
package org.renvaren.app.builder.common.dialog.jdk;

import org.renvaren.app.lib.common.utils.StringUtils;

public class JdkInstallInfo {
    private String mJdkFolder;
    private boolean mDownloaded;
	
	public boolean isDownloaded() {
		return mDownloaded;
	}
	public void setDownloaded(boolean downloaded) {
		mDownloaded = downloaded;
	}
	public String getJdkFolder() {
		return mJdkFolder;
	}

	public void setJdkFolder(String folder) {
		mJdkFolder = folder;
	}
	public boolean hasJdkFolder() {
		return StringUtils.isNotBlank(mJdkFolder);
	}
}
