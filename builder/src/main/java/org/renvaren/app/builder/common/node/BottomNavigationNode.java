/*
 * Tree node for the bottom navigation page, with a card status drawn from the app's bottom
 * navigation items.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;

public class BottomNavigationNode extends BaseNode {
    public BottomNavigationNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Bottom_Navigation"; }

    @Override
    public String toString() { return getString("Bottom_Navigation"); }

    @Override
    public String getImageType() { return "bottom_navigation"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Bottom_Navigation_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on only when the item list is both enabled and non-empty; an enabled list with
     * zero items, or a disabled list with items, gives off. Without an app definition, the config
     * is not read and the result is off.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        if( app == null ) {
            return false;
        }
        NavigationMenuItems items = app.getAppConfig().getBottomNavigationItems();
        return items.isEnabled() && !items.isEmpty();
    }
}
