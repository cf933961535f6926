/*
 * Bridges a finished audio download back into the search flow: when the task completes, it passes
 * the same file to the stored search listener's onFileFound, so a downloaded file takes the
 * found-file path.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;

class AudioFileDownloadListener implements TaskCompletedListener {

    final AudioFileSearchListener searchListener;
    final FileToFind fileToFind;

    AudioFileDownloadListener(final AudioFileSearchListener searchListener,
                              final FileToFind fileToFind) {
        this.searchListener = searchListener;
        this.fileToFind = fileToFind;
    }

    @Override
    public void onTaskCompleted() {
        // When the download is complete, continue as if the file had been found.
        searchListener.onFileFound(fileToFind);
    }

}
