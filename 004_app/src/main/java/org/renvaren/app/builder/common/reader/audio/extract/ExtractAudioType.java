/*
 * Names the two ways a chapter's audio can be split, each with a lowercase text key. fromString
 * maps a key back to its constant and returns null for null or unknown text.
 */
package org.renvaren.app.builder.common.reader.audio.extract;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExtractAudioType
{
	VERSES("verses"),
	SECTIONS("sections");

	private final String mText;

	ExtractAudioType(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	private static final Map<String, ExtractAudioType> mLookup = new HashMap<String, ExtractAudioType>();
	static
	{
		for (ExtractAudioType t : EnumSet.allOf(ExtractAudioType.class))
			mLookup.put(t.getText(), t);
	}

	public static ExtractAudioType fromString(String text)
	{
		return (text != null ? mLookup.get(text) : null);
	}
};
