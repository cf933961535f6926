/*
 * Holds one language's view of an article: content id, language code and title. Every setter maps
 * null to an empty string, so each getter returns a non-null value.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

public class AquiferArticleLocalization
{
	private String mContentId = "";
	private String mLanguage = "";
	private String mTitle = "";

	public String getContentId()
	{
		return mContentId;
	}

	public void setContentId(String contentId)
	{
		mContentId = (contentId != null) ? contentId : "";
	}

	public String getLanguage()
	{
		return mLanguage;
	}

	public void setLanguage(String language)
	{
		mLanguage = (language != null) ? language : "";
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = (title != null) ? title : "";
	}
}
