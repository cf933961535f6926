/*
 * Parent node that groups app settings. It has no page id of its own and supplies a cards-page
 * description instead of a card description.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppSettingsNode extends BaseNode {
    public AppSettingsNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String toString() { return getString("App"); }
    @Override
    public String getCardsPageDescriptionStringId() { return "Tree_Parent_Page_App_Description"; }
}
