package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.EasterDateTradition;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * A combobox for choosing the Easter date tradition.
 */
public class EasterDayComboBox extends JComboBox<String> {
    /**
     * The order of items here is the order shown to the user; lookups are by display name, not by
     * index.
     */
    public EasterDayComboBox() {
        addItem(getDisplayName(EasterDateTradition.WESTERN));
        addItem(getDisplayName(EasterDateTradition.ORTHODOX));
        addItem(getDisplayName(EasterDateTradition.NONE));
    }

    private String getDisplayName(EasterDateTradition date) {
        return getString("Easter_Date_" + date.getText());
    }

    /**
     * Sets the selected Easter Date.
     * @param date the selected date
     */
    public void setSelectedEasterDate(EasterDateTradition date) {
        for (int i = 0; i < getItemCount(); i++) {
            String name = getItemAt(i);
            // Matches on the localized display name, so an unknown tradition leaves the selection
            // unchanged.
            if (name.equalsIgnoreCase(getDisplayName(date))) {
                this.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Gets the selected Easter Date.
     * @return the selected date or default
     */
    public EasterDateTradition getSelectedEasterDate() {
        // Falls back to NONE when nothing is selected or the text matches no tradition.
        EasterDateTradition result = EasterDateTradition.NONE;
        String item = (String)getSelectedItem();
        if (item != null) {
            for (EasterDateTradition date : EasterDateTradition.values()) {
                if (item.equalsIgnoreCase(getDisplayName(date))) {
                    result = date;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Determines the string resource ID for the specified key and return the string.
     * @param id the key name
     * @return the localized string
     */
    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
