/*
 * Records one displayed screen: its event plus, depending on the constructor used, a position, an
 * index, or search results with their parameters. Fields that a constructor does not set stay
 * null.
 */
package org.renvaren.app.android.dictionary.misc;

import java.util.List;

import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class DisplayItem {
    private DisplayEvent mEvent;
    private int mPosition;
    private Index mIndex;
    private DictionarySearchParameters mSearchParams;
    private List<Entry> mEntries;

    public DisplayItem(DisplayEvent displayEvent) {
        mEvent = displayEvent;
        // A position of -1 marks an item with no selected position; History pushes with -1 by
        // default.
        mPosition = -1;
    }

    public DisplayItem(DisplayEvent displayEvent, int pos) {
        mEvent = displayEvent;
        mPosition = pos;
    }

    public DisplayItem(DisplayEvent displayEvent, Index idx, int pos) {
        mEvent = displayEvent;
        mPosition = pos;
        mIndex = idx;
    }

    /**
     * Search-results items carry their entries and parameters, so the results can be shown again
     * without repeating the search.
     */
    public DisplayItem(DisplayEvent displayEvent, List<Entry> resultEntries, DictionarySearchParameters searchParams) {
        mEvent = displayEvent;
        mPosition = -1;
        mIndex = null;
        mSearchParams = searchParams;
        mEntries = resultEntries;
    }

    public int getPosition() { return mPosition; }
    public void setPosition(int pos) { mPosition = pos; }
    public DisplayEvent getEvent() { return mEvent; }
    public Index getIndex() { return mIndex; }
    public List<Entry> getEntries() { return mEntries; }
    public DictionarySearchParameters getSearchParams() { return mSearchParams; }
}
