/*
 * Carries one parsed content entry: identifying fields, media type, language, review level, the
 * HTML body, and three lists of associations (passage refs, resource refs and tags).
 * AquiferContentParser fills it through the setters and add methods. String setters map null to
 * empty, so those fields are never null. The three lists are final and returned live rather than
 * copied, so changes through a getter affect the item.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AquiferContentItem
{
	private String mContentId = "";
	private int mReferenceId = 0;
	private String mVersion = "";
	private String mTitle = "";
	private String mMediaType = "";
	private String mIndexReference = "";
	private String mLanguage = "";
	private String mReviewLevel = "";
	private String mContent = "";
	/**
	 * Passage references are kept in the order they were added; getFirstPassageRef reads index 0.
	 */
	private final List<AquiferPassageRef> mPassageRefs = new ArrayList<>();
	private final List<AquiferResourceRef> mResourceRefs = new ArrayList<>();
	private final List<AquiferAcaiTag> mAcaiTags = new ArrayList<>();

	public String getContentId()
	{
		return mContentId;
	}

	public void setContentId(String contentId)
	{
		mContentId = (contentId != null) ? contentId : "";
	}

	public int getReferenceId()
	{
		return mReferenceId;
	}

	public void setReferenceId(int referenceId)
	{
		mReferenceId = referenceId;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public void setVersion(String version)
	{
		mVersion = (version != null) ? version : "";
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = (title != null) ? title : "";
	}

	public String getMediaType()
	{
		return mMediaType;
	}

	public void setMediaType(String mediaType)
	{
		mMediaType = (mediaType != null) ? mediaType : "";
	}

	/**
	 * The comparison ignores case, so "text" or "TEXT" also count. The empty default gives false.
	 */
	public boolean isText()
	{
		return "Text".equalsIgnoreCase(mMediaType);
	}

	public String getIndexReference()
	{
		return mIndexReference;
	}

	public void setIndexReference(String indexReference)
	{
		mIndexReference = (indexReference != null) ? indexReference : "";
	}

	public String getLanguage()
	{
		return mLanguage;
	}

	public void setLanguage(String language)
	{
		mLanguage = (language != null) ? language : "";
	}

	public String getReviewLevel()
	{
		return mReviewLevel;
	}

	public void setReviewLevel(String reviewLevel)
	{
		mReviewLevel = (reviewLevel != null) ? reviewLevel : "";
	}

	public String getContent()
	{
		return mContent;
	}

	public void setContent(String content)
	{
		mContent = (content != null) ? content : "";
	}

	/**
	 * Relies on StringUtils.isNotBlank, so an item left at its empty default content reports no
	 * content.
	 */
	public boolean hasContent()
	{
		return StringUtils.isNotBlank(mContent);
	}

	public List<AquiferPassageRef> getPassageRefs()
	{
		return mPassageRefs;
	}

	public void addPassageRef(AquiferPassageRef passageRef)
	{
		mPassageRefs.add(passageRef);
	}

	/**
	 * Returns null instead of throwing when no passage ref was added; otherwise returns the
	 * earliest one added.
	 */
	public AquiferPassageRef getFirstPassageRef()
	{
		return mPassageRefs.isEmpty() ? null : mPassageRefs.get(0);
	}

	public List<AquiferResourceRef> getResourceRefs()
	{
		return mResourceRefs;
	}

	public void addResourceRef(AquiferResourceRef resourceRef)
	{
		mResourceRefs.add(resourceRef);
	}

	public List<AquiferAcaiTag> getAcaiTags()
	{
		return mAcaiTags;
	}

	public void addAcaiTag(AquiferAcaiTag acaiTag)
	{
		mAcaiTags.add(acaiTag);
	}
}
