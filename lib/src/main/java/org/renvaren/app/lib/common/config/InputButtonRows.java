/*
 * Rows of input buttons, which getAsString writes back as one string in the same value|display
 * form that InputButton parses.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class InputButtonRows extends ArrayList<InputButtonRow> {

	// NOTE: This class is just a collection of rows. The rows contain the buttons.

	public InputButtonRows() {
	}
	
	public InputButtonRow addRow() {
		InputButtonRow row = new InputButtonRow();
		this.add(row);
		return row;
	}
	
	/**
	 * Buttons are space-separated, rows are joined by a literal backslash and n, and a display
	 * form follows a pipe only when it differs: rows [a, b|B] and [c] give a b|B\nc. While the
	 * string is still blank no separator is added, so leading empty rows leave no trace.
	 */
	public String getAsString() {
		String buttons = "";
		for (InputButtonRow row : this) {
			if (StringUtils.isNotBlank(buttons)) {
				buttons = buttons + "\\n";
			}
			for (InputButton button : row.getButtons()) {
				if (StringUtils.isNotBlank(buttons) && !buttons.endsWith("\\n")) {
					buttons += " ";
				}
				buttons += button.getStringValue();
				if (StringUtils.isNotBlank(button.getDisplayForm()) && !button.getStringValue().equals(button.getDisplayForm())) {
					buttons += "|" + button.getDisplayForm();
				}
			}
		}
		return buttons;
	}

}
