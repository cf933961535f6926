/*
 * Lists the app's keyboards after a fixed first item for the system keyboard, so each combo index
 * is the keyboard's index plus one. Selection is converted to and from keyboard ids using that
 * offset, and the empty string stands for the system keyboard. Setting the app definition rebuilds
 * the list, so any previous selection is lost.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyboardComboBox extends JComboBox<String> {

    private AppDefinition mApp;

    public KeyboardComboBox() {
        super();
        updateItems();
    }

    public void setAppDefinition(AppDefinition app) {
        mApp = app;
        updateItems();
    }

    /**
     * Labels show the name with the id in brackets, e.g. "Tamil [ta]", the id alone when the name
     * is blank, or the name alone when there is no id.
     */
    private void updateItems() {
        removeAllItems();
        addItem(getString("Keyboard_System")); // default to system keyboard
        if (mApp != null) {
            for(Keyboard keyboard: getKeyboards()) {
                String itemName = keyboard.getKeyboardName();
                if (keyboard.hasKeyboardId()) {
                    if (StringUtils.isBlank(itemName)) {
                        itemName = keyboard.getKeyboardId();
                    }
                    else {
                        itemName = itemName + " [" + keyboard.getKeyboardId() + "]";
                    }
                }
                addItem(itemName);
            }
        }
    }

    /**
     * A blank id selects the system item when the list has items.
     */
    public void setSelectedKeyboardId(String keyboardId) {
        if (StringUtils.isNotBlank(keyboardId)) {
            Keyboard keyboard = getKeyboards().getFromKeyboardId(keyboardId);
            int index = getKeyboards().indexOf(keyboard);
            setSelectedIndex(index + 1); // offset for default "System" item
        }
        else if (getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }

    /**
     * Returns the empty string for the system item and also when nothing is selected (index -1).
     */
    public String getSelectedKeyboardId() {
        int index = getSelectedIndex();
        String result;
        if (index <= 0) {
            result = "";
        }
        else {
            Keyboard keyboard = getKeyboards().get(index - 1); // offset for default "System" item
            result = keyboard.getKeyboardId();
        }
        return result;
    }

    private Keyboards getKeyboards() {
        return mApp.getAppConfig().getKeyboards();
    }

    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

}
