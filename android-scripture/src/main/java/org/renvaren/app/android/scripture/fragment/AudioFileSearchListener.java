/*
 * Routes each outcome of an audio file search to the owning BookFragment, carrying the reference,
 * chapter and action given at construction. A found file's external path goes to
 * extractAudioFileBeforeAction together with the action. A missing file closes the progress dialog
 * and reports the file's name.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.android.scripture.media.ReaderFileToFind;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * This class will be called after looking for
 * an audio file. Depending on the result, the file is extracted
 * before the action is performed, a not-found message is shown,
 * or the file is downloaded first.
 */
class AudioFileSearchListener implements SearchForFileListener {

    final BookFragment bookFragment;

    final Reference reference;
    final Chapter chapter;
    final int action;

    AudioFileSearchListener(final BookFragment bookFragment,
                            final Reference reference,
                            final Chapter chapter,
                            final int action) {
        this.bookFragment = bookFragment;
        this.reference = reference;
        this.chapter = chapter;
        this.action = action;
    }

    @Override
    public void onFileFound(FileToFind f) {
        String srcFilename = f.getAudioFileInfo().getExternalFilePath();
        this.bookFragment.extractAudioFileBeforeAction(this.reference, this.chapter, srcFilename, this.action);
    }

    @Override
    public void onFileNotFound(FileToFind f) {
        this.bookFragment.removeProgressDialog();
        this.bookFragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
    }

    @Override
    public void onFileNeedsToBeDownloaded(FileToFind f) {
        this.bookFragment.removeProgressDialog();

        // Attaching this listener before the download starts means completion re-enters
        // onFileFound with the same file.
        TaskCompletedListener taskCompletedListener = new AudioFileDownloadListener(this, f);
        f.setTaskCompletedListener(taskCompletedListener);
        // The search must supply a ReaderFileToFind here, since other FileToFind types fail this
        // cast.
        this.bookFragment.downloadAudioFileIfConnected((ReaderFileToFind)f);
    }

    @Override
    public void onFileNeedsToBeStreamed(FileToFind f) {
        // Streaming is handled the same as downloading: the file is fetched first and then treated
        // as found.
        onFileNeedsToBeDownloaded(f);
    }

}
