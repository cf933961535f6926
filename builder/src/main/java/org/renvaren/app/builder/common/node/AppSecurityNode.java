/*
 * Tree node for the app security page, hidden from the simple view. It has a card description but
 * no card status, so the base class's hasCardStatus of false applies.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppSecurityNode extends BaseNode {
    public AppSecurityNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "App_Security"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("App_Security"); }

    @Override
    public String getImageType() { return "security"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Security_Description"; }
}
