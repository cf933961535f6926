/*
 * Callback pair that asks for navigation to the contents-menu page or the navigation-drawer page
 * for an app definition.
 */
package org.renvaren.app.builder.common.components;

import org.renvaren.app.lib.common.AppDefinition;

public interface CommonGoToPageListener {
    void onGoToContentsMenuPage(AppDefinition appDefinition);
    void onGoToNavigationDrawerPage(AppDefinition appDefinition);
}
