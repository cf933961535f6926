package org.renvaren.app.android.scripture.components;

import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;

/**
 * Told by AudioRepeatButton when a click has moved it to a new repeat mode.
 */
public interface AudioRepeatButtonListener {
    /**
     * Receives the mode the button shows after the click.
     */
    void onRepeatModeChanged(AudioRepeatMode repeatMode);
}
