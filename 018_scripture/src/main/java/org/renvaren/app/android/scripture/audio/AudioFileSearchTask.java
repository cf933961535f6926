/*
 * Runs, off the UI thread, a check of whether each audio file of one book can be found in external
 * storage, using the library to choose each file's audio source and the media file finder to do
 * the search. setLibrary, setMediaFileFinder and setBook must all be called before execute,
 * because doInBackground uses all three without null checks.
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

    private AppLibrary mLibrary;
    private MediaFileFinder mMediaFileFinder;
    private Book mBook = null;

    @Override
    protected Void doInBackground(Void... params) {

        for (AudioInfo audioInfo : mBook.getAudioInfoList()) {
            String filenameToFind = audioInfo.getAudioFile().getFilename();
            // Entries without a filename have nothing to search for, so they are skipped rather
            // than treated as missing.
            if (!StringUtils.isNotBlank(filenameToFind))
            {
                continue;
            }
            AudioSource audioSource = mLibrary.getAudioSource(audioInfo.getAudioFile());
            ReaderFileToFind fileToFind = new ReaderFileToFind(mBook, audioSource, audioInfo.getAudioFile(), null);
            String foundFilename = mMediaFileFinder.findAudioFileInExternalStorage(fileToFind);
            if (StringUtils.isBlank(foundFilename)) {
                // A file was not found: cache the names of all existing audio folders
                // once and stop searching.
                mMediaFileFinder.findAllAudioFolders();
                // Breaking here means the folder scan happens at most once per run, and entries
                // after the first missing file are not searched.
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
