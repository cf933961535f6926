/*
 * Lists the kinds of video source, each with a short lowercase key; a map filled when the class
 * loads turns a key back into its constant.
 */
package org.renvaren.app.lib.common.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

// Define the types of video.
public enum VideoType
{
	NONE("none"),
	MP4("mp4"),
	YOUTUBE("youtube"),
	VIMEO("vimeo"),
	JESUS("jesus"),
	GOSPEL_FILM("gospel"),
	DAILY_MOTION("daily"),
	HLS_PLAYLIST("hls"),
	OTHER("other");

	private String mText;

	private static final Map<String, VideoType> mLookup = new HashMap<String, VideoType>();
	static
	{
		for (VideoType t : EnumSet.allOf(VideoType.class))
		{
			mLookup.put(t.getText(), t);
		}
	}

	VideoType(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	public static VideoType fromString(String text)
	{
		// An unknown key, a key in the wrong case, or null gives null, not NONE or OTHER.
		return (text != null) ? mLookup.get(text) : null;
	}
}
