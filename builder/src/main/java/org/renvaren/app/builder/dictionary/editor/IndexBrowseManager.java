/*
 * Supplies the data behind browsing a lexicon's indexes. loadIndexes loads the lexicon on first
 * use, then keeps the index of each enabled writing system if it is displayed and not empty,
 * sorting each one in place. getEntries and getEntryNames both parse an item's links before
 * reading its senses or entries, and senses take precedence over direct entries. matchesSearch is
 * a static prefix test used for filtering.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.builder.dictionary.writer.CollatorEntryCompare;
import org.renvaren.app.builder.dictionary.writer.CollatorIndexItemCompare;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.SortMethodType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItem;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;

public class IndexBrowseManager
{

	private static final String ENTRY_SEPARATOR = ", ";
	/**
	 * The lexicon is shared with callers; loadIndexes and the entry lookups read and load into
	 * this same object.
	 */
	private final Lexicon mLexicon;

	public IndexBrowseManager(Lexicon lexicon)
	{
		mLexicon = lexicon;
	}

	public List<Index> loadIndexes()
	{
		if (!mLexicon.isLoaded())
			new DabFileManager().loadLexicon(mLexicon);

		List<Index> result = new ArrayList<Index>();
		for (WritingSystem ws : mLexicon.getWritingSystems())
		{
			// A disabled writing system is skipped without asking the lexicon for its index.
			Index index = ws.isEnabled() ? mLexicon.getIndexes().getIndex(ws) : null;
			if (index != null && index.isDisplayed() && !index.isEmpty())
			{
				// Sorting happens in place, so the returned indexes are the lexicon's own objects
				// in collated order.
				sortIndex(index);
				result.add(index);
			}
		}
		return result;
	}

	/** Main-language entries, sorted (natural order if the main WS has no sort method). */
	public List<Entry> getSortedMainEntries()
	{
		List<Entry> result = new ArrayList<Entry>(mLexicon.getMainEntries());
		WritingSystem ws = mLexicon.getMainWritingSystem();
		if (ws != null && ws.getSortMethod().getSortType() != SortMethodType.NONE)
			result.sort(new CollatorEntryCompare(ws));
		return result;
	}

	public static void sortIndex(Index index)
	{
		// setSorted(false) makes sort() apply the collation even if the index is
		// already marked as sorted.
		WritingSystem ws = index.getWritingSystem();
		if (ws != null && ws.getSortMethod().getSortType() != SortMethodType.NONE)
		{
			index.setSorted(false);
			index.sort(new CollatorIndexItemCompare(ws));
		}
	}

	public List<Entry> getEntries(Index index, IndexItem item)
	{
		// Links are parsed before reading hasSenses or hasEntries, because those answers depend on
		// the parsed links.
		mLexicon.parseIndexItemLinks(index, item);
		// A LinkedHashSet keeps first-seen order and drops an entry reached through several
		// senses, and senses with no entry are skipped.
		Set<Entry> entries = new LinkedHashSet<Entry>();
		if (item.hasSenses())
		{
			for (Sense sense : item.getSenses())
			{
				if (sense.getEntry() != null)
					entries.add(sense.getEntry());
			}
		}
		else if (item.hasEntries())
		{
			entries.addAll(item.getEntries());
		}
		return new ArrayList<Entry>(entries);
	}

	public String getEntryNames(Index index, IndexItem item)
	{
		mLexicon.parseIndexItemLinks(index, item);
		List<Entry> entries = new ArrayList<Entry>();
		if (item.hasSenses())
		{
			for (Sense sense : item.getSenses())
				entries.add(sense.getEntry());
		}
		else if (item.hasEntries())
		{
			entries.addAll(item.getEntries());
		}

		StringBuilder sb = new StringBuilder();
		for (Entry entry : entries)
		{
			if (entry == null)
				continue;
			if (sb.length() > 0)
				sb.append(ENTRY_SEPARATOR);
			String homonymIndex = entry.hasHomonymIndex() ? String.valueOf(entry.getHomonymIndex()) : "";
			sb.append(LexiconEditManager.formatHeadword(entry.getName(), homonymIndex));
		}
		return sb.toString();
	}

	public static boolean matchesSearch(Index index, IndexItem item, String search)
	{
		String name = StringUtils.nullToEmpty(item.getName());
		WritingSystem ws = index.getWritingSystem();
		if (ws != null)
		{
			name = ws.removeIgnoreChars(name);
		}
		String searchName = StringUtils.nullToEmpty(search).trim();
		// This is a case-insensitive prefix match against the item name with ignore characters
		// removed. For example, a search of " ap " trims to "ap" and matches "Apple". A null or
		// blank search has length zero, so it matches every item.
		return name.regionMatches(true, 0, searchName, 0, searchName.length());
	}
}
