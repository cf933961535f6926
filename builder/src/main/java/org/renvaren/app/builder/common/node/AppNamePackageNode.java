/*
 * Tree node for the app name and package page. The page id and the label's string id are the same
 * key, "App_Name_Package", and it uses the "app" image type.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppNamePackageNode extends BaseNode {
    public AppNamePackageNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String getPageId() { return "App_Name_Package"; }
    @Override
    public String toString() { return getString("App_Name_Package"); }
    @Override
    public String getImageType() { return "app"; }
    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_App_Name_Package_Description"; }
}
