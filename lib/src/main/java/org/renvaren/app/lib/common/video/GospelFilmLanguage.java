package org.renvaren.app.lib.common.video;

import java.util.ArrayList;

public class GospelFilmLanguage
{
	private String mIsoCode;
	private String mName;
	private String mLanguageId;

	private ArrayList<GospelFilm> mFilms = new ArrayList<GospelFilm>();

	public String getIsoCode()
	{
		return mIsoCode;
	}

	public void setIsoCode(String isoCode)
	{
		mIsoCode = isoCode;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getLanguageId()
	{
		return mLanguageId;
	}

	public void setLanguageId(String languageId)
	{
		mLanguageId = languageId;
	}

	public ArrayList<GospelFilm> getFilms()
	{
		return mFilms;
	}

	// Return the first fileset ID or an empty string if no films.
	public String getFilesetId()
	{
		if (!mFilms.isEmpty())
		{
			return mFilms.get(0).getFilesetId();
		}
		return "";
	}

	/**
	 * With no films the ID part is empty: "Name [iso] ()".
	 */
	public String getDisplayName()
	{
		// Build a name that includes the name with ISO code and fileset ID
		String filesetId = getFilesetId();
		return mName + " [" + mIsoCode + "] (" + filesetId + ")";
	}
}
