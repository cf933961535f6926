/*
 * Parent node for the data analytics group, hidden from the simple view. It has no page id and
 * provides only a label and a cards-page description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class DataAnalyticsNode extends BaseNode {
    public DataAnalyticsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Node_Data_Analytics"); }

    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_Data_Analytics_Description"; }
}
