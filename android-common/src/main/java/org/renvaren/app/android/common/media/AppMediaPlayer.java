/*
 * Wraps either an Android MediaPlayer or a Media3 ExoPlayer behind one API, picked by
 * USE_EXO_PLAYER in the constructor, and every operation forwards to whichever backend field is
 * non-null. Callers add a media source, call prepareAsync, and wait for the OnPreparedListener
 * callback, which sets the prepared flag that getCurrentPosition and setSpeed check. After that
 * they start, pause, seek, change speed or volume, and finally release. The add methods and
 * prepareAsync record failures in mMediaPrepareResult (and mErrorMessage for a missing asset) for
 * callers to read afterwards. An optional AudioPlayTracker hears start, pause, stop and release,
 * and a MediaPlayerListener hears release.
 */
package org.renvaren.app.android.common.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.NonNullApi;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.renvaren.app.android.common.AudioPlayTracker;

public class AppMediaPlayer
{
	/**
	 * Read only by the constructor; exactly one of mMediaPlayer and mExoPlayer ends up non-null,
	 * and each method branches on that.
	 */
	public final static boolean USE_EXO_PLAYER = true;
	public interface OnCompletionListener
	{
		void onCompletion(AppMediaPlayer appPlayer);
	}
	public interface OnPreparedListener
	{
		void onPrepared(AppMediaPlayer appPlayer);
		/**
		 * A default no-op, so implementers need only onPrepared; it is called only from the
		 * ExoPlayer error path.
		 */
		default void onError(AppMediaPlayer appPlayer, int errorCode, String errorMessage) {}
	}
	private final MediaPlayer mMediaPlayer;
	private final ExoPlayer mExoPlayer;
	/**
	 * Both Exo listeners are kept so the previous one can be removed before a replacement is
	 * added; otherwise each callback would fire once per registration.
	 */
	private Player.Listener mExoCompletionListener;
	private Player.Listener mExoPreparedListener;
	private OnPreparedListener mOnPreparedListener;
	private MediaPlayerListener mMediaPlayerListener;
	private AudioPlayTracker mTracker = null;
	/**
	 * The add methods (except addMediaFromResource) reset this to NONE at entry, so it describes
	 * only the latest add or prepare attempt.
	 */
	private AudioPrepareResult mMediaPrepareResult = AudioPrepareResult.NONE;
	private String mErrorMessage = "";
	private boolean mPrepared = false;
	private boolean mPreparing = false;
	private boolean mStarted = false;
	private boolean mPaused = false;
	/**
	 * The speed last applied to the MediaPlayer, used to skip redundant changes; prepareAsync
	 * resets it to 1.
	 */
	private float mPlayerSpeed = 1;
	private String mContentTitle;
	private String mContentText;

	private static final String LOG_MEDIA_PLAYER = "AB-MediaPlayer";

	@UnstableApi
	private DefaultRenderersFactory getExoPlayerFactory(Context context)
	{
		DefaultRenderersFactory factory = new DefaultRenderersFactory(context);
		// Below API 23, extension renderers are preferred over the platform decoders; from API 23
		// on, only platform renderers are used.
		if (Build.VERSION.SDK_INT < 23)
			factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
		else
			factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
		return factory;
	}

	@UnstableApi
	public AppMediaPlayer(Context context)
	{
		if (USE_EXO_PLAYER)
		{
			mExoPlayer = new ExoPlayer.Builder(context, getExoPlayerFactory(context)).build();
			mMediaPlayer = null;
		}
		else
		{
			mMediaPlayer = new MediaPlayer();
			mExoPlayer = null;
		}
		// Registered once here, so the prepared state is caught by whatever prepareAsync call
		// follows.
		initOnPreparedListener();
	}

	public MediaPlayer getMediaPlayer() { return mMediaPlayer; }

	public ExoPlayer getExoPlayer() { return mExoPlayer; }

	public boolean isDefaultMediaPlayer() { return mMediaPlayer != null; }

	public boolean isExoPlayer() { return mExoPlayer != null; }

	/**
	 * Returns false when assets is null or the file can't be opened. For ExoPlayer the item is
	 * only queued, so a bad name surfaces later through onPlayerError, not here.
	 */
	public boolean addMediaFromAssets(AssetManager assets, String assetsFilename)
	{
		boolean success = false;
		mMediaPrepareResult = AudioPrepareResult.NONE;
		mErrorMessage = "";
		if (assets != null)
		{
			if (mMediaPlayer != null)
			{
				try
				{
					AssetFileDescriptor afd = assets.openFd(assetsFilename);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					success = true;
				}
				catch (FileNotFoundException e)
				{
					// FileNotFoundException is a subclass of IOException and must be caught first;
					// only this case keeps a message for getErrorMessage.
					Log.e(LOG_MEDIA_PLAYER, "Failed to open audio file: " + e.getMessage());
					mErrorMessage = e.getMessage();
					mMediaPrepareResult = AudioPrepareResult.FILE_NOT_FOUND;
				}
				catch (IOException e)
				{
					Log.e(LOG_MEDIA_PLAYER, "Error setting data source to " + assetsFilename);
					mMediaPrepareResult = AudioPrepareResult.IO_ERROR;
				}
			}
			if (mExoPlayer != null)
			{
				Uri uri = Uri.parse("asset:///" + assetsFilename);
				MediaItem mediaItem = MediaItem.fromUri(uri);
				// addMediaItem appends to the playlist, so repeated add calls queue several items
				// rather than replacing one.
				mExoPlayer.addMediaItem(mediaItem);
				success = true;
			}
		}
		else
			Log.e(LOG_MEDIA_PLAYER, "Could not access app assets to find audio file");
		return success;
	}

	public boolean addMediaFromFileOnDevice(Context context, String filename)
	{
		boolean success = false;
		mMediaPrepareResult = AudioPrepareResult.NONE;
		if (mMediaPlayer != null)
		{
			try
			{
				if (filename.startsWith("content://"))
				{
					if (context != null)
					{
						Uri mediaUri = Uri.parse(filename);
						mMediaPlayer.setDataSource(context, mediaUri);
						success = true;
					}
				}
				else
				{
					String destUri = "file://" + filename;
					mMediaPlayer.setDataSource(destUri);
					success = true;
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_MEDIA_PLAYER, "Error setting data source to " + filename);
				mMediaPrepareResult = AudioPrepareResult.IO_ERROR;
			}
		}
		if (mExoPlayer != null)
		{
			String fullFilename;
			if (filename.startsWith("content://"))
				fullFilename = filename;
			else
				fullFilename = "file://" + filename;
			Uri uri = Uri.parse(fullFilename);
			MediaItem mediaItem = MediaItem.fromUri(uri);
			mExoPlayer.addMediaItem(mediaItem);
			success = true;
		}
		return success;
	}

	/**
	 * The url is passed to either backend unchanged; only MediaPlayer can fail synchronously here.
	 */
	public boolean addMediaFromUrl(String url)
	{
		boolean success = false;
		mMediaPrepareResult = AudioPrepareResult.NONE;
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.setDataSource(url);
				success = true;
			}
			catch (IOException e)
			{
				Log.e(LOG_MEDIA_PLAYER, "Error setting data source to " + url);
				mMediaPrepareResult = AudioPrepareResult.IO_ERROR;
			}
		}
		if (mExoPlayer != null)
		{
			Uri uri = Uri.parse(url);
			MediaItem mediaItem = MediaItem.fromUri(uri);
			mExoPlayer.addMediaItem(mediaItem);
			success = true;
		}
		return success;
	}

	/**
	 * Unlike the other add methods, this neither resets nor sets mMediaPrepareResult; all failures
	 * just yield false.
	 */
	@UnstableApi
	public boolean addMediaFromResource(Context context, int resId)
	{
		boolean success = false;
		if (mMediaPlayer != null)
		{
			// Set the data source
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
			try
			{
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				success = true;
			}
			catch (IOException e)
			{
			}

			try
			{
				// The descriptor is closed whether or not setDataSource succeeded, and close
				// errors are ignored.
				afd.close();
			}
			catch (Exception e)
			{
			}
		}
		if (mExoPlayer != null)
		{
			RawResourceDataSource rawDataSource = new RawResourceDataSource(context);
			try
			{
				// Opening the resource resolves it; getUri then gives the URI to wrap in a
				// MediaItem, and null means nothing is added.
				rawDataSource.open(new DataSpec(RawResourceDataSource.buildRawResourceUri(resId)));
				Uri uri = rawDataSource.getUri();
				if (uri != null)
				{
					MediaItem mediaItem = MediaItem.fromUri(uri);
					mExoPlayer.addMediaItem(mediaItem);
					success = true;
				}
			}
			catch (RawResourceDataSource.RawResourceDataSourceException e)
			{
			}
		}
		return success;
	}


	@UnstableApi
	public int getAudioSessionId()
	{
		// Stays 0 when neither backend exists.
		int result = 0;
		if (mMediaPlayer != null)
			result = mMediaPlayer.getAudioSessionId();
		else if (mExoPlayer != null)
			result = mExoPlayer.getAudioSessionId();
		return result;
	}

	/**
	 * Returns 0 until a prepared callback has set mPrepared, whichever backend is used.
	 */
	public long getCurrentPosition()
	{
		long result = 0;
		if (isPrepared())
		{
			if (mMediaPlayer != null)
			{
				try
				{
					result = mMediaPlayer.getCurrentPosition();
				}
				catch (IllegalStateException e)
				{
					Log.e(LOG_MEDIA_PLAYER, "Unable to get current position of player");
				}
			}
			if (mExoPlayer != null)
				result = mExoPlayer.getCurrentPosition();
		}
		return result;
	}

	/**
	 * Not gated on isPrepared, so the value comes straight from the backend even before
	 * preparation.
	 */
	public long getDuration()
	{
		long result = 0;
		if (mMediaPlayer != null)
			result = mMediaPlayer.getDuration();
		if (mExoPlayer != null)
			result = mExoPlayer.getDuration();
		return result;
	}

	public boolean isPlaying()
	{
		boolean result = false;
		if (mMediaPlayer != null)
		{
			try
			{
				result = mMediaPlayer.isPlaying();
			}
			catch (IllegalStateException e)
			{
				//  Mediaplayer is not in a valid state.
			}
		}
		if (mExoPlayer != null)
		{
			result = mExoPlayer.isPlaying();
		}
		return result;
	}

	/**
	 * Flags and the tracker are updated before the backend starts, so the tracker sees onStart
	 * even if playback itself later fails.
	 */
	public void start()
	{
		Log.i(LOG_MEDIA_PLAYER, "start");
		mStarted = true;
		mPaused = false;
		if (mTracker != null)
			mTracker.onStart();
		if (mMediaPlayer != null)
			mMediaPlayer.start();
		if (mExoPlayer != null)
			mExoPlayer.play();
	}

	public void pause()
	{
		mPaused = true;
		Log.i(LOG_MEDIA_PLAYER, "pause");
		if (mTracker != null)
			mTracker.onPause();
		if (mMediaPlayer != null)
			mMediaPlayer.pause();
		if (mExoPlayer != null)
			mExoPlayer.pause();
	}
	/**
	 * Preparation completes asynchronously, through the listener set up in initOnPreparedListener.
	 * For ExoPlayer this always returns true, and errors arrive later via onPlayerError.
	 */
	public boolean prepareAsync()
	{
		boolean success = false;
		mPreparing = true;
		mStarted = false;
		mPaused = false;
		mPlayerSpeed = 1.0f;
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.prepareAsync();
				success = true;
			}
			catch (IllegalStateException e)
			{
				Log.e(LOG_MEDIA_PLAYER, "Failed to prepare audio file: " + e.getMessage());
				mMediaPrepareResult = AudioPrepareResult.IO_ERROR;
				// Cleared so the object doesn't report itself as still preparing after a failed
				// attempt.
				mPreparing = false;
			}
		}
		if (mExoPlayer != null)
		{
			mExoPlayer.prepare();
			success = true;
		}
		return success;
	}

	public void stop()
	{
		Log.i(LOG_MEDIA_PLAYER, "stop");
		if (mTracker != null)
			mTracker.onStop();
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
		if (mExoPlayer != null)
			mExoPlayer.stop();
	}

	/**
	 * The release listener is told first, while both backends are still usable.
	 */
	public void release()
	{
		if (mMediaPlayerListener != null)
			mMediaPlayerListener.onReleasingPlayer(this);
		if (mTracker != null)
			mTracker.onRelease();
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		if (mExoPlayer != null)
			mExoPlayer.release();
	}

	public void seekTo(long position)
	{
		// MediaPlayer takes int milliseconds, so the cast truncates positions beyond
		// Integer.MAX_VALUE.
		if (mMediaPlayer != null)
			mMediaPlayer.seekTo((int)position);
		if (mExoPlayer != null)
			mExoPlayer.seekTo(position);
	}

	public void seekForwardSeconds(int seconds)
	{
		long forwardPosition = getForwardPosition(seconds);
		seekTo(forwardPosition);
	}

	/**
	 * Clamps to the duration. For example, a position of 50,000 ms plus 10 s gives 60,000, and a
	 * 55,000 ms duration cuts that to 55,000.
	 */
	public long getForwardPosition(int seconds)
	{
		long forwardPosition = getCurrentPosition() + ((long) seconds * 1000);
		if (forwardPosition > getDuration())
			forwardPosition = getDuration();
		return forwardPosition;
	}

	public void seekBackSeconds(int seconds)
	{
		long backPosition = getBackPosition(seconds);
		seekTo(backPosition);
	}

	/**
	 * Clamps at zero. For example, a position of 3,000 ms minus 10 s gives -7,000, which becomes
	 * 0.
	 */
	public long getBackPosition(int seconds)
	{
		long backPosition = getCurrentPosition() - ((long) seconds * 1000);
		if (backPosition < 0)
			backPosition = 0;
		return backPosition;
	}

	/**
	 * MediaPlayer keeps a single completion listener, so setting a new one replaces it. For
	 * ExoPlayer the old wrapper is removed explicitly, so only one fires on STATE_ENDED.
	 */
	public void setOnCompletionListener(final OnCompletionListener listener)
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mediaPlayer)
				{
					listener.onCompletion(AppMediaPlayer.this);
				}
			});
		}

		if (mExoPlayer != null)
		{
			if (mExoCompletionListener != null)
				mExoPlayer.removeListener(mExoCompletionListener);
			mExoCompletionListener = new Player.Listener()
			{
				@Override
				public void onPlaybackStateChanged(int playbackState)
				{
					// STATE_ENDED is reached when playback runs past the end of the last queued
					// item.
					if (playbackState == Player.STATE_ENDED)
					{
						if (listener != null)
							listener.onCompletion(AppMediaPlayer.this);
					}
				}
			};
			mExoPlayer.addListener(mExoCompletionListener);
		}
	}

	public void setOnPreparedListener(OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}

	private void initOnPreparedListener()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mediaPlayer)
				{
					mPrepared = true;
					mPreparing = false;
					if (mOnPreparedListener != null)
						mOnPreparedListener.onPrepared(AppMediaPlayer.this);
				}
			});
		}
		if (mExoPlayer != null)
		{
			if (mExoPreparedListener != null)
				mExoPlayer.removeListener(mExoPreparedListener);
			mExoPreparedListener = new Player.Listener()
			{
				@Override
				public void onPlaybackStateChanged(int playbackState)
				{
					// Gating on mPreparing makes only the first READY after prepareAsync count.
					// Later READY transitions, such as after a seek or rebuffering, don't re-fire
					// onPrepared.
					if (mPreparing)
					{
						if (playbackState == Player.STATE_READY)
						{
							Log.i(LOG_MEDIA_PLAYER, "Media player is prepared and ready");
							mPrepared = true;
							mPreparing = false;
							if (mOnPreparedListener != null)
								mOnPreparedListener.onPrepared(AppMediaPlayer.this);
						}
					}
				}

				// Errors are forwarded whether or not preparation is in progress, so onError can
				// also arrive during playback.
				@Override
				public void onPlayerError(@NonNullApi PlaybackException error)
				{
					Log.e(LOG_MEDIA_PLAYER, "Player Error: " + error.getMessage());
					if (mOnPreparedListener != null)
					{
						String message = error.getMessage();
						// The cause's message is appended on a new line, giving, for example,
						// "Source error:\n" followed by the cause text.
						if (error.getCause() != null)
							message = message + ":\n" + error.getCause().getMessage();
						mOnPreparedListener.onError(AppMediaPlayer.this, error.errorCode, message);
					}
				}
			};
			mExoPlayer.addListener(mExoPreparedListener);
		}
	}


	public static boolean canChangePlayerSpeed()
	{
		return true; // app player is always able to change speed
	}

	/**
	 * The return value reflects only the MediaPlayer path; the ExoPlayer branch applies the speed
	 * but leaves success false. Nothing happens before the prepared callback.
	 */
	public boolean setSpeed(float speed)
	{
		boolean success = false;
		if (isPrepared())
		{
			if (mMediaPlayer != null)
				success = setSpeedForMediaPlayer(speed);
			if (mExoPlayer != null)
			{
				PlaybackParameters params = new PlaybackParameters(speed);
				mExoPlayer.setPlaybackParameters(params);
			}
		}
		return success;
	}

	/**
	 * On API 23+, a speed equal to the last applied one returns false without touching the player.
	 * Below API 23 nothing is changed, and only a request for 1.0 counts as success.
	 */
	private boolean setSpeedForMediaPlayer(float speed)
	{
		boolean success = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Float.compare(speed, mPlayerSpeed) != 0)
			{
				// Locale.UK fixes the decimal point for the log text; 0.75 formats as "0.8".
				String speedStr = String.format(Locale.UK, "%.1f", speed);
				try
				{
					// Restore the paused state if the player was not playing before the change.
					boolean isPlaying = isPlaying();
					mMediaPlayer.setPlaybackParams(getMediaPlayer().getPlaybackParams().setSpeed(speed));
					mPlayerSpeed = speed;
					Log.i("Audio", "Changing the audio player speed to " + speedStr);
					success = true;
					// pause() also sets mPaused and notifies the tracker, just as a user pause
					// would.
					if (!isPlaying)
						pause();
				}
				catch (IllegalStateException e)
				{
					Log.e("Audio", "Unable to change the audio player speed to " + speedStr);
					success = false;
				}
				catch (IllegalArgumentException e)
				{
					Log.e("Audio", "Unable to change the audio player speed to " + speedStr);
					success = false;
				}
			}
		}
		else
		{
			if (Float.compare(speed, 1.0f) == 0)
				success = true;
		}
		return success;
	}


	public void setVolume(int volume)
	{
		final int maxVolume = 100;
		// Input is clamped to 0–100, so 150 acts as 100 and -5 as 0. The value 100 is
		// special-cased because log(0) is negative infinity.
		int currentVolume = Math.max(0, Math.min(volume, maxVolume));
		// Maps 0 to 100 onto a logarithmic gain: 0 gives 0.0, 90 gives 1 - log(10)/log(100) = 0.5,
		// and 100 is mapped directly to full volume 1.0.
		float vol = currentVolume >= maxVolume ? 1.0f : (float) (1 - (Math.log(maxVolume - currentVolume) / Math.log(maxVolume)));
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.setVolume(vol, vol);
			}
			catch (IllegalStateException e)
			{
				//  Mediaplayer is not in a valid state.
			}
		}
		if (mExoPlayer != null)
			mExoPlayer.setVolume(vol);
	}

	/**
	 * Set true only by the prepared callbacks in initOnPreparedListener.
	 */
	public boolean isPrepared()
	{
		return mPrepared;
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	public boolean isPaused()
	{
		return mPaused;
	}

	public AudioPlayTracker getTracker()
	{
		return mTracker;
	}

	public boolean hasTracker()
	{
		return mTracker != null;
	}
	public void setTracker(AudioPlayTracker tracker)
	{
		mTracker = tracker;
	}
	
	/**
	 * NONE means the latest add attempt recorded no failure.
	 */
	public AudioPrepareResult getMediaPrepareResult()
	{
		return mMediaPrepareResult;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}


	/**
	 * Title and text are only stored here for callers; playback never reads them.
	 */
	public String getContentTitle()
	{
		return mContentTitle;
	}

	public void setContentTitle(String title)
	{
		mContentTitle = title;
	}

	public String getContentText()
	{
		return mContentText;
	}

	public void setContentText(String text)
	{
		mContentText = text;
	}



	/**
	 * This listener is notified only from release(), before the backend is freed.
	 */
	public void setMediaPlayerListener(MediaPlayerListener listener)
	{
		mMediaPlayerListener = listener;
	}
}
