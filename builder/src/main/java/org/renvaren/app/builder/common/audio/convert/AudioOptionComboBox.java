/*
 * Base class for combo boxes whose options are integers. It displays formatted text and stores the
 * integers in a parallel list indexed like the items. Subclasses override addItems to supply the
 * values and may override getDisplayName to format them. A value of 0 means keep-the-same.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;

public abstract class AudioOptionComboBox extends JComboBox<String>
{
	/**
	 * Parallel to the displayed items. mValues.get(i) is the integer behind item i.
	 */
	private final List<Integer> mValues;

	public AudioOptionComboBox()
	{
		mValues = new ArrayList<Integer>();
		addItems(false);
	}

	public AudioOptionComboBox(boolean hasKeepSameItem)
	{
		mValues = new ArrayList<Integer>();
		addItems(hasKeepSameItem);
	}

	protected void addItems(boolean hasKeepSameItem)
	{
	}

	/**
	 * Overloads addItem(String) rather than overriding it. This runs from the superclass
	 * constructor through addItems, so a getDisplayName override must not rely on subclass fields.
	 */
	protected void addItem(int value)
	{
		super.addItem(getDisplayName(value));
		mValues.add(value);
	}

	public void setSelectedValue(int value)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			String name = getItemAt(i);
			// Two values with the same display text would both match the first such item.
			if (name.equalsIgnoreCase(getDisplayName(value)))
			{
				setSelectedIndex(i);
				break;
			}

		}
	}

	public int getSelectedValue()
	{
		final int itemIndex = this.getSelectedIndex();
		// Requires a selection. The stored Integer is unboxed to int.
		return mValues.get(itemIndex);
	}

	protected String getDisplayName(int value)
	{
		String result;
		if (value == 0)
			result = getString("Convert_Audio_Keep_The_Same");
		else
			result = Integer.toString(value);
		return result;
	}

	protected String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
