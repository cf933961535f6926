/*
 * Gives keyboard activities typed access to the application's shared keyboard objects. The app
 * definition is fetched from the application on first use and cached, while the data manager, file
 * manager and config are looked up through the application on each call.
 */
package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.config.Config;

public class BaseActivity extends CommonBaseActivity {

    private KeyboardAppDefinition mApp;

    protected KeyboardApplication getKeyboardApplication() {
        return (KeyboardApplication) getApplicationContext();
    }

    protected KeyboardAppDefinition getKeyboardAppDefinition() {
        // The null check makes setAppDefinition run once per activity instance, on the first
        // access.
        if (mApp == null) {
            mApp = getKeyboardApplication().getKeyboardAppDefinition();
            setAppDefinition(mApp);
        }
        return mApp;
    }

    protected boolean isLoaded() {
        return getKeyboardAppDefinition().isLoaded();
    }

    protected FileManager getFileManager() {
        return getDataManager().getFileManager();
    }

    protected KeyboardDataManager getDataManager() {
        return getKeyboardApplication().getKeyboardDataManager();
    }

    protected Config getConfig() {
        return getKeyboardAppDefinition().getConfig();
    }

}
