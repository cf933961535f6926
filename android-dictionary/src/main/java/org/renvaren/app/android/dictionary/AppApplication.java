package org.renvaren.app.android.dictionary;

import android.util.Log;
import org.renvaren.app.android.dictionary.LexiconApplication;
import org.renvaren.app.android.common.DatabaseHandler;

public class AppApplication extends LexiconApplication {
    private static final String LOG_TAG = "AB-AppApplication";

    @Override
    public int getLauncherIconId() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public DatabaseHandler getDatabaseHandler() {
        return new org.renvaren.app.android.common.firebase.database.FirebaseRealtimeDatabaseHandler();
    }
}
