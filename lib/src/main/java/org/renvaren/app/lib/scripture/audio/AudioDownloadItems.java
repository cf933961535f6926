/*
 * A list of audio download items with a helper that builds and appends one in a single call.
 */
package org.renvaren.app.lib.scripture.audio;

import java.util.ArrayList;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class AudioDownloadItems extends ArrayList<AudioDownloadItem> {
    /**
     * Returns the new item so the caller can adjust it after it is queued.
     */
    public AudioDownloadItem add(BookCollection bc, Book book, int chapterNum, AudioFileInfo audioFileInfo) {
        AudioDownloadItem newItem = new AudioDownloadItem(bc, book, chapterNum, audioFileInfo);
        add(newItem);
        return newItem;
    }
}
