/*
 * Lists the four subtitle formats, each tied to a lowercase text key, and turns a key back into
 * its constant through a map filled once when the enum class loads.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SubtitlesFormat
{
	SRT("srt"),
	SAMI("sami"),
	ENCORE("encore"),
	WEBVTT("webvtt");
	
	private final String mText;
	
	private SubtitlesFormat(final String text)
	{
		this.mText = text;
	}
	
	public String getText()
	{
		return mText;
	}

	private static final Map<String, SubtitlesFormat> mLookup = new HashMap<String, SubtitlesFormat>();
	static
	{
		for (SubtitlesFormat t : EnumSet.allOf(SubtitlesFormat.class))
		{
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Lookup is exact and case-sensitive: "srt" gives SRT, while "SRT", any unknown key or a null
	 * key gives null.
	 */
	public static SubtitlesFormat fromString(String text)
	{
		return text != null ? mLookup.get(text) : null;
	}
}
