package org.renvaren.app.android.common.media;

/**
 * Outcome of adding media to a player: no error, the file was not found, or it could not be read.
 */
public enum AudioPrepareResult
{
	/**
	 * NONE means the media was added without error.
	 */
	NONE,
	FILE_NOT_FOUND,
	IO_ERROR
}
