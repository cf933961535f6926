/*
 * A combo box for choosing an audio file format for output. It shows a display name for each
 * format but keeps the raw format string in a parallel list. Each entry goes through addItem,
 * which is what keeps the shown rows and mValues aligned by index. When asked, an empty entry is
 * added first; it is shown with the localised "keep the same" text and reads back as "".
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioFileFormatComboBox extends JComboBox<String> {

	/**
	 * Raw values in the same order as the combo rows, so a row index is also an index into this
	 * list.
	 */
	private final List<String> mValues = new ArrayList<String>();

	public AudioFileFormatComboBox() {
		addItems(false);
	}

	public AudioFileFormatComboBox(boolean hasKeepSameItem) {
		addItems(hasKeepSameItem);
	}

	/**
	 * Runs from the constructors; when hasKeepSameItem is true the blank value comes first, so it
	 * is row 0.
	 */
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) addItem("");
		addItem("mp3");
		addItem("webm");
		addItem("3gp");
	}

	@Override
	public void addItem(String value) {
		// the combo box shows the display name; the raw value is kept alongside
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}

	/**
	 * Matches on display names without regard to case, so null, "" or any blank value selects the
	 * "keep the same" row. If no row matches, the current selection is left as it is.
	 */
	public void setSelectedValue(String value) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(value))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Turns the selected row index back into its raw value, for example row 0 gives "" when the
	 * blank item was added.
	 */
	public String getSelectedValue() {
		int itemIndex = getSelectedIndex();
		return mValues.get(itemIndex);
	}

	/**
	 * Blank values get the localised "keep the same" text; any other value is shown as it is.
	 */
	protected String getDisplayName(String value) {
		String result;
		if (StringUtils.isBlank(value))
			result = getString("Convert_Audio_Keep_The_Same");
		else
			result = value;
		return result;
	}
	
	protected String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

}
