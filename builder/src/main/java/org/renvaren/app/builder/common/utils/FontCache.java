/*
 * Caches fonts by name and size, and also tracks the font most recently added or found, both
 * overall and for each size. Only add and successful getFont lookups update these records; clear
 * resets all three.
 */
package org.renvaren.app.builder.common.utils;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

public class FontCache
{
	// Map from font name and size to font object.
	private final Map<String, Font> mFonts = new HashMap<String, Font>();
	private final Map<Integer, Font> mMRUFontsForSize = new HashMap<Integer, Font>();
	private Font mMostRecentlyUsed;

	public void clear()
	{
		mFonts.clear();
		mMRUFontsForSize.clear();
		mMostRecentlyUsed = null;
	}

	public void add(String fontName, int fontSize, Font font)
	{
		// The key is the name followed by the size, so "Arial" at 12 is stored under "Arial12".
		mFonts.put(fontName + fontSize, font);
		mMostRecentlyUsed = font;
		mMRUFontsForSize.put(fontSize, font);
	}

	public Font getFont(String fontName, int fontSize)
	{
		Font font = mFonts.get(fontName + fontSize);
		// A cache miss returns null and leaves the most-recently-used records unchanged.
		if (font != null)
		{
			mMostRecentlyUsed = font;
			mMRUFontsForSize.put(fontSize, font);
		}
		return font;
	}

	public Font getMostRecentlyUsed()
	{
		return mMostRecentlyUsed;
	}

	public Font getMostRecentlyUsed(int fontSize)
	{
		return mMRUFontsForSize.get(fontSize);
	}
}
