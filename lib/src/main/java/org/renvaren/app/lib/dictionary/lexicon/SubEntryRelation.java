/*
 * Links a main entry to one of its sub-entries and records which way the link points. An empty
 * string is passed as the second argument to the Relation constructor.
 */
package org.renvaren.app.lib.dictionary.lexicon;

public class SubEntryRelation extends Relation
{
	/**
	 * Named values for the link direction. The constructor and setter accept any int without
	 * checking it.
	 */
	public static final int LINK_TO_SUB_ENTRY = 1;
	public static final int LINK_TO_MAIN_ENTRY = 2;
	
	public SubEntryRelation(String refId, Entry mainEntry, Entry subEntry, int linkDirection)
	{
		super(refId, "");
		mMainEntry = mainEntry;
		mSubEntry = subEntry;
		mLinkDirection = linkDirection;
	}
	
	private Entry mSubEntry;
	public boolean hasSubEntry()
	{
		return mSubEntry != null;
	}
	public Entry getSubEntry()
	{
		return mSubEntry;
	}
	public void setSubEntry(Entry entry)
	{
		mSubEntry = entry;
	}
	private Entry mMainEntry;
	public Entry getMainEntry()
	{
		return mMainEntry;
	}
	public void setMainEntry(Entry entry)
	{
		mMainEntry = entry;
	}
	
	private int mLinkDirection;
	public int getLinkDirection()
	{
		return mLinkDirection;
	}
	public void setLinkDirection(int linkDirection)
	{
		mLinkDirection = linkDirection;
	}
}
