/*
 * Keeps a back stack of displayed screens plus a separate current item. Callers set the current
 * item as the view changes and push it with pushCurrentItem when moving on. pop then returns the
 * latest stored screen. The search-result queries check the current item first and then the stack,
 * newest first.
 */
package org.renvaren.app.android.dictionary.misc;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.search.DictionarySearchParameters;

public class History {
    private final List<DisplayItem> mItems = new ArrayList<DisplayItem>();
    private DisplayItem mCurrent;

    /**
     * A push is skipped when the top item has the same event and position. Other fields are not
     * compared, so two search-results items, both at -1, count as the same screen.
     */
    public void push(DisplayItem item) {
        DisplayItem displayItem = getLastItem();
        if (displayItem != null && displayItem.getPosition() == item.getPosition() && displayItem.getEvent() == item.getEvent())
            return;
        mItems.add(item);
    }

    public void push(DisplayEvent eventDisplay) {
        push(eventDisplay, -1);
    }

    public void push(DisplayEvent eventDisplay, int pos) {
        DisplayItem displayItem = getLastItem();
        if (displayItem != null && displayItem.getPosition() == pos && displayItem.getEvent() == eventDisplay)
            return;
        DisplayItem item = new DisplayItem(eventDisplay, pos);
        mItems.add(item);
    }

    /**
     * Returns null on an empty stack.
     */
    public DisplayItem pop() {
        DisplayItem displayItem = null;
        if (!mItems.isEmpty()) {
            displayItem = getLastItem();
            mItems.remove(displayItem);
        }
        return displayItem;
    }

    public DisplayItem getLastItem() {
        return !mItems.isEmpty() ? mItems.get(mItems.size() - 1) : null;
    }

    public DisplayItem getCurrentItem() {
        return mCurrent;
    }

    /**
     * Replacing the current item does not store the previous one; call pushCurrentItem first to
     * keep it.
     */
    public void setCurrentItem(DisplayEvent eventDisplay, int pos) {
        mCurrent = new DisplayItem(eventDisplay, pos);
    }

    public void setCurrentItem(DisplayEvent eventDisplay, Index index, int pos) {
        mCurrent = new DisplayItem(eventDisplay, index, pos);
    }

    public void setCurrentItem(DisplayEvent eventDisplay, List<Entry> resultEntries, DictionarySearchParameters searchParams) {
        mCurrent = new DisplayItem(eventDisplay, resultEntries, searchParams);
    }

    /**
     * Nothing is pushed while no current item has been set.
     */
    public void pushCurrentItem() {
        if (mCurrent == null)
            return;
        push(mCurrent);
    }

    // Return the most recent search results
    public DisplayItem getMostRecentSearchResults() {
        DisplayItem item = null;

        // Are we viewing search results?
        if (mCurrent != null && mCurrent.getEvent() == DisplayEvent.VIEWER_SEARCH_RESULTS)
            item = mCurrent;

        // Do we have them stored in our stack, and if so, which one is the most recent?
        if (item == null) {
            // Scans from the top, so the newest stored search results win.
            for (int i = mItems.size()-1; i >= 0; i--) {
                if (mItems.get(i).getEvent() == DisplayEvent.VIEWER_SEARCH_RESULTS) {
                    item = mItems.get(i);
                    break;
                }
            }
        }
        return item;
    }

    // Return true if the current item or any stored item is a search results item
    public boolean hasSearchResults() {
        boolean hasSearchResults = false;

        // Are we viewing search results?
        if (mCurrent != null)
            hasSearchResults = (mCurrent.getEvent() == DisplayEvent.VIEWER_SEARCH_RESULTS);

        // Do we have them stored in our stack?
        if (hasSearchResults == false) {
            // Only whether a match exists matters here, so the scan order does not.
            for (DisplayItem item : mItems) {
                if (item.getEvent() == DisplayEvent.VIEWER_SEARCH_RESULTS) {
                    hasSearchResults = true;
                    break;
                }
            }
        }
        return hasSearchResults;
    }
}
