/*
 * Shows an optional splash layout, loads keyboard data on a background task, then starts the main
 * activity and finishes itself. The start time is taken before loading so that, after loading,
 * only the remainder of the splash duration is waited out. The total delay is the configured
 * duration, not loading time plus duration.
 */
package org.renvaren.app.android.keyboard;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;

public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The splash layout is set only when the splash_image resource is true; otherwise no
        // content view is set.
        if (getResources().getBoolean(R.bool.splash_image)) {
            setContentView(R.layout.activity_splash_image);
        }

        new LoadDataTask().execute();

    }

    private class LoadDataTask extends AsyncTask<Void, Integer, Void> {

        private boolean mSuccess = true;
        private String mErrorMessage = "";
        private long mStartedTime = 0L;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The start time is recorded only when a splash duration is configured; otherwise it
            // stays 0 and is never read.
            if (getWaitTimeMilliseconds() > 0) {
                Time now = new Time();
                now.setToNow();
                mStartedTime = now.toMillis(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Perform time-consuming loading here
            getDataManager().load();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //we could do something here to indicate progress processing
            //if we wanted to, but it looks ok without
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Start the main application
            if (mSuccess) {
                // Pause long enough for the splash screen
                if (getWaitTimeMilliseconds() > 0) {
                    try {
                        Time now = new Time();
                        now.setToNow();
                        long currentTime = now.toMillis(false);
                        // Example: a duration of 3000 ms and loading that took 1200 ms give a
                        // sleep of 1800 ms; if loading took 3500 ms the value is negative and no
                        // sleep happens.
                        long sleepTime = getWaitTimeMilliseconds() - (currentTime - mStartedTime);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Class<?> cls = getMainActivityClass();
                Intent i = new Intent(IntroActivity.this, cls);
                startActivity(i);
            } else {
                // Error
                alertError("App", mErrorMessage);
            }

            // Stop this activity so it will not remain on the stack.
            finish();

        }

        /**
         * Read from an integer resource, in milliseconds, on every call; zero or less turns off
         * both the timing and the pause.
         */
        protected long getWaitTimeMilliseconds() {
            return getResources().getInteger(R.integer.splash_duration);
        }

    }

}
