package org.renvaren.app.lib.common.utils;

/**
 * The stages of a file download.
 */
public enum DownloadStatus {
    /**
     * New items start here. Only DOWNLOAD_CANCELLED is checked by DownloadItem.isCancelled.
     */
    FETCHING_DOWNLOAD_LOCATION,
    DOWNLOADING,
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_FAILED,
    DOWNLOAD_CANCELLED
}
