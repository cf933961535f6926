package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.style.StyleType;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * Combo box for selecting a style type.
 */
public class StyleTypeComboBox extends JComboBox<String>
{

	/**
	 * Instantiates a new instance.
	 */
	public StyleTypeComboBox()
	{
		super();
		// Order fixes the indices that the setter and getter hardcode: 0 is paragraph, 1 is
		// character.
		addItem(getString("Style_Type_Paragraph"));
		addItem(getString("Style_Type_Character"));
	}

	/**
	 * Sets the selected item in the combo box based on the type.
	 * 
	 * @param type
	 *            type to select
	 */
	public void setSelectedStyleType(StyleType type)
	{
		// A null type throws NullPointerException; any unlisted type selects paragraph.
		switch (type)
		{
			case CHARACTER_STYLE:
				setSelectedIndex(1);
				break;
			case PARAGRAPH_STYLE:
			default:
				setSelectedIndex(0);
				break;
		}
	}

	/**
	 * Gets the type based on the selected item in the combo box.
	 * 
	 * @return style type
	 */
	public StyleType getSelectedStyleType()
	{
		StyleType result;
		int index = getSelectedIndex();
		// No selection (-1) reads as paragraph style.
		switch (index)
		{
			case 1:
				result = StyleType.CHARACTER_STYLE;
				break;
			case 0:
			default:
				result = StyleType.PARAGRAPH_STYLE;
				break;
		}

		return result;
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
