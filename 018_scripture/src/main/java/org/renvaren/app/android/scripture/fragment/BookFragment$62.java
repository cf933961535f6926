/*
 * Receives the outcome of an audio file search for one reference and one action on a BookFragment.
 * A found file goes on to extraction followed by the action. A missing file closes the progress
 * dialog and shows a message. A file that needs downloading or streaming is downloaded, and once
 * that finishes it re-enters the found path.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.scripture.audio.ReaderFileToFind;
import org.renvaren.app.lib.scripture.library.Reference;

class BookFragment$62 implements SearchForFileListener {
    final Reference reference;
    final int action;
    final BookFragment fragment;

    BookFragment$62(BookFragment fragment, Reference reference, int action) {
        this.fragment = fragment;
        this.reference = reference;
        this.action = action;
    }

    @Override
    public void onFileFound(FileToFind f) {
        String srcFilename = f.getAudioFileInfo().getExternalFilePath();
        // The external path of the located file becomes the source that the fragment extracts
        // before carrying out the stored action.
        fragment.extractAudioFileBeforeAction(reference, srcFilename, this.action);
    }

    public void onFileNotFound(FileToFind f) {
        fragment.removeProgressDialog();
        fragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
    }

    public void onFileNeedsToBeDownloaded(FileToFind f) {
        fragment.removeProgressDialog();
        // When the download completes, the same file object is sent through onFileFound, so a
        // downloaded file takes the same extraction path as one that was already present.
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            @Override
            public void onTaskCompleted() {
                onFileFound(f);
            }
        };
        f.setTaskCompletedListener(taskCompletedListener);
        // The cast requires that the search supplies a ReaderFileToFind.
        fragment.downloadAudioFileIfConnected((ReaderFileToFind)f);
    }

    public void onFileNeedsToBeStreamed(FileToFind f) {
        // Streaming is not handled separately; it takes the download route.
        this.onFileNeedsToBeDownloaded(f);
    }
}
