package org.renvaren.app.android.common.media;

/**
 * State of an audio player as shown by the play/pause controls.
 */
public enum AudioState
{
	OFF,
	NO_AUDIO,
	PREPARING,
	PLAYING,
	PAUSED
}
