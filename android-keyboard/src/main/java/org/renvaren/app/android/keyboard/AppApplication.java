package org.renvaren.app.android.keyboard;

import android.util.Log;
import org.renvaren.app.android.keyboard.KeyboardApplication;

public class AppApplication extends KeyboardApplication {
    private static final String LOG_TAG = "AB-AppApplication";

    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher;
    }
}
