/*
 * Tree node for the Colors page, giving its page id, a label fetched under the same id, the
 * "colors" image type and its card description string id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class ColorsNode extends BaseNode {
    public ColorsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Colors"; }

    @Override
    public String toString() { return getString("Colors"); }

    @Override
    public String getImageType() {
        return "colors";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Colors_Description"; }
}
