package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Combo box for selecting text direction.
 */
public class TextDirectionComboBox extends JComboBox<String>
{

	/**
	 * Instantiates a new instance.
	 */
	public TextDirectionComboBox()
	{
		super();
		// Order fixes the indices that the setter and getter hardcode: 0 is left-to-right, 1 is
		// right-to-left.
		addItem(getString("Text_Direction_Left_To_Right"));
		addItem(getString("Text_Direction_Right_To_Left"));
	}

	/**
	 * Sets the selected item in the combo box based on the text direction.
	 * 
	 * @param dir
	 *            text direction
	 */
	public void setSelectedTextDirection(TextDirection dir)
	{
		// A null direction throws NullPointerException; any unlisted value selects left-to-right.
		switch (dir)
		{
			case RIGHT_TO_LEFT:
				setSelectedIndex(1);
				break;
			case LEFT_TO_RIGHT:
			default:
				setSelectedIndex(0);
				break;
		}
	}

	/**
	 * Gets the selected text direction.
	 * 
	 * @return text direction
	 */
	public TextDirection getSelectedTextDirection()
	{
		TextDirection result;
		int index = getSelectedIndex();
		// No selection (-1) reads as left-to-right.
		switch (index)
		{
			case 1:
				result = TextDirection.RIGHT_TO_LEFT;
				break;
			case 0:
			default:
				result = TextDirection.LEFT_TO_RIGHT;
				break;
		}

		return result;
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
