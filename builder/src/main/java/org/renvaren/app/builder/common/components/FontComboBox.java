package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing between the predefined font families and subsets in the Settings
 */
public class FontComboBox extends JComboBox<String> {
    private final Settings mSettings;
    private boolean mSubsets = false;
    /**
     * When true, a localized "Default" item comes first and maps to an empty stored name.
     */
    private boolean mDefaultItem = false;

    /**
     * Constructor.
     * @param settings the settings
     */
    public FontComboBox(Settings settings) {
        mSettings = settings;
        initItems();
    }

    /**
     * Constructor.
     * @param settings the settings
     * @param hasDefaultItem flag indicating if item "Default" should be the first item and should be empty stored value
     */
    public FontComboBox(Settings settings, boolean hasDefaultItem) {
        mSettings = settings;
        mDefaultItem = hasDefaultItem;
        initItems();
    }

    private void initItems() {
        if (mDefaultItem) {
            this.addItem(getString("Default"));
        }
        FontGroups families = mSettings.getFontGroups();
        for (FontGroup fontFamily : families) {
            // Families whose display name contains "subset" are hidden unless subsets are enabled.
            if (mSubsets || !fontFamily.getDisplayName().contains("subset")) {
                this.addItem(fontFamily.getDisplayName());
            }
        }
    }

    /**
     * Saves the selection before rebuilding the items and restores it afterwards, because
     * removeAllItems loses it.
     */
    private void reinitItems() {
        String selectedFont = getSelectedFontName();
        this.removeAllItems();
        initItems();
        setSelectedFontName(selectedFont);
    }

    /**
     * Sets the selected font family by name. If no font family matches, the name is added and selected.
     * If the name is blank, set the selection to the first entry.
     * @param fontFamily the font family name
     */
    public void setSelectedFontName(String fontFamily) {
        boolean found = false;
        if (StringUtils.isNotBlank(fontFamily)) {
            for (int i = 0; i < getItemCount(); i++) {
                String name = getItemAt(i);
                if (name.equalsIgnoreCase(fontFamily)) {
                    this.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            // An unknown name is appended and selected, so values not in the Settings are still
            // shown and kept.
            if (!found) {
                this.addItem(fontFamily);
                this.setSelectedIndex(getItemCount() - 1);
            }
        } else if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
        }
    }

    /**
     * Gets the selected font family name (if "Default" return empty string).
     * @return the selected font family name
     */
    public String getSelectedFontName() {
        String result = (String)getSelectedItem();
        // Comparison is against the localized "Default" text; a null selection is returned as
        // null.
        if ((result != null) && (result.equals(getString("Default")))) {
            result = "";
        }
        return result;
    }

    /**
     * Determines the string resource ID for the specified key and return the string.
     * @param id the key name
     * @return the localized string
     */
    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    /**
     * Sets the flag indicating if font subsets should be included in the combo box.
     * @param value The flag value
     */
    public void setSubsets(boolean value) {
        // Rebuilds the items only when the flag actually changes.
        if (mSubsets != value) {
            mSubsets = value;
            reinitItems();
        }
    }
}
