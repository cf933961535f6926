/*
 * Looks up main entries of a lexicon whose headword matches a piece of text. Exact matching
 * compares normalized, lowercased keys. Loose matching also strips accents and unifies apostrophe
 * variants. prepare builds both keys for every main entry and publishes them together in a Keys
 * snapshot through a volatile field. findMatches and isReady use the snapshot only while the
 * lexicon returns the same main-entry list object with the same size, so prepare must run again
 * after that list changes. Exact matches come before loose ones, up to five in all.
 */
package org.renvaren.app.lib.dictionary.contribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/** Finds existing dictionary entries whose headword matches contribution text. */
public class HeadwordMatcher {
	/**
	 * Caps exact matches, loose matches and the combined result separately.
	 */
	private static final int MAX_MATCHES = 5;
	private static final char[] APOSTROPHE_VARIANTS =
			{'\u2019', '\u2018', '\u02bc', '\u02bb', '\u00b4', '`'};
	private static final char APOSTROPHE = '\'';

	private final Lexicon mLexicon;
	/**
	 * Null until prepare runs. Being volatile lets readers see a fully built snapshot without
	 * locking.
	 */
	private volatile Keys mKeys = null;

	public HeadwordMatcher(Lexicon lexicon) {
		mLexicon = lexicon;
	}

	public Lexicon getLexicon() {
		return mLexicon;
	}

	public boolean isReady() {
		return getReadyKeys() != null;
	}

	/**
	 * Returns an empty list when keys are not ready or stale, or when the text's key is blank. An
	 * entry counts as loose only if its exact key differs. For example, "Café" matches a headword
	 * "café" exactly and "cafe" loosely. The scan stops once five exact matches are found.
	 */
	public List<HeadwordMatch> findMatches(String text) {
		List<HeadwordMatch> exactMatches = new ArrayList<>();
		List<HeadwordMatch> looseMatches = new ArrayList<>();
		String exactKey = getExactKey(text);
		Keys keys = getReadyKeys();
		if (keys == null || StringUtils.isBlank(exactKey))
			return new ArrayList<>(exactMatches);

		String looseKey = getLooseKey(exactKey);
		List<Entry> entries = keys.mEntries;
		for (int i = 0; i < keys.mExactKeys.length && exactMatches.size() < MAX_MATCHES; ++i) {
			if (exactKey.equals(keys.mExactKeys[i]))
				exactMatches.add(createMatch(entries.get(i), "exact", i));
			else if (looseMatches.size() < MAX_MATCHES && looseKey.equals(keys.mLooseKeys[i]))
				looseMatches.add(createMatch(entries.get(i), "accent-insensitive", i));
		}

		List<HeadwordMatch> matches = new ArrayList<>(exactMatches);
		for (int i = 0; i < looseMatches.size() && matches.size() < MAX_MATCHES; ++i)
			matches.add(looseMatches.get(i));

		return matches;
	}

	private HeadwordMatch createMatch(Entry entry, String matchKind, int mainEntryIndex) {
		// The index is the entry's position in the main-entry list the keys were built from.
		return new HeadwordMatch(entry.getGuid(), entry.getName(), matchKind, mainEntryIndex);
	}

	/**
	 * Being synchronized lets one caller build the keys while a concurrent caller waits and then
	 * returns early on the ready check.
	 */
	public synchronized void prepare() {
		if (getReadyKeys() != null)
			return;

		List<Entry> entries = mLexicon.getMainEntries();
		String[] exactKeys = new String[entries.size()];
		String[] looseKeys = new String[entries.size()];
		for (int i = 0; i < entries.size(); ++i) {
			exactKeys[i] = getExactKey(entries.get(i).getName());
			looseKeys[i] = getLooseKey(exactKeys[i]);
		}
		mKeys = new Keys(entries, exactKeys, looseKeys);
	}

	private Keys getReadyKeys() {
		// Copies the volatile field once, so the check and the returned value refer to the same
		// snapshot.
		Keys keys = mKeys;
		List<Entry> entries = mLexicon.getMainEntries();
		return keys != null && keys.mEntries == entries && keys.mExactKeys.length == entries.size()
				? keys : null;
	}

	private static String getExactKey(String headword) {
		String key = Contribution.normalize(headword);
		// Locale.ROOT keeps lowercasing independent of the device locale.
		return key.toLowerCase(Locale.ROOT);
	}

	private static String getLooseKey(String exactKey) {
		// nullToEmpty keeps the loose key non-null.
		String key = StringUtils.nullToEmpty(StringUtils.stripAccents(exactKey));
		// Maps each listed apostrophe-like character to the ASCII apostrophe, so "don’t" and
		// "don't" share a loose key.
		for (char apostrophe : APOSTROPHE_VARIANTS)
			key = key.replace(apostrophe, APOSTROPHE);
		return key;
	}

	/**
	 * An immutable snapshot whose key arrays are index-aligned with mEntries.
	 */
	private static final class Keys {
		private final List<Entry> mEntries;
		private final String[] mExactKeys;
		private final String[] mLooseKeys;

		private Keys(List<Entry> entries, String[] exactKeys, String[] looseKeys) {
			mEntries = entries;
			mExactKeys = exactKeys;
			mLooseKeys = looseKeys;
		}
	}
}
