package org.renvaren.app.lib.common.feed;

public interface FeedListener
{
	void onSuccess(Feed rssFeed);
	void onError(String feedUrl);
	void onFailure(String message);
	void log(String message);
}
