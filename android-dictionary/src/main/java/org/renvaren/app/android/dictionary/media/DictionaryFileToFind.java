/*
 * Dictionary-side variant of FileToFind that adds nothing; the audio source and its file info go
 * straight to the parent constructor.
 */
package org.renvaren.app.android.dictionary.media;

import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;

public class DictionaryFileToFind extends FileToFind {
    public DictionaryFileToFind(AudioSource audio, AudioFileInfo audioFileInfo) {
        super(audio, audioFileInfo);
    }
}
