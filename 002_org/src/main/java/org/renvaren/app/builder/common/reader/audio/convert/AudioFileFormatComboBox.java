/*
 * Shows audio file formats in a combo box and keeps the raw format string for each row in a
 * parallel list. Callers select and read by value rather than by the text shown. A blank value is
 * shown as a localized keep-the-same label, and any other value is shown as it is.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioFileFormatComboBox extends JComboBox<String> {
	@SuppressWarnings("serial")
	public AudioFileFormatComboBox() {
		super();
		addItems(false);
	}
	
	public AudioFileFormatComboBox(boolean hasKeepSameItem) {
		super();
		addItems(hasKeepSameItem);
	}
	
	/**
	 * Both constructors call this after the mValues initializer has run, so the list exists. With
	 * hasKeepSameItem the blank entry is added first and, as the first item added, becomes the
	 * initial selection.
	 */
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) {
			addItem("");
		}
		addItem("mp3");
		addItem("webm");
		addItem("3gp");
	}
	
	private final List<String> mValues = new ArrayList<>();
	
	@Override
	public void addItem(String value) {
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}
	
	/**
	 * Matches on display name, ignoring case, so a blank value selects the keep-same row. A value
	 * with no matching row leaves the selection unchanged.
	 */
	public void setSelectedValue(String value) {
		for (int i = 0; i < this.getItemCount(); i++) {
			String name = this.getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(value))) {
				this.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Relies on mValues staying index-aligned with the rows, which holds only while rows are added
	 * through addItem.
	 */
	public String getSelectedValue() {
		int itemIndex = this.getSelectedIndex();
		return mValues.get(itemIndex);
	}
	
	protected String getDisplayName(String value) {
		String result;
		if (StringUtils.isBlank(value)) {
			result = getString("Convert_Audio_Keep_The_Same");
		} else {
			result = value;
		}
		return result;
	}
	
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
