/*
 * Describes a file to search for, adding a book and an optional playlist item to the base file
 * description. The two audio constructors set the type to audio; the video constructor leaves book
 * and item null and keeps whatever type the base class sets.
 */
package org.renvaren.app.android.scripture.audio;

import org.renvaren.app.android.common.audio.FileToFind;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.Book;

public class ReaderFileToFind extends FileToFind {
    private Book mBook;
    private AudioPlaylistItem mPlaylistItem;

    public ReaderFileToFind(Book book, AudioSource as, AudioFileInfo audioFileInfo, AudioPlaylistItem pli) {
        super(as, audioFileInfo);
        setType(AudioVideoType.AUDIO);
        mBook = book;
        mPlaylistItem = pli;
    }

    public ReaderFileToFind(Book book, AudioSource as, AudioFileInfo audioFileInfo) {
        super(as, audioFileInfo);
        setType(AudioVideoType.AUDIO);
        mBook = book;
    }

    public ReaderFileToFind(AudioSource audioSource, Video video) {
        super(audioSource, video);
    }

    public Book getBook() {
        return mBook;
    }

    public AudioPlaylistItem getPlaylistItem() {
        return mPlaylistItem;
    }

    /**
     * Returns -1 when no playlist item is attached, as with the three-argument and video
     * constructors or a null item argument.
     */
    public int getChapterNumber() {
        return (mPlaylistItem != null ? mPlaylistItem.getAudioInfo().getChapterNumber() : -1);
    }
}
