/*
 * Tree node for the Graphics page. Its label comes from "Node_Graphics" rather than the page id,
 * and it has the "graphics" image type and a card description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class GraphicsNode extends BaseNode {
    public GraphicsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Graphics"; }

    @Override
    public String toString() { return getString("Node_Graphics"); }

    @Override
    public String getImageType() {
        return "graphics";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Graphics_Description"; }
}
