/*
 * Tree node for the Analytics page. It is hidden from the simple view, and its card shows a status
 * read from the app's analytics configuration.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AnalyticsNode extends BaseNode {
    public AnalyticsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Analytics"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Analytics"); }

    @Override
    public String getImageType() {
        return "analytics";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Analytics_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on only when analytics is enabled and hasProviders also reports true, so
     * enabled with no providers gives off. With no app definition attached, it returns off before
     * the config is read.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        if( app == null ) {
            return false;
        }
        return app.getAppConfig().getAnalytics().isEnabled() &&
                app.getAppConfig().getAnalytics().hasProviders();
    }
}
