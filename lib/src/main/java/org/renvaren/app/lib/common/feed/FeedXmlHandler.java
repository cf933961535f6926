/*
 * Fills a Feed from SAX events. setFeed must be called before parsing, because the item and link
 * branches dereference mFeed. Each item start tag creates a FeedItem and appends it, and end tags
 * copy text into the current item. Image URLs come from an enclosure or media:content element with
 * an image type, or from media:thumbnail with any URL. A later image URL overwrites an earlier one
 * for the same item.
 */
package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class FeedXmlHandler extends XmlHandler
{
	private Feed mFeed;
	/**
	 * Nothing resets this after an item closes, so end tags that follow an item still write to the
	 * last item.
	 */
	private FeedItem mCurrentFeedItem;
	
	@Override
	protected void onStartElement(String tag, Attributes attributes)
	{
		if (tag.equalsIgnoreCase("item"))
		{
			mCurrentFeedItem = new FeedItem();
			mFeed.getItems().add(mCurrentFeedItem); 
		}
		if (tag.equalsIgnoreCase("enclosure"))
		{
			// image
			String url = attributes.getValue("url");
			String type = attributes.getValue("type");
			//   starts with 'image'  e.g. "image/jpeg"
			if (mCurrentFeedItem != null && StringUtils.isNotBlank(url) && StringUtils.isNotBlank(type) && type.startsWith("image"))
				mCurrentFeedItem.setImageUrl(url);
		}
		if (tag.equalsIgnoreCase("media:content"))
		{
			// image
			String url = attributes.getValue("url");
			String type = attributes.getValue("type");
			//   starts with 'image'  e.g. "image/jpeg"
			if (mCurrentFeedItem != null && StringUtils.isNotBlank(url) && StringUtils.isNotBlank(type) && type.startsWith("image"))
				mCurrentFeedItem.setImageUrl(url);
		}
		if (tag.equalsIgnoreCase("media:thumbnail"))
		{
			// image
			String url = attributes.getValue("url");
			if (mCurrentFeedItem != null && StringUtils.isNotBlank(url))
				mCurrentFeedItem.setImageUrl(url);
		}
		
	}

	@Override
	protected void onEndElement(String tag, String elementValue)
	{
		String currentTag = tag;
		// These matches are case-sensitive, while the matches in onStartElement ignore case.
		if (currentTag.equals("link"))
		{
			// A link seen before the first item belongs to the channel, so it sets the feed's
			// website URL. A title or description seen before the first item is dropped.
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setLink(elementValue);
			else
				mFeed.setWebsiteUrl(elementValue);
		} else if (currentTag.equals("content:encoded"))
		{
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setContentEncoded(elementValue);
		} else if (currentTag.equals("description"))
		{
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setDescription(elementValue);
		} else if (currentTag.equals("guid"))
		{
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setId(elementValue);
		} else if (currentTag.equals("pubDate"))
		{
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setPubDate(elementValue);
		} else if (currentTag.equals("title"))
		{
			if (mCurrentFeedItem != null)
				mCurrentFeedItem.setTitle(elementValue);
		}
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
