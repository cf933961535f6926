/*
 * Holds one feed entry's fields as plain strings that the caller fills in through setters or the
 * three-argument constructor. Each has check counts a value as present only when
 * StringUtils.isNotBlank accepts it, so callers can test it before using the value.
 */
package org.renvaren.app.lib.common.feed;

import org.renvaren.app.lib.common.utils.StringUtils;

public class FeedItem
{
	private String mId;
	private String mTitle;
	private String mLink;
	private String mDescription;
	private String mContentEncoded;
	private String mPubDate;
	private String mImageUrl;

	// Constructors
	public FeedItem()
	{
	}
	
	/**
	 * Id, encoded content, publication date and image URL stay null until they are set.
	 */
	public FeedItem(String title, String link, String description)
	{
		mTitle = title;
		mLink = link;
		mDescription = description;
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

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String value)
	{
		mTitle = value;
	}

	public String getLink()
	{
		return mLink;
	}

	public void setLink(String value)
	{
		mLink = value;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String value)
	{
		mDescription = value;
	}
	
	public boolean hasContentEncoded()
	{
		return StringUtils.isNotBlank(mContentEncoded);
	}

	public void setContentEncoded(String content)
	{
		mContentEncoded = content;
	}

	public String getPubDate()
	{
		return mPubDate;
	}

	public void setPubDate(String date)
	{
		mPubDate = date;
	}

	public String getImageUrl()
	{
		return mImageUrl;
	}

	public boolean hasImageUrl()
	{
		return StringUtils.isNotBlank(mImageUrl);
	}

	public void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
	}

	public boolean hasTitle()
	{
		return StringUtils.isNotBlank(mTitle);
	}

	public boolean hasLink()
	{
		return StringUtils.isNotBlank(mLink);
	}

	public boolean hasDescription()
	{
		return StringUtils.isNotBlank(mDescription);
	}

	public boolean hasPubDate()
	{
		return StringUtils.isNotBlank(mPubDate);
	}

	public String getContentEncoded()
	{
		return mContentEncoded;
	}

	/**
	 * An image is judged only by the image URL being present; nothing is loaded or checked here.
	 */
	public boolean hasImage()
	{
		return hasImageUrl();
	}
}
