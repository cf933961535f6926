/*
 * Drop-down of canon names loaded from the settings' canon list in list order, so each item's
 * index matches its canon's index in that list. Selection by name or by Canon object works through
 * case-insensitive name matching, and the selected Canon is read back by index.
 */
package org.renvaren.app.builder.scripture.panel;

import javax.swing.JComboBox;

import org.renvaren.app.builder.scripture.settings.SabSettings;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.library.Canons;

public class CanonComboBox extends JComboBox<String>
{
	private final SabSettings mSettings;

	public CanonComboBox(SabSettings settings)
	{
		mSettings = settings;

		// Populate the drop-down list.
		Canons canons = mSettings.getCanons();
		for (Canon canon : canons)
		{
			addItem(canon.getName());
		}
	}

	public void setSelectedCanonName(String canonName)
	{
		boolean found = false;
		for (int i = 0; i < getItemCount(); i++)
		{
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(canonName))
			{
				setSelectedIndex(i);
				found = true;
				break;
			}
		}

		// An unknown name is appended and selected so it still shows. Its index lies past the end
		// of the canon list, so getSelectedCanon returns null for it.
		if (!found)
		{
			// Add the unknown name to the drop-down.
			addItem(canonName);
			setSelectedIndex(getItemCount() - 1);
		}
	}

	public void setSelectedCanon(Canon canon)
	{
		if (canon != null)
		{
			setSelectedCanonName(canon.getName());
		}
		else
		{
			// A null canon selects the first item.
			setSelectedIndex(0);
		}
	}

	public Canon getSelectedCanon()
	{
		Canon result = null;
		int index = getSelectedIndex();
		Canons canons = mSettings.getCanons();
		if (index >= 0 && index < canons.size())
		{
			result = canons.get(index);
		}
		return result;
	}
}
