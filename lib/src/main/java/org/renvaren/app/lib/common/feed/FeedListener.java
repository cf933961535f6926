/*
 * Callbacks for a feed's outcome; log ignores messages unless overridden.
 */
package org.renvaren.app.lib.common.feed;

public interface FeedListener
{
	void onSuccess(Feed feed, String xml);
	void onNotModified(Feed feed);
	void onFailure(Feed feed, String message);
	default void log(String message) {}
}
