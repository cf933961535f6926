/*
 * Tree node for the deep linking page. It is hidden from the simple view, shows the "link" image
 * type and takes its card status from the deep linking config.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;

public class DeepLinkingNode extends BaseNode {
    public DeepLinkingNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Deep_Linking"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Deep_Linking"); }

    @Override
    public String getImageType() {
        return "link";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Deep_Linking_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on when isEnabled or isUsingBranch is true, so isUsingBranch alone turns it on
     * even while isEnabled is false. With no app definition attached, it returns off without
     * reading the config.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        if( app == null ) {
            return false;
        }
        DeepLinking dl = app.getAppConfig().getDeepLinking();
        return dl.isEnabled() || dl.isUsingBranch();
    }
}
