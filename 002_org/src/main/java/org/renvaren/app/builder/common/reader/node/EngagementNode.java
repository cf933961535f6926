/*
 * Wraps an app definition as a tree node for the engagement section, exposing it as an AppLibrary
 * and supplying its label and card-page description keys.
 */
package org.renvaren.app.builder.common.reader.node;

import org.renvaren.app.builder.common.node.BaseNode;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class EngagementNode extends BaseNode {

    public EngagementNode(AppDefinition app) {
        super(app);
    }

    public AppLibrary getLibrary() {
        // The cast throws ClassCastException when the node was built with a definition that is not
        // an AppLibrary.
        return (AppLibrary)getAppDefinition();
    }

    @Override
    public String toString() {
        return getString("Node_Engagement");
    }

    @Override
    public String getCardsPageDescriptionStringId() {
        return "Tree_Parent_Page_Engagement_Description";
    }
}
