package org.renvaren.app.builder.common.components;

import org.renvaren.app.lib.common.AppDefinition;

/**
 * Listener notified when the keyboard choice changes.
 */
public interface KeyboardChangeListener {

    /**
     * Called back when the selected keyboard has changed.
     *
     * @param app the app definition
     */
    public void onKeyboardChanged(AppDefinition app);

}
