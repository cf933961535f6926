/*
 * Tree node for the iOS app page, with a fixed "iOS" label, its page id, the "ios" image type and
 * its card description string id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;

public class AppIosNode extends BaseNode {
    public AppIosNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "App_iOS"; }

    /**
     * It is visible in the simple view only when OsUtils.isMac() returns true for the running
     * host.
     */
    @Override
    public boolean isVisibleInSimpleView() { return OsUtils.isMac(); }

    @Override
    public String toString() { return "iOS"; }

    @Override
    public String getImageType() { return "ios"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_IOS_Description"; }
}
