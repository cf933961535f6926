/*
 * Base class for combo boxes of integer audio settings. Each row shows text made by
 * getDisplayName, while mValues holds the int values in the same order. Subclasses supply their
 * rows by overriding addItems and may change the text through getDisplayName. Because the
 * constructor calls addItems, an override runs before any field the subclass declares has been
 * initialised.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;

public abstract class AudioOptionComboBox extends JComboBox<String> {

	/**
	 * Kept aligned with the combo rows because every row is added through addItem(int).
	 */
	private final List<Integer> mValues = new ArrayList<Integer>();
	
	public AudioOptionComboBox() {
		addItems(false);
	}

	public AudioOptionComboBox(boolean hasKeepSameItem) {
		addItems(hasKeepSameItem);
	}

	protected void addItems(boolean hasKeepSameItem) {
	}

	protected void addItem(int value) {
		// the combo box shows the display name; the raw value is kept alongside
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}

	/**
	 * Finds the row by comparing display names, so the display names must be unique. A value not
	 * in the list leaves the selection unchanged.
	 */
	public void setSelectedValue(int value) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(value))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	public int getSelectedValue() {
		int itemIndex = getSelectedIndex();
		return mValues.get(itemIndex);
	}

	/**
	 * 0 stands for "keep the same". Any other value is shown as its decimal text, which subclasses
	 * may decorate.
	 */
	protected String getDisplayName(int value) {
		String result;
		if (value == 0)
			result = getString("Convert_Audio_Keep_The_Same");
		else
			result = Integer.toString(value);
		return result;
	}
	
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

}
