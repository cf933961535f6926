package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * The outcome of saving a LIFT edit session.
 */
public enum LiftSaveResult
{
	/** The file was written. */
	SAVED,
	/** The file was changed on disk since it was loaded, so it was not written. */
	CHANGED_ON_DISK
}
