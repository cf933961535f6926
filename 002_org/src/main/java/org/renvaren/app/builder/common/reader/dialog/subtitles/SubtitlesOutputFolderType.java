/*
 * Names the two choices for where subtitle files go, each tied to a lowercase text key, and turns
 * a key back into its constant through a map built once when the enum class loads.
 */
package org.renvaren.app.builder.common.reader.dialog.subtitles;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SubtitlesOutputFolderType
{
	AUDIO("audio"),
	OTHER("other");
	
	private final String mText;
	
	private SubtitlesOutputFolderType(final String text)
	{
		this.mText = text;
	}
	
	public String getText()
	{
		return mText;
	}

	private static final Map<String, SubtitlesOutputFolderType> mLookup = new HashMap<String, SubtitlesOutputFolderType>();
	static
	{
		for (SubtitlesOutputFolderType t : EnumSet.allOf(SubtitlesOutputFolderType.class))
		{
			mLookup.put(t.getText(), t);
		}
	}

	/**
	 * Matching is exact and case-sensitive: "audio" gives AUDIO, while "Audio", any unknown key or
	 * a null key returns null.
	 */
	public static SubtitlesOutputFolderType fromString(String text)
	{
		return text != null ? mLookup.get(text) : null;
	}
}
