/*
 * A plain holder for the wizard's state: the items to convert, the conversion options and the
 * output folder. The dialog creates it, and its pages read and write it.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import java.util.List;

import org.renvaren.app.builder.common.reader.table.AudioTableItem;
import org.renvaren.app.lib.common.media.MediaOptions;

public class ConvertAudioInfo {

	private List<AudioTableItem> mItems;
	/**
	 * Created with the holder and passed by reference to the options page, so edits made there
	 * appear here.
	 */
	private MediaOptions mAudioOptions = new MediaOptions();
	/**
	 * Starts empty; the dialog constructor replaces it with a saved or default folder.
	 */
	private String mOutputFolder = "";

	public MediaOptions getAudioOptions() {
		return mAudioOptions;
	}

	public void setAudioOptions(MediaOptions audioOptions) {
		mAudioOptions = audioOptions;
	}

	public String getOutputFolder() {
		return mOutputFolder;
	}

	public void setOutputFolder(String folder) {
		mOutputFolder = folder;
	}

	public List<AudioTableItem> getItems() {
		return mItems;
	}

	public void setItems(List<AudioTableItem> items) {
		mItems = items;
	}

}
