package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Combo box for selecting a storage location type.
 */
public class StorageLocationComboBox extends JComboBox<String>
{

	/**
	 * Picks the Movies or Music label for MEDIA_STORE; fixed at construction because the items are
	 * added only once.
	 */
	private final boolean mVideo;

	/**
	 * Instantiates a new instance.
	 * 
	 * @param video
	 *            True if choosing a location to save video, false if for audio
	 */
	public StorageLocationComboBox(boolean video)
	{
		super();
		mVideo = video;
		// mVideo must be set before the items are added, because their display names depend on it.
		addItems();
	}

	private void addItems()
	{
		addItem(getDisplayName(StorageLocation.APP_SPECIFIC));
		addItem(getDisplayName(StorageLocation.MEDIA_STORE));
	}

	/**
	 * Sets the selected item in the combo box based on the storage location
	 * type.
	 * 
	 * @param location
	 *            location type to save media
	 */
	public void setSelectedStorageLocation(StorageLocation location)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(location)))
			{
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Gets the selected location type.
	 * 
	 * @return location type
	 */
	public StorageLocation getSelectedStorageLocation()
	{
		// Falls back to APP_SPECIFIC when nothing is selected or no display name matches.
		StorageLocation result = StorageLocation.APP_SPECIFIC;
		String type = (String)getSelectedItem();
		for (StorageLocation location : StorageLocation.values())
		{
			if (type != null && type.equalsIgnoreCase(getDisplayName(location)))
			{
				result = location;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns an empty string for null or for any location not handled in the switch.
	 */
	private String getDisplayName(StorageLocation location)
	{
		String result = "";
		if (location != null)
		{
			switch (location)
			{
				case APP_SPECIFIC:
					result = getString("Storage_Location_App_Specific");
					break;
				case MEDIA_STORE:
					if (mVideo)
					{
						result = getString("Storage_Location_Media_Store_Movies");
					}
					else
					{
						result = getString("Storage_Location_Media_Store_Music");
					}
					break;
			}
		}

		return result;
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
