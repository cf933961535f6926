/*
 * Walks a fixed list of entries in a shuffled order, treating the order as a ring and skipping any
 * entry whose gloss is blank, so only cards with something to show are visited. Glosses are
 * fetched lazily from the provider and cached per entry. refreshGlosses clears that cache and
 * settles on a card that still has a gloss. Each shuffle starts again from the identity order
 * before applying a seeded Random, so the same seed and entry count give the same order; restore
 * depends on this. A position of -1 means there is no current card.
 */
package org.renvaren.app.lib.dictionary.flashcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;

/**
 * Moves through a shuffled deck of flashcard entries, exposing the seed and
 * position so that the order can be saved and restored.
 */
public class FlashcardDeck {
	/**
	 * Supplies a gloss for an entry.
	 */
	public interface GlossProvider {
		String getGloss(Entry entry);
	}

	private final List<Entry> mEntries;
	private final GlossProvider mGlossProvider;
	/**
	 * Maps a deck position to an index into mEntries.
	 */
	private final List<Integer> mOrder;
	/**
	 * Indexed by entry index, not deck position, so cached glosses stay valid across reshuffles;
	 * null marks an entry whose gloss has not yet been asked of the provider.
	 */
	private final String[] mGlosses;
	private long mSeed;
	private int mPosition = -1;

	public FlashcardDeck(List<Entry> entries, GlossProvider glossProvider) {
		mEntries = entries;
		mGlossProvider = glossProvider;
		mOrder = new ArrayList<>();
		mGlosses = new String[entries.size()];
		// Leaves the identity order with no current card, and mSeed stays 0 until shuffle or
		// restore is called.
		resetOrder();
		mPosition = -1;
	}

	private void resetOrder() {
		mOrder.clear();
		for (int i = 0; i < mEntries.size(); i++) {
			mOrder.add(i);
		}
	}

	public void restore(long seed, int entryCount, int position) {
		// A mismatched count or out-of-range position leaves the deck untouched; for example, a
		// saved entryCount of 10 against a 9-entry deck is ignored. The gloss at the restored
		// position is not checked.
		if (entryCount != mEntries.size() || position < 0 || position >= mEntries.size()) {
			return;
		}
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

	public boolean shuffle(long seed) {
		shuffleWithSeed(seed);
		return moveToFirst();
	}

	private void shuffleWithSeed(long seed) {
		mSeed = seed;
		// Resetting first makes the result depend only on the seed; shuffling the previous order
		// would make it depend on every earlier shuffle too.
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

	private Entry peek(int step) {
		int position = findPosition(step);
		return position >= 0 ? getEntryAt(position) : null;
	}

	private boolean move(int step) {
		int position = findPosition(step);
		if (position >= 0) {
			mPosition = position;
		}
		return position >= 0;
	}

	/**
	 * Steps around the ring at most size times and returns -1 if no entry has a gloss, including
	 * for an empty deck. With no current card it starts at -1 going forward, so the first step
	 * lands on 0. Going backward it starts at 0, so the first step lands on size-1. Adding size
	 * keeps the value non-negative: with size 5 and position 0, a step of -1 gives (0-1+5)%5 = 4.
	 * If only the current card has a gloss, the search comes back to it.
	 */
	private int findPosition(int step) {
		int result = -1;
		int size = mOrder.size();
		int position = mPosition;
		if (position < 0) {
			position = step > 0 ? -1 : 0;
		}
		for (int i = 0; i < size && result < 0; i++) {
			position = (position + step + size) % size;
			if (StringUtils.isNotBlank(getGlossAt(position))) {
				result = position;
			}
		}
		return result;
	}

	public boolean refreshGlosses() {
		// Forces the provider to be asked again. The current card is kept if its new gloss is not
		// blank; otherwise the deck moves on, and it ends with no current card if no entry has a
		// gloss.
		Arrays.fill(mGlosses, null);
		boolean result = hasCurrentCard() && StringUtils.isNotBlank(getGlossAt(mPosition));
		if (!result) {
			result = moveNext();
			if (!result) {
				mPosition = -1;
			}
		}
		return result;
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

	public static String getPartOfSpeech(String gloss) {
		String result = "";
		// For example, "{n} dog" gives "n"; text that does not start with a brace gives "".
		if (gloss != null && gloss.startsWith("{")) {
			int end = gloss.indexOf('}');
			if (end > 0) {
				result = gloss.substring(1, end).trim();
			}
		}
		return result;
	}

	/**
	 * For example, "{n} dog" gives "dog"; null gives "".
	 */
	public static String removePartOfSpeech(String gloss) {
		String result = gloss != null ? gloss : "";
		if (result.startsWith("{")) {
			int end = result.indexOf('}');
			if (end > 0) {
				result = result.substring(end + 1);
			}
		}
		return result.trim();
	}

	private Entry getEntryAt(int position) {
		return mEntries.get(mOrder.get(position));
	}

	private String getGlossAt(int position) {
		int index = mOrder.get(position);
		if (mGlosses[index] == null) {
			String gloss = mGlossProvider.getGloss(mEntries.get(index));
			// A null gloss is cached as "", so the provider is not asked again and blank checks
			// treat that entry as having no card.
			mGlosses[index] = (gloss != null) ? gloss : "";
		}
		return mGlosses[index];
	}
}
