/*
 * Parent node for the media group, with a label and a cards-page description id but no page id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class MediaNode extends BaseNode {
    public MediaNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String toString() { return getString("Node_Media"); }
    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_Media_Description"; }
}
