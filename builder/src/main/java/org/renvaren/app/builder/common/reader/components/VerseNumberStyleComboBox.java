/*
 * Maps verse number styles by position: row 0 is DEFAULT and row 1 is END_OF_AYAH, so the order of
 * items in the constructor must match both switches.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.VerseNumberStyle;

public class VerseNumberStyleComboBox extends JComboBox<String> {

	public VerseNumberStyleComboBox() {
		addItem(getString("Verse_Number_Style_Default"));
		addItem(getString("Verse_Number_Style_End_Of_Ayah"));
	}

	/**
	 * Any style other than END_OF_AYAH selects row 0; a null style throws NullPointerException
	 * from the switch.
	 */
	public void setSelectedVerseNumberStyle(VerseNumberStyle style) {
		switch (style) {
		case END_OF_AYAH:
			setSelectedIndex(1);
			break;
		default:
			setSelectedIndex(0);
			break;
		}
	}

	/**
	 * Returns DEFAULT when nothing is selected, which gives index -1.
	 */
	public VerseNumberStyle getSelectedVerseNumberStyle() {
		VerseNumberStyle result = VerseNumberStyle.DEFAULT;
		int selIndex = getSelectedIndex();
		switch (selIndex) {
		case 0:
			result = VerseNumberStyle.DEFAULT;
			break;
		case 1:
			result = VerseNumberStyle.END_OF_AYAH;
			break;
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
