/*
 * Lists the four space bar display types as localized labels in enum order and maps selection back
 * to a type by comparing those labels. Lookup in both directions goes through getDisplayName, so
 * items and comparisons always use the same text.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.keyboard.KeyboardSpaceBarType;
import org.renvaren.app.lib.common.utils.StringManager;

public class KeyboardSpaceBarTextComboBox extends JComboBox<String> {

    public KeyboardSpaceBarTextComboBox() {
        super();
        addItem(getDisplayName(KeyboardSpaceBarType.KEYBOARD_NAME));
        addItem(getDisplayName(KeyboardSpaceBarType.LANGUAGE_NAME));
        addItem(getDisplayName(KeyboardSpaceBarType.CUSTOM_TEXT));
        addItem(getDisplayName(KeyboardSpaceBarType.BLANK));
    }

    /**
     * Compares labels case-insensitively; if no label matches, the selection is left unchanged.
     */
    public void setSelectedType(KeyboardSpaceBarType action) {
        for (int i=0; i<getItemCount(); i++) {
            String name = getItemAt(i);
            if (name.equalsIgnoreCase(getDisplayName(action))) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Falls back to KEYBOARD_NAME when nothing is selected or the label matches no type; if two
     * types shared a label, the first in enum order would win.
     */
    public KeyboardSpaceBarType getSelectedType() {
        KeyboardSpaceBarType result = KeyboardSpaceBarType.KEYBOARD_NAME;
        String item = (String) getSelectedItem();
        if (item != null) {
            for (KeyboardSpaceBarType iter: KeyboardSpaceBarType.values()) {
                if (item.equalsIgnoreCase(getDisplayName(iter))) {
                    result = iter;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null type, or a type not handled by the switch, gives the empty string.
     */
    private String getDisplayName(KeyboardSpaceBarType type) {
        String result = "";
        if (type != null) {
            switch(type) {
                case KEYBOARD_NAME:
                    result = getString("Keyboard_Space_Bar_Display_Keyboard_Name");
                    break;
                case LANGUAGE_NAME:
                    result = getString("Keyboard_Space_Bar_Display_Language_Name");
                    break;
                case CUSTOM_TEXT:
                    result = getString("Keyboard_Space_Bar_Display_Text");
                    break;
                case BLANK:
                    result = getString("Keyboard_Space_Bar_Display_Blank");
                    break;
            }
        }
        return result;
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
