/*
 * Tree node for the Icons page. Its label comes from "Node_Icons" rather than the page id, and it
 * has the "icons" image type and a card description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class IconsNode extends BaseNode {
    public IconsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Icons"; }

    @Override
    public String toString() { return getString("Node_Icons"); }

    @Override
    public String getImageType() {
        return "icons";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Icons_Description"; }
}
