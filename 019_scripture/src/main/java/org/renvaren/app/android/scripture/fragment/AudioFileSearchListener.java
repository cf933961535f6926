/*
 * Receives the outcome of a search for one chapter's audio file and tells the owning BookFragment
 * what to do next, passing the reference, chapter and action along. A found file is extracted from
 * its external path before the action runs. A missing file dismisses the progress dialog and
 * reports the file's name. A file that must be downloaded or streamed takes the download path,
 * whose completion callback re-enters onFileFound with the same file, so the action resumes once
 * the download ends.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

class AudioFileSearchListener implements SearchForFileListener {
    final Reference reference;
    final Chapter chapter;
    final int action;
    final BookFragment fragment;

    AudioFileSearchListener(BookFragment fragment, Reference reference, Chapter chapter, int action) {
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

    @Override
    public void onFileNotFound(FileToFind f) {
        fragment.removeProgressDialog();
        fragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
    }

    @Override
    public void onFileNeedsToBeDownloaded(FileToFind f) {
        fragment.removeProgressDialog();
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            public void onTaskCompleted() {
                AudioFileSearchListener.this.onFileFound(f);
            }
        };
        f.setTaskCompletedListener(taskCompletedListener);
        fragment.downloadAudioFileIfConnected((ReaderFileToFind) f);
    }

    @Override
    public void onFileNeedsToBeStreamed(FileToFind f) {
        onFileNeedsToBeDownloaded(f);
    }
};
