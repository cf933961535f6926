/*
 * Lets MediaPlayerManager learn when an AppMediaPlayer is being released.
 */
package org.renvaren.app.android.common.audio;

public interface MediaPlayerListener {
    void onReleasingPlayer(AppMediaPlayer sound);
}
