/*
 * Describes one chapter's audio file waiting to be downloaded: its book collection, book, chapter
 * number and file details. The URL, filename and source id are read from, and the URL written
 * through to, the shared AudioFileInfo rather than kept here.
 */
package org.renvaren.app.lib.scripture.audio;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AudioDownloadItem extends DownloadItem {
    private final BookCollection mBookCollection;
    private Book mBook;
    private int mChapterNumber;
    private final AudioFileInfo mFileInfo;

    public AudioDownloadItem(BookCollection bc, Book book, int chapterNum, AudioFileInfo audioFileInfo) {
        mBookCollection = bc;
        mBook = book;
        mChapterNumber = chapterNum;
        mFileInfo = audioFileInfo;
    }

    /**
     * Builds the item from an existing book chapter and its audio info. The chapter number comes
     * from audioInfo, not from bookChapter.
     */
    public AudioDownloadItem(BookChapter bookChapter, AudioInfo audioInfo) {
        mBookCollection = bookChapter.getBookCollection();
        mBook = bookChapter.getBook();
        mChapterNumber = audioInfo.getChapterNumber();
        mFileInfo = audioInfo.getAudioFile();
    }

    public Book getBook() { return mBook; }
    public void setBook(Book book) { mBook = book; }
    public BookCollection getBookCollection() { return mBookCollection; }
    public AudioFileInfo getFileInfo() { return mFileInfo; }

    public int getChapterNumber() { return mChapterNumber; }
    public void setChapterNumber(int chapter) { mChapterNumber = chapter; }

    public String getDownloadUrl() {
        return mFileInfo.getDownloadUrl();
    }

    public boolean hasDownloadUrl() {
        return mFileInfo.hasDownloadUrl();
    }

    /**
     * Writes into the AudioFileInfo passed in at construction, so any other holder of that object
     * sees the new URL too.
     */
    public void setDownloadUrl(String url) {
        mFileInfo.setDownloadUrl(url);
    }

    public String getFilename() {
        return mFileInfo.getFilename();
    }

    public String getSourceId() {
        return mFileInfo.getAudioSourceId();
    }
}
