package org.renvaren.app.android.dictionary;

import android.util.Log;
import org.renvaren.app.android.dictionary.LexiconApplication;

public class AppApplication extends LexiconApplication {
    private static final String LOG_TAG = "AB-AppApplication";

    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher;
    }
}
