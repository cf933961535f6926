package org.renvaren.app.lib.scripture.misc;

/**
 * A selected section of text: its id (the verse range or section id) and its text.
 */
public class SelectedTextItem
{
	private final String mId;
	private String mText;

	public SelectedTextItem(String id)
	{
		mId = id;
	}

	public String getId()
	{
		return mId;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public boolean hasText()
	{
		// Null or empty text counts as none, but whitespace-only text counts as text.
		return mText != null && !mText.isEmpty();
	}
}
