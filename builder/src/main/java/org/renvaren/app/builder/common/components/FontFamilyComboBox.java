package org.renvaren.app.builder.common.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing between the predefined font families
 */
public class FontFamilyComboBox extends JComboBox<String> {
    private AppDefinition mApp;
    /**
     * mFamilies parallels the combo items index for index, holding the stored family values while
     * the combo shows display text.
     */
    private final List<String> mFamilies = new ArrayList<>();
    private boolean mIncludeDefaultFont;
    private boolean mIncludeSystemFont;

    /**
     * Sets the app definition for the combobox.
     * @param app the app definition
     */
    public void setAppDefinition(AppDefinition app) {
        mApp = app;
        updateItems();
    }

    /**
     * The include flags must be set before setAppDefinition, since they are read only here; mApp
     * must be non-null.
     */
    private void updateItems() {
        this.removeAllItems();
        mFamilies.clear();
        if (isIncludeDefaultFont()) {
            this.addItem(getString("Default"));
            // The "Default" item is stored as an empty family name.
            mFamilies.add("");
        }
        if (isIncludeSystemFont()) {
            this.addItem("system");
            mFamilies.add("system");
        }
        Fonts fonts = mApp.getAppConfig().getFonts();
        List<String> families = fonts.getTextFamilyNames();
        for (String family : families) {
            addFamilyItem(fonts, family);
        }
    }

    private void addFamilyItem(Fonts fonts, String family) {
        String itemToDisplay = family;
        String displayName = fonts.getDisplayNameForFamily(family);
        if (StringUtils.isNotBlank(displayName)) {
            // e.g. a family "abc" with display name "Abc Sans" is shown as "abc (Abc Sans)".
            itemToDisplay = family + " (" + displayName + ")";
        }
        mFamilies.add(family);
        this.addItem(itemToDisplay);
    }

    /**
     * Get the string for the given identifier.
     * @param stringId the id
     * @return a localized string
     */
    private String getString(String stringId) {
        return StringManager.INSTANCE.getString(stringId);
    }

    /**
     * Sets the selected font family.
     * @param family the font family
     */
    public void setSelectedFontFamily(String family) {
        if (StringUtils.isNotBlank(family)) {
            Fonts fonts = (mApp != null) ? mApp.getAppConfig().getFonts() : null;
            // A family not yet listed is added only if it is a keyboard font family that the app
            // actually has.
            if ((fonts != null) && !mFamilies.contains(family) &&
                    Fonts.isKeyboardFontFamily(family) && fonts.hasFontFamily(family)) {
                addFamilyItem(fonts, family);
            }
            // A family that is still unknown after this step leaves the selection unchanged.
            for (int i = 0; i < mFamilies.size(); i++)  {
                String item = mFamilies.get(i);
                if (item.equals(family)) {
                    this.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            // A blank family selects the first item, which is the default entry when one is
            // included.
            this.setSelectedIndex(0);
        }
    }

    /**
     * Gets the font family name
     * @return the family name
     */
    public String getSelectedFontFamily() {
        int index = this.getSelectedIndex();
        return (index < 0) ? null : mFamilies.get(index);
    }

    /**
     * Check if the default font should be included.
     * @return flag that is true if the default font is included.
     */
    private boolean isIncludeDefaultFont() {
        return mIncludeDefaultFont;
    }

    /**
     * Set if the default font should be included.
     * @param value the value
     */
    public void setIncludeDefaultFont(boolean value) {
        mIncludeDefaultFont = value;
    }

    /**
     * Check if the system font should be included.
     * @return flag that is true if the system font is included.
     */
    private boolean isIncludeSystemFont() {
        return mIncludeSystemFont;
    }

    /**
     * Set if the system font should be included.
     * @param value the value
     */
    public void setIncludeSystemFont(boolean value) {
        mIncludeSystemFont = value;
    }
}
