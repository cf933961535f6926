/*
 * Tree node for the Feeds page, hidden from the simple view. Its label uses the "Feeds_Title"
 * string rather than the page id, and its card shows whether the app has a feed.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class FeedsNode extends BaseNode {
    public FeedsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Feeds"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Feeds_Title"); }

    @Override
    public String getImageType() { return "feeds"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Feeds_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is off when no app definition is attached; otherwise it follows hasFeed.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.hasFeed();
    }
}
