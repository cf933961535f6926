/*
 * Tree node for EPUB publishing, hidden from the simple view. It has the "Epub" page id, a label
 * fetched under a separate string id, the "epub" image type and a card description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class PublishingEpubNode extends BaseNode {
    public PublishingEpubNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Epub"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Node_Publishing_EPUB"); }

    @Override
    public String getImageType() {
        return "epub";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Epub_Description"; }
}
