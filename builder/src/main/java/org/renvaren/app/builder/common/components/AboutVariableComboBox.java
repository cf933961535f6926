/*
 * Offers a fixed list of four percent-delimited placeholder tokens, added in the nested enum's
 * declaration order.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

public class AboutVariableComboBox extends JComboBox<String> {
    /**
     * Each constant holds the literal token text shown as its item.
     */
    enum Variable {
        APP_NAME            ("%app-name%"),
        VERSION_NAME        ("%version-name%"),
        PROGRAM_TYPE        ("%program-type%"),
        PROGRAM_VERSION     ("%program-version%");

        final String label;
        Variable(String text) {
            label = text;
        }
    }

    public AboutVariableComboBox() {
        addItem(Variable.APP_NAME.label);
        addItem(Variable.VERSION_NAME.label);
        addItem(Variable.PROGRAM_TYPE.label);
        addItem(Variable.PROGRAM_VERSION.label);

        // The box does not take keyboard focus when clicked.
        setFocusable(false);
    }
}
