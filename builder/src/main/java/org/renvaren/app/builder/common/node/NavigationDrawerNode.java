/*
 * Tree node for the navigation drawer page, with the "drawer" image type and a card description
 * id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class NavigationDrawerNode extends BaseNode {
    public NavigationDrawerNode(AppDefinition app) {
        super(app);
    }

    /**
     * Static, so the drawer's title can be fetched without a node instance. Because toString
     * returns this too, both labels stay identical.
     */
    public static String getTitle() { return getString("Navigation_Drawer"); }

    @Override
    public String getPageId() { return "Navigation_Drawer"; }

    @Override
    public String toString() { return getTitle(); }

    @Override
    public String getImageType() { return "drawer"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Navigation_Drawer_Description"; }
}
