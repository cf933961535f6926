/*
 * Shows audio file extensions in a combo box and keeps the raw values in a parallel list, so the
 * selected index maps back to the value that produced it. A blank value is shown as the localized
 * keep-the-same text instead of as an empty item.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AudioFileFormatComboBox extends JComboBox<String>
{
	/**
	 * Holds one raw value per displayed item, in the same order, so item i of the combo and
	 * mValues.get(i) always refer to the same choice.
	 */
	private final List<String> mValues;

	public AudioFileFormatComboBox()
	{
		mValues = new ArrayList<String>();
		addItems(false);
	}

	public AudioFileFormatComboBox(boolean hasKeepSameItem)
	{
		mValues = new ArrayList<String>();
		addItems(hasKeepSameItem);
	}

	protected void addItems(boolean hasKeepSameItem)
	{
		if (hasKeepSameItem)
			addItem("");

		addItem("mp3");
		addItem("webm");
		addItem("3gp");
	}

	@Override
	public void addItem(String value)
	{
		// The display text and the raw value are appended together, which keeps the two lists the
		// same length and aligned.
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}

	public void setSelectedValue(String value)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			String name = getItemAt(i);
			// Matching uses display text, ignoring case, so a blank value finds the keep-the-same
			// entry. If no item matches, the current selection is left unchanged.
			if (name.equalsIgnoreCase(getDisplayName(value)))
			{
				setSelectedIndex(i);
				break;
			}
		}
	}

	public String getSelectedValue()
	{
		final int itemIndex = this.getSelectedIndex();
		// Requires a selection: with none, getSelectedIndex returns -1 and mValues.get throws.
		return mValues.get(itemIndex);
	}

	protected String getDisplayName(String value)
	{
		String result;
		if (StringUtils.isBlank(value))
			result = getString("Convert_Audio_Keep_The_Same");
		else
			result = value;
		return result;
	}

	protected String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}


}
