/*
 * A string combo that shows Arclight languages as "name [iso code]". It keeps the language list in
 * mLanguages in the same order as its items, so a selected index maps back to a language object.
 * setFetchingLanguages swaps in a single disabled placeholder item and clears that list.
 */
package org.renvaren.app.builder.common.reader.video;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.video.ArclightLanguage;
import org.renvaren.app.lib.common.video.ArclightLanguages;

public class ArclightLanguageComboBox extends JComboBox<String> {
    private ArclightLanguages mLanguages;

    public void updateLanguages(ArclightLanguages langs) {
        mLanguages = langs;
        removeAllItems();
        // A null list leaves the combo empty and its enabled state unchanged.
        if (langs != null) {
            for (ArclightLanguage lang : langs) {
                addItem(lang.getName() + " [" + lang.getIsoCode() + "]");
            }
            setEnabled(true);
        }
    }

    public void setSelectedLanguage(String languageId) {
        // Matches on language id, ignoring case, not on the ISO code shown. If there is no match
        // the current selection stays as it was.
        int index = 0;
        if (mLanguages != null) {
            for (ArclightLanguage lang : mLanguages) {
                if (lang.getLanguageId().equalsIgnoreCase(languageId)) {
                    setSelectedIndex(index);
                    break;
                }
                index++;
            }
        }
    }

    public ArclightLanguage getSelectedLanguage() {
        int index = getSelectedIndex();
        // While the fetching placeholder is shown mLanguages is null, so this returns null even
        // though index 0 is selected.
        return (mLanguages != null && index >= 0) ? mLanguages.get(index) : null;
    }

    public void setFetchingLanguages() {
        mLanguages = null;
        removeAllItems();
        addItem(getString("Add_Video_Wizard_Language_Page_Fetching_Languages"));
        setEnabled(false);
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

}
