/*
 * Tree node for the About page: it supplies the "About" page id, a label fetched from the shared
 * string manager under the same id, the "about" image type and its card description string id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class AboutNode extends BaseNode {
    public AboutNode(AppDefinition app) {
        super(app);
    }
    @Override
    public String getPageId() { return "About"; }
    @Override
    public String toString() { return getString("About"); }
    @Override
    public String getImageType() { return "about"; }
    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_About_Description"; }
}
