/*
 * Mutable install state shared by the wizard, its pages and the installer: chosen mode, install
 * folder, installed version and whether the download finished. The mode and version setters
 * replace null with READ_BEYOND and an empty string, so their getters never return null.
 */
package org.renvaren.app.builder.common.reader.dialog.aeneas;

import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AeneasInstallInfo
{
	private AeneasProgramMode mMode = AeneasProgramMode.READ_BEYOND;
	private String mInstallFolder;
	private String mVersion = "";
	/**
	 * In the shown code this becomes true only after the installer extracts a release
	 * successfully.
	 */
	private boolean mDownloaded;

	public AeneasProgramMode getMode()
	{
		return mMode;
	}

	public void setMode(AeneasProgramMode mode)
	{
		mMode = (mode != null) ? mode : AeneasProgramMode.READ_BEYOND;
	}

	public String getInstallFolder()
	{
		return mInstallFolder;
	}

	public void setInstallFolder(String installFolder)
	{
		mInstallFolder = installFolder;
	}

	public boolean hasInstallFolder()
	{
		return StringUtils.isNotBlank(mInstallFolder);
	}

	public String getVersion()
	{
		return mVersion;
	}

	public void setVersion(String version)
	{
		mVersion = (version != null) ? version : "";
	}

	public boolean isDownloaded()
	{
		return mDownloaded;
	}

	public void setDownloaded(boolean downloaded)
	{
		mDownloaded = downloaded;
	}
}
