/*
 * Base for combo boxes that show integer audio settings as text while keeping each row's integer
 * in a parallel list. Subclasses fill the rows by overriding addItems, which the constructor
 * calls, and may reformat them through getDisplayName. The value 0 shows as keep the same.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;

public abstract class AudioOptionComboBox extends JComboBox<String> {
	
	public AudioOptionComboBox() {
		super();
		addItems(false);
	}
	
	public AudioOptionComboBox(boolean hasKeepSameItem) {
		super();
		addItems(hasKeepSameItem);
	}
	
	/**
	 * Runs from the base constructor before any subclass field initializers, so overrides must not
	 * depend on subclass fields.
	 */
	protected void addItems(boolean hasKeepSameItem) {		
	}
	
	private final List<Integer> mValues = new ArrayList<>();
	
	/**
	 * This overloads JComboBox.addItem(String) rather than overriding it. Adding a String directly
	 * would skip mValues and misalign the indexes.
	 */
	protected void addItem(int value) {
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}
	
	public void setSelectedValue(int value) {
		for (int i = 0; i < this.getItemCount(); i++) {
			String name = this.getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(value))) {
				this.setSelectedIndex(i);
				break;
			}
		}
	}
	
	public int getSelectedValue() {
		int itemIndex = this.getSelectedIndex();
		return mValues.get(itemIndex);
	}
	
	protected String getDisplayName(int value) {
		String result;
		if (value == 0) {
			result = getString("Convert_Audio_Keep_The_Same");
		} else {
			result = Integer.toString(value);
		}
		return result;
	}
	
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
