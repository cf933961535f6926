package org.renvaren.app.lib.dictionary.parser.lift;

/**
 * A note of the given type that an edit session removed from an entry or sense.
 */
public class LiftNoteRemoval
{
	private final String mObjectId;
	private final String mNoteType;

	/**
	 * Both values are stored as given, null included; nothing is checked here.
	 */
	public LiftNoteRemoval(String objectId, String noteType)
	{
		mObjectId = objectId;
		mNoteType = noteType;
	}

	/** The id of the entry or sense that held the note. */
	public String getObjectId()
	{
		return mObjectId;
	}

	public String getNoteType()
	{
		return mNoteType;
	}
}
