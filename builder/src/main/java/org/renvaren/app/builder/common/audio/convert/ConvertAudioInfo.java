/*
 * Mutable state shared by the conversion dialog and its pages for one run: the options, input
 * files, folders, mode flags, results and processing object. The input and result lists are owned
 * final lists whose setters copy in the given contents, so lists returned by the getters stay
 * current. The other fields are replaced by reference. The converted files are rebuilt from the
 * results on each call.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.media.MediaOptions;

public class ConvertAudioInfo
{
	/**
	 * Stays null unless setAppFiles is called. hasAppFiles guards against both null and empty.
	 */
	private List<ConvertAudioFile> mAppFiles;
	/**
	 * May be null. notifyFilesReplaced checks before running it.
	 */
	private Runnable mFilesReplacedListener;
	private final List<File> mInputFiles;
	private final List<ConvertAudioResult> mResults;
	private MediaOptions mAudioOptions;
	private String mOutputFolder;
	private String mBackupFolder;
	private boolean mUseSourceFolderForOutput;
	private boolean mUniqueOutputFilenames;
	private boolean mAcceptedAppFormatsOnly;
	private boolean mReplaceExistingFiles;
	private boolean mHasTimingFiles;
	/**
	 * Null until setProcessing is called, which hasProcessing reports.
	 */
	private ConvertAudioProcessing mProcessing;

	public ConvertAudioInfo()
	{
		// Folders start empty and every flag starts false.
		mAudioOptions = new MediaOptions();
		mInputFiles = new ArrayList<File>();
		mResults = new ArrayList<ConvertAudioResult>();
		mOutputFolder = "";
		mBackupFolder = "";
		mUseSourceFolderForOutput = false;
		mUniqueOutputFilenames = false;
		mAcceptedAppFormatsOnly = false;
		mReplaceExistingFiles = false;
		mHasTimingFiles = false;
	}

	public MediaOptions getAudioOptions()
	{
		return mAudioOptions;
	}

	public void setAudioOptions(MediaOptions audioOptions)
	{
		// Replaces the object outright. A page built earlier with the old instance, such as
		// ConvertAudioOptionsPage, keeps editing that old instance.
		mAudioOptions = audioOptions;
	}

	public String getOutputFolder()
	{
		return mOutputFolder;
	}

	public void setOutputFolder(String folder)
	{
		mOutputFolder = folder;
	}

	public String getBackupFolder()
	{
		return mBackupFolder;
	}

	public void setBackupFolder(String folder)
	{
		mBackupFolder = folder;
	}

	public List<ConvertAudioFile> getAppFiles()
	{
		return mAppFiles;
	}

	public void setAppFiles(List<ConvertAudioFile> appFiles)
	{
		mAppFiles = appFiles;
	}

	public void setFilesReplacedListener(Runnable listener)
	{
		mFilesReplacedListener = listener;
	}

	public void notifyFilesReplaced()
	{
		if (mFilesReplacedListener != null)
			mFilesReplacedListener.run();
	}

	public List<File> getInputFiles()
	{
		return mInputFiles;
	}

	public void setInputFiles(List<File> inputFiles)
	{
		// Copies the contents rather than keeping the argument. Passing the list returned by
		// getInputFiles would empty it at clear, leaving nothing to add.
		mInputFiles.clear();
		mInputFiles.addAll(inputFiles);
	}

	public List<ConvertAudioResult> getResults()
	{
		return mResults;
	}

	public void setResults(List<ConvertAudioResult> results)
	{
		mResults.clear();
		mResults.addAll(results);
	}

	public List<File> getConvertedFiles()
	{
		List<File> files = new ArrayList<File>();
		for (ConvertAudioResult result : mResults)
		{
			// Failed results are skipped. A new list is built on each call, so changing it does
			// not affect mResults.
			if (result.isSuccess())
				files.add(result.getOutputFile());
		}
		return files;
	}

	public boolean isUseSourceFolderForOutput()
	{
		return mUseSourceFolderForOutput;
	}

	public void setUseSourceFolderForOutput(boolean value)
	{
		mUseSourceFolderForOutput = value;
	}

	public boolean isUniqueOutputFilenames()
	{
		return mUniqueOutputFilenames;
	}

	public void setUniqueOutputFilenames(boolean value)
	{
		mUniqueOutputFilenames = value;
	}

	public boolean isAcceptedAppFormatsOnly()
	{
		return mAcceptedAppFormatsOnly;
	}

	public void setAcceptedAppFormatsOnly(boolean value)
	{
		mAcceptedAppFormatsOnly = value;
	}

	public boolean isReplaceExistingFiles()
	{
		return mReplaceExistingFiles;
	}

	public void setReplaceExistingFiles(boolean value)
	{
		mReplaceExistingFiles = value;
	}

	public boolean hasTimingFiles()
	{
		return mHasTimingFiles;
	}

	public void setHasTimingFiles(boolean value)
	{
		mHasTimingFiles = value;
	}

	public ConvertAudioProcessing getProcessing()
	{
		return mProcessing;
	}

	public void setProcessing(ConvertAudioProcessing processing)
	{
		mProcessing = processing;
	}

	public boolean hasProcessing()
	{
		return mProcessing != null;
	}

	public boolean hasAppFiles()
	{
		// This is true only when the list is set and has at least one file.
		return mAppFiles != null && !mAppFiles.isEmpty();
	}


}
