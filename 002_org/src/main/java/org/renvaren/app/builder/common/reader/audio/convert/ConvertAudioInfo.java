/*
 * Holds the state shared by the conversion dialog and its pages: source items and files, media
 * options, target folders, mode flags and per-file results. Input files and results passed in are
 * copied into fixed lists owned here, and the getters return those live lists. The items list and
 * the options object are kept by reference. getConvertedFiles and hasItems compute their answers
 * from this state.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.lib.common.media.MediaOptions;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ConvertAudioInfo {
	private List<AudioTableItem> mItems;
	private final List<File> mInputFiles = new ArrayList<>();
	private final List<ConvertAudioResult> mResults = new ArrayList<>();
	/**
	 * Pages may hold this object directly, so replacing it through setAudioOptions after they are
	 * built leaves them editing the old one.
	 */
	private MediaOptions mAudioOptions = new MediaOptions();
	private AppLibrary mLibrary;
	private String mOutputFolder = "";
	private String mBackupFolder = "";
	private boolean mUseSourceFolderForOutput = false;
	private boolean mUniqueOutputFilenames = false;
	private boolean mAcceptedAppFormatsOnly = false;
	private boolean mReplaceExistingFiles = false;
	
	public MediaOptions getAudioOptions() {
		return mAudioOptions;
	}
	
	public void setAudioOptions(MediaOptions value) {
		mAudioOptions = value;
	}
	
	public AppLibrary getLibrary() {
		return mLibrary;
	}
	
	public void setLibrary(AppLibrary value) {
		mLibrary = value;
	}
	
	public String getOutputFolder() {
		return mOutputFolder;
	}
	
	public void setOutputFolder(String value) {
		mOutputFolder = value;
	}
	
	public String getBackupFolder() {
		return mBackupFolder;
	}
	
	public void setBackupFolder(String value) {
		mBackupFolder = value;
	}
	
	public List<AudioTableItem> getItems() {
		return mItems;
	}
	
	public void setItems(List<AudioTableItem> value) {
		mItems = value;
	}
	
	public List<File> getInputFiles() {
		return mInputFiles;
	}
	
	/**
	 * Requires a non-null list. The list is cleared before the copy, so passing the list returned
	 * by getInputFiles leaves it empty.
	 */
	public void setInputFiles(List<File> inputFiles) {
		mInputFiles.clear();
		mInputFiles.addAll(inputFiles);
	}

	public List<ConvertAudioResult> getResults() {
		return mResults;
	}
	
	public void setResults(List<ConvertAudioResult> results) {
		mResults.clear();
		mResults.addAll(results);
	}
	
	/**
	 * Keeps only successful results, in order. No results gives an empty list, not null.
	 */
	public List<File> getConvertedFiles() {
		List<File> files = new ArrayList<>();
		for (ConvertAudioResult result : mResults) {
			if (result.isSuccess()) {
				files.add(result.getOutputFile());
			}
		}
		return files;
	}

	public boolean isUseSourceFolderForOutput() {
		return this.mUseSourceFolderForOutput;
	}

	public void setUseSourceFolderForOutput(boolean value) {
		this.mUseSourceFolderForOutput = value;
	}

	public boolean isUniqueOutputFilenames() {
		return this.mUniqueOutputFilenames;
	}

	public void setUniqueOutputFilenames(boolean value) {
		this.mUniqueOutputFilenames = value;
	}

	public boolean isAcceptedAppFormatsOnly() {
		return this.mAcceptedAppFormatsOnly;
	}

	public void setAcceptedAppFormatsOnly(boolean value) {
		this.mAcceptedAppFormatsOnly = value;
	}
	
	public boolean isReplaceExistingFiles() {
		return this.mReplaceExistingFiles;
	}
	
	public void setReplaceExistingFiles(boolean value) {
		this.mReplaceExistingFiles = value;
	}
	
	/**
	 * False when items were never set, as in file-list mode, or when the list is empty.
	 */
	public boolean hasItems() {
		return (mItems != null && !mItems.isEmpty());
	}
}
