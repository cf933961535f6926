/*
 * Callbacks from the audio views to their host: page changes driven by playback, clip playback,
 * toolbar and full-screen buttons, and the audio settings, speed and timer menus, plus queries on
 * the timer's status.
 */
package org.renvaren.app.android.scripture.media;

import android.view.View;

import org.renvaren.app.android.common.media.AppMediaPlayer;
import org.renvaren.app.lib.scripture.library.Book;

public interface OnAudioEventListener {

    void onPageChangedByAudio(Book book);

    /**
     * Passes startPlaying as true, so the clip starts at once.
     */
    default void onPlayAudioClip(
            String audioFilename,
            AppMediaPlayer.OnCompletionListener onCompletionListener) {
        onPlayAudioClip(audioFilename, onCompletionListener, true);
    }
    void onPlayAudioClip(
            String audioFilename,
            AppMediaPlayer.OnCompletionListener onCompletionListener,
            boolean startPlaying);
    void onUpButtonPressedOnTopToolbar();
    void onFullScreenButtonPressed();
    void onFullScreenExitButtonPressed();
    void onShowAudioSettingsMenu(View view);
    void onShowAudioSpeedSetting();
    void onShowAudioTimerSetting();
    boolean isAudioTimerActive();
    String  getAudioTimerRemainingText();

}
