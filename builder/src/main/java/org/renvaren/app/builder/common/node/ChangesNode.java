/*
 * Tree node for the Changes page. It is hidden from the simple view, and its card status reflects
 * the app config's change list.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class ChangesNode extends BaseNode {
    public ChangesNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Changes"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Changes"); }

    @Override
    public String getImageType() { return "changes"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Changes_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on when the changes collection in the app config is not empty. A null app
     * definition short-circuits to off before the config is read.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && !app.getAppConfig().getChanges().isEmpty();
    }
}
