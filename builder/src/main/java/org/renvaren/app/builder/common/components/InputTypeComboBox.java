/*
 * Offers the input types as localized labels, keeping the raw type names in a list at the same
 * indexes as the combo items so selection maps back to an InputType by position.
 */
package org.renvaren.app.builder.common.components;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.utils.StringManager;

public class InputTypeComboBox extends JComboBox<String> {

    private final List<String> mNames;

    public InputTypeComboBox() {
        super();
        mNames = InputType.getStringList();
        for(String name: mNames) {
            String stringId = "Input_Type_" + name;
            String display = getString(stringId);
            addItem(display);
        }
    }

    /**
     * Matches the type text case-insensitively; when nothing matches, the current selection is
     * left unchanged.
     */
    public void setSelectedFieldType(InputType type) {
        for (int i = 0; i < mNames.size(); i++) {
            String name = mNames.get(i);
            if (name.equalsIgnoreCase(type.getText())) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Needs a selected item, since the selected index is used directly to look up the raw name.
     */
    public InputType getSelectedFieldType() {
        String item = mNames.get(getSelectedIndex());
        return InputType.fromString(item);
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
