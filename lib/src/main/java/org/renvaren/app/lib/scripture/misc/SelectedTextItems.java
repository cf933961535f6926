/*
 * A list of selected items keyed by id, kept ordered by the leading number in each id whenever
 * items are copied in or added by id; id lookups and removal ignore case. Items added through the
 * inherited list methods are not re-sorted.
 */
package org.renvaren.app.lib.scripture.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SelectedTextItems extends ArrayList<SelectedTextItem>
{
	public SelectedTextItems()
	{
	}
	
	public SelectedTextItems(SelectedTextItems items)
	{
		copyFrom(items);
	}
	
	/**
	 * Clears first, then copies id and text into new items, so the two lists share no item
	 * objects.
	 */
	public void copyFrom(SelectedTextItems items)
	{
		this.clear();
		
		for (SelectedTextItem item : items)
		{
			SelectedTextItem newItem = new SelectedTextItem(item.getId());
			newItem.setText(item.getText());
			this.add(newItem);
		}
		
		sort();
	}
	
	public void add(String id)
	{
		SelectedTextItem item = new SelectedTextItem(id);
		this.add(item);
		
		sort();
	}
	
	private void sort()
	{
		Collections.sort (this, new SelectedTextItemCompare());
	}
	
	public class SelectedTextItemCompare implements Comparator<SelectedTextItem>
	{
		@Override
		public int compare(SelectedTextItem item1, SelectedTextItem item2)
		{
			int result = 0;
			int num1 = StringUtils.getFirstDigitsAsInt(item1.getId());
			int num2 = StringUtils.getFirstDigitsAsInt(item2.getId());
			
			if (num1 > num2)
			{
				result = 1;
			}
			else if (num1 < num2 )
			{
				result = -1;
			}
			
			return result;
		}
	}
	
	
	public boolean hasId(String id)
	{
		boolean result = false;
		
		for (SelectedTextItem item : this)
		{
			if (item.getId().equalsIgnoreCase(id))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Removes only the first case-insensitive match; the break right after removal stops the loop
	 * before the changed list is iterated again.
	 */
	public void remove(String id)
	{
		for (SelectedTextItem item : this)
		{
			if (item.getId().equalsIgnoreCase(id))
			{
				this.remove(item);
				break;
			}
		}
	}
	
	public boolean isVerseRangeSelected(String verseRange)
	{
		boolean result = false;
		
		for (SelectedTextItem item : this)
		{
			if (item.getId().equalsIgnoreCase(verseRange))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * After a sort this is the item with the highest leading number; an empty list gives an empty
	 * string.
	 */
	public String getLastVerseRange()
	{
		String result = "";
		
		if (!isEmpty())
		{
			result = this.get(this.size() - 1).getId();
		}
		
		return result;
	}
}
