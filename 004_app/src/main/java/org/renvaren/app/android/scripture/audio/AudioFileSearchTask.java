/*
 * Runs on a background thread to check whether a book's audio files can be found in external
 * storage, and starts a full scan of audio folders on the first miss. The caller must set the
 * book, library and media file finder before execution, since doInBackground reads all three
 * without null checks.
 */
package org.renvaren.app.android.scripture.audio;

import android.os.AsyncTask;

import org.renvaren.app.android.common.audio.MediaFileFinder;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;

public class AudioFileSearchTask extends AsyncTask<Void, Void, Void> {
    private Book mBook = null;
    private AppLibrary mLibrary;
    private MediaFileFinder mMediaFileFinder;

    protected Void doInBackground(Void... params) {

        for (AudioInfo ai : mBook.getAudioInfoList()) {
            String filenameToFind = ai.getAudioFile().getFilename();
            // Entries whose audio filename is blank are skipped rather than searched.
            if (!StringUtils.isNotBlank(filenameToFind)) {
                continue;
            }
            AudioSource as = mLibrary.getAudioSource(ai.getAudioFile());
            ReaderFileToFind fileToFind = new ReaderFileToFind(mBook, as, ai.getAudioFile(), null);

            String foundFilename = mMediaFileFinder.getAudioFilenameFromExternalStorage(fileToFind);
            // One missing file is enough to start the folder scan, and the loop then stops, so
            // later entries are not checked.
            if (StringUtils.isBlank(foundFilename)) {
                // we didn't find any of the audio, so try to find all of the audio folders;
                mMediaFileFinder.findAllAudioFolders();
                break;
            }
        }
        return null;
    }

    public AppLibrary getLibrary() {
        return mLibrary;
    }

    public void setLibrary(AppLibrary library) {
        this.mLibrary = library;
    }

    public void setMediaFileFinder(MediaFileFinder mediaFileFinder) {
        mMediaFileFinder = mediaFileFinder;
    }

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }
}
