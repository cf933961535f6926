/*
 * Static helpers shared by the word games. Entries are sampled, optionally paired with entries
 * from the same semantic domain. buildItems turns them into de-duplicated WordGameItems through a
 * gloss provider and an optional details provider. toLines and fromLines convert those items to
 * and from tab-separated text. Other helpers filter features into game and menu lists, pick a game
 * language, build glosses from selected codes or a summary gloss, and map semantic domains to
 * entries.
 */
package org.renvaren.app.lib.dictionary.flashcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Trait;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

/**
 * Shared rules for word games: sampling, language rules, and conversion
 * to and from the word/gloss snapshot.
 */
public final class WordGames {
	public static final String GAME_FLASHCARDS = "flashcards";
	public static final String GAME_QUIZ = "quiz";
	public static final String GAME_PAIRS = "pairs";
	public static final String GAME_LETTERS = "letters";
	public static final String GAME_WORD_SEARCH = "wordsearch";
	public static final String GAME_SPELL = "spell";

	public static final int MAX_ITEMS = 200;
	public static final int SAMPLE_SIZE = 400;

	private static final String FIELD_SEPARATOR = "\t";
	private static final String DOMAIN_SEPARATOR = ";";

	private WordGames() {
	}

	public static boolean isGame(String game) {
		// Flashcards is not counted as a game here; it appears only through getMenuItems.
		return GAME_QUIZ.equals(game) || GAME_PAIRS.equals(game) ||
				GAME_LETTERS.equals(game) || GAME_WORD_SEARCH.equals(game) ||
				GAME_SPELL.equals(game);
	}

	/**
	 * Returns the games enabled by the features, in a fixed order.
	 */
	public static List<String> getEnabledGames(Features features) {
		List<String> result = new ArrayList<>();
		// Each row pairs a game id with the feature that enables it, and the row order is the
		// result order.
		String[][] games = new String[][] {
				{GAME_QUIZ, "word-games-quiz"},
				{GAME_PAIRS, "word-games-pairs"},
				{GAME_LETTERS, "word-games-missing-letters"},
				{GAME_SPELL, "word-games-spell-word"},
				{GAME_WORD_SEARCH, "word-games-word-search"}
		};
		for (String[] game : games) {
			if (features.hasFeature(game[1])) {
				result.add(game[0]);
			}
		}
		return result;
	}

	/**
	 * Returns the flashcards item, if enabled, followed by the enabled games.
	 */
	public static List<String> getMenuItems(Features features) {
		List<String> result = new ArrayList<>();
		if (features.hasFeature(GAME_FLASHCARDS)) {
			result.add(GAME_FLASHCARDS);
		}
		result.addAll(getEnabledGames(features));
		return result;
	}

	public static List<Entry> sampleEntries(List<Entry> entries, int count, Random random) {
		List<Entry> result = new ArrayList<>(entries);
		Collections.shuffle(result, random);
		// The caller's list is copied, so it is not reordered. The sublist is also copied, so the
		// result is not a view. A count at or above the size returns the whole shuffled copy.
		return (result.size() > count) ? new ArrayList<>(result.subList(0, count)) : result;
	}

	/**
	 * Samples entries in random order, following each one, while there is room,
	 * with a random entry from one of its semantic domains.
	 */
	public static List<Entry> sampleEntries(List<Entry> entries, int count, Random random,
			Map<Entry, List<String>> domainsByEntry) {
		// Without domain data, sampling falls back to a plain shuffle.
		if (domainsByEntry == null || domainsByEntry.isEmpty()) {
			return sampleEntries(entries, count, random);
		}
		// Inverts the map so that each domain key lists the entries that carry it.
		Map<String, List<Entry>> entriesByDomain = new HashMap<>();
		for (Map.Entry<Entry, List<String>> item : domainsByEntry.entrySet()) {
			for (String domain : item.getValue()) {
				entriesByDomain.computeIfAbsent(domain, d -> new ArrayList<>()).add(item.getKey());
			}
		}
		Set<Entry> chosen = new LinkedHashSet<>();
		// Each entry taken in shuffled order is followed by a random entry from one of its
		// domains. The partner comes from domainsByEntry, so it need not be in entries. It may
		// also be the entry itself or one already chosen; the set then drops it and keeps the
		// first insertion order. For example, with count 3, A (domain x: A, B) adds A and B, and
		// the next entry C fills the set.
		for (Entry entry : sampleEntries(entries, entries.size(), random)) {
			if (chosen.size() < count) {
				chosen.add(entry);
				List<String> domains = domainsByEntry.get(entry);
				if (domains != null && !domains.isEmpty() && chosen.size() < count) {
					// Never null, because each domain listed for an entry was indexed into
					// entriesByDomain from that same map.
					List<Entry> related = entriesByDomain.get(domains.get(random.nextInt(domains.size())));
					Entry other = related.get(random.nextInt(related.size()));
					chosen.add(other);
				}
			}
		}
		return new ArrayList<>(chosen);
	}

	public static String getGloss(Entry entry, List<String> selectedCodes,
			String summaryGloss) {
		String result = "";
		Map<String, String> glosses = entry.getLanguageGlosses();
		// Use all selected glosses
		if (glosses != null && !selectedCodes.isEmpty()) {
			List<String> parts = new ArrayList<>();
			for (String code : selectedCodes) {
				String gloss = glosses.get(code);
				if (StringUtils.isNotBlank(gloss)) {
					parts.add(WordGames.toPlainText(gloss));
				}
			}
			result = StringUtils.joinStrings(parts, "; ");
		// Otherwise, use summary gloss
		} else if (StringUtils.isNotBlank(summaryGloss)) {
			// Any leading {part of speech} is removed from the summary gloss before it is
			// converted to plain text.
			result = toPlainText(FlashcardDeck.removePartOfSpeech(summaryGloss));
		}
		return result;
	}

	public static String getGameLanguageCode(List<WritingSystem> available, 
			String chosenCode) {
		// Choose the first language for a game
		String result = available.isEmpty() ? "" : available.get(0).getCode();
		// If available, use the chosen language
		for (WritingSystem ws : available) {
			// If chosenCode is not available, the first available code is kept; an empty list
			// gives "".
			if (ws.getCode().equals(chosenCode)) {
				result = chosenCode;
			}
		}
		return result;
	}

	public static WritingSystem getFirstGlossWritingSystemUsed(Lexicon lexicon, List<Entry> entries) {
		List<WritingSystem> used = getGlossWritingSystemsUsed(lexicon, entries);
		return used.isEmpty() ? null : used.get(0);
	}

	/**
	 * Returns each gloss writing system in which the first sense of at least
	 * one of the supplied entries has a gloss, in the lexicon's order.
	 */
	public static List<WritingSystem> getGlossWritingSystemsUsed(Lexicon lexicon,
			List<Entry> entries) {
		List<WritingSystem> result = new ArrayList<>();
		for (WritingSystem ws : FlashcardGlosses.getGlossWritingSystems(lexicon)) {
			boolean used = false;
			// Stops at the first entry that has a gloss, and only the first sense of each entry is
			// looked at.
			for (int i = 0; i < entries.size() && !used; i++) {
				used = StringUtils.isNotBlank(getFirstSenseGloss(entries.get(i), ws));
			}
			if (used) {
				result.add(ws);
			}
		}
		return result;
	}

	public static String getFirstSenseGloss(Entry entry, WritingSystem ws) {
		String result = "";
		if (ws != null && entry.hasSenses()) {
			result = toPlainText(Entry.getSenseGloss(entry.getSense(0), ws));
		}
		return result;
	}

	public static List<WordGameItem> buildItems(List<Entry> entries, WritingSystem wordWs,
			FlashcardDeck.GlossProvider glossProvider, int max) {
		return buildItems(entries, wordWs, glossProvider, null, max);
	}

	public static List<WordGameItem> buildItems(List<Entry> entries, WritingSystem wordWs,
			FlashcardDeck.GlossProvider glossProvider, DetailsProvider detailsProvider, int max) {
		List<WordGameItem> result = new ArrayList<>();
		Set<String> words = new HashSet<>();
		Set<String> glosses = new HashSet<>();
		for (Entry entry: entries) {
			// max counts accepted items, not entries examined, so later entries are still visited
			// but not added.
			if (result.size() < max) {
				String word = toPlainText(getWord(entry, wordWs));
				String gloss = glossProvider.getGloss(entry);
				// Words and glosses are each de-duplicated case-insensitively with root-locale
				// rules. "Dog" after "dog" is rejected, and so is a second entry with the same
				// gloss as an earlier one.
				String wordKey = word.toLowerCase(Locale.ROOT);
				String glossKey = (gloss != null) ? gloss.toLowerCase(Locale.ROOT) : "";
				if (StringUtils.isNotBlank(word) && StringUtils.isNotBlank(gloss) &&
						!words.contains(wordKey) && !glosses.contains(glossKey)) {
					WordGameItem item = new WordGameItem(word, gloss);
					if (detailsProvider != null) {
						item.setPartOfSpeech(toPlainText(detailsProvider.getPartOfSpeech(entry)));
						item.setDomains(detailsProvider.getDomains(entry));
					}
					result.add(item);
					words.add(wordKey);
					glosses.add(glossKey);
				}
			}
		}
		return result;
	}

	public static Map<Entry, List<String>> getDomainsByEntry(Lexicon lexicon) {
		Map<Entry, List<String>> result = new HashMap<>();
		SemanticDomains domains = lexicon.getSemanticDomains();
		if (domains != null) {
			// Domain item indexes refer to entries or to senses, depending on the index type.
			boolean entryIndexes = domains.getIndexItemType() == IndexItemType.ENTRY_INDEX;
			for (SemanticDomain domain : domains.getAllDomains()) {
				for (Integer itemIndex : domain.getItemIndexes()) {
					Entry entry = getEntryForItem(lexicon, itemIndex, entryIndexes);
					if (entry != null) {
						List<String> keys = result.computeIfAbsent(entry, e -> new ArrayList<String>());
						// Each domain key is recorded once per entry, even when several senses or
						// subentries of that entry list it.
						if (!keys.contains(domain.getKey())) {
							keys.add(domain.getKey());
						}
					}
				}
			}
		}
		return result;
	}

	private static Entry getEntryForItem(Lexicon lexicon, int itemIndex,
			boolean entryIndexes) {
		Entry result;
		if (entryIndexes) {
			result = lexicon.getEntryByEntryIndex(itemIndex);
		} else {
			Sense sense = lexicon.getSenseBySenseIndex(itemIndex);
			result = (sense != null) ? sense.getEntry() : null;
		}
		// Use the main entry in place of a subentry
		if (result != null && result.isSubEntry() && result.getMainEntry() instanceof Entry) {
			result = (Entry) result.getMainEntry();
		}
		return result;
	}

	public static List<String> getSenseDomains(Entry entry, String traitName) {
		List<String> result = new ArrayList<>();
		// Collect the domain keys from the matching traits of every sense
		SemanticDomains domains = new SemanticDomains();
		for (Sense sense : entry.getSenses()) {
			if (sense.hasTraits()) {
				for (Trait trait : sense.getTraits()) {
					if (trait.getName().equalsIgnoreCase(traitName) && trait.hasValue()) {
						for (SemanticDomain domain : domains.addItem(trait.getValue(), 0)) {
							if (!result.contains(domain.getKey())) {
								result.add(domain.getKey());
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static String getFirstSensePartOfSpeech(Entry entry) {
		String result = "";
		// Returns "" when there are no senses or the first sense has no part of speech.
		if (entry.hasSenses() && entry.getSense(0).getPartOfSpeech().hasValue()) {
			result = entry.getSense(0).getPartOfSpeech().getValue();
		}
		return result;
	}

	public static ArrayList<String> toLines(List<WordGameItem> items) {
		ArrayList<String> result = new ArrayList<>();
		for (WordGameItem item : items) {
			// For example, ("dog", "chien", "n", [1.6, 2.1]) becomes "dog\tchien\tn\t1.6;2.1".
			result.add(item.getWord() + FIELD_SEPARATOR + item.getGloss() +
					FIELD_SEPARATOR + item.getPartOfSpeech() + FIELD_SEPARATOR +
					StringUtils.joinStrings(item.getDomains(), DOMAIN_SEPARATOR));
		}
		return result;
	}

	public static List<WordGameItem> fromLines(List<String> lines) {
		List<WordGameItem> result = new ArrayList<>();
		for (String line : lines) {
			// A limit of -1 keeps trailing empty fields. Lines with fewer than two fields are
			// skipped, and a blank domain field leaves an empty list.
			String[] fields = line.split(FIELD_SEPARATOR, -1);
			if (fields.length >= 2) {
				WordGameItem item = new WordGameItem(fields[0], fields[1]);
				if (fields.length >= 3) {
					item.setPartOfSpeech(fields[2]);
				}
				if (fields.length >= 4 && StringUtils.isNotBlank(fields[3])) {
					// Copying into an ArrayList gives a list that can grow, unlike the fixed-size
					// Arrays.asList result.
					item.setDomains(new ArrayList<>(Arrays.asList(fields[3].split(DOMAIN_SEPARATOR))));
				}
				result.add(item);
			}
		}
		return result;
	}

	private static String getWord(Entry entry, WritingSystem wordWs) {
		String name = (wordWs != null) ? entry.getName(wordWs) : "";
		// Falls back to the entry's default name when no writing system is given or the name in it
		// is blank.
		return StringUtils.isBlank(name) ? entry.getName() : name;
	}

	/**
	 * Strips tags, decodes HTML entities and collapses whitespace.
	 */
	public static String toPlainText(String text) {
		String result = HtmlUtils.decodeHtmlEntities(StringUtils.stripTags(text));
		// Runs of whitespace become a single space, and a null result becomes "".
		return (result != null) ? result.replaceAll("\\s+", " ").trim() : "";
	}

	/**
	 * Provides the part of speech and domains for an item.
	 */
	public interface DetailsProvider {
		String getPartOfSpeech(Entry entry);
		List<String> getDomains(Entry entry);
	}
}
