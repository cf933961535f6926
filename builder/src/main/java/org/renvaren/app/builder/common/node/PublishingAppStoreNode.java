/*
 * Tree node for publishing to an app store, hidden from the simple view. Its page id "Publish"
 * differs from its label's string id, and it uses the "store" image type.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class PublishingAppStoreNode extends BaseNode {
    public PublishingAppStoreNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Publish"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Node_Publishing_App_Store"); }

    @Override
    public String getImageType() {
        return "store";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_App_Store_Description"; }
}
