package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * A pronunciation field that combines media files with text in several writing systems. Both
 * collections are created once and exposed directly for callers to fill.
 */
public class Pronunciation extends Field
{
	private final MediaItems mMedia;
	private final MultiText mText;

	public Pronunciation()
	{
		mMedia = new MediaItems();
		mText = new MultiText();
	}

	public MediaItem addMedia(String filename)
	{
		return mMedia.add(filename);
	}

	public boolean hasMedia()
	{
		return !mMedia.isEmpty();
	}

	public MediaItems getMedia()
	{
		return mMedia;
	}

	public MultiText getText()
	{
		return mText;
	}

	public boolean hasText()
	{
		return mText.hasText();
	}

	/**
	 * Returns true only when there is at least one media file and no item in a non-audio writing
	 * system has non-blank text. Code-tagged items have a null writing system and are ignored.
	 * Example: one media file plus non-audio text "abc" gives false.
	 */
	public boolean isAudioOnly()
	{
		boolean result = false;
		if (hasMedia())
		{
			result = true;
			for (MultiTextItem item : this.getText())
			{
				WritingSystem ws = item.getWritingSystem();
				if (ws != null && !ws.isAudio() && StringUtils.isNotBlank(item.getText()))
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the name of the first media item, whatever kind of file it is, or null when there is
	 * no media.
	 */
	public String getFirstAudioFilename()
	{
		String result = null;
		if (hasMedia())
		{
			MediaItem mi = getMedia().get(0);
			result = mi.getFilename();
		}
		return result;
	}
}
