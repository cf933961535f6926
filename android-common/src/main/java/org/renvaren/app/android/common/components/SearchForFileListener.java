package org.renvaren.app.android.common.components;

import org.renvaren.app.android.common.media.FileToFind;

/**
 *  For routines which need to know if a file was found, needs to be downloaded
 *  or streamed, etc.
 */
public interface SearchForFileListener {
    /**
     * Exactly one of these four outcomes describes where the file can be obtained.
     */
    void onFileFound(FileToFind file);
    void onFileNeedsToBeDownloaded(FileToFind file);
    void onFileNeedsToBeStreamed(FileToFind file);
    void onFileNotFound(FileToFind file);
}
