/*
 * Tree node for the Illustrations page. It uses the "image" image type, and its card shows whether
 * the app config has illustrations.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class IllustrationsNode extends BaseNode {
    public IllustrationsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Illustrations"; }

    @Override
    public String toString() { return getString("Illustrations"); }

    @Override
    public String getImageType() { return "image"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Illustrations_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is off for a node without an app definition; otherwise it mirrors
     * hasIllustrations on the app config.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.getAppConfig().hasIllustrations();
    }
}
