/*
 * Lists the numeral systems as localized labels, keeping the raw names in a list at the same
 * indexes as the combo items so a selection maps back to a NumeralSystem by position.
 */
package org.renvaren.app.builder.common.components;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.common.utils.StringManager;

public class NumeralsComboBox extends JComboBox<String> {

    private final List<String> mNames;

    public NumeralsComboBox() {
        super();
        mNames = NumeralSystem.getStringList();
        for(String name: mNames) {
            String stringId = "Numerals_" + name;
            String display = getString(stringId);
            addItem(display);
        }
    }

    /**
     * Matches case-insensitively on the system's text; when nothing matches, the current selection
     * is left unchanged.
     */
    public void setSelectedNumeralSystem(NumeralSystem numeralSystem) {
        for (int i = 0; i < mNames.size(); i++) {
            String name = mNames.get(i);
            if (name.equalsIgnoreCase(numeralSystem.getText())) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Needs a selected item, since the selected index is used directly to look up the raw name.
     */
    public NumeralSystem getSelectedNumeralSystem() {
        String item = mNames.get(getSelectedIndex());
        return NumeralSystem.fromString(item);
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
