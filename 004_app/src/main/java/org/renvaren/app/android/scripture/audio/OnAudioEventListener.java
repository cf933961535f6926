/*
 * Defines callbacks from the audio interface to its host: toolbar, settings and full-screen
 * buttons, playing a clip with a completion callback, and a page change driven by audio.
 */
package org.renvaren.app.android.scripture.audio;

import android.view.View;

import org.renvaren.app.android.common.audio.AppMediaPlayer;
import org.renvaren.app.lib.scripture.library.Book;

public interface OnAudioEventListener {
    void onUpButtonPressedOnTopToolbar();
    void onShowAudioSettingsMenu(View view);
    void onFullScreenButtonPressed();
    void onFullScreenExitButtonPressed();

    void onPlayAudioClip(String filename, AppMediaPlayer.OnCompletionListener completionListener);

    void onPageChangedByAudio(Book book);
}
