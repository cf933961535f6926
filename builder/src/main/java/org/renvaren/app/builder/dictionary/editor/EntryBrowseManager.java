/*
 * Turns the lexicon's listed entries into sorted summaries for browsing, and maps between those
 * summaries, their entries and the links inside entry text. loadEntrySummaries loads the lexicon
 * if needed and fills three maps that share one browse id per listed entry. It must run before
 * getEntry, getEntryId, getSummariesForEntries or getEntryIdForLink, which only read those maps
 * and find nothing until it has. Links and entries that are not listed themselves, such as a
 * sense's entry or a subentry, are redirected to their main entry before the id is looked up.
 */
package org.renvaren.app.builder.dictionary.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.builder.dictionary.DabFileManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntrySummary;

public class EntryBrowseManager {
	/**
	 * Marks browse ids made from list position rather than from the entry's own id;
	 * getEditableEntryId refuses ids that start with it.
	 */
	private static final String POSITION_ID_PREFIX = "#";
	/**
	 * Accepts an entry-index link such as E-12, a sense-index link such as S-3, or a # followed by
	 * word characters and hyphens.
	 */
	public static final String LINK_REGEX = "^([ES]-\\d+|#[\\w-]+)$";
	private static final Pattern INDEX_LINK_PATTERN = Pattern.compile("^([ES])-(\\d+)$");

	private final Lexicon mLexicon;
	private final Map<String, Entry> mEntriesById = new HashMap<>();
	/**
	 * Keyed by object identity, so getEntryId finds only the very Entry instance that was listed,
	 * whatever equals says.
	 */
	private final Map<Entry, String> mIdsByEntry = new IdentityHashMap<>();
	private final Map<String, LiftEntrySummary> mSummariesById = new HashMap<>();

	public EntryBrowseManager(Lexicon lexicon) {
		mLexicon = lexicon;
	}

	public List<LiftEntrySummary> loadEntrySummaries() {
		if (!mLexicon.isLoaded())
			new DabFileManager().loadLexicon(mLexicon);
		List<Entry> entries = getListedEntries();
		List<LiftEntrySummary> result = new ArrayList<>(entries.size());
		mEntriesById.clear();
		mIdsByEntry.clear();
		mSummariesById.clear();
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			String id = entry.getId();
			// An entry with a blank id, or with an id already taken, gets its position instead: if
			// entries 0 and 1 both have id "a", entry 1 becomes "#1".
			if (StringUtils.isBlank(id) || mEntriesById.containsKey(id))
				id = POSITION_ID_PREFIX + i;
			mEntriesById.put(id, entry);
			mIdsByEntry.put(entry, id);
			LiftEntrySummary summary = createSummary(id, entry);
			mSummariesById.put(id, summary);
			result.add(summary);
		}
		// Sorting comes after the ids are assigned, so positional ids follow the listed order, not
		// the sorted one.
		result.sort(new EntrySummaryCompare(mLexicon.getMainWritingSystem()));
		return result;
	}

	public Entry getEntry(String id) {
		return id != null ? mEntriesById.get(id) : null;
	}

	public String getEntryId(Entry entry) {
		return entry != null ? mIdsByEntry.get(entry) : null;
	}

	public List<Entry> getListedEntries() {
		// Main entries are listed when there are any; otherwise every entry is listed.
		return mLexicon.getMainEntries().isEmpty() ? mLexicon.getEntries() : mLexicon.getMainEntries();
	}

	public List<LiftEntrySummary> getSummariesForEntries(Collection<Entry> entries) {
		List<LiftEntrySummary> result = new ArrayList<>();
		Set<String> added = new HashSet<>();
		for (Entry entry : entries) {
			// An entry that was not listed is mapped to its main entry, and the added set keeps
			// one summary per id even when several entries map to it.
			String id = mIdsByEntry.get(getListedEntry(entry));
			if (id != null && added.add(id))
				result.add(mSummariesById.get(id));
		}
		result.sort(new EntrySummaryCompare(mLexicon.getMainWritingSystem()));
		return result;
	}

	private Entry getListedEntry(Entry entry) {
		Entry result = entry;
		// Only an entry with no browse id of its own is replaced, and only when its main entry is
		// an Entry.
		if (entry != null && !mIdsByEntry.containsKey(entry) && entry.getMainEntry() instanceof Entry)
			result = (Entry)entry.getMainEntry();
		return result;
	}

	public String getEntryIdForLink(String link) {
		String href = StringUtils.nullToEmpty(link).trim();
		Entry entry = null;
		Matcher m = INDEX_LINK_PATTERN.matcher(href);
		if (m.matches()) {
			int index = StringUtils.getIntFromString(m.group(2));
			entry = m.group(1).equals("E") ? findEntryByEntryIndex(index) : findEntryBySenseIndex(index);
		}
		else if (href.startsWith(POSITION_ID_PREFIX) && href.length() > 1)
			entry = findEntryById(href.substring(1));
		// A sense-index link can land on a subentry, so the result is lifted to its listed main
		// entry before its browse id is read.
		entry = getListedEntry(entry);
		return entry != null ? mIdsByEntry.get(entry) : null;
	}

	private Entry findEntryByEntryIndex(int index) {
		Entry result = mLexicon.getEntryByEntryIndex(index);
		// The indexed lookup is used only when the entry it returns carries that same index;
		// otherwise every entry is scanned.
		if (result == null || result.getEntryIndex() != index) {
			result = null;
			for (Entry entry : mLexicon.getEntries()) {
				if (entry.getEntryIndex() == index) {
					result = entry;
					break;
				}
			}
		}
		return result;
	}

	private Entry findEntryBySenseIndex(int index) {
		Sense sense = mLexicon.getSenseBySenseIndex(index);
		// The sense found must carry the requested index, or no entry is returned.
		return sense != null && sense.getSenseIndex() == index ? sense.getEntry() : null;
	}

	private Entry findEntryById(String id) {
		// If the id lookup misses, each entry is checked first by its own id and then by its
		// senses' ids, and a sense match yields the owning entry.
		Entry result = mLexicon.getEntryById(id);
		if (result == null) {
			for (Entry entry : mLexicon.getEntries()) {
				if (id.equals(entry.getId())) {
					result = entry;
					break;
				}
				for (Sense sense : entry.getSenses()) {
					if (id.equals(sense.getId())) {
						result = entry;
						break;
					}
				}
				if (result != null)
					break;
			}
		}
		return result;
	}

	public String getEditableEntryId(String id) {
		// Positional ids are never editable, and no id is editable when the lexicon cannot be
		// edited.
		boolean isLiftId = id != null && !id.startsWith(POSITION_ID_PREFIX) && LexiconEditManager.canEdit(mLexicon);
		return isLiftId ? id : null;
	}

	private LiftEntrySummary createSummary(String id, Entry entry) {
		WritingSystem mainWs = mLexicon.getMainWritingSystem();
		// The headword comes from the main writing system when there is one, and falls back to the
		// entry's default name when that is blank.
		String headword = mainWs != null ? entry.getName(mainWs) : null;
		if (StringUtils.isBlank(headword))
			headword = entry.getName();
		String gloss = "";
		String partOfSpeech = "";
		if (entry.hasSenses()) {
			// Only the first sense supplies the gloss and part of speech shown in the summary.
			Sense sense = entry.getSense(0);
			gloss = getFirstGloss(sense);
			if (sense.getPartOfSpeech().hasValue())
				partOfSpeech = sense.getPartOfSpeech().getValue();
		}
		String homonym = entry.hasHomonymIndex() ? String.valueOf(entry.getHomonymIndex()) : "";
		return new LiftEntrySummary(id, StringUtils.nullToEmpty(headword), homonym,
			gloss, partOfSpeech);
	}

	private String getFirstGloss(Sense sense) {
		String result = "";
		// Pass 0 looks at glosses and pass 1 at definitions, each in writing-system order,
		// skipping audio systems; the first non-blank text found ends both loops.
		for (int pass = 0; pass < 2 && result.isEmpty(); pass++) {
			for (WritingSystem ws : mLexicon.getWritingSystems()) {
				if (ws.isGloss() && !ws.isAudio() && result.isEmpty()) {
					String text;
					if (pass == 0)
						text = sense.hasGloss() ? sense.getGlosses().getByWritingSystem(ws) : "";
					else
						text = sense.hasDefinitions() ? sense.getDefinitions().getByWritingSystem(ws) : "";
					result = StringUtils.nullToEmpty(text).trim();
				}
			}
		}
		return result;
	}
}
