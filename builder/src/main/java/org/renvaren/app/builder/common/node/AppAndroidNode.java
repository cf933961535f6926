/*
 * Tree node for the Android app page. Unlike most nodes, its label is the fixed text "Android"
 * rather than a string fetched by id. It also gives its page id, image type and card description
 * id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AppAndroidNode extends BaseNode {
    public AppAndroidNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String getPageId() { return "App_Android"; }
    @Override
    public String toString() { return "Android"; }
    @Override
    public String getImageType() { return "android"; }
    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Android_Description"; }
}
