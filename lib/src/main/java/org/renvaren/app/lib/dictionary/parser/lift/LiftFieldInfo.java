package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * Holds information about a field definition.
 */
public class LiftFieldInfo
{
	/**
	 * Which writing systems a field's text may use.
	 */
	public enum Languages
	{
		/** Field only uses vernacular writing systems. */
		VERNACULAR,
		/** Field only uses analysis writing systems. */
		ANALYSIS,
		/** Field uses both vernacular and analysis writing systems. */
		BOTH
	}

	/**
	 * Like the other fields, set only in the constructor and never changed afterwards.
	 */
	private final String mType;
	private final LiftTextKind mKind;
	private final Languages mLanguages;

	public LiftFieldInfo(String type, LiftTextKind kind, Languages languages)
	{
		mType = type;
		mKind = kind;
		mLanguages = languages;
	}

	public String getType()
	{
		return mType;
	}

	public LiftTextKind getKind()
	{
		return mKind;
	}

	public Languages getLanguages()
	{
		return mLanguages;
	}
}
