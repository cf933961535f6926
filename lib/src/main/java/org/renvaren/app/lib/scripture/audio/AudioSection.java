/*
 * Holds the data for one audio section: an optional scripture reference, an optional image
 * filename, and audio-file details. The audio details object is created with the section and has
 * no setter, so callers fill it in through the getter.
 */
package org.renvaren.app.lib.scripture.audio;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class AudioSection {
	//////////////////////////////////////////////////////////////////////////////
	// Member variables
	//////////////////////////////////////////////////////////////////////////////
	private Reference mReference;
	/**
	 * Final and created with the section, so getAudioFile never returns null and every caller
	 * shares this one instance.
	 */
	private final AudioFileInfo mAudioFile = new AudioFileInfo();
	private String mImageFilename;

	//////////////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////////////
	public AudioSection() {
	}
	public AudioSection(Reference reference) {
		this();
		mReference = reference;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Member methods
	//////////////////////////////////////////////////////////////////////////////
	public AudioFileInfo getAudioFile() {
		return mAudioFile;
	}

	public Reference getReference() {
		return mReference;
	}
	public void setReference(Reference reference) {
		mReference = reference;
	}
	public boolean hasReference() {
		// The no-argument constructor leaves the reference null, so this stays false until a
		// reference is set.
		return (mReference != null);
	}

	public String getImageFilename() {
		return mImageFilename;
	}
	public void setImageFilename(String filename) {
		mImageFilename = filename;
	}
	public boolean hasImageFilename() {
		return StringUtils.isNotBlank(mImageFilename);
	}
}
