/*
 * Lists the states a download page row can be in.
 */
package org.renvaren.app.lib.scripture.download;

public enum DownloadPageItemState {
	DOWNLOADED,
	NOT_DOWNLOADED_YET,
	DOWNLOAD_NOT_REQUIRED,
	DOWNLOAD_PENDING,
	DOWNLOADING
}
