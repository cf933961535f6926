/*
 * Describes an article by content id, numeric reference id and index reference, plus a list of
 * localizations in the order they were added. String setters map null to empty strings. The
 * localization list is created once and returned live by getLocalizations, so callers read and
 * change it in place.
 */
package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;

public class AquiferArticleMetadata
{
	private String mContentId = "";
	private int mReferenceId = 0;
	private String mIndexReference = "";
	private final List<AquiferArticleLocalization> mLocalizations = new ArrayList<>();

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

	public String getIndexReference()
	{
		return mIndexReference;
	}

	public void setIndexReference(String indexReference)
	{
		mIndexReference = (indexReference != null) ? indexReference : "";
	}

	public List<AquiferArticleLocalization> getLocalizations()
	{
		return mLocalizations;
	}

	public void addLocalization(AquiferArticleLocalization localization)
	{
		mLocalizations.add(localization);
	}

	/**
	 * Scans in insertion order and returns the first localization whose language equals
	 * languageCode exactly, case-sensitively. Returns null when none matches; with duplicates, the
	 * earliest added wins.
	 */
	public AquiferArticleLocalization getLocalization(String languageCode)
	{
		AquiferArticleLocalization result = null;
		for (AquiferArticleLocalization localization : mLocalizations)
		{
			if (localization.getLanguage().equals(languageCode))
			{
				result = localization;
				break;
			}
		}
		return result;
	}
}
