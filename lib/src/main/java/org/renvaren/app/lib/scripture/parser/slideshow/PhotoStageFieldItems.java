package org.renvaren.app.lib.scripture.parser.slideshow;

import java.util.ArrayList;

/**
 * An ordered list of items; write order follows list order.
 */
public class PhotoStageFieldItems extends ArrayList<PhotoStageFieldItem>
{
	/**
	 * Adds an item given a query string
	 * @param queryString
	 * @return 
	 */
	public PhotoStageFieldItem addItem(String queryString)
	{
		PhotoStageFieldItem item = new PhotoStageFieldItem(queryString);
		add(item);
		return item;
	}
	
	/**
	 * Gets an item based on it's index
	 * @param index
	 * @return
	 */
	public PhotoStageFieldItem getItem(int index)
	{
		// Linear search; if several items share an index, the first one wins.
		PhotoStageFieldItem result = null;
		
		for(PhotoStageFieldItem item : this)
		{
			if(item.getIndex() == index)
			{
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the last item in the collection.
	 * @return
	 */
	public PhotoStageFieldItem getLastItem()
	{
		return (!isEmpty() ? get(size() - 1) : null);
	}
	
}
