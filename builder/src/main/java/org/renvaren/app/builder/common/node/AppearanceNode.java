/*
 * Parent node for the appearance group. Having no page id, it gives only a label and the
 * description shown on its cards page.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppearanceNode extends BaseNode {
    public AppearanceNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String toString() { return getString("Node_Appearance"); }
    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_Appearance_Description"; }
}
