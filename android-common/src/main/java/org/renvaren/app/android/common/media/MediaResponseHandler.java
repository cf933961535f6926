/*
 * Callbacks reporting a download's result path, failure message or per-URL progress.
 */
package org.renvaren.app.android.common.media;

public interface MediaResponseHandler
{
	void onSuccess(String downloadedFilePath);

	void onFailure(String message);

	void onProgress(String url, int progress);
}
