/*
 * Routes the result of an audio file search for one chapter back to BookFragment. A found file's
 * external path goes to extractAudioFileBeforeAction, together with the stored reference, chapter
 * and action. A missing file clears the progress dialog and reports the filename. A file that
 * needs downloading or streaming is downloaded through the fragment, and its completion listener
 * re-enters onFileFound, so the same action resumes afterwards.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

class BookFragmentSearchListener implements SearchForFileListener {

    final BookFragment fragment;
    final Reference reference;
    final Chapter chapter;
    /**
     * Passed through unchanged to the fragment, so the follow-up step performs the action the
     * search was started for.
     */
    final int action;

    BookFragmentSearchListener(final BookFragment fragment, final Reference reference, final Chapter chapter, final int action) {
        this.fragment = fragment;
        this.reference = reference;
        this.chapter = chapter;
        this.action = action;
    }

    @Override
    public void onFileFound(FileToFind f) {
        String srcFilename = f.getAudioFileInfo().getExternalFilePath();
        fragment.extractAudioFileBeforeAction(reference, chapter, srcFilename, action);
    }

    public void onFileNotFound(FileToFind f) {
        fragment.removeProgressDialog();
        fragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
    }

    public void onFileNeedsToBeDownloaded(final FileToFind f) {
        fragment.removeProgressDialog();
        // On completion this calls onFileFound, which resumes the action with the downloaded
        // file's path.
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            public void onTaskCompleted() {
                onFileFound(f);
            }
        };
        // The listener is attached before the download starts.
        f.setTaskCompletedListener(taskCompletedListener);
        fragment.downloadAudioFileIfConnected((ReaderFileToFind)f);
    }

    public void onFileNeedsToBeStreamed(final FileToFind f) {
        // Streaming takes the same route as a download.
        onFileNeedsToBeDownloaded(f);
    }
}
