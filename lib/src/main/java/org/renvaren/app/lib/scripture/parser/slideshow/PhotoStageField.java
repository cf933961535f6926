package org.renvaren.app.lib.scripture.parser.slideshow;

import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;

/**
 * Represents a field in the PhotoStage project file, and can optionally contain
 * items. The name is the type of field and the value can be it's name, id, or
 * number of items it holds
 * 
 */
public class PhotoStageField
{
	/**
	 * Holds the field's name/value pairs; the first pair is treated as the field's own name and
	 * value.
	 */
	private Features mFeatures;
	/**
	 * Created lazily by getItems, so it stays null until items are requested or set.
	 */
	private PhotoStageFieldItems mItems; // sub items
	
	/**
	 * Initializes a new instance
	 * @param queryString
	 */
	public PhotoStageField(String queryString)
	{
		mFeatures = new Features();
		PhotoStageUtils.addFeaturesFromQueryString(mFeatures, queryString);
	}
	
	/**
	 * Name of the field type
	 * @return
	 */
	public String getName()
	{
		// An empty query string yields no features, so the name falls back to "" rather than
		// failing on get(0).
		return (!mFeatures.isEmpty() ? mFeatures.get(0).getName() : "");
	}
	
	/**
	 * Value, often id or index
	 * @return
	 */
	public String getValue()
	{
		return (!mFeatures.isEmpty() ? mFeatures.get(0).getValue() : "");
	}
	
	/**
	 * Sets the value of the field
	 * @param value
	 */
	public void setValue(String value)
	{
		// With no features there is nothing to hold a value, so the call is silently ignored.
		if(!mFeatures.isEmpty())
		{
			mFeatures.get(0).setValue(value);
		}
	}
	
	/**
	 * Sets the value of the field as an integer
	 * @param value
	 */
	public void setValue(int value)
	{
		setValue(Integer.toString(value));
	}
	
	/**
	 * Gets a relative path value if included in the feature
	 * @return
	 */
	public boolean isRelativePath()
	{
		Feature rel = mFeatures.get("relativepath");
		// Only a positive integer counts as true; a missing feature or "0" means not relative.
		return (rel != null && rel.getIntegerValue() > 0);
	}
	
	public void setRelativePath(boolean value)
	{
		mFeatures.addOrModify("relativepath", (value ? "1" : "0"));
	}
	
	/**
	 * Collection of items held in the field
	 * @return
	 */
	public PhotoStageFieldItems getItems()
	{
		// Calling getItems creates an empty collection, so use hasItems to test without
		// allocating.
		if(mItems == null)
		{
			mItems = new PhotoStageFieldItems();
		}
		return mItems;
	}
	
	/**
	 * Whether or not field has items
	 * @return
	 */
	public boolean hasItems()
	{
		return (mItems != null && !mItems.isEmpty());
	}
	
	/**
	 * Gets a specific field item given an index
	 * @param index
	 * @return
	 */
	public PhotoStageFieldItem getItem(int index)
	{
		// Looks up by the item's "h" index, not by list position; returns null when nothing
		// matches.
		return (hasItems() ? getItems().getItem(index) : null);
	}
	
	/**
	 * Sets an item's name/value pair
	 * @param index
	 * @param name
	 * @param value
	 */
	public void setItemValue(int index, String name, String value)
	{
		PhotoStageFieldItem item = getItem(index);
		if(item != null)
		{
			item.getFeatures().addOrModify(name, value);
		}
	}
	
	/**
	 * Adds an item given the full query string of feature names/values
	 * @param queryString
	 */
	public void addItem(String queryString)
	{
		getItems().addItem(queryString);
	}

	/**
	 * Adds an item given an index
	 * @param index
	 * @return 
	 */
	public PhotoStageFieldItem addItem(int index)
	{
		PhotoStageFieldItem item = new PhotoStageFieldItem(index);
		getItems().add(item);
		// The field's value is kept equal to its item count, for example 3 after adding a third
		// item.
		setValue(getItems().size());
		return item;
	}

	/**
	 * Sets a collection of items for the field
	 * @param items
	 */
	public void setItems(PhotoStageFieldItems items)
	{
		// Replaces the collection outright; passing null makes hasItems false until getItems is
		// called again.
		mItems = items;
	}
	
	/**
	 * Get the field's features as a query string
	 * @return
	 */
	public String getAsQueryString()
	{
		return PhotoStageUtils.getAsQueryString(mFeatures);
	}
	
}
