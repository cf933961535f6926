/*
 * Parent node for the engagement group. It offers a label and a cards-page description id but no
 * page of its own.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class EngagementNode extends BaseNode {
    public EngagementNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String toString() { return getString("Node_Engagement"); }
    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_Engagement_Description"; }
}
