/*
 * Tree node for the Interface page, giving its page id, a label fetched with the same id, the
 * "interface" image type and its card description id.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class InterfaceNode extends BaseNode {
    public InterfaceNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Interface"; }

    @Override
    public String toString() { return getString("Interface"); }

    @Override
    public String getImageType() { return "interface"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Interface_Description"; }
}
