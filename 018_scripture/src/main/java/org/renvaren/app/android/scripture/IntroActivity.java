/*
 * Shows the splash layout while the inherited LoadDataTask loads the library in the background,
 * then starts the main activity given by getMainActivityClass and finishes itself so Back does not
 * return to the splash.
 */
package org.renvaren.app.android.scripture;

import android.content.Intent;
import android.os.Bundle;

import org.renvaren.app.lib.common.utils.AppPlatform;

public abstract class IntroActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        new LoadDataTask().execute();

    }

    @Override
    protected void onDataLoaded()
    {
        Class cls = getMainActivityClass();
        Intent i = new Intent(this, cls);
        this.startActivity(i);

        this.finish();
    }

    @Override
    protected long getWaitTimeMilliseconds()
    {
        // Before the library loads this returns 1000; once loaded, the config's Android splash
        // duration is used.
        if (getLibrary().isLoaded())
        {
            return getLibrary().getConfig().getSplashScreenDuration(AppPlatform.ANDROID);
        }
        return 1000;
    }
}
