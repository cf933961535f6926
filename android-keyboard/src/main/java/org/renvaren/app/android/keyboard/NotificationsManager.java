package org.renvaren.app.android.keyboard;

import android.content.Context;

import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * Keyboard notifications manager; adds nothing beyond the common base.
 */
public class NotificationsManager extends CommonNotificationsManager {
    public NotificationsManager(Context context, AppDefinition app) {
        super(context, app);
    }
}
