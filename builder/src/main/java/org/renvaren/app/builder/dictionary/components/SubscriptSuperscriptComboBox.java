/*
 * Combo box for choosing SubscriptSuperscript, with localized labels at position 0 for SUBSCRIPT
 * and 1 for SUPERSCRIPT. The setters and getSelectedValue translate between the enum and these
 * positions, so they must follow the order in which the constructor adds items.
 */
package org.renvaren.app.builder.dictionary.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.config.SubscriptSuperscript;

public class SubscriptSuperscriptComboBox extends JComboBox<String> {
	public SubscriptSuperscriptComboBox() {
		addItem(getString("Format_Subscript"));
		addItem(getString("Format_Superscript"));
	}

	/**
	 * Blank or unrecognized strings leave the current selection unchanged.
	 */
	public void setSelectedValue(String value) {
		if (StringUtils.isNotBlank(value)) {
			SubscriptSuperscript ss = SubscriptSuperscript.fromString(value);
			if (ss != null) {
				setSelectedValue(ss);
			}
		}
	}

	public void setSelectedValue(SubscriptSuperscript value) {
		switch (value) {
		case SUPERSCRIPT:
			setSelectedIndex(1);
			break;
		case SUBSCRIPT:
		default:
			setSelectedIndex(0);
			break;
		}
	}

	/**
	 * No selection (-1) falls back to SUBSCRIPT.
	 */
	public SubscriptSuperscript getSelectedValue() {
		int index = getSelectedIndex();
		SubscriptSuperscript result;
		switch (index) {
		case 1:
			result = SubscriptSuperscript.SUPERSCRIPT;
			break;
		case 0:
		default:
			result = SubscriptSuperscript.SUBSCRIPT;
			break;
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
