/*
 * Lets a download report progress counts and poll for cancellation.
 */
package org.renvaren.app.builder.common.reader.audio;

interface FcbhAudioDownloadProgress {
	void onProgress(String message, int completedCount, int totalCount);
	/**
	 * The progress page answers with its background worker's cancelled state.
	 */
	boolean isCancelled();
}
