/*
 * A list of feed items whose add shortcut builds, appends and returns an item from title, link and
 * description.
 */
package org.renvaren.app.lib.common.feed;

import java.util.ArrayList;

public class FeedItems extends ArrayList<FeedItem>
{

	// Constructors
	public FeedItems()
	{
		super();
	}
	
	public FeedItem add(String title, String link, String description)
	{
		FeedItem item = new FeedItem(title, link, description); 
		add(item);
		return item;
	}
}
