package org.renvaren.app.android.scripture.components;

import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;

/**
 * Result of asking the audio server for the download location of an item.
 */
public interface FetchDownloadPathListener {
    /**
     * Called with the item once the server has given its download location.
     */
    void onDownloadPathFound(AudioDownloadItem downloadItem);

    void onFailureToFetchDownloadPath(AudioDownloadItem downloadItem);
}
