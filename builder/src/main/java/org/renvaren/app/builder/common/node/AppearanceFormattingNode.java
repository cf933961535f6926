/*
 * Tree node for the appearance formatting page. It supplies the page id, a label fetched under the
 * same id, the "formatting" image type and its card description string id, and keeps the base
 * visibility with no card status.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppearanceFormattingNode extends BaseNode {
    public AppearanceFormattingNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Appearance_Formatting"; }

    @Override
    public String toString() { return getString("Appearance_Formatting"); }

    @Override
    public String getImageType() {
        return "formatting";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Formatting_Description"; }
}
