package org.renvaren.app.lib.dictionary.lexicon;

/**
 * A LIFT trait: a name-value pair on an entry, sense, relation or variant.
 */
public class Trait extends Field
{
	private final String mName;
	private final String mValue;

	public Trait(String name, String value)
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

	public boolean hasValue()
	{
		// An empty value counts as no value, just as null does.
		return mValue != null && !mValue.isEmpty();
	}
}
