package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.Features;

/**
 * Represents a single item within a field, and can be of any type
 * 
 */
public class PhotoStageFieldItem
{
	private Features mFeatures;
	private int mIndex;
	
	/**
	 * Creates a new item given a query string.
	 * @param queryString
	 */
	public PhotoStageFieldItem(String queryString)
	{
		mFeatures = new Features();
		PhotoStageUtils.addFeaturesFromQueryString(mFeatures, queryString);
		// The index is read once from "h"; later changes to the features do not update it.
		mIndex = mFeatures.getIntegerValue("h");
	}
	
	/**
	 * Creates a new instance given an index
	 * @param index
	 */
	public PhotoStageFieldItem(int index)
	{
		mFeatures = new Features();
		// The index is stored both as the "h" feature, so it is written out, and as the cached
		// field.
		mFeatures.add("h", Integer.toString(index));
		mIndex = index;
	}
	
	/**
	 * Returns the item as feature name/value pairs in the format of a query string
	 * @return
	 */
	public String getAsQueryString()
	{
		return PhotoStageUtils.getAsQueryString(mFeatures);
	}
	
	/**
	 * Gets the index of the item
	 * @return
	 */
	public int getIndex()
	{
		return mIndex;
	}
	
	/**
	 * Sets the index of the item
	 * @param index
	 */
	public void setIndex(int index)
	{
		// Only the cached index changes; the "h" feature written by getAsQueryString keeps its old
		// value.
		mIndex = index;
	}
	
	/**
	 * Gets all of the features for the item
	 * @return
	 */
	public Features getFeatures()
	{
		return mFeatures;
	}
	
}
