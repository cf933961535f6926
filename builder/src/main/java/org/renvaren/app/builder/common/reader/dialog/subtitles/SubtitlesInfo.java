/*
 * Holds the subtitle export choices that the two wizard pages fill in and SubtitlesFileWriter
 * reads: format, folder mode, output folder, and the package-subfolder and clean-folder flags.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

public class SubtitlesInfo
{
	private SubtitlesFormat mFormat;
	private SubtitlesOutputFolderType mFolderType;
	private String mFolder;
	private boolean mPackageSubFolder;
	private boolean mCleanFolder;
	
	/**
	 * Defaults are SRT files placed next to the audio, an empty output folder, the package
	 * subfolder on, and cleaning off.
	 */
	public SubtitlesInfo()
	{
		mFormat = SubtitlesFormat.SRT;
		mFolderType = SubtitlesOutputFolderType.AUDIO;
		mFolder = "";
		mPackageSubFolder = true;
		mCleanFolder = false;
	}

	public SubtitlesOutputFolderType getFolderType()
	{
		return mFolderType;
	}

	public void setFolderType(SubtitlesOutputFolderType folderType)
	{
		mFolderType = folderType;
	}
	
	public SubtitlesFormat getFormat()
	{
		return mFormat;
	}

	public void setFormat(SubtitlesFormat format)
	{
		mFormat = format;
	}

	public String getOutputFolder()
	{
		return mFolder;
	}

	public void setOutputFolder(String folder)
	{
		mFolder = folder;
	}

	public boolean isPackageSubFolder()
	{
		return mPackageSubFolder;
	}

	public void setPackageSubFolder(boolean value)
	{
		mPackageSubFolder = value;
	}
	
	public boolean isCleanFolder()
	{
		return mCleanFolder;
	}

	public void setCleanFolder(boolean value)
	{
		mCleanFolder = value;
	}
	
}
