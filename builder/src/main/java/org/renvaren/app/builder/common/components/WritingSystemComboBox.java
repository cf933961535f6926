package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystems;

/**
 * Combo box for selecting a writing system.
 */
public class WritingSystemComboBox extends JComboBox<String>
{
	private WritingSystems mWritingSystems;

	/**
	 * Read when items are rebuilt and when indices are mapped, so set it before setWritingSystems.
	 */
	private boolean mIncludeDefaultItem = false;

	/**
	 * Set to true if you want a default item ("&lt;Default&gt;") to be included
	 * at the top of the list. It'll be the first item in the list and new items
	 * will be appended.
	 * 
	 * @param value if true then include the default item
	 */
	public void setIncludeDefaultItem(boolean value)
	{
		mIncludeDefaultItem = value;
	}

	/**
	 * Set the writing systems.
	 * 
	 * @param writingSystems writing systems to select from
	 */
	public void setWritingSystems(WritingSystems writingSystems)
	{
		mWritingSystems = writingSystems;
		updateCombo();
	}

	private void updateCombo()
	{
		removeAllItems();
		if (mIncludeDefaultItem)
		{
			// The default item shifts every writing system's item index up by one.
			addItem("<Default>");
		}
		if (mWritingSystems != null)
		{
			for (WritingSystem ws : mWritingSystems)
			{
				addItem(ws.getFirstNameAndCode());
			}
		}
	}

	/**
	 * Select the specified writing system.
	 * 
	 * @param lang writing system to select
	 */
	public void setSelectedWritingSystem(String lang)
	{
		// Nothing is selected until the writing systems have been set.
		if (mWritingSystems != null)
		{
			if (lang == null)
			{
				if (mIncludeDefaultItem)
				{
					setSelectedIndex(0);
				}
				else
				{
					setSelectedIndex(-1);
				}

			}
			else
			{
				WritingSystem ws = mWritingSystems.getWritingSystem(lang);
				// An unknown lang gives -1. Without the default item this clears the selection;
				// with it, the increment below selects "<Default>".
				int index = ws != null ? mWritingSystems.indexOf(ws) : -1;
				if (index < getItemCount())
				{
					if (mIncludeDefaultItem)
					{
						index++;
					}
					setSelectedIndex(index);
				}
			}
		}
	}

	/**
	 * Gets the selected writing system.
	 * 
	 * @return writing system
	 */
	public WritingSystem getSelectedWritingSystem()
	{
		WritingSystem ws = null;
		int index = getSelectedIndex();
		if (mIncludeDefaultItem)
		{
			// Item 0 is the default, so it and no selection both return null; other items map to
			// index - 1.
			if (index > 0 && mWritingSystems != null && index <= mWritingSystems.size())
			{
				ws = mWritingSystems.get(index - 1);
			}
		}
		else
		{
			if (index >= 0 && mWritingSystems != null && index < mWritingSystems.size())
			{
				ws = mWritingSystems.get(index);
			}
		}
		return ws;
	}

}
