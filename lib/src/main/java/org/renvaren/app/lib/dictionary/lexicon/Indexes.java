/*
 * A list of indexes that can be looked up by writing system and checked for any content.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class Indexes extends ArrayList<Index>
{
	public Indexes()
	{
		super();
	}

	public Index getIndex(WritingSystem ws)
	{
		Index result = null;
		for (Index index : this)
		{
			// Compares by reference and returns the first index with this exact instance, or null
			// if there is none.
			if (index.getWritingSystem() == ws)
			{
				result = index;
				break;
			}
		}
		return result;
	}

	public boolean hasNonEmptyIndex()
	{
		boolean result = false;
		for (Index index : this)
		{
			// Returns true as soon as one index has items, and false when the list is empty.
			if (!index.getItems().isEmpty())
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
