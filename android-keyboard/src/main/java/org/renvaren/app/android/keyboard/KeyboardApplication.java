/*
 * Application object that creates the keyboard app definition, analytics manager and database
 * manager in onCreate and hands them out to activities. The data manager is built on first
 * request, so it can read the definition that already exists by then. The getters for the
 * definition, analytics and database return null until onCreate has run.
 */
package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.common.AnalyticsManager;
import org.renvaren.app.android.common.CommonBaseApplication;
import org.renvaren.app.android.common.CommonDataManager;
import org.renvaren.app.android.common.DatabaseManager;
import org.renvaren.app.android.common.notification.CommonNotificationsManager;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;

public class KeyboardApplication extends CommonBaseApplication {

    private AnalyticsManager mAnalytics = null;
    private DatabaseManager mDatabaseManager = null;
    private KeyboardDataManager mDataManager = null;
    private KeyboardAppDefinition mApp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = new KeyboardAppDefinition();
        // Registers the definition with the common base, so shared code sees the same instance
        // that getKeyboardAppDefinition returns.
        setAppDefinition(mApp);

        mAnalytics = new AnalyticsManager(this);
        mDatabaseManager = new DatabaseManager(getDatabaseHandler());
    }

    public KeyboardDataManager getKeyboardDataManager() {
        if (mDataManager == null) {
            mDataManager = new KeyboardDataManager(this);
        }

        return mDataManager;
    }

    @Override
    public CommonDataManager getDataManager() {
        // Overrides the common accessor so that base code receives the same keyboard data manager
        // instance.
        return getKeyboardDataManager();
    }

    public KeyboardAppDefinition getKeyboardAppDefinition() {
        return mApp;
    }

    public AnalyticsManager getAnalyticsManager() {
        return mAnalytics;
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    @Override
    protected CommonNotificationsManager createNotificationsManager() {
        return new NotificationsManager(this, mApp);
    }

}
