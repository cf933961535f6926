/*
 * Names where a video goes relative to an element in the text. Each constant carries a lowercase
 * text form, and a map filled when the class loads turns that text back into its constant.
 */
package org.renvaren.app.lib.common.video;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

// Define before and after for use when locating video elements within the text.
public enum PlacementPosition
{
	BEFORE("before"),
	AFTER("after"),
	TOP("top"),
	BOTTOM("bottom");

	private final String mText;

	private static final Map<String, PlacementPosition> mLookup = new HashMap<String, PlacementPosition>();
	static
	{
		for (PlacementPosition t : EnumSet.allOf(PlacementPosition.class))
		{
			mLookup.put(t.getText(), t);
		}
	}

	PlacementPosition(String text)
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	public static PlacementPosition fromString(String text)
	{
		// The lookup is exact and case-sensitive, so "Before", unknown text and null all give
		// null.
		return (text != null) ? mLookup.get(text) : null;
	}
}
