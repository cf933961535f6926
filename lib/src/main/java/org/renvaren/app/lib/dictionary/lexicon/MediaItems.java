/*
 * A list of media items where add(filename) creates, appends and returns the new item.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

public class MediaItems extends ArrayList<MediaItem>
{
	public MediaItem add(String filename)
	{
		MediaItem m = new MediaItem();
		m.setFilename(filename);
		add(m);
		return m;
	}
}
