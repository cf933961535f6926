/*
 * Parent node for the navigation group. It offers a label and a cards-page description id in place
 * of a page.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class NavigationNode extends BaseNode {
    public NavigationNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String toString() { return getString("Node_Navigation"); }
    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_Navigation_Description"; }
}
