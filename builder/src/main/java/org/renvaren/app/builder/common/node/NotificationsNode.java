/*
 * Tree node for the Notifications page. Its label depends on the settings passed in, and its card
 * status tracks a feature flag in the app config.
 */
package org.renvaren.app.builder.common.node;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class NotificationsNode extends BaseNode {
    /**
     * String id of the label. It is chosen once in the constructor, so settings read later do not
     * change the label.
     */
    private final String mStringId;
    public NotificationsNode(AppDefinition app, Settings settings) {
        super(app);
        // settings must be non-null. When isSab() is true, the label uses the verse-of-the-day
        // string id; otherwise it uses "Notifications".
        mStringId = settings.isSab() ? "Notifications_Verse_Of_The_Day" : "Notifications";
    }

    @Override
    public String getPageId() { return "Notifications"; }

    @Override
    public String toString() { return getString(mStringId); }

    @Override
    public String getImageType() {
        return "notifications";
    }

    @Override
    public String getCardDescriptionStringId() { return "Tree_Parent_Card_Notifications_Description"; }

    @Override
    public boolean hasCardStatus() {
        return true;
    }

    /**
     * The status is on only when the app's features include "verse-of-the-day", whichever label
     * was chosen. No app definition means off.
     */
    @Override
    public boolean isCardStatusOn() {
        AppDefinition app = getAppDefinition();
        return app != null && app.getAppConfig().getFeatures().hasFeature("verse-of-the-day");
    }
}
