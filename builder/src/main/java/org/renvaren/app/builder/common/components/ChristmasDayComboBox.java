/*
 * Lists five date traditions by localized name, using the key "Christmas_Date_" plus the enum's
 * text. It maps the selection both ways by case-insensitive comparison of those names, since the
 * model stores only strings.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.ChristmasDateTradition;
import org.renvaren.app.lib.common.utils.StringManager;

public class ChristmasDayComboBox extends JComboBox<String> {
    public ChristmasDayComboBox() {
        addItem(getDisplayName(ChristmasDateTradition.DEFAULT));
        addItem(getDisplayName(ChristmasDateTradition.ORTHODOX));
        addItem(getDisplayName(ChristmasDateTradition.COPTIC));
        addItem(getDisplayName(ChristmasDateTradition.ARMENIAN));
        addItem(getDisplayName(ChristmasDateTradition.NONE));
    }

    private String getDisplayName(ChristmasDateTradition date) {
        return getString("Christmas_Date_" + date.getText());
    }

    /**
     * When no item's text matches, the selection is left unchanged.
     */
    public void setSelectedChristmasDate(ChristmasDateTradition date) {
        for (int i = 0; i < getItemCount(); i++) {
            String name = getItemAt(i);
            if (name.equalsIgnoreCase(getDisplayName(date))) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Returns DEFAULT when nothing is selected or when the selected text matches no tradition.
     */
    public ChristmasDateTradition getSelectedChristmasDate() {
        ChristmasDateTradition result = ChristmasDateTradition.DEFAULT;
        String item = (String)getSelectedItem();
        if (item == null)
            return result;
        for (ChristmasDateTradition date : ChristmasDateTradition.values()) {
            if (item.equalsIgnoreCase(getDisplayName(date))) {
                result = date;
                break;
            }
        }
        return result;
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
