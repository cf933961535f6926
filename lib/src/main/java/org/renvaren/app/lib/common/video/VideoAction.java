package org.renvaren.app.lib.common.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

// Define the different actions for playing a video.
public enum VideoAction
{
	PLAY_EMBEDDED("play-embedded"), // Play the video embedded in the page
	PLAY_OWN_SCREEN("play-own-screen"); // Play the video on its own screen

	private String mText;

	/**
	 * Maps each text form to its constant for fromString.
	 */
	private static final Map<String, VideoAction> mLookup = new HashMap<String, VideoAction>();
	static
	{
		for (VideoAction t : EnumSet.allOf(VideoAction.class))
		{
			mLookup.put(t.getText(), t);
		}
	}

	VideoAction(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	/**
	 * Returns null for null or unknown text; matching is case-sensitive.
	 */
	public static VideoAction fromString(String text)
	{
		return (text != null) ? mLookup.get(text) : null;
	}
}
