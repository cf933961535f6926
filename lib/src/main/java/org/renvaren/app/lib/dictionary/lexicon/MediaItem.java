/*
 * A media file name with labels held as multi-writing-system text; the label list is created once
 * and never replaced.
 */
package org.renvaren.app.lib.dictionary.lexicon;

public class MediaItem
{
	private String mFilename;
	private final MultiText mLabels;
	
	public MediaItem()
	{
		mLabels = new MultiText();
	}
	
	public String getFilename()
	{
		return mFilename;
	}
	
	public void setFilename(String filename)
	{
		mFilename = filename;
	}
	
	public MultiText getLabels()
	{
		return mLabels;
	}
	
	/**
	 * Counts label items rather than text, so a label with blank text still counts.
	 */
	public boolean hasLabel()
	{
		return !mLabels.isEmpty();
	}
}
