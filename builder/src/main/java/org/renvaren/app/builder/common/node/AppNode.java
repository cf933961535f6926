/*
 * Summary node for the app, titled by the project's name.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

public class AppNode extends BaseNode {
    public AppNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String getPageId() { return "App_Summary"; }
    /**
     * Returns the project name when StringUtils.isNotBlank accepts it; a blank name such as "  "
     * falls back to the "App" string. The app definition must be attached, since getProjectName is
     * called on it directly.
     */
    @Override
    public String toString() {
        String appName = getAppDefinition().getProjectName();
        if( StringUtils.isNotBlank(appName) ) {
            return appName;
        }
        return getString("App");
    }
    @Override
    public String getIconName() { return "app"; }
}
