package org.renvaren.app.android.common;

/**
 * The response process for the retrieval of the IP address asynchronously.
 */
public interface AnalyticsRetrieveIPAddressAsyncResponse {
	/**
	 * Receives the retrieved address as text when the asynchronous retrieval completes.
	 */
	void processFinish(String aOutput);
}
