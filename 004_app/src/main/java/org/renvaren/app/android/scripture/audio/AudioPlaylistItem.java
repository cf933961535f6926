/*
 * Represents one playlist entry: an optional player, the audio info it plays, timing values in
 * milliseconds, and flags. The prepared and started checks delegate to the player and return false
 * when none is attached, so they can be called before a player is set.
 */
package org.renvaren.app.android.scripture.audio;

import android.util.Log;

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.scripture.library.AudioInfo;

public class AudioPlaylistItem {
    private AppMediaPlayer mPlayer;
    /**
     * Stays 0 until updatePlayerDuration reads it from a prepared player or a caller sets it.
     */
    private long mPlayerDuration = 0;
    /**
     * Kept apart from the player's own duration and changed only through setRequiredDuration.
     */
    private long mRequiredDuration = 0;
    private AudioInfo mAudioInfo;
    private AudioFileInfo mAudioFileInfo;
    private boolean mSilent = false;
    private boolean mHasNextPlayer = false;

    public AppMediaPlayer getPlayer() {
        return mPlayer;
    }

    public void setPlayer(AppMediaPlayer player) {
        this.mPlayer = player;
    }

    public boolean hasPlayer() {
        return (mPlayer != null);
    }

    public long getPlayerDuration() {
        return mPlayerDuration;
    }

    public void setPlayerDuration(long milliseconds) {
        mPlayerDuration = milliseconds;
    }

    /**
     * Reads the duration only once the player is prepared; if the player still throws
     * IllegalStateException, the error is logged and the previous value is kept.
     */
    public void updatePlayerDuration() {
        if (isPrepared()) {
            try {
                mPlayerDuration = mPlayer.getDuration();
            } catch (IllegalStateException e) {
                Log.e("Audio", "Unable to get duration of player");
            }
        }
    }

    public long getRequiredDuration() {
        return mRequiredDuration;
    }

    public void setRequiredDuration(long milliseconds) {
        mRequiredDuration = milliseconds;
    }

    public AudioFileInfo getAudioFileInfo() {
        return mAudioFileInfo;
    }

    public boolean hasAudioFileInfo() { return (mAudioFileInfo != null); }

    public void setAudioFileInfo(AudioFileInfo afi) {
        mAudioFileInfo = afi;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public boolean hasAudioInfo() { return (mAudioInfo != null); }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.mAudioInfo = audioInfo;
    }

    public boolean isSilent() {
        return mSilent;
    }

    public void setSilent(boolean value) {
        mSilent = value;
    }

    /**
     * Returns 0 when no player is attached.
     */
    public long getCurrentPosition() {
        return (hasPlayer() ? getPlayer().getCurrentPosition() : 0);
    }

    public boolean isPrepared() {
        return (hasPlayer() &&
                getPlayer().isPrepared());
    }

    public boolean isStarted() {
        return (hasPlayer() &&
                getPlayer().isStarted());
    }

    public boolean hasNextPlayer() {
        return mHasNextPlayer;
    }

    public void setHasNextPlayer(boolean value) {
        mHasNextPlayer = value;
    }

}
