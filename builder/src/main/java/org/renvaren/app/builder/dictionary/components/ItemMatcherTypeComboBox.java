/*
 * Combo box for choosing an ItemMatcherType, showing localized labels whose positions 0, 1 and 2
 * stand for SIMPLE, WILDCARD and REGEX. Both setSelectedValue overloads and getSelectedValue
 * translate between the enum and these positions, so they must follow the order in which the
 * constructor adds items.
 */
package org.renvaren.app.builder.dictionary.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.config.ItemMatcherType;

public class ItemMatcherTypeComboBox extends JComboBox<String> {
	public ItemMatcherTypeComboBox() {
		addItem(getString("Item_Matcher_Simple"));
		addItem(getString("Item_Matcher_Wildcard"));
		addItem(getString("Item_Matcher_Regex"));
	}

	/**
	 * Blank or unrecognized strings leave the current selection unchanged.
	 */
	public void setSelectedValue(String value) {
		if (StringUtils.isNotBlank(value)) {
			ItemMatcherType type = ItemMatcherType.fromString(value);
			if (type != null) {
				setSelectedValue(type);
			}
		}
	}

	public void setSelectedValue(ItemMatcherType value) {
		switch (value) {
		case WILDCARD:
			setSelectedIndex(1);
			break;
		case REGEX:
			setSelectedIndex(2);
			break;
		case SIMPLE:
		default:
			setSelectedIndex(0);
			break;
		}
	}

	/**
	 * No selection (-1) or any other index falls back to SIMPLE.
	 */
	public ItemMatcherType getSelectedValue() {
		int index = getSelectedIndex();
		ItemMatcherType result;
		switch (index) {
		case 1:
			result = ItemMatcherType.WILDCARD;
			break;
		case 2:
			result = ItemMatcherType.REGEX;
			break;
		case 0:
		default:
			result = ItemMatcherType.SIMPLE;
			break;
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
