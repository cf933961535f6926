/*
 * Shows three authentication header formats as readable header templates and converts between the
 * selected text and an AIAuthHeaderType. The model stores only strings, so both
 * setSelectedAuthHeaderType and getSelectedAuthHeaderType go through getDisplayName and compare
 * the rendered text case-insensitively.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.ai.AIAuthHeaderType;

public class AIAuthHeaderTypeComboBox extends JComboBox<String> {
    public AIAuthHeaderTypeComboBox() {
        addItem(getDisplayName(AIAuthHeaderType.AUTHORIZATION_BEARER));
        addItem(getDisplayName(AIAuthHeaderType.API_KEY));
        addItem(getDisplayName(AIAuthHeaderType.X_API_KEY));
    }

    /**
     * Maps a type to its header template; any type without a case here, such as NONE, yields an
     * empty string that matches no listed item.
     */
    private String getDisplayName(AIAuthHeaderType headerType) {
        String result = "";
        switch (headerType) {
            case AUTHORIZATION_BEARER:
                result = "Authorization: Bearer <api-key>";
                break;
            case API_KEY:
                result = "api-key: <api-key>";
                break;
            case X_API_KEY:
                result = "x-api-key: <api-key>";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * If no item's text matches, for example for NONE, the current selection is left as it was.
     */
    public void setSelectedAuthHeaderType(AIAuthHeaderType headerType) {
        for (int i = 0; i < getItemCount(); i++) {
            String name = getItemAt(i);
            if (name.equalsIgnoreCase(getDisplayName(headerType))) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Scans every enum value for one whose template equals the selected text; with no selection or
     * no match the result stays NONE.
     */
    public AIAuthHeaderType getSelectedAuthHeaderType() {
        AIAuthHeaderType result = AIAuthHeaderType.NONE;
        String item = (String) getSelectedItem();
        if (item != null) {
            for (AIAuthHeaderType headerType : AIAuthHeaderType.values()) {
                if (item.equalsIgnoreCase(getDisplayName(headerType))) {
                    result = headerType;
                    break;
                }
            }
        }
        return result;
    }
}
