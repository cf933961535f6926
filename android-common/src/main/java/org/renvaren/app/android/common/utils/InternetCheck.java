/*
 * Tests internet access by requesting a check URL and counts only an empty HTTP 204 reply as
 * connected. Constructing the task starts it at once, and the request runs in doInBackground.
 * Meanwhile a watchdog thread sleeps for TIMEOUT and, unless interrupted, disconnects and reports
 * false. The normal result from onPostExecute and the watchdog's posted result both run on the
 * main thread and pass through sendResult. Its mResultSent flag lets only the first of them reach
 * the listener.
 */
package org.renvaren.app.android.common.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.renvaren.app.lib.common.utils.StringUtils;

public class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    public interface InternetListener {
        void onInternetCheckResult(boolean isConnected);
    }

    private static final String LOG_TAG = "InternetCheck";
    private static final int TIMEOUT = 3000;

    private final InternetListener mListener;
    /**
     * Set once a result has been delivered, so that a later second result is dropped.
     */
    private boolean mResultSent;

    public InternetCheck(InternetListener listener) {
        mListener = listener;
        // AsyncTask.execute must be called from the main thread, so this constructor must be
        // called there too.
        execute( new Void[0] );
    }

    @Override
    protected Boolean doInBackground( Void... voids ) {
        try {
            mResultSent = false;

            String urlStr = getUrl();
            HttpURLConnection urlc = (HttpURLConnection) (new URL(urlStr).openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            // This bounds only the connect step; the watchdog thread bounds the whole request,
            // including reading the response.
            urlc.setConnectTimeout(TIMEOUT);

            Thread threadTimeout = new Thread(new InterruptThread(urlc));
            threadTimeout.start();

            Log.i(LOG_TAG, "Connecting to check internet access...");
            urlc.connect();
            int responseCode = urlc.getResponseCode();
            int length = urlc.getContentLength();
            Log.i(LOG_TAG, "Finished connecting. Response Code: " + responseCode);
            // Ends the watchdog's sleep so it does not report a timeout after a successful reply.
            threadTimeout.interrupt();

            // A 200 reply, or a 204 with a body, counts as no internet. getContentLength returns
            // -1 when no length header is sent, which also gives false.
            return (responseCode == 204) && (length == 0);
        } catch( IOException e ) {
            Log.e(LOG_TAG, "Error checking internet connection", e);
        }
        return false;
    }

    private String getUrl() {
        // use HTTPS for Android 8 and above
        String protocol = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? "https:" : "http:";

        // The address can be set with the system property "internet.check.url".
        return System.getProperty("internet.check.url", protocol + "//connectivitycheck.gstatic.com/generate_204");
    }

    @Override
    protected void onPostExecute(Boolean internet) {
        sendResult(internet);
    }

    /**
     * After the watchdog reports false, its disconnect may also make doInBackground fail, and this
     * check drops that second result.
     */
    private void sendResult(boolean result) {
        if (!mResultSent) {
            Log.i(LOG_TAG, "Result: " + StringUtils.booleanToString(result));
            mListener.onInternetCheckResult(result);
            mResultSent = true;
        }
    }

    public class InterruptThread implements Runnable {

        HttpURLConnection mConnection;

        InterruptThread(HttpURLConnection con) {
            mConnection = con;
        }

        public void run() {
            try {
                // Waits 3000 ms; an interrupt here means the request finished first.
                Thread.sleep(TIMEOUT);
                mConnection.disconnect();
                Log.i(LOG_TAG, "Timed out");
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendResult(false);
                    }
                });
            } catch( InterruptedException ex ) {
                // interrupted when the connection finished in time
            }
        }
    }

}
