/*
 * Defines callbacks for locating and downloading media files; every method has an empty default,
 * so implementers override only the events they need.
 */
package org.renvaren.app.android.scripture.audio;

import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;

public interface MediaFileManagerListener {

    default void startProgress(DownloadItem downloadItem, String chapterStr, ReaderFileToFind fileToFind) {}

    default void hideProgress() {}

    default void doAfterFetchingDownloadPath(AudioDownloadItem audioDownloadItem, boolean needConfirmBeforeDownloading, ReaderFileToFind fileToFind) {}

    default void onFailureToFetchDownloadPath(AudioDownloadItem audioDownloadItem) {}
}
