/*
 * A named index entry that points to senses, to entries, or to a raw link string kept until it is
 * parsed.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;

public class IndexItem
{
	private final String mName;
	private List<Sense> mSenses;
	private List<Entry> mEntries;
	private String mUnparsedLinks;

	public IndexItem(String name)
	{
		this.mName = name;
		mUnparsedLinks = null;
	}

	public IndexItem(String name, String unparsedLinks)
	{
		this.mName = name;
		mUnparsedLinks = unparsedLinks;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Creates the list on the first call, so even a read-only call allocates; use hasSenses to
	 * test without allocating.
	 */
	public List<Sense> getSenses()
	{
		if (mSenses == null)
		{
			mSenses = new ArrayList<Sense>();
		}
		return mSenses;
	}

	public boolean hasSenses()
	{
		// Stays false until getSenses has created the list and something has been added to it.
		return (mSenses != null) && !mSenses.isEmpty();
	}

	public List<Entry> getEntries()
	{
		if (mEntries == null)
		{
			mEntries = new ArrayList<Entry>();
		}
		return mEntries;
	}
	
	/**
	 * Checks hasEntries first, so a query does not create an empty list.
	 */
	public boolean hasEntry(Entry entry)
	{
		return (hasEntries() && getEntries().contains(entry));
	}

	public boolean hasEntries()
	{
		return (mEntries != null) && !mEntries.isEmpty();
	}

	public String getUnparsedLinks()
	{
		return mUnparsedLinks;
	}
	
	public void setUnparsedLinks(String unparsedLinks)
	{
		mUnparsedLinks = unparsedLinks;
	}

	/**
	 * A blank link string counts as having no links.
	 */
	public boolean hasUnparsedLinks()
	{
		return StringUtils.isNotBlank(mUnparsedLinks);
	}

	public void clearUnparsedLinks()
	{
		mUnparsedLinks = null;
	}
}
