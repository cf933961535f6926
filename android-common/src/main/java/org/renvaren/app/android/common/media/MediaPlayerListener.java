/*
 * Lets a player announce its release so the manager can detach it.
 */
package org.renvaren.app.android.common.media;

public interface MediaPlayerListener {
    void onReleasingPlayer(AppMediaPlayer player);
}
