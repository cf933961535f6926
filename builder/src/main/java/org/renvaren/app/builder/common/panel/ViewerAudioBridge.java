package org.renvaren.app.builder.common.panel;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.renvaren.app.builder.common.audio.PlayableAudioCache;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Bridges the viewer's audio to a JavaFX {@link MediaPlayer}, playing one clip at a time.
 * Audio files that need conversion are converted to a playable copy first.
 */
public class ViewerAudioBridge {

	/**
	 * How long after a seek, in milliseconds, the seek target stops being reported even when the
	 * player has not caught up.
	 */
	private static final long SEEK_SETTLE_MS = 500;
	/**
	 * How close, in seconds, the player position must come to the seek target to count as caught
	 * up.
	 */
	private static final double SEEK_TOLERANCE_SECONDS = 0.25;

	private final PlayableAudioCache mAudioCache;
	private final BiConsumer<String, String> mOnCannotPlay;
	private MediaPlayer mPlayer;
	// The clip the caller asked for; kept while it converts so a changed source supersedes it.
	private String mUrl = "";
	private boolean mConverting = false;
	private boolean mPlaying = false;
	private boolean mEnded = false;
	private double mRate = 1.0;
	// A seek issued before the player can take it is replayed when it is ready.
	private double mSeekTarget = -1;
	private long mSeekTimeMs = 0;
	// The last error message, empty when none.
	private String mError = "";

	/**
	 * Create the bridge.
	 * @param audioCache the cache that converts unsupported audio to a playable file
	 * @param onCannotPlay called with the file and a reason when a file cannot be made playable
	 */
	public ViewerAudioBridge(PlayableAudioCache audioCache, BiConsumer<String, String> onCannotPlay) {
		mAudioCache = audioCache;
		mOnCannotPlay = onCannotPlay;
	}

	/**
	 * Open a clip in the player, replacing any clip already loaded.
	 * @param url the url of the clip
	 */
	public void load(String url) {
		// Loading the same url again keeps the current player and its position; a null url is
		// ignored.
		if (url != null && !url.equals(mUrl)) {
			dispose();
			mUrl = url;
			String filename = getLocalFilename(url);
			// Only existing local files that need conversion are converted.
			boolean convert = mAudioCache != null && filename != null
					&& PlayableAudioCache.needsConversion(filename)
					&& FileUtils.fileExists(filename);
			if (convert) {
				String copy = mAudioCache.getCachedCopy(filename);
				if (copy != null) {
					createPlayer(new File(copy).toURI().toString());
				} else {
					// Conversion can take a while, so it runs on a background thread.
					convertThenCreatePlayer(url, filename);
				}
			} else {
				createPlayer(getMediaUrl(url));
			}
		}
	}

	/** Build the player around a media url and wire its transport handlers. */
	private void createPlayer(String mediaUrl) {
		try {
			Media media = new Media(mediaUrl);
			// Errors from both the media and the player are recorded, and either one stops play.
			media.setOnError(() -> setError(media.getError()));
			MediaPlayer player = new MediaPlayer(media);
			player.setOnError(() -> setError(player.getError()));
			player.setRate(mRate);
			player.setOnReady(() -> {
				// Seek and play requests made before the player was ready are applied here.
				if (mSeekTarget >= 0) {
					player.seek(Duration.seconds(mSeekTarget));
				}
				if (mPlaying) {
					player.play();
				}
			});
			player.setOnEndOfMedia(() -> {
				mEnded = true;
				mPlaying = false;
				// Pausing at the end keeps the player at the end; play then seeks back to 0.
				player.pause();
			});
			mPlayer = player;
		} catch (Exception e) {
			mPlayer = null;
			mError = StringUtils.nullToEmpty(e.getMessage());
		}
	}

	// Convert off the JavaFX thread and build the player there when the copy is ready.
	private void convertThenCreatePlayer(String url, String filename) {
		mConverting = true;
		Thread thread = new Thread(() -> {
			String copy = null;
			String error = "";
			try {
				copy = mAudioCache.getPlayableCopy(filename);
			} catch (Exception e) {
				error = StringUtils.nullToEmpty(e.getMessage());
			}
			final String playableCopy = copy;
			final String conversionError = error;
			// The result goes back to the JavaFX thread, where all player state is changed.
			Platform.runLater(() -> onConverted(url, filename, playableCopy, conversionError));
		}, "Viewer audio conversion");
		thread.setDaemon(true);
		thread.start();
	}

	/** Continue a load once conversion finishes, unless the request was superseded or disposed. */
	private void onConverted(String url, String filename, String copy, String error) {
		// A dispose or a different load since then clears mConverting or changes mUrl, so this
		// late result is dropped.
		if (mConverting && url.equals(mUrl)) {
			mConverting = false;
			if (copy != null) {
				createPlayer(new File(copy).toURI().toString());
			} else {
				// Leave a reason in getError so the viewer can report the file as not playable
				mError = StringUtils.isNotBlank(error) ? error : "Error";
				mPlaying = false;
				if (mOnCannotPlay != null) {
					mOnCannotPlay.accept(filename, error);
				}
			}
		}
	}

	/** @return whether there is a clip loaded or converting */
	public boolean isLoaded() {
		return mPlayer != null || mConverting;
	}

	/** Start or resume play. An ended clip restarts from the beginning. */
	public void play() {
		if (isLoaded()) {
			if (mEnded) {
				// Seeking clears mEnded and stores the target, which onReady applies if the player
				// is not ready.
				seek(0);
			}
			// Remember the request so play starts once the player is ready.
			mPlaying = true;
			if (mPlayer != null && isReady()) {
				mPlayer.play();
			}
		}
	}

	/** Pause play at the current position. */
	public void pause() {
		mPlaying = false;
		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	/**
	 * Seek to an absolute position.
	 * @param seconds the position in seconds
	 */
	public void seek(double seconds) {
		mEnded = false;
		mSeekTarget = Math.max(0, seconds);
		mSeekTimeMs = System.currentTimeMillis();
		if (mPlayer != null && isReady()) {
			mPlayer.seek(Duration.seconds(mSeekTarget));
		}
	}

	/** @return the current position in seconds */
	public double getCurrentTime() {
		double result = 0;
		if (mConverting) {
			// While converting, report the pending seek target, or 0 when there is none.
			result = Math.max(0, mSeekTarget);
		} else if (mPlayer != null) {
			result = mPlayer.getCurrentTime().toSeconds();
			if (mSeekTarget >= 0) {
				// The player can report the old position for a while after a seek, so report the
				// seek target until the player has caught up or the seek has settled.
				boolean caughtUp = isReady() && Math.abs(result - mSeekTarget) <= SEEK_TOLERANCE_SECONDS;
				boolean settled = isReady()
						&& System.currentTimeMillis() - mSeekTimeMs >= SEEK_SETTLE_MS;
				if (caughtUp || settled) {
					mSeekTarget = -1;
				} else {
					result = mSeekTarget;
				}
			}
		}
		return result;
	}

	/** @return the clip length in seconds, or -1 when unknown */
	public double getDuration() {
		double result = -1;
		if (mPlayer != null) {
			Duration duration = mPlayer.getTotalDuration();
			if (duration != null && !duration.isUnknown() && !duration.isIndefinite()) {
				result = duration.toSeconds();
			}
		}
		return result;
	}

	/** @return whether the clip is actually playing */
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.getStatus() == MediaPlayer.Status.PLAYING;
	}

	/** @return the last error message, or empty when none */
	public String getError() {
		return mError;
	}

	/** Keep a media or player error as the last error message. */
	private void setError(Exception e) {
		mError = e != null && StringUtils.isNotBlank(e.getMessage())
				? e.getMessage()
				: "Error";
		mPlaying = false;
	}

	/** @return whether play has been paused (or never started) */
	public boolean isPaused() {
		return !mPlaying;
	}

	/** @return whether play has reached the end of the clip */
	public boolean isEnded() {
		return mEnded;
	}

	/**
	 * Set the play rate.
	 * @param rate the rate, 1 for normal
	 */
	public void setRate(double rate) {
		mRate = rate;
		if (mPlayer != null) {
			mPlayer.setRate(rate);
		}
	}

	/** Stop play, release the player and abandon any in-progress conversion. */
	public void dispose() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.dispose();
			mPlayer = null;
		}
		mUrl = "";
		mConverting = false;
		mError = "";
		mPlaying = false;
		mEnded = false;
		mSeekTarget = -1;
	}

	private boolean isReady() {
		MediaPlayer.Status status = (mPlayer != null) ? mPlayer.getStatus() : null;
		// UNKNOWN means not yet prepared and HALTED means failed; both refuse seek and play.
		return status != null && status != MediaPlayer.Status.UNKNOWN && status != MediaPlayer.Status.HALTED;
	}

	/**
	 * Drop the query from a `file:` url so JavaFX Media can open it.
	 * @param url the url from the viewer
	 * @return the url for JavaFX Media
	 */
	private static String getMediaUrl(String url) {
		String result = url;
		int queryStart = result.indexOf('?');
		// A query at index 0 is left alone; only `file:` urls lose their query.
		if (result.startsWith("file:") && queryStart > 0) {
			result = result.substring(0, queryStart);
		}
		return result;
	}

	/**
	 * @param url a clip url from the viewer
	 * @return the decoded path of the local clip, or null when it is not a `file:` url
	 */
	static String getLocalFilename(String url) {
		String result = null;
		String mediaUrl = getMediaUrl(url);
		// The scheme is matched case-insensitively; other schemes give null.
		if (mediaUrl.regionMatches(true, 0, "file:", 0, "file:".length())) {
			String path = mediaUrl.substring("file:".length());
			// Drop the slashes before a Windows drive letter, and collapse other leading slashes
			// to one.
			path = path.replaceFirst("^/+(?=[A-Za-z]:)", "").replaceFirst("^/{2,}", "/");
			try {
				// Literal plus signs stay literal rather than meaning space.
				result = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// Use the undecoded path when it is not valid url encoding.
				result = path;
			}
		}
		return result;
	}
}
