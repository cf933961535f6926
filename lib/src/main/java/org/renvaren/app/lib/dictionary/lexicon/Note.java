package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * A typed note field that holds its text in several writing systems.
 */
public class Note extends Field
{
	private String mType;
	private final MultiText mNotes;

	public Note(String type)
	{
		mType = type;
		mNotes = new MultiText();
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String value)
	{
		mType = value;
	}

	/**
	 * Appends rather than replaces, so adding twice for one writing system keeps both texts and
	 * lookups return the first.
	 */
	public void add(WritingSystem ws, String text)
	{
		mNotes.add(ws, text);
	}

	public MultiText getNotes()
	{
		return mNotes;
	}
}
