/*
 * Parses feed XML through the XmlParser base and gives each new FeedXmlHandler the feed set here.
 * setFeed must come before the handler is created, because a later setFeed does not reach a
 * handler that already exists.
 */
package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class FeedParser extends XmlParser
{
	private Feed mFeed;
	
	// Constructors
	public FeedParser()
	{
		super();
	}

	@Override
	protected XmlHandler createHandler()
	{
		FeedXmlHandler handler = new FeedXmlHandler();
		handler.setFeed(mFeed);
		return handler;
	}

	public Feed getFeed()
	{
		return mFeed;
	}

	public void setFeed(Feed feed)
	{
		mFeed = feed;
	}
	
}
