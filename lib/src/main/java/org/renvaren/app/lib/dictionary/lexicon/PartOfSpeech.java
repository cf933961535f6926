package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A field holding a part-of-speech string.
 */
public class PartOfSpeech extends Field
{
	private String mValue = null;

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		this.mValue = value;
	}

	public boolean hasValue()
	{
		// Null and blank values both count as no value.
		return StringUtils.isNotBlank(mValue);
	}

}
