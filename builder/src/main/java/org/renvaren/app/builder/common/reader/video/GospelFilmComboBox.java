/*
 * Combo box whose items are index-aligned with a held list of films, so the selected index maps
 * straight back to a film. While fetching, or when no films are available, the box shows a single
 * placeholder item, holds no list (or an empty one) and is disabled, so getSelectedFilm returns
 * null in those states.
 */
package org.renvaren.app.builder.common.reader.video;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.GospelFilm;

/**
 * A JComboBox that displays a list of Gospel Films.
 */
public class GospelFilmComboBox extends JComboBox<String>
{
    private List<GospelFilm> mFilms;

    /**
     * Replaces the list and the items together. A null or empty list shows one disabled
     * placeholder item instead.
     */
    public void updateFilms(List<GospelFilm> films)
    {
        mFilms = films;
        removeAllItems();

        if (films != null && !films.isEmpty())
        {
            for (GospelFilm film : films)
            {
                addItem(getDisplayName(film));
            }
            setEnabled(true);
        }
        else
        {
            addItem("No films available");
            setEnabled(false);
        }
    }

    /**
     * Returns null when no list is held or the index is out of range, so the placeholder item
     * never maps to a film.
     */
    public GospelFilm getSelectedFilm()
    {
        int index = getSelectedIndex();
        return (mFilms != null && index >= 0 && index < mFilms.size())
            ? mFilms.get(index)
            : null;
    }

    /**
     * Selects the first film whose fileset id matches, ignoring case, and returns true. With no
     * match, or a null list or id, the selection is left unchanged and false is returned.
     */
    public boolean setSelectedFilm(String filesetId)
    {
        boolean result = false;
        if (mFilms != null && filesetId != null)
        {
            for (int i = 0; i < mFilms.size(); i++)
            {
                if (filesetId.equalsIgnoreCase(mFilms.get(i).getFilesetId()))
                {
                    setSelectedIndex(i);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void setFetchingFilms()
    {
        mFilms = null;
        removeAllItems();
        addItem("Fetching films...");
        setEnabled(false);
    }

    public void clearFilms()
    {
        mFilms = null;
        removeAllItems();
        setEnabled(false);
    }

    /**
     * A blank or null name shows the localized string for the given id. Otherwise the label is the
     * name with its fileset id, for example "Name [F1]".
     */
    private String getDisplayName(GospelFilm film)
    {
        String displayName = "";
        String name = (film != null) ? film.getName() : "";
        if (name == null || name.isBlank())
            displayName = getString("Add_Video_Wizard_Language_Page_Fetching_Languages");
        else
            displayName = name + " [" + film.getFilesetId() + "]";
        return displayName;
    }

    private String getString(String id)
    {
        return StringManager.INSTANCE.getString(id);
    }
}
