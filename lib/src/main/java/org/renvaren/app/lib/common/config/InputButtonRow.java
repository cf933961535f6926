/*
 * One row of input buttons in insertion order; addButton parses the text into an InputButton, and
 * getButtons returns the live list, so changes to it alter the row.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.List;

public class InputButtonRow {

	private List<InputButton> mButtons = new ArrayList<InputButton>();
	
	public InputButtonRow() {
	}
	
	public InputButton addButton(String text) {
		InputButton button = new InputButton(text);
		mButtons.add(button);
		return button;
	}
	
	public List<InputButton> getButtons() {
		return mButtons;
	}
	
}
