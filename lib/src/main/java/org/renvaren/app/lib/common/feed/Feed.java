package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Feed
{
	private String mId;
	private String mTitle;
	private String mFeedUrl;
	private FeedItems mItems = new FeedItems();
	
	public String getId()
	{
		return mId;
	}
	
	public boolean hasId()
	{
		return StringUtils.isNotBlank(mId);
	}
	
	public void setId(String id)
	{
		mId = id;
	}
	
	public String getFeedUrl()
	{
		return mFeedUrl;
	}
	
	public boolean hasFeedUrl()
	{
		return StringUtils.isNotBlank(mFeedUrl);
	}
	
	public void setFeedUrl(String feedUrl)
	{
		mFeedUrl = feedUrl;
	}
	
	public String getTitle()
	{
		return mTitle;
	}

	public boolean hasTitle()
	{
		return StringUtils.isNotBlank(mTitle);
	}
	
	
	public void setTitle(String title)
	{
		mTitle = title;
	}

	public FeedItems getItems()
	{
		return mItems;
	}

	public void setItems(FeedItems items)
	{
		mItems = items;
	}

}
