/*
 * Wraps one audio Bible as a table row, gathering every language that offers the same fileset plus
 * details attached later. Languages keep insertion order, and the constructor's language is first
 * and serves as the fallback. Names and ISO codes are joined without duplicates for display, and
 * book ranges are derived from the details when they are set.
 */
package org.renvaren.app.builder.common.reader.audio.fcbh;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.common.reader.biblebrain.BibleBrainRow;
import org.renvaren.app.lib.common.utils.StringUtils;

class FcbhAudioBibleRow implements BibleBrainRow
{
	private final FcbhAudioBible mAudioBible;
	/**
	 * Never empty, because the constructor adds one entry, and getLanguageForCountry relies on
	 * that.
	 */
	private final List<FcbhAudioLanguage> mLanguages = new ArrayList<>();
	private FcbhFilesetDetails mDetails;
	private String mBookRanges;

	FcbhAudioBibleRow(FcbhAudioLanguage language, FcbhAudioBible audioBible)
	{
		mAudioBible = audioBible;
		mLanguages.add(language);
	}

	public FcbhAudioBible getAudioBible()
	{
		return mAudioBible;
	}

	@Override
	public String getFilesetId()
	{
		return mAudioBible.getFilesetId();
	}

	@Override
	public String getBibleId()
	{
		// A null id becomes an empty string.
		return StringUtils.nullToEmpty(mAudioBible.getBibleId());
	}

	public String getAudioBibleName()
	{
		return StringUtils.isNotBlank(mAudioBible.getVName()) ? mAudioBible.getVName() : mAudioBible.getName();
	}

	@Override
	public List<FcbhAudioLanguage> getLanguages()
	{
		// Returns the live list, not a copy.
		return mLanguages;
	}

	public void addLanguage(FcbhAudioLanguage language)
	{
		// The duplicate check relies on the language's equals.
		if (!mLanguages.contains(language))
			mLanguages.add(language);
	}

	public FcbhAudioLanguage getLanguageForCountry(String countryCode)
	{
		// Falls back to the first language if none matches the country
		FcbhAudioLanguage result = mLanguages.get(0);

		for (FcbhAudioLanguage language : mLanguages)
		{
			// The match ignores case, and a blank country code always falls back to the first
			// language.
			if (StringUtils.isNotBlank(countryCode) && countryCode.equalsIgnoreCase(language.getCountryCode()))
			{
				result = language;
				break;
			}
		}
		return result;
	}

	public String getLanguageNames()
	{
		// For example, the names "Spanish", "Spanish" and "Catalan" give "Spanish; Catalan". A
		// null name becomes an empty entry that is still joined.
		Set<String> names = new LinkedHashSet<>();
		for (FcbhAudioLanguage language : mLanguages)
		{
			names.add(StringUtils.nullToEmpty(language.getName()));
		}
		return String.join("; ", names);
	}

	public String getIsoCodes()
	{
		Set<String> codes = new LinkedHashSet<>();
		for (FcbhAudioLanguage language : mLanguages)
		{
			if (StringUtils.isNotBlank(language.getIsoCode()))
				codes.add(language.getIsoCode());
		}
		return String.join(", ", codes);
	}

	/**
	 * True if any language's ISO code equals any given code, ignoring case. The loops do not stop
	 * early.
	 */
	public boolean hasIsoCode(List<String> isoCodes)
	{
		boolean result = false;

		for (FcbhAudioLanguage language : mLanguages)
		{
			for (String code : isoCodes)
			{
				if (code.equalsIgnoreCase(language.getIsoCode()))
					result = true;
			}

		}
		return result;
	}

	public FcbhFilesetDetails getDetails()
	{
		return mDetails;
	}

	public void setDetails(FcbhFilesetDetails details)
	{
		mDetails = details;
		// Ranges are computed once here from the book ids, so getBookRanges returns null until
		// details are set.
		mBookRanges = FcbhAudioBookRanges.getRanges(details.getBookIds());
	}

	@Override
	public List<String> getBookIds()
	{
		// Null until setDetails has been called.
		return (mDetails != null) ? mDetails.getBookIds() : null;
	}

	public String getBookRanges()
	{
		return mBookRanges;
	}
}
