/*
 * Keeps glossary entries in insertion order and finds them by keyword, returning the entry, its
 * elements or its position.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;

public class Glossary {
    private final List<GlossaryEntry> mEntries = new ArrayList<>();

    public void clear() {
        mEntries.clear();
    }

    public boolean isEmpty() { return mEntries.isEmpty(); }

    public GlossaryEntry addEntry(String keyword) {
        GlossaryEntry entry = new GlossaryEntry(keyword);
        mEntries.add(entry);
        return entry;
    }

    /**
     * Returns null for an index at or past the end.
     */
    public GlossaryEntry getEntry(int index) {
        return (index < mEntries.size() ? mEntries.get(index) : null);
    }

    /**
     * Returns null, not an empty list, when no entry matches.
     */
    public Elements getEntryElements(String keyword) {
        Elements result = null;
        GlossaryEntry entry = getEntry(keyword);
        if (entry != null) {
            result = entry.getElements();
        }
        return result;
    }

    /**
     * Makes two case-insensitive passes: first on the exact keyword, then on the keyword without
     * end punctuation. An exact match later in the list therefore beats a trimmed match earlier in
     * it. Duplicate keywords resolve to the first entry. A null keyword throws
     * NullPointerException.
     */
    public GlossaryEntry getEntry(String keyword) {
        GlossaryEntry result = null;
        for (GlossaryEntry entry : mEntries) {
            if (keyword.equalsIgnoreCase(entry.getKeyword())) {
                result = entry;
                break;
            }
        }
        if (result == null) {
            for (GlossaryEntry entry : mEntries) {
                if (keyword.equalsIgnoreCase(entry.getKeywordWithoutEndPunctuation())) {
                    result = entry;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the same two-pass matching as getEntry(String) and returns -1 when nothing matches.
     */
    public int getEntryIndex(String keyword) {
        int result = -1;
        for (int i = 0; i < mEntries.size(); i++) {
            GlossaryEntry entry = mEntries.get(i);
            if (keyword.equalsIgnoreCase(entry.getKeyword())) {
                result = i;
                break;
            }
        }
        if (result == -1) {
            for (int i = 0; i < mEntries.size(); i++) {
                GlossaryEntry entry = mEntries.get(i);
                if (keyword.equalsIgnoreCase(entry.getKeywordWithoutEndPunctuation())) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
