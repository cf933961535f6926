/*
 * Callbacks for download progress, download outcome and download-path lookups; each has an empty
 * default body, so an implementer overrides only the events it handles.
 */
package org.renvaren.app.android.scripture.audio;

import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;

public interface MediaFileManagerListener {
    default void onDownloadProgress(DownloadItem downloadItem) {}
    default void onDownloadSuccessful(DownloadItem downloadItem) {}
    default void onDownloadFailure(DownloadItem downloadItem) {}
    default void onDownloadCancelled(DownloadItem downloadItem) {}

    default void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem audioDownloadItem) {}
    default void onFailureToFetchDownloadPath(AudioDownloadItem audioDownloadItem) {}
}
