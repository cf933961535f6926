package org.renvaren.app.builder.common.reader.video;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.GospelFilmLanguage;
import org.renvaren.app.lib.common.video.GospelFilmLanguages;

/**
 * Combo box listing the Gospel Films languages available for a country.
 */
public class GospelFilmsLanguageComboBox extends JComboBox<String>
{
	private GospelFilmLanguages mLanguages;

	/**
	 * Updates the list of languages shown in the combo box.
	 *
	 * @param langs Gospel Films languages.
	 */
	public void updateLanguages(GospelFilmLanguages langs)
	{
		// The stored list's order must match the item order, since selection indexes map straight
		// into it.
		mLanguages = langs;
		removeAllItems();
		if (langs != null)
		{
			for (GospelFilmLanguage lang : langs)
				addItem(lang.getName() + " [" + lang.getIsoCode() + "]");
			setEnabled(true);
		}
	}

	/**
	 * Sets which language is selected in the combo box, based on its ISO code.
	 *
	 * @param languageId Language ID/ISO code.
	 */
	public void setSelectedLanguage(String languageId)
	{
		// If no ISO code matches, the selection is left as it was.
		int index = 0;
		if (mLanguages != null)
		{
			for (GospelFilmLanguage lang : mLanguages)
			{
				// Compares by ISO code case-insensitively, whereas selectLanguageById compares the
				// language ID exactly.
				if (lang.getIsoCode().equalsIgnoreCase(languageId))
				{
					setSelectedIndex(index);
					return;
				}
				index++;
			}
		}
	}

	/**
	 * Selects the language with the given id. Returns true when the requested
	 * language was found in the combo box.
	 */
	public boolean selectLanguageById(String languageId)
	{
		if ((mLanguages != null) && (languageId != null))
		{
			for (int i = 0; i < mLanguages.size(); i++)
			{
				if (languageId.equals(mLanguages.get(i).getLanguageId()))
				{
					setSelectedIndex(i);
					return true;
				}
			}
		}
		return false;
	}

	/** Returns the currently selected language, or null. */
	public GospelFilmLanguage getSelectedLanguage()
	{
		int index = getSelectedIndex();
		// The range check covers no selection (-1) and the placeholder item shown while fetching,
		// when mLanguages is null.
		if ((mLanguages != null) && (index >= 0) && (index < mLanguages.size()))
			return mLanguages.get(index);
		return null;
	}

	/**
	 * Clears the languages and shows a "fetching" message, disabling the combo
	 * box while the languages are retrieved.
	 */
	public void setFetchingLanguages()
	{
		mLanguages = null;
		removeAllItems();
		addItem(getString("Add_Video_Wizard_Language_Page_Fetching_Languages"));
		// Disabled so the placeholder text cannot be picked as a language; updateLanguages enables
		// it again.
		setEnabled(false);
	}

	/** Clears the languages and disables the combo box. */
	public void clearLanguages()
	{
		mLanguages = null;
		removeAllItems();
		setEnabled(false);
	}

	private String getString(String id)
	{
		return StringManager.INSTANCE.getString(id);
	}
}
