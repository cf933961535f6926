/*
 * Runs on a background thread to check whether each audio file of a book can be found in external
 * storage. The first time a file is missing, it starts a full scan for audio folders. setLibrary,
 * setMediaFileFinder and setBook must all be called before the task is executed, because
 * doInBackground reads all three.
 */
package org.renvaren.app.android.scripture.media;

import android.os.AsyncTask;

import org.renvaren.app.android.common.media.MediaFileFinder;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;

public class AudioFileSearchTask extends AsyncTask<Void, Void, Void> {

    private AppLibrary mLibrary;
    private MediaFileFinder mMediaFileFinder;
    private Book mBook = null;

    @Override
    protected Void doInBackground(Void... params) {

        // If any audio file of the book cannot be found, search for all audio folders
        for (AudioInfo audioInfo : mBook.getAudioInfoList()) {
            String filenameToFind = audioInfo.getAudioFile().getFilename();
            // Entries with a blank filename are skipped and are not counted as missing.
            if (!StringUtils.isNotBlank(filenameToFind)) {
                continue;
            }

            AudioSource audioSource = mLibrary.getAudioSource(audioInfo.getAudioFile());
            ReaderFileToFind fileToFind = new ReaderFileToFind(mBook, audioSource, audioInfo.getAudioFile(), null);
            String foundFilename = mMediaFileFinder.findAudioFileInExternalStorage(fileToFind);
            // One missing file is enough: the folder scan runs once and the loop stops, so the
            // remaining files are not checked.
            if (StringUtils.isBlank(foundFilename)) {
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
        mLibrary = library;
    }

    public void setMediaFileFinder(MediaFileFinder finder) {
        mMediaFileFinder = finder;
    }

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }
}
