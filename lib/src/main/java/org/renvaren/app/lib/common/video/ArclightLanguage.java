package org.renvaren.app.lib.common.video;

/**
 * A language of the Arclight video service: its display name, ISO 639-3 code and the service's
 * language id.
 */
public class ArclightLanguage
{
	/**
	 * Every field is null until its setter runs, and the setters store null as given.
	 */
	private String mName;
	private String mIsoCode;
	private String mLanguageId;

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getIsoCode()
	{
		return mIsoCode;
	}

	public void setIsoCode(String isoCode)
	{
		mIsoCode = isoCode;
	}

	public String getLanguageId()
	{
		return mLanguageId;
	}

	public void setLanguageId(String languageId)
	{
		mLanguageId = languageId;
	}
}
