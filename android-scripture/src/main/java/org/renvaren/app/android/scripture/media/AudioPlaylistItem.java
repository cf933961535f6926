/*
 * Describes one playlist entry: the media player that plays it, the audio info and file info it
 * was built from, its durations in milliseconds, and flags for silence and for a following player.
 * When no player is set, the state queries for position, prepared and started answer 0 or false,
 * so they can be called on any item.
 */
package org.renvaren.app.android.scripture.media;

import android.util.Log;

import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.scripture.library.AudioInfo;

public class AudioPlaylistItem {

    private AppMediaPlayer mPlayer;
    private long mPlayerDuration = 0;
    /**
     * Kept apart from mPlayerDuration, which setPlayerDuration or updatePlayerDuration fills from
     * the player.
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
        mPlayer = player;
    }

    public boolean hasPlayer() {
        return mPlayer != null;
    }

    public long getPlayerDuration() {
        return mPlayerDuration;
    }

    public void setPlayerDuration(long milliseconds) {
        mPlayerDuration = milliseconds;
    }

    /**
     * Reads the duration only from a prepared player. If the player throws IllegalStateException,
     * the error is logged and the previous value is kept, which starts at 0.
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

    public boolean hasAudioFileInfo() {
        return mAudioFileInfo != null;
    }

    public void setAudioFileInfo(AudioFileInfo afi) {
        mAudioFileInfo = afi;
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    public boolean hasAudioInfo() {
        return mAudioInfo != null;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
    }

    public boolean isSilent() {
        return mSilent;
    }

    public void setSilent(boolean value) {
        mSilent = value;
    }

    public long getCurrentPosition() {
        return hasPlayer() ? getPlayer().getCurrentPosition() : 0;
    }

    public boolean isPrepared() {
        return hasPlayer() && getPlayer().isPrepared();
    }

    public boolean isStarted() {
        return hasPlayer() && getPlayer().isStarted();
    }

    public boolean hasNextPlayer() {
        return mHasNextPlayer;
    }

    public void setHasNextPlayer(boolean value) {
        mHasNextPlayer = value;
    }
}
