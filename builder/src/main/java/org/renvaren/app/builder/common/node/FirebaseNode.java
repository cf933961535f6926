/*
 * Tree node for the Firebase page. It is hidden from the simple view, and its card status comes
 * from the app config's Firebase settings.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class FirebaseNode extends BaseNode {
    public FirebaseNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String getPageId() { return "Firebase"; }

    @Override
    public boolean isVisibleInSimpleView() { return false; }

    @Override
    public String toString() { return getString("Node_Firebase"); }

    @Override
    public String getImageType() { return "firebase"; }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Firebase_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on when the Firebase config reports isUsingFirebase. A null app definition is
     * checked first and yields off, so a detached node never reads the config.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.getAppConfig().getFirebaseConfig().isUsingFirebase();
    }
}
