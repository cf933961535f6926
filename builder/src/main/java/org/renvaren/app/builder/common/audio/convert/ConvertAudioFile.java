/*
 * Immutable pairing of an audio file with its AudioFileInfo and a flag saying whether it has a
 * timing file. The dialog collects the files as its inputs and treats the timing flags as true if
 * any one is set.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.io.File;

import org.renvaren.app.lib.common.config.AudioFileInfo;

public class ConvertAudioFile
{
	private final File mFile;
	private final AudioFileInfo mFileInfo;
	private final boolean mHasTimingFile;

	public ConvertAudioFile(File file, AudioFileInfo fileInfo, boolean hasTimingFile)
	{
		mFile = file;
		mFileInfo = fileInfo;
		mHasTimingFile = hasTimingFile;
	}

	public File getFile()
	{
		return mFile;
	}

	public AudioFileInfo getFileInfo()
	{
		return mFileInfo;
	}

	public boolean hasTimingFile()
	{
		return mHasTimingFile;
	}
}
