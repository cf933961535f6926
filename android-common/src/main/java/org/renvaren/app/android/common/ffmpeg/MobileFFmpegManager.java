/*
 * Runs an FFmpeg command line through the mobile-ffmpeg library on a background AsyncTask and
 * reports to an FFmpegResponseHandler. Before the run, a log callback is registered that sends
 * each FFmpeg log line to logcat and turns its "frame=" count into progress updates. After the
 * run, the return code decides between success, cancellation and failure. cancel calls the
 * library's static cancel, so it is not tied to any particular task.
 */
package org.renvaren.app.android.common.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.utils.FFmpegManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class MobileFFmpegManager extends FFmpegManager {

  public MobileFFmpegManager() {
    super();
  }

  @Override
  public void execute(Context context, String commandLine, FFmpegResponseHandler handler) {
    // Each call builds a new task, because an AsyncTask can only be executed once; the context
    // argument is not used.
    CommandTask task = new CommandTask(commandLine, handler);
    task.execute();
  }

  @Override
  public void cancel() {
    FFmpeg.cancel();
  }

  protected static class CommandTask extends AsyncTask<Void, Integer, Void> {

    private FFmpegResponseHandler mHandler;
    private String mFFmpegCommand;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute.
     */
    private int mResponseCode;
    private final Pattern mProgressPattern;

    public CommandTask(String ffmpegCommand, FFmpegResponseHandler handler) {
      super();
      mFFmpegCommand = ffmpegCommand;
      mHandler = handler;
      mProgressPattern = Pattern
              .compile("frame=\\s*(\\d+)");
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Registered on the main thread before doInBackground starts, so output from the start of
      // the command also reaches logMessage.
      Config.enableLogCallback((message) -> {
        logMessage(message.getText());
      });
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      mResponseCode = com.arthenica.mobileffmpeg.FFmpeg.execute(mFFmpegCommand);
      return null;
    }

    private void logMessage(String message) {
      Log.d("FFmpeg", message);
      if (message.contains("frame=")) {
        // something like "frame=  826 fps=232 q=21.0 size=   12422kB time=00:00:34.30"
        Matcher m = mProgressPattern.matcher(message);
        // For "frame=  826 fps=232" group 1 is "826", which is published as 826 and delivered to
        // the handler on the main thread.
        if (m.find()) {
          String framesStr = m.group(1);
          publishProgress(StringUtils.getIntFromString(framesStr));
        }
      }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      mHandler.onProgress("Please wait...", progress[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      switch (mResponseCode) {
        case Config.RETURN_CODE_SUCCESS:
          Log.i("FFmpeg", "Command execution completed successfully.");
          mHandler.onSuccess("Command execution completed successfully.");
          break;
        case Config.RETURN_CODE_CANCEL:
          Log.i("FFmpeg", "Command execution cancelled by user.");
          mHandler.onFailure("Command execution cancelled");
          break;
        // Any code other than success or cancel counts as a failure, and the library's last
        // command output is printed at INFO level.
        default:
          Log.i("FFmpeg", String.format("Command execution failed with rc=%d and the output below.", mResponseCode));
          Config.printLastCommandOutput(Log.INFO);
          mHandler.onFailure("Command execution failed");
          break;
      }
    }
  }
}
