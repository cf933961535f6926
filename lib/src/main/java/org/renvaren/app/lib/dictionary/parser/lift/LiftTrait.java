package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * A trait (name-value pair) of a LIFT entry or sense, as read from the document.
 */
public class LiftTrait
{
	private final String mName;
	private final String mValue;

	/**
	 * Both values are stored as given, null included, and neither is trimmed.
	 */
	public LiftTrait(String name, String value)
	{
		mName = name;
		mValue = value;
	}

	public String getName()
	{
		return mName;
	}

	public String getValue()
	{
		return mValue;
	}
}
