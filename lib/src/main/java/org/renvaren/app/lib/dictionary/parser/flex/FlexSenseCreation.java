/*
 * Immutable pair naming a new sense's ID and the ID of the entry it is created under.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

public final class FlexSenseCreation
{
	private final String mEntryId;
	private final String mSenseId;
	
	public FlexSenseCreation(String entryId, String senseId)
	{
		mEntryId = entryId;
		mSenseId = senseId;
	}
	
	public String getEntryId()
	{
		return mEntryId;
	}
	
	public String getSenseId()
	{
		return mSenseId;
	}
}
