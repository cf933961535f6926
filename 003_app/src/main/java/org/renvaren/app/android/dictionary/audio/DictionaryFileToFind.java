/*
 * Dictionary-package subtype of FileToFind that adds no fields or behaviour of its own.
 */
package org.renvaren.app.android.dictionary.audio;

import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;

public class DictionaryFileToFind extends FileToFind
{
	/**
	 * The audio source and file info go to the parent unchanged.
	 */
	public DictionaryFileToFind(AudioSource source, AudioFileInfo afi) {
		super(source, afi);
	}
}
