package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Combo box for selecting which media to publish.
 */
public class PublishMediaComboBox extends JComboBox<String>
{
	/**
	 * These indices must match the order in which the constructor adds the items.
	 */
	private static final int INDEX_ALL = 0;
	private static final int INDEX_ASSET = 1;
	private static final int INDEX_NONE = 2;

	/**
	 * Instantiates a new instance
	 */
	public PublishMediaComboBox()
	{
		addItem(getString("Publish_Audio_Selection_All"));
		addItem(getString("Publish_Audio_Selection_Assets"));
		addItem(getString("Publish_Audio_Selection_None"));
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}

	/**
	 * Set the selected item in the combo box based on the media type.
	 * 
	 * @param type
	 *            media type
	 */
	public void setSelectedType(String type)
	{
		// A null or unrecognized type leaves the current selection unchanged.
		if (type != null)
		{
			if (type.equalsIgnoreCase("all"))
			{
				setSelectedIndex(INDEX_ALL);
			}
			else if (type.equalsIgnoreCase("asset"))
			{
				setSelectedIndex(INDEX_ASSET);
			}
			else if (type.equalsIgnoreCase("none"))
			{
				setSelectedIndex(INDEX_NONE);
			}
		}
	}

	/**
	 * Gets the media type based on the selected item in the combo box.
	 * 
	 * @return media type.
	 */
	public String getSelectedType()
	{
		String result;
		int index = getSelectedIndex();
		switch (index)
		{
			case INDEX_ALL:
				result = "all";
				break;
			case INDEX_NONE:
				result = "none";
				break;
			// No selection (-1) and any unexpected index both read as "asset".
			case INDEX_ASSET:
			default:
				result = "asset";
				break;
		}
		return result;
	}
}
