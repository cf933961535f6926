package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AquiferLicenseInfo
{
	private String mTitle = "";
	private final AquiferCopyright mCopyright = new AquiferCopyright();
	private final List<Map<String, AquiferLicense>> mLicenses = new ArrayList<>();
	private boolean mShowAdaptationNoticeForEnglish = false;
	private boolean mShowAdaptationNoticeForNonEnglish = false;

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = (title != null) ? title : "";
	}

	public AquiferCopyright getCopyright()
	{
		return mCopyright;
	}

	public List<Map<String, AquiferLicense>> getLicenses()
	{
		return mLicenses;
	}

	public void addLicense(Map<String, AquiferLicense> license)
	{
		mLicenses.add(license);
	}

	/**
	 * Checks the maps in the order they were added and returns the first entry for languageCode.
	 * Earlier maps take precedence, and the result is null when no map has that code.
	 */
	public AquiferLicense getLicenseText(String languageCode)
	{
		AquiferLicense result = null;
		for (Map<String, AquiferLicense> license : mLicenses)
		{
			result = license.get(languageCode);
			if (result != null)
				break;
		}
		return result;
	}

	public boolean isShowAdaptationNoticeForEnglish()
	{
		return mShowAdaptationNoticeForEnglish;
	}

	public void setShowAdaptationNoticeForEnglish(boolean show)
	{
		mShowAdaptationNoticeForEnglish = show;
	}

	public boolean isShowAdaptationNoticeForNonEnglish()
	{
		return mShowAdaptationNoticeForNonEnglish;
	}

	public void setShowAdaptationNoticeForNonEnglish(boolean show)
	{
		mShowAdaptationNoticeForNonEnglish = show;
	}
}
