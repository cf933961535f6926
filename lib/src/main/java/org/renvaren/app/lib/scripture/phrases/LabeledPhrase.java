/*
 * Pairs a label with phrase text; the constructor and the setter both clean the phrase before
 * storing it.
 */
package org.renvaren.app.lib.scripture.phrases;

public class LabeledPhrase
{
	private String mLabel;
	private String mPhrase;

	public LabeledPhrase(String label, String phrase)
	{
		mLabel = label;
		setPhrase(phrase);
	}

	public String getLabel()
	{
		return mLabel;
	}

	public void setLabel(String label)
	{
		mLabel = label;
	}

	public String getPhrase()
	{
		return mPhrase;
	}

	public void setPhrase(String phrase)
	{
		// A null phrase throws NullPointerException here, and trailing non-breaking spaces are
		// kept.
		phrase = phrase.trim();
		// trim() leaves leading non-breaking spaces, so strip them here
		while (phrase.startsWith("\u00A0") || phrase.startsWith(" ")) {
			phrase = phrase.substring(1);
		}
		mPhrase = phrase;
	}
}
