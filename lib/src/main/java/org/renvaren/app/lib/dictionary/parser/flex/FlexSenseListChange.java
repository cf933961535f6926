/*
 * Immutable change giving an entry ID and the complete new order of its sense IDs.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlexSenseListChange
{
	private final String mEntryId;
	private final List<String> mSenseIds;
	
	public FlexSenseListChange(String entryId, List<String> senseIds)
	{
		mEntryId = entryId;
		// Copied so later changes to the caller's list have no effect; getSenseIds returns a
		// read-only view.
		mSenseIds = new ArrayList<>(senseIds);
	}
	
	public String getEntryId()
	{
		return mEntryId;
	}
	
	public List<String> getSenseIds()
	{
		return Collections.unmodifiableList(mSenseIds);
	}
}
