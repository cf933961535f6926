/*
 * Tree node for the Fonts page, supplying its page id, a label fetched under the same id, the
 * "fonts" image type and its card description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class FontsNode extends BaseNode {
    public FontsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Fonts"; }

    @Override
    public String toString() { return getString("Fonts"); }

    @Override
    public String getImageType() {
        return "fonts";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Fonts_Description"; }
}
