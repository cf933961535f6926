/*
 * Callbacks reporting a send's outcome; unsupported chat arrives as onFailure.
 */
package org.renvaren.app.lib.common.ai;

public interface ResponseListener {
	void onResponseSuccess(String added);
	void onResponseError(String responseBody);
	void onFailure(String stack);
}
