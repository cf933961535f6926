// Stand-in for com.arthenica.mobileffmpeg.Config (mobile-ffmpeg; not served by Maven Central): the
// return codes, the log callback and the output of the last command.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
    static final String TAG = "mobile-ffmpeg";

    private static LogCallback sLogCallback;
    private static final StringBuilder sLastCommandOutput = new StringBuilder();

    public static void enableLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    public static void printLastCommandOutput(int logPriority) {
        String output;
        synchronized (sLastCommandOutput) {
            output = sLastCommandOutput.toString();
        }
        for (String line : output.split("\n")) {
            Log.println(logPriority, TAG, line);
        }
    }

    static void startCommandOutput() {
        synchronized (sLastCommandOutput) {
            sLastCommandOutput.setLength(0);
        }
    }

    /**
     * Each line is passed on at Log.INFO in this stub; the library gives each line the log level
     * ffmpeg reported for it.
     */
    static void log(long executionId, String line) {
        synchronized (sLastCommandOutput) {
            sLastCommandOutput.append(line).append('\n');
        }
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.apply(new LogMessage(executionId, Log.INFO, line));
        } else {
            Log.i(TAG, line);
        }
    }
}
