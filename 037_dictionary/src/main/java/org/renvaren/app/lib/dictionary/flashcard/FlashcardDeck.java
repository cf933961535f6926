/*
 * Presents a list of dictionary entries as flashcards in a seeded shuffle order and skips any
 * entry whose gloss is blank. mOrder maps a deck position to an index in the entry list. Each
 * gloss is fetched once through the GlossProvider and cached in mGlosses. Every move and peek goes
 * through findPosition, which wraps around the deck. getSeed and getPosition can be saved and
 * later passed to restore to rebuild the same order. A new deck has no current card until a move,
 * shuffle or restore succeeds.
 */
package org.renvaren.app.lib.dictionary.flashcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;

public class FlashcardDeck {
	private final List<Entry> mEntries;
	private final GlossProvider mGlossProvider;
	/**
	 * Maps deck position to entry index. It starts as the identity order 0..n-1 and changes only
	 * in shuffleWithSeed.
	 */
	private final List<Integer> mOrder;
	/**
	 * Cached glosses, indexed by entry index rather than deck position, so they stay valid across
	 * reshuffles. Null means not fetched yet; a null gloss from the provider is stored as empty.
	 */
	private final String[] mGlosses;
	private long mSeed;
	private int mPosition;

	public interface GlossProvider {
		String getGloss(Entry entry);
	}

	public FlashcardDeck(List<Entry> entries, GlossProvider glossProvider) {
		mEntries = entries;
		mGlossProvider = glossProvider;
		mOrder = new ArrayList<>();
		mGlosses = new String[entries.size()];
		resetOrder();
		mPosition = -1;
	}

	private void resetOrder() {
		mOrder.clear();
		for (int i = 0; i < mEntries.size(); ++i) {
			mOrder.add(i);
		}
	}

	/**
	 * The entry count must match, because the same seed over a list of a different size gives a
	 * different order. The restored position is not checked for a blank gloss.
	 */
	public void restore(long seed, int entryCount, int position) {
		if (entryCount != mEntries.size() || position < 0 || position >= mEntries.size())
			return;
		shuffleWithSeed(seed);
		mPosition = position;
	}

	public List<Integer> getOrder() {
		return new ArrayList<>(mOrder);
	}

	public int getPosition() {
		return mPosition;
	}

	public long getSeed() {
		return mSeed;
	}

	public int getEntryCount() {
		return mEntries.size();
	}

	/**
	 * Returns false when no entry has a non-blank gloss, and then leaves the position at -1.
	 */
	public boolean shuffle(long seed) {
		shuffleWithSeed(seed);
		return moveToFirst();
	}

	private void shuffleWithSeed(long seed) {
		mSeed = seed;
		resetOrder();
		Collections.shuffle(mOrder, new Random(seed));
	}

	public boolean moveToFirst() {
		mPosition = -1;
		return moveNext();
	}

	public boolean moveNext() {
		return move(1);
	}

	public boolean movePrevious() {
		return move(-1);
	}

	public Entry peekNext() {
		return peek(1);
	}

	public Entry peekPrevious() {
		return peek(-1);
	}

	/**
	 * Runs the same search as move but leaves mPosition unchanged. If the current card is the only
	 * one with a gloss, the search wraps back to it, so the current card is returned.
	 */
	private Entry peek(int step) {
		int newPosition = findPosition(step);
		return newPosition >= 0 ? getEntryAt(newPosition) : null;
	}

	private boolean move(int step) {
		int newPosition = findPosition(step);
		if (newPosition >= 0) {
			mPosition = newPosition;
		}
		return newPosition >= 0;
	}

	// Steps around the deck (wrapping) to the next card that has a gloss, or -1 if none
	private int findPosition(int step) {
		int newPosition = -1;
		int count = mOrder.size();
		int searchPosition = mPosition;
		// With no current card, the search starts just outside the deck. Going forward, -1 makes
		// the first step land on 0. Going backward, 0 makes the first step wrap to the last card.
		if (searchPosition < 0) {
			searchPosition = step > 0 ? -1 : 0;
		}
		// The search makes at most count probes, so a deck with no glossed card yields -1 instead
		// of looping. An empty deck makes no probes and never divides by zero.
		for (int i = 0; i < count && newPosition < 0; ++i) {
			// Adding count keeps the value non-negative when step is -1. For example, count 5,
			// position 0 and step -1 give (0-1+5)%5 = 4.
			searchPosition = (searchPosition + step + count) % count;
			if (StringUtils.isNotBlank(getGlossAt(searchPosition))) {
				newPosition = searchPosition;
			}
		}
		return newPosition;
	}

	public boolean hasCurrentCard() {
		return mPosition >= 0 && mPosition < mOrder.size();
	}

	public Entry getCurrentEntry() {
		return hasCurrentCard() ? getEntryAt(mPosition) : null;
	}

	public String getCurrentGloss() {
		Entry entry = getCurrentEntry();
		return entry != null ? getGlossAt(mPosition) : "";
	}

	/**
	 * Reads a leading brace tag, for example "{n.} house" gives "n.". Returns empty for null, when
	 * there is no leading brace, or when there is no closing brace.
	 */
	public static String getPartOfSpeech(String gloss) {
		String partOfSpeech = "";
		if (gloss != null && gloss.startsWith("{")) {
			int endPos = gloss.indexOf('}');
			if (endPos > 0) {
				partOfSpeech = gloss.substring(1, endPos).trim();
			}
		}
		return partOfSpeech;
	}

	/**
	 * For example, "{n.} house" gives "house". Null gives "", and a gloss without a complete
	 * leading tag is only trimmed.
	 */
	public static String removePartOfSpeech(String gloss) {
		String glossWithoutPartOfSpeech = gloss != null ? gloss : "";
		if (glossWithoutPartOfSpeech.startsWith("{")) {
			int endPos = glossWithoutPartOfSpeech.indexOf('}');
			if (endPos > 0) {
				glossWithoutPartOfSpeech = glossWithoutPartOfSpeech.substring(endPos + 1);
			}
		}
		return glossWithoutPartOfSpeech.trim();
	}

	private Entry getEntryAt(int position) {
		return mEntries.get(mOrder.get(position));
	}

	private String getGlossAt(int position) {
		int entryIndex = mOrder.get(position);
		if (mGlosses[entryIndex] == null) {
			String gloss = mGlossProvider.getGloss(mEntries.get(entryIndex));
			mGlosses[entryIndex] = gloss != null ? gloss : "";
		}
		return mGlosses[entryIndex];
	}
}
