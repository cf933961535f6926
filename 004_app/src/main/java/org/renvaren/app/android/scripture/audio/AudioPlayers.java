/*
 * Holds playback state for a sequence of audio players: a playlist of items that each carry a
 * player, an index pointing at the current item, and a separate background player with its own
 * volume. Most queries, such as current player, player state and has-player, go through
 * getCurrentPlaylistItem, so they follow whatever the index points at. Index moves are unchecked,
 * and an index at or past the end yields null. The release methods stop any playing player before
 * releasing it, then reset the playlist counters.
 */
package org.renvaren.app.android.scripture.audio;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.android.common.audio.AudioState;

public class AudioPlayers {
    private final List<AudioPlaylistItem> mPlaylist;
    /**
     * incPlaylistIndex and decPlaylistIndex change this without bounds checks.
     */
    private int mPlaylistIndex = 0;

    private AppMediaPlayer mBackgroundPlayer = null;
    /**
     * decBackgroundVolume never takes it below zero, but setBackgroundVolume stores any value as
     * given.
     */
    private int mBackgroundVolume = 100; // 0-100 (100 is max volume)
    private boolean mAudioOn = false;
    private AudioState mToolbarState = AudioState.PAUSED;
    /**
     * Reset to 0 by clearPlaylist and when the first item is added to an empty playlist.
     */
    private long mPositionOffset = 0;
    private long mTotalPlayed = 0;

    public AudioPlayers() {
        mPlaylist = new ArrayList<AudioPlaylistItem>();
    }

    public List<AudioPlaylistItem> getPlaylist() {
        return mPlaylist;
    }

    /**
     * Drops only the references; players are not released here, which is why
     * stopAndReleaseAudioPlayer releases them before calling this.
     */
    public void clearPlaylist() {
        mPlaylist.clear();
        mPlaylistIndex = 0;
        mTotalPlayed = 0;
        mPositionOffset = 0;
    }

    public int getPlaylistIndex() {
        return mPlaylistIndex;
    }

    public void setPlaylistIndex(int index) {
        mPlaylistIndex = index;
    }

    public void incPlaylistIndex() {
        mPlaylistIndex ++;
    }

    public void decPlaylistIndex() {
        mPlaylistIndex --;
    }

    /**
     * Returns null when the playlist is empty or the index is at or past its end; with 3 items,
     * index 3 gives null.
     */
    public AudioPlaylistItem getPlaylistItem(int index) {
        return (hasPlayListItem() && index < mPlaylist.size()) ?
                mPlaylist.get(index) :
                null;
    }

    /**
     * Matches by identity, not equals, and returns the first item holding that exact player, or
     * null.
     */
    public AudioPlaylistItem getPlaylistItem(AppMediaPlayer player) {
        AudioPlaylistItem result = null;
        for (AudioPlaylistItem pli : mPlaylist) {
            if (pli.getPlayer() == player) {
                result = pli;
                break;
            }
        }
        return result;
    }

    /**
     * Compares the platform MediaPlayer wrapped in each item's player by identity and returns the
     * first match, or null.
     */
    public AudioPlaylistItem getPlaylistItem(MediaPlayer player) {
        AudioPlaylistItem result = null;
        for (AudioPlaylistItem pli : mPlaylist) {
            if (pli.getPlayer().getMediaPlayer() == player) {
                result = pli;
                break;
            }
        }
        return result;
    }

    public AudioPlaylistItem getCurrentPlaylistItem() {
        return getPlaylistItem(mPlaylistIndex);
    }

    public boolean hasCurrentPlaylistItem() {
        AudioPlaylistItem pli = getCurrentPlaylistItem();
        return (pli != null);
    }

    public AudioPlaylistItem getNextPlaylistItem() {
        return getPlaylistItem(mPlaylistIndex + 1);
    }

    /**
     * With index 2 in a 3-item list, index 3 is past the end, so this returns false.
     */
    public boolean hasNextPlaylistItem() {
        AudioPlaylistItem nextItem = getPlaylistItem(mPlaylistIndex + 1);
        return (nextItem != null);
    }

    /**
     * On an empty list the position offset is reset first; the new item is appended empty and the
     * caller fills in its player and info.
     */
    public AudioPlaylistItem addPlaylistItem() {
        if (!hasPlayListItem())
            setPlayerPositionOffset(0);
        AudioPlaylistItem pli = new AudioPlaylistItem();
        mPlaylist.add(pli);
        return pli;
    }

    public boolean hasPlayListItem() {
        return (!mPlaylist.isEmpty());
    }

    public AppMediaPlayer getPlayer() {
        AppMediaPlayer result = null;

        AudioPlaylistItem pli = getCurrentPlaylistItem();
        if (pli != null)
            result = pli.getPlayer();
        return result;
    }

    /**
     * OFF means there is no current item or it has no player; otherwise the state rests only on
     * isPlaying, so a prepared but not started player reports PAUSED.
     */
    public AudioState getAudioPlayerState() {
        AudioState result = AudioState.OFF;
        AppMediaPlayer player = getPlayer();
        if (player != null) {
            if (isPlaying(player))
                result = AudioState.PLAYING;
            else
                result = AudioState.PAUSED;
        }
        return result;
    }

    public boolean hasAudioPlayer() {
        AppMediaPlayer player = getPlayer();
        return (player != null);
    }

    /**
     * Detaches the completion listener before stopping a playing player, releases every non-null
     * player whether playing or not, then clears the list and resets index, offset and total
     * played.
     */
    public void stopAndReleaseAudioPlayer() {
        for (AudioPlaylistItem pli : mPlaylist) {
            AppMediaPlayer player = pli.getPlayer();
            if (player != null) {
                if (isPlaying(player)) {
                    player.setOnCompletionListener(null);
                    player.stop();
                }
                player.release();
            }
        }
        clearPlaylist();
    }

    /**
     * The toolbar state moves from PLAYING to PAUSED because no player remains; other states are
     * left unchanged.
     */
    public void stopAndReleaseAudioPlayers() {
        stopAndReleaseAudioPlayer();
        stopAndReleaseBackgroundPlayer();
        if (mToolbarState == AudioState.PLAYING)
            mToolbarState = AudioState.PAUSED;
    }

    public AppMediaPlayer getBackgroundPlayer() {
        return mBackgroundPlayer;
    }

    public void setBackgroundPlayer(AppMediaPlayer player) {
        mBackgroundPlayer = player;
    }

    public AudioState getBackgroundPlayerState() {
        AudioState result = AudioState.OFF;
        if (mBackgroundPlayer != null) {
            if (isPlaying(mBackgroundPlayer))
                result = AudioState.PLAYING;
            else
                result = AudioState.PAUSED;
        }
        return result;
    }

    private boolean hasBackgroundPlayer() {
        return (mBackgroundPlayer != null);
    }

    public boolean hasAudioOrBackgroundPlayer() {
        return (hasAudioPlayer() || hasBackgroundPlayer());
    }

    /**
     * Same order as the playlist release: detach the listener, stop if playing, release, then null
     * the reference so hasBackgroundPlayer becomes false.
     */
    public void stopAndReleaseBackgroundPlayer() {
        if (hasBackgroundPlayer()) {
            if (getBackgroundPlayerState() == AudioState.PLAYING) {
                mBackgroundPlayer.setOnCompletionListener(null);
                mBackgroundPlayer.stop();
            }
            mBackgroundPlayer.release();
            setBackgroundPlayer(null);
        }
    }

    public boolean isAudioOn() {
        return mAudioOn;
    }

    public void turnAudioOn() {
        mAudioOn = true;
    }

    public void turnAudioOff() {
        mAudioOn = false;
    }

    public long getPlayerPositionOffset() {
        return mPositionOffset;
    }

    public void setPlayerPositionOffset(long offset) {
        mPositionOffset = offset;
    }

    public int getBackgroundVolume() {
        return mBackgroundVolume;
    }


    public void setBackgroundVolume(int value) {
        mBackgroundVolume = value;
    }

    /**
     * Lowers the volume one step per call and passes the new value to the background player if
     * there is one; from 1 it goes to 0, and a further call changes nothing.
     */
    public void decBackgroundVolume() {
        if (mBackgroundVolume > 0) {
            mBackgroundVolume --;
            if (hasBackgroundPlayer())
                getBackgroundPlayer().setVolume(mBackgroundVolume);
        }
    }

    public AudioState getToolbarState() {
        return mToolbarState;
    }

    public void setToolbarState(AudioState state) {
        mToolbarState = state;
    }

    public long getTotalPlayed() {
        return mTotalPlayed;
    }

    public void setTotalPlayed(long milliseconds) {
        mTotalPlayed = milliseconds;
    }

    /**
     * A null player counts as not playing.
     */
    public static boolean isPlaying(AppMediaPlayer player) {
        boolean result = player != null && player.isPlaying();
        return result;
    }

}
