package org.renvaren.app.android.common.utils;

import android.content.Context;

import java.io.File;

public class FFmpegManager {
    public interface FFmpegResponseHandler {
        void onProgress(String message, int progressValue);
        void onSuccess(String message);
        void onFailure(String message);
    }

    public void execute(Context context, String command, FFmpegResponseHandler handler)
    {

    }

    public void cancel()
    {

    }

    /**
     * Builds the temp path for the given folder under the app's files directory, in the form
     * base/temp/ffmpeg/folder.
     */
    public String getTempFolder(Context context, String folder)
    {
        // first try app specific 'external' storage (which can actually be internal storage)
        File extDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the private
        // files directory serves as the base instead.
        if (extDir == null)
        {
            // otherwise get the regular app data folder (which is private internal storage)
            extDir = context.getFilesDir();
        }

        String dir = FileUtils.fileSep(extDir.getAbsolutePath(), "temp", "ffmpeg");
        return FileUtils.fileSep(dir, folder);
    }
}
