package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.PlacementPosition;

/**
 * A combo box for selecting possible positions to place something.
 */
public class PlacementPositionComboBox extends JComboBox<String>
{
	/**
	 * Instantiates a new instance.
	 */
	public PlacementPositionComboBox()
	{
		// Lookups go by the localized display name, not by index, so this order only affects
		// display.
		addItem(getPositionDisplayName(PlacementPosition.BEFORE));
		addItem(getPositionDisplayName(PlacementPosition.AFTER));
		addItem(getPositionDisplayName(PlacementPosition.TOP));
		addItem(getPositionDisplayName(PlacementPosition.BOTTOM));
	}

	/**
	 * Sets the selected item in the combo box based on the given placement
	 * position.
	 * 
	 * @param position
	 *            placement position
	 */
	public void setSelectedPosition(PlacementPosition position)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			String name = getItemAt(i);
			// Matching is case-insensitive on the display name; if no item matches, the current
			// selection stays as it is.
			if (name.equalsIgnoreCase(getPositionDisplayName(position)))
			{
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Gets the placement position based on the selected item in the combo box.
	 * 
	 * @return placement position
	 */
	public PlacementPosition getSelectedPosition()
	{
		// Falls back to BEFORE when nothing is selected or no item matches a display name.
		PlacementPosition result = PlacementPosition.BEFORE;
		String item = (String)getSelectedItem();
		if (item != null)
		{
			for (PlacementPosition type : PlacementPosition.values())
			{
				if (item.equalsIgnoreCase(getPositionDisplayName(type)))
				{
					result = type;
					break;
				}
			}
		}
		return result;
	}

	private String getPositionDisplayName(PlacementPosition position)
	{
		String result;
		// A null position throws NullPointerException from this switch.
		switch (position)
		{
			case AFTER:
				result = getString("Placement_Position_After");
				break;
			case TOP:
				result = getString("Placement_Position_Top");
				break;
			case BOTTOM:
				result = getString("Placement_Position_Bottom");
				break;
			// BEFORE and any position not listed above share the "Before" label.
			default:
				result = getString("Placement_Position_Before");
				break;
		}

		return result;
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
