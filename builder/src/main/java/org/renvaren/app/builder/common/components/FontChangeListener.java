package org.renvaren.app.builder.common.components;

import org.renvaren.app.lib.common.AppDefinition;

/**
 * Interface for font change events.
 */
public interface FontChangeListener {
    /**
     * Called when a font change occurs
     * @param app the new app definition
     */
    void onFontChanged(AppDefinition app);
}
