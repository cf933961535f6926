// Stand-in for org.matomo.sdk.Matomo (Matomo Android SDK; not served by Maven Central): the
// SDK's instance for the application.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo sInstance;
    private final Context mContext;

    private Matomo(Context context) {
        mContext = context;
    }

    public static synchronized Matomo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Matomo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }
}
