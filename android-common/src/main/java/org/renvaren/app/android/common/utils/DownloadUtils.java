/*
 * Turns the value of DownloadManager's reason column into the failure code that is stored and into
 * a readable name.
 */
package org.renvaren.app.android.common.utils;

import android.app.DownloadManager;

/**
 * Reads the reason column of a failed or paused DownloadManager download.
 */
public class DownloadUtils {

    /**
     * The failure code stored with a download item: the DownloadManager's reason, which is
     * either an HTTP status code or one of its ERROR_ codes (1000 to 1009).
     */
    public static int getDownloadFailureCode(int reason) {
        // The raw reason is returned unchanged and becomes the stored code.
        return reason;
    }

    public static String getDownloadManagerFailureReason(int reason) {
        // The known ERROR_ and PAUSED_ constants map to their own names. Any other value is taken
        // to be an HTTP status, so 404 gives "HTTP error 404".
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "ERROR_CANNOT_RESUME";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "ERROR_DEVICE_NOT_FOUND";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "ERROR_FILE_ALREADY_EXISTS";
            case DownloadManager.ERROR_FILE_ERROR:
                return "ERROR_FILE_ERROR";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "ERROR_HTTP_DATA_ERROR";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "ERROR_INSUFFICIENT_SPACE";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "ERROR_TOO_MANY_REDIRECTS";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "ERROR_UNHANDLED_HTTP_CODE";
            case DownloadManager.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "PAUSED_QUEUED_FOR_WIFI";
            case DownloadManager.PAUSED_UNKNOWN:
                return "PAUSED_UNKNOWN";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "PAUSED_WAITING_FOR_NETWORK";
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "PAUSED_WAITING_TO_RETRY";
            // Values outside the named constants land here, including 0.
            default:
                return "HTTP error " + reason;
        }
    }
}
