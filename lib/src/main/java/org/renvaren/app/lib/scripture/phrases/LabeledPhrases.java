/*
 * Holds a list of labeled phrases that can build and append entries and look one up by label.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.ArrayList;

public class LabeledPhrases extends ArrayList<LabeledPhrase>
{
	public void add(String label, String phrase)
	{
		LabeledPhrase lp = new LabeledPhrase(label, phrase);
		add(lp);
	}

	public LabeledPhrase getFromLabel(String label)
	{
		// Stays null if no label matches; with duplicate labels, the earliest entry is returned.
		LabeledPhrase result = null;
		for (LabeledPhrase lp : this)
		{
			if (lp.getLabel().equals(label))
			{
				result = lp;
				break;
			}
		}
		return result;
	}
}
