/*
 * Holds one feed's settings and its list of items, and derives from them the names of the project
 * file and the asset image folder. Items start as an empty list, so a new feed reports isEmpty as
 * true until items are added.
 */
package org.renvaren.app.lib.common.feed;

import java.util.Objects;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Feed
{
	private String mId;
	private String mTitle;
	private String mFeedUrl;
	private FeedItems mItems = new FeedItems();
	private String mWebsiteUrl;
	private String mLastModified;
	private String mEtag;
	private String mAssetsFilename;

	public Feed()
	{
	}

	/** A copy of the feed's settings, sharing its items. */
	public Feed(Feed feed)
	{
		mId = feed.mId;
		mTitle = feed.mTitle;
		mFeedUrl = feed.mFeedUrl;
		mWebsiteUrl = feed.mWebsiteUrl;
		mLastModified = feed.mLastModified;
		mEtag = feed.mEtag;
		mAssetsFilename = feed.mAssetsFilename;
		// The copy gets its own list holding the same item objects. Adding to or removing from
		// either list leaves the other alone, but a change to a shared item shows in both.
		mItems.addAll(feed.mItems);
	}
	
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
		// Replaces the list rather than copying it, so later changes to the passed list show in
		// this feed.
		mItems = items;
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	/** The website of the feed (the channel's link). */
	public String getWebsiteUrl()
	{
		return mWebsiteUrl;
	}

	public boolean hasWebsiteUrl()
	{
		return StringUtils.isNotBlank(mWebsiteUrl);
	}

	public void setWebsiteUrl(String url)
	{
		mWebsiteUrl = url;
	}

	public String getLastModified()
	{
		return mLastModified;
	}

	public boolean hasLastModified()
	{
		return StringUtils.isNotBlank(mLastModified);
	}

	public void setLastModified(String lastModified)
	{
		mLastModified = lastModified;
	}

	public String getEtag()
	{
		return mEtag;
	}

	public boolean hasEtag()
	{
		return StringUtils.isNotBlank(mEtag);
	}

	public void setEtag(String etag)
	{
		mEtag = etag;
	}

	/** The name of the feed's file in the app assets. */
	public String getAssetsFilename()
	{
		return mAssetsFilename;
	}

	public boolean hasAssetsFilename()
	{
		return StringUtils.isNotBlank(mAssetsFilename);
	}

	public void setAssetsFilename(String filename)
	{
		mAssetsFilename = filename;
	}

	/** The folder of the feed's images in the app assets. */
	public String getAssetsImagesDir()
	{
		// Example: assets file "news" gives the folder "news_images".
		return mAssetsFilename + "_images";
	}

	/** The name (without extension) of the project file holding the feed's items. */
	public String getBaseFilename()
	{
		// Example: id "F001" gives "feed_F001", and getFilename then gives "feed_F001.xml".
		return "feed_" + mId;
	}

	public String getFilename()
	{
		return getBaseFilename() + ".xml";
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (!(object instanceof Feed))
			return false;
		Feed other = (Feed) object;
		// Only id, title, feed URL and website URL are compared, so feeds that differ only in
		// items, last-modified value, etag or assets file are equal. hashCode hashes the same four
		// fields, so equal feeds hash alike.
		return Objects.equals(mId, other.mId) && Objects.equals(mTitle, other.mTitle)
				&& Objects.equals(mFeedUrl, other.mFeedUrl) && Objects.equals(mWebsiteUrl, other.mWebsiteUrl);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mId, mTitle, mFeedUrl, mWebsiteUrl);
	}
}
