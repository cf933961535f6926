/*
 * Holds the shared audio playback state. This is a playlist of items that may each own a media
 * player, an index to the current item, a separate background player with its own volume, the
 * toolbar state, and the running position and total-played counters. The current player is always
 * the one held by the item at mPlaylistIndex, so getPlayer, getAudioPlayerState and hasAudioPlayer
 * all follow the index. The release methods stop and release players before dropping them, and
 * clearPlaylist resets the index and counters along with the list.
 */
package org.renvaren.app.android.scripture.media;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.android.common.media.AudioState;

public class AudioPlayers {

    private boolean mAudioOn = false;
    /**
     * Items are appended by addPlaylistItem and are removed only all at once, by clearPlaylist.
     */
    private final List<AudioPlaylistItem> mPlaylist;
    /**
     * setPlaylistIndex, incPlaylistIndex and decPlaylistIndex do not clamp the value; lookups past
     * the end return null instead.
     */
    private int mPlaylistIndex = 0;
    private AppMediaPlayer mBackgroundPlayer = null;
    /**
     * decBackgroundVolume never takes this below 0, but setBackgroundVolume stores any value it is
     * given.
     */
    private int mBackgroundVolume = 100;
    private AudioState mToolbarState = AudioState.PAUSED;
    private long mPositionOffset = 0;
    private long mTotalPlayed = 0;

    public AudioPlayers() {

        mPlaylist = new ArrayList<AudioPlaylistItem>();
    }

    public List<AudioPlaylistItem> getPlaylist() {
        return mPlaylist;
    }

    /**
     * Resets the index, total played and position offset together, so a new playlist starts from
     * zero.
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
        ++mPlaylistIndex;
    }

    public void decPlaylistIndex() {
        --mPlaylistIndex;
    }

    /**
     * Returns null when the list is empty or the index is at or past the end, for example index 3
     * on a three-item list. Only the upper bound is checked, so callers must keep the index at
     * zero or above.
     */
    public AudioPlaylistItem getPlaylistItem(int index) {

        return hasPlayListItem() && (index < mPlaylist.size()) ? mPlaylist.get(index) : null;
    }

    /**
     * Matches by reference and returns the first item that holds this exact player, or null if
     * none does.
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

    public AudioPlaylistItem getCurrentPlaylistItem() {
        return getPlaylistItem(mPlaylistIndex);
    }

    public boolean hasCurrentPlaylistItem() {

        AudioPlaylistItem pli = getCurrentPlaylistItem();
        return pli != null;
    }

    public AudioPlaylistItem getNextPlaylistItem() {
        return getPlaylistItem(mPlaylistIndex + 1);
    }

    public boolean hasNextPlaylistItem() {

        AudioPlaylistItem nextItem = getPlaylistItem(mPlaylistIndex + 1);
        return nextItem != null;
    }

    /**
     * The position offset is reset to 0 only when this item is the first one in an empty playlist;
     * later items keep the running offset.
     */
    public AudioPlaylistItem addPlaylistItem() {

        if (!hasPlayListItem()) {
            setPlayerPositionOffset(0);
        }

        AudioPlaylistItem pli = new AudioPlaylistItem();
        mPlaylist.add(pli);
        return pli;
    }

    public boolean hasPlayListItem() {
        return !mPlaylist.isEmpty();
    }

    public AppMediaPlayer getPlayer() {

        AudioPlaylistItem pli = getCurrentPlaylistItem();
        return pli != null ? pli.getPlayer() : null;
    }

    /**
     * Returns OFF when there is no current item or player; otherwise it returns PLAYING or PAUSED,
     * as reported by the player itself.
     */
    public AudioState getAudioPlayerState() {

        AudioState result = AudioState.OFF;
        AppMediaPlayer player = getPlayer();

        if (player != null) {
            if (isPlaying(player)) {
                result = AudioState.PLAYING;
            } else {
                result = AudioState.PAUSED;
            }
        }

        return result;
    }

    public boolean hasAudioPlayer() {

        AppMediaPlayer player = getPlayer();
        return player != null;
    }

    /**
     * Walks every item, not only the current one. A playing player has its completion listener
     * detached and is stopped, every player is released, and then the playlist and its counters
     * are reset.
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

    public void stopAndReleaseAudioPlayers() {

        stopAndReleaseAudioPlayer();
        stopAndReleaseBackgroundPlayer();
        // Only a PLAYING toolbar state is changed, to PAUSED; any other state is left as it was.
        if (mToolbarState == AudioState.PLAYING) {
            mToolbarState = AudioState.PAUSED;
        }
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
            if (isPlaying(mBackgroundPlayer)) {
                result = AudioState.PLAYING;
            } else {
                result = AudioState.PAUSED;
            }
        }

        return result;
    }

    private boolean hasBackgroundPlayer() {
        return mBackgroundPlayer != null;
    }

    public boolean hasAudioOrBackgroundPlayer() {
        return hasAudioPlayer() || hasBackgroundPlayer();
    }

    public void stopAndReleaseBackgroundPlayer() {

        // Follows the same order as for playlist players: detach the listener and stop only when
        // playing, then release the player and drop the reference.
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

    public void decBackgroundVolume() {

        // Steps down by one and stops at 0, so 100 becomes 99 and a volume of 0 stays unchanged.
        // When a background player exists, the new value is pushed to it.
        if (mBackgroundVolume > 0) {
            --mBackgroundVolume;
            if (hasBackgroundPlayer()) {
                getBackgroundPlayer().setVolume(mBackgroundVolume);
            }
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
        return (player != null) && player.isPlaying();
    }
}
