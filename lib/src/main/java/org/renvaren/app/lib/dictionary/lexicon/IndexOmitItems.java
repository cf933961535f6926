/*
 * Patterns for names to leave out of an index, plus how Index.isItemAddedToIndex matches names
 * against them: as exact strings, as wildcards or as regexes.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;

import org.renvaren.app.lib.dictionary.config.ItemMatcherType;

public class IndexOmitItems extends ArrayList<String>
{
	/** Item matcher type */
	private ItemMatcherType mItemMatcherType;

	public IndexOmitItems()
	{
		// SIMPLE makes Index check for exact containment of the name in this list.
		mItemMatcherType = ItemMatcherType.SIMPLE;
	}
	
	public ItemMatcherType getItemMatcherType()
	{
		return mItemMatcherType;
	}
	
	public void setItemMatcherType(ItemMatcherType type)
	{
		mItemMatcherType = type;
	}
}
