/*
 * Callbacks for download progress, download outcome and download-path lookups. Every method has an
 * empty default body, so an implementer overrides only the events it needs.
 */
package org.renvaren.app.android.scripture.media;

import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;

public interface MediaFileManagerListener {

    default public void onDownloadProgress(DownloadItem downloadItem) {
    }
    default public void onDownloadSuccessful(DownloadItem downloadItem) {
    }
    default public void onDownloadFailure(DownloadItem downloadItem) {
    }
    default public void onDownloadCancelled(DownloadItem downloadItem) {
    }
    default public void onFileFoundAfterFetchingDownloadPath(AudioDownloadItem audioDownloadItem) {
    }
    default public void onFailureToFetchDownloadPath(AudioDownloadItem audioDownloadItem) {
    }
}
