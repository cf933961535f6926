/*
 * Tree node for onboarding. It has no page id, so hasPageId is false, yet it still supplies the
 * "onboarding" image type, a card description and a status.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.lib.common.AppDefinition;

public class OnboardingNode extends BaseNode {
    public OnboardingNode(AppDefinition app) {
        super(app);
    }

    @Override
    public String toString() { return getString("Node_Onboarding"); }

    @Override
    public String getImageType() {
        return "onboarding";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Onboarding_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on when an app definition is attached and it reports an onboarding screen.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.hasOnboardingScreen();
    }
}
