/*
 * Callbacks reporting whether a DownloadItem's download succeeded or failed.
 */
package org.renvaren.app.android.common.media;

import org.renvaren.app.lib.common.utils.DownloadItem;

public interface DownloadListener
{
	void onDownloadSuccess(DownloadItem downloadItem);
	void onDownloadFailure(DownloadItem downloadItem);
}
