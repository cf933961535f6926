/*
 * Tree node for the Documents page. It is hidden from the simple view, and its card status tells
 * whether the app holds a document.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class DocumentsNode extends BaseNode {
    public DocumentsNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Documents"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Documents"); }

    @Override
    public String getImageType() { return "documents"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Documents_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on only when an app definition is attached and its hasDocument reports true.
     * The null check comes first, so a detached node reads as off.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.hasDocument();
    }
}
