/*
 * Callback through which a download reports progress and polls for cancellation.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

interface FcbhAudioDownloadProgress {
	void onProgress(String sMessage, int completedCount, int totalCount);

	boolean isCancelled();
}
