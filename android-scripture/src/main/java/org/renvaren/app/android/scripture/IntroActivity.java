/*
 * Splash screen that shows a layout and forces a fresh library load through LoadDataTask. It then
 * starts the subclass's onboarding activity, or the main activity when there is none, and finishes
 * itself so Back does not return here. The splash stays up for at least as long as
 * getWaitTimeMilliseconds asks.
 */
package org.renvaren.app.android.scripture;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.renvaren.app.lib.common.utils.AppPlatform;

public abstract class IntroActivity extends BaseActivity {
    private static final String LOG_INTRO_ACTIVITY = "AB-IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        Log.d(LOG_INTRO_ACTIVITY, "Loading library...");
        new LoadDataTask().execute();
    }

    @Override
    protected void onDataLoaded() {
        // The reminder and verse-of-the-day alarms are set at each start (AlertReceiver sets them
        // again after the device restarts).
        getReaderApplication().getNotificationsManager().startAlarms();
        Class<?> classOfNextActivity = getOnboardingActivityClass();
        if (classOfNextActivity == null){
            classOfNextActivity = getMainActivityClass();
        }
        Intent intent = new Intent(this, classOfNextActivity);
        startActivity(intent);
        finish();
    }

    protected long getWaitTimeMilliseconds() {
        // Before loading this returns 1000, which turns on the timing in onPreExecute. After
        // loading it returns the configured Android splash duration, and that value sets the
        // actual sleep.
        return getLibrary().isLoaded() ? getLibrary().getConfig().getSplashScreenDuration(AppPlatform.ANDROID) : 1000;
    }

    protected boolean shouldForceLibraryLoad() {
        return true;
    }
}
