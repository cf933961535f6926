/*
 * Records a pronunciation clip from the microphone to a file and plays a file back, each through a
 * single MediaRecorder or MediaPlayer held in a field. Whether those fields are null is the whole
 * state: isRecording and isPlaying read them, and every stop path releases the object and sets the
 * field to null. Starting a recording or a playback first stops any playback. The listener hears
 * only about stops that happen without a caller request, when the duration limit is reached or
 * playback completes.
 */
package org.renvaren.app.android.dictionary.contribution;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records and plays back pronunciation audio as mono AAC at 22kHz in an MPEG-4 container.
 */
public class ContributionRecorder
{
    /**
     * Called only when recording or playback ends without a stop call from the caller.
     */
    public interface OnRecorderListener
    {
        void onRecordingStopped();

        void onPlaybackStopped();
    }

    private static final String LOG_TAG = "AB-Contributions";
    private static final int SAMPLE_RATE = 22050;
    private static final int BIT_RATE = 48000;
    /**
     * Three minutes, that is 180000 ms; reaching it fires the info listener set in startRecording.
     */
    private static final int MAX_DURATION_MS = 3 * 60 * 1000;

    private final Context mContext;
    private final OnRecorderListener mListener;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private long mRecordingStartMs = 0;
    /**
     * Elapsed time of the recording that stopRecording last ended; set back to 0 each time a new
     * recording starts.
     */
    private long mLastRecordingDurationMs = 0;

    public ContributionRecorder(Context context, OnRecorderListener listener)
    {
        // The application context is kept so that holding this object does not keep an activity
        // alive.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public boolean isRecording()
    {
        return mRecorder != null;
    }

    public boolean isPlaying()
    {
        return mPlayer != null;
    }

    /**
     * Returns true only if the recorder actually started; any IOException or runtime error during
     * setup, prepare or start is logged, and the recorder is released so isRecording reads false.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public boolean startRecording(File outputFile)
    {
        stopPlaying();
        boolean recording = false;
        // Android 12 (API 31) and later use the context constructor; older versions use the
        // deprecated no-argument one, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            mRecorder = new MediaRecorder(mContext);
        else
            mRecorder = new MediaRecorder();
        try
        {
            // MediaRecorder needs the source before the format and the encoder after the format; a
            // wrong order throws IllegalStateException, which the catch below handles.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(SAMPLE_RATE);
            mRecorder.setAudioEncodingBitRate(BIT_RATE);
            mRecorder.setMaxDuration(MAX_DURATION_MS);
            mRecorder.setOutputFile(outputFile.getAbsolutePath());
            mRecorder.setOnInfoListener((mr, what, extra) ->
            {
                // Stops and releases before notifying, so the listener sees isRecording false and
                // can read getLastRecordingDurationMs.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                {
                    stopRecording();
                    mListener.onRecordingStopped();
                }
            });
            mRecorder.prepare();
            mRecorder.start();
            // The start time is taken after start(), so prepare time is not counted.
            mRecordingStartMs = System.currentTimeMillis();
            mLastRecordingDurationMs = 0;
            recording = true;
        }
        catch (IOException | RuntimeException exception)
        {
            Log.e(LOG_TAG, "Unable to start recording: " + exception.getMessage());
            releaseRecorder();
        }
        return recording;
    }

    public boolean stopRecording()
    {
        boolean success = false;
        if (mRecorder != null)
        {
            // Measured before stop() so a duration is kept even if stop fails; for example, a
            // start at 1000 and a stop at 2500 gives 1500.
            mLastRecordingDurationMs = System.currentTimeMillis() - mRecordingStartMs;
            try
            {
                // stop() throws RuntimeException when no valid audio was captured, as with a very
                // short press; the method then returns false, and the recorder is still released.
                mRecorder.stop();
                success = true;
            }
            catch (RuntimeException exception)
            {
                Log.w(LOG_TAG, "Recording too short: " + exception.getMessage());
            }
            releaseRecorder();
        }
        return success;
    }

    public long getRecordingDurationMs()
    {
        // Elapsed time of the recording in progress, or 0 when nothing is recording.
        return isRecording() ? System.currentTimeMillis() - mRecordingStartMs : 0;
    }

    public long getLastRecordingDurationMs()
    {
        return mLastRecordingDurationMs;
    }

    /**
     * Returns MediaRecorder's peak amplitude since the previous call, or 0 when not recording or
     * when the recorder rejects the query in its current state.
     */
    public int getRecordingAmplitude()
    {
        int amplitude = 0;
        if (mRecorder != null)
        {
            try
            {
                amplitude = mRecorder.getMaxAmplitude();
            }
            catch (IllegalStateException ignored)
            {
            }
        }
        return amplitude;
    }

    private void releaseRecorder()
    {
        if (mRecorder != null)
        {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Returns true once playback has started; on failure stopPlaying cleans up, and it ignores the
     * IllegalStateException that stop() on a never-started player raises.
     */
    public boolean startPlaying(File audioFile)
    {
        stopPlaying();
        boolean playing = false;
        mPlayer = new MediaPlayer();
        try
        {
            mPlayer.setDataSource(audioFile.getAbsolutePath());
            // Releases the player before notifying, so isPlaying is false inside
            // onPlaybackStopped.
            mPlayer.setOnCompletionListener(mp ->
            {
                stopPlaying();
                mListener.onPlaybackStopped();
            });
            mPlayer.prepare();
            mPlayer.start();
            playing = true;
        }
        catch (IOException | RuntimeException exception)
        {
            Log.e(LOG_TAG, "Unable to play recording: " + exception.getMessage());
            stopPlaying();
        }
        return playing;
    }

    public void stopPlaying()
    {
        if (mPlayer != null)
        {
            // stop() fails on a player that was never prepared or started, which happens on the
            // startPlaying failure path; it is ignored so that release always runs.
            try
            {
                mPlayer.stop();
            }
            catch (IllegalStateException ignored)
            {
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Both calls do nothing when their field is already null, so repeated calls have no effect.
     */
    public void release()
    {
        stopRecording();
        stopPlaying();
    }
}
