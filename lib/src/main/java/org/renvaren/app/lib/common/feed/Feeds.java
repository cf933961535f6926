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
			if (feed.hasId())
			{
				if (feed.getId().equals(feedId))
				{
					result = feed;
					break;
				}
			}
		}
		return result;
	}
	
	public String getNextAvailableId()
	{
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
