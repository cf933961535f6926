/*
 * A combo box that lists languages as "name [code]" in the same order as the held LangCodes, so a
 * selected index maps directly to an entry. setFetchingLanguages shows a disabled placeholder and
 * drops the list until updateLanguages supplies languages and re-enables the box.
 */
package org.renvaren.app.builder.common.reader.dialog.phrases;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class PhraseListsSyncLanguageComboBox extends JComboBox<String> {

    private LangCodes mLanguages;
    public void updateLanguages(LangCodes langs) {
        mLanguages = langs;
        this.removeAllItems();
        // A null list leaves the box empty and its enabled state unchanged.
        if (langs != null) {
            for (LangCodeInfo lang : langs) {
                this.addItem(lang.getLangName() + " [" + lang.getLangCode() + "]");
            }
            this.setEnabled(true);
        }
    }
    /**
     * Matching is case-insensitive on the code. A blank code or no match leaves the current
     * selection as it was.
     */
    public void setSelectedLanguage(String langCode) {
        int index = 0;
        if (mLanguages != null && StringUtils.isNotBlank(langCode)) {
            for (LangCodeInfo lang : mLanguages) {
                if (lang.getLangCode().equalsIgnoreCase(langCode)) {
                    this.setSelectedIndex(index);
                    return;
                }
                index++;
            }
        }
    }
    public LangCodeInfo getSelectedLanguage() {
        int index = this.getSelectedIndex();
        // The bounds check covers the placeholder state, where mLanguages is null, and the value
        // -1 that means no selection.
        return (mLanguages != null && index >= 0 && index < mLanguages.size()) ?
                mLanguages.get(index) : null;
    }
    public void setFetchingLanguages() {
        mLanguages = null;
        this.removeAllItems();
        this.addItem(getString("Add_Video_Wizard_Language_Page_Fetching_Languages"));
        setEnabled(false);
    }
    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
