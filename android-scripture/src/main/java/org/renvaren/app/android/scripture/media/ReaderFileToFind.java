/*
 * A file to search for, extended with the book and the optional playlist item it belongs to, so
 * that folder searches can match by book.
 */
package org.renvaren.app.android.scripture.media;

import org.renvaren.app.android.common.media.FileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.Book;

public class ReaderFileToFind extends FileToFind {

    private Book mBook;
    private AudioPlaylistItem mPlaylistItem;

    public ReaderFileToFind(Book book, AudioSource source, AudioFileInfo audioFileInfo,
                            AudioPlaylistItem pli) {
        super(source, audioFileInfo);
        setType(AudioVideoType.AUDIO);
        mBook = book;
        mPlaylistItem = pli;
    }

    /**
     * Leaves the playlist item null, so getChapterNumber returns -1.
     */
    public ReaderFileToFind(Book book, AudioSource source, AudioFileInfo audioFileInfo) {
        super(source, audioFileInfo);
        setType(AudioVideoType.AUDIO);
        mBook = book;
    }

    /**
     * Video variant: the book stays null and the type is left as the superclass sets it.
     */
    public ReaderFileToFind(AudioSource source, Video video) {
        super(source, video);
    }

    public Book getBook() {
        return mBook;
    }

    public AudioPlaylistItem getPlaylistItem() {
        return mPlaylistItem;
    }

    /**
     * A result of -1 means there is no playlist item and so no known chapter.
     */
    public int getChapterNumber() {
        return (mPlaylistItem != null) ? mPlaylistItem.getAudioInfo().getChapterNumber() : -1;
    }

}
