/*
 * Immutable value holder: the constructor stores the five strings exactly as given, with no null
 * or blank checks, and each getter returns its field unchanged.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * Summary of an entry: its headword, homonym order, gloss and part of speech.
 */
public class LiftEntrySummary
{
	private final String mId;
	private final String mHeadword;
	private final String mHomonymOrder;
	private final String mGloss;
	private final String mPartOfSpeech;

	public LiftEntrySummary(String id, String headword, String homonymOrder, String gloss,
		String partOfSpeech)
	{
		mId = id;
		mHeadword = headword;
		mHomonymOrder = homonymOrder;
		mGloss = gloss;
		mPartOfSpeech = partOfSpeech;
	}

	public String getId()
	{
		return mId;
	}

	public String getHeadword()
	{
		return mHeadword;
	}

	/**
	 * Homonym order is kept as the string passed in; nothing here parses or compares it as a
	 * number.
	 */
	public String getHomonymOrder()
	{
		return mHomonymOrder;
	}

	public String getGloss()
	{
		return mGloss;
	}

	public String getPartOfSpeech()
	{
		return mPartOfSpeech;
	}
}
