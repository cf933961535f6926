/*
 * Shows a splash screen, loads the lexicon on a background task, publishes it to the application
 * object, then starts the main activity and closes itself. The splash shows either an image or the
 * app title, chosen by a boolean resource. When a splash duration is configured, the task times
 * the load and waits out the remainder so the splash stays up at least that long.
 */
package org.renvaren.app.android.dictionary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

public class IntroActivity extends BaseActivity {
    private Lexicon mLexicon = null;
    private String mDbName;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the task is created because doInBackground reads mDbName and mTitle.
        initialise();

        if (getResources().getBoolean(R.bool.splash_image)) {
            setContentView(R.layout.activity_splash_image);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // The title layout is inflated by hand so its text view can be filled with mTitle; a
            // layout without that view is tolerated.
            View view = inflater.inflate(R.layout.activity_splash_title, null);
            TextView titleView = (TextView) view.findViewById(R.id.txtIntroTitle);
            setContentView(view);
            if (titleView != null) {
                titleView.setText(mTitle);
            }
        }

        // load the data in a background thread
        LoadDataTask task = new LoadDataTask();
        task.execute();
    }

    private void initialise() {
        mDbName = "lexicon";
        mTitle = getResources().getString(R.string.app_name);
    }

    protected void setLexiconDb(String name) {
        mDbName = name;
    }

    protected void setLexiconTitle(String title) {
        mTitle = title;
    }

    /**
     * onPreExecute records the start time, doInBackground loads the lexicon, and onPostExecute
     * pads the splash time, then navigates or reports an error.
     */
    private class LoadDataTask extends AsyncTask<Void, Integer, Void> {
        private boolean mSuccess = true;
        private String mErrorMessage = "";

        private long mStartedTime = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The start time is only needed when waiting is enabled; otherwise it stays 0 and is
            // never read.
            if (getWaitTimeMilliseconds() > 0) {
                Time timeNow = new Time();
                timeNow.setToNow();
                mStartedTime = timeNow.toMillis(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // load dictionary
            mLexicon = getDataManager().load(mDbName);

            // A null result is not published, so the application keeps whatever lexicon it already
            // had.
            if (mLexicon != null) {
                mLexicon.setTitle(mTitle);
                // store for later
                LexiconApplication lexApp = (LexiconApplication)getApplicationContext();
                // Publishing also registers the app definition, starts a new history and seeds the
                // data manager, as LexiconApplication.setLexicon shows.
                lexApp.setLexicon(mLexicon);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // nothing to do
            return;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (mSuccess) {
                if (getWaitTimeMilliseconds() > 0) {
                    try {
                        // if loading finished before the splash screen
                        // duration has passed, sleep for the remainder.
                        Time timeNow = new Time();
                        timeNow.setToNow();
                        long timeAfterLoad = timeNow.toMillis(false);
                        // Example: with a duration of 3000 ms and a load taking 1200 ms, this
                        // sleeps 1800 ms; a 3500 ms load gives -500 and no sleep.
                        long timeToWait = getWaitTimeMilliseconds() - (timeAfterLoad - mStartedTime);
                        if (timeToWait > 0) {
                            Thread.sleep(timeToWait);
                        }
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // start the MainActivity
                Class<?> cls = IntroActivity.this.getMainActivityClass();
                Intent i = new Intent(IntroActivity.this, cls);
                startActivity(i);
            } else {
                alertError("Lexicon", mErrorMessage);
            }

            // close this activity
            finish();
        }

        protected long getWaitTimeMilliseconds() {
            // Reads the splash duration in milliseconds from an integer resource; 0 or less
            // disables all waiting.
            return getResources().getInteger(R.integer.splash_duration);
        }
    }
}
