package org.renvaren.app.builder.common.feed;

import org.renvaren.app.lib.common.feed.Feed;

/**
 * Told how a feed fetch by FeedManager ended: the feed read (with its XML), unchanged since the
 * last fetch, or failed.
 */
public interface FeedListener {
	void onSuccess(Feed feed, String xml);

	void onNotModified(Feed feed);

	void onFailure(Feed feed, String message);

	default void log(String message) {
	}
}
