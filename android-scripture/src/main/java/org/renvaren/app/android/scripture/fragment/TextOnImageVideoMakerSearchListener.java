/*
 * Relays the result of an audio file search to TextOnImageVideoMaker. A found file's external path
 * goes to extractAudioFileAndMakeVideo, together with the stored audio info and action. A missing
 * file clears the progress dialog through the maker's callback and reports the filename through
 * the maker's fragment. For a download or stream, the dialog is cleared and the maker downloads
 * the file, with a completion listener that resumes the video step.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SearchForFileListener;
import org.renvaren.app.android.common.components.TaskCompletedListener;
import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.lib.scripture.library.AudioInfo;

class TextOnImageVideoMakerSearchListener implements SearchForFileListener {

    final TextOnImageVideoMaker maker;
    final AudioInfo audioInfo;
    final int action;

    TextOnImageVideoMakerSearchListener(final TextOnImageVideoMaker maker, final AudioInfo audioInfo, final int action) {
        this.maker = maker;
        this.audioInfo = audioInfo;
        this.action = action;
    }

    @Override
    public void onFileFound(FileToFind f) {
        String srcFilename = f.getAudioFileInfo().getExternalFilePath();
        maker.extractAudioFileAndMakeVideo(audioInfo, srcFilename, action);
    }

    public void onFileNotFound(FileToFind f) {
        maker.mCallback.removeProgressDialog();
        maker.mFragment.showAudioNotFoundMessage(f.getAudioFileInfo().getFilename());
    }

    public void onFileNeedsToBeDownloaded(final FileToFind f) {
        maker.mCallback.removeProgressDialog();
        TaskCompletedListener taskCompletedListener = new TaskCompletedListener() {
            public void onTaskCompleted() {
                // The progress dialog cleared before the download is rebuilt for the same action,
                // then onFileFound goes on to extract the audio and make the video.
                maker.buildProgressDialogForVideo(action);
                onFileFound(f);
            }
        };
        // The listener is attached before the maker starts the download.
        f.setTaskCompletedListener(taskCompletedListener);
        maker.downloadAudioFileIfConnected();
    }

    public void onFileNeedsToBeStreamed(final FileToFind f) {
        // Streaming is handled like a download.
        onFileNeedsToBeDownloaded(f);
    }
}
