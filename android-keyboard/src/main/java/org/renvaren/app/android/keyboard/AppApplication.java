/*
 * Keyboard-app Application that gives the base class its launcher icon and a Keyman-based keyboard
 * manager.
 */
package org.renvaren.app.android.keyboard;

import android.util.Log;
import org.renvaren.app.android.keyboard.KeyboardApplication;
import android.content.Context;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.android.common.keyboard.KeyboardManager;
import org.renvaren.app.android.common.keyboard.KeymanKeyboardManager;

public class AppApplication extends KeyboardApplication {
    private static final String LOG_TAG = "AB-AppApplication";

    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher;
    }

    private static final boolean USE_KEYMAN = true;
    @Override
    public KeyboardManager createKeyboardManager() {
        // A new KeymanKeyboardManager is built on every call.
        return new KeymanKeyboardManager();
    }
}
