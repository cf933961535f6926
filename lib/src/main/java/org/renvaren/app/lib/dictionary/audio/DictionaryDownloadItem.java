/*
 * Makes an audio file description usable as a download item. The URL, filename and source id are
 * delegated to the wrapped AudioFileInfo, so setting the URL here changes that shared object.
 */
package org.renvaren.app.lib.dictionary.audio;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.DownloadItem;

public class DictionaryDownloadItem extends DownloadItem {
	
	private AudioFileInfo mFileInfo;
	
	/**
	 * The file info must be set before any delegated method is called, since each one dereferences
	 * it.
	 */
	public DictionaryDownloadItem(AudioFileInfo audioFileInfo) {
		mFileInfo = audioFileInfo;
	}
	
	public AudioFileInfo getFileInfo() {
		return mFileInfo;
	}
	
	public void setFileInfo(AudioFileInfo fileInfo) {
		mFileInfo = fileInfo;
	}

	@Override
	public String getDownloadUrl() {
		return mFileInfo.getDownloadUrl();
	}

	@Override
	public boolean hasDownloadUrl() {
		return mFileInfo.hasDownloadUrl();
	}
	
	@Override
	public void setDownloadUrl(String url) {
		mFileInfo.setDownloadUrl(url);
	}

	@Override
	public String getFilename() {
		return mFileInfo.getFilename();
	}

	@Override
	public String getSourceId() {
		return mFileInfo.getAudioSourceId();
	}

}
