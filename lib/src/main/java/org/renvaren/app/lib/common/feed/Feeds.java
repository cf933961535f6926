package org.renvaren.app.lib.common.feed;

import java.util.ArrayList;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

public class Feeds extends ArrayList<Feed>
{
	private final Features mFeatures = new Features();

	// Constructors
	public Feeds()
	{
		super();
	}
	
	public Feed getFromId(String feedId)
	{
		Feed result = null;
		for (Feed feed : this)
		{
			// Feeds with a blank id are skipped, and a null feedId matches none.
			if (feed.hasId())
			{
				// The first match wins if ids repeat.
				if (feed.getId().equals(feedId))
				{
					result = feed;
					break;
				}
			}
		}
		return result;
	}
	
	/** The item at index (from 0) of the feed with this id, or null if there is none. */
	public FeedItem getFeedItem(String feedId, int index)
	{
		Feed feed = getFromId(feedId);
		if (feed != null && feed.getItems() != null && index >= 0 && index < feed.getItems().size())
		{
			return feed.getItems().get(index);
		}
		return null;
	}

	public String getNextAvailableId()
	{
		// Starts after the count: with three feeds it tries F004, then F005 and on while the id is
		// taken, e.g. after a deletion.
		int i = this.size() + 1;
		String id = "F" +  StringUtils.padWithInitialZeros(i, 3);
		while (getFromId(id) != null)
		{
			i++;
			id = "F" +  StringUtils.padWithInitialZeros(i, 3);
		}
		return id;
	}

	/** Settings for all the feeds, e.g. feed-images-resize. */
	public Features getFeatures()
	{
		return mFeatures;
	}
}
