/*
 * Keeps a last-in, first-out history of PageStackItem entries, each a page mode plus optional page
 * info. Index 0 holds the oldest entry and the end of the list the newest, and lookups by mode
 * scan backwards from the end. push(int, String) uses PageStackItem.equals so that the same entry
 * is not stacked twice in a row.
 */
package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;
import java.util.List;

public class PageStack {

    private final List<PageStackItem> mItems;

    public PageStack() {
        mItems = new ArrayList<PageStackItem>();
    }

    /**
     * The new entry is skipped when it equals the top entry. Pushing (2, "x") twice leaves one
     * entry, and (2, "") after (2, null) is also dropped because blank infos count as equal. A
     * repeat that is not adjacent is still added.
     */
    public void push(int pageMode, String pageInfo) {
        PageStackItem item = new PageStackItem();
        item.setPageMode(pageMode);
        item.setPageInfo(pageInfo);
        PageStackItem mostRecentItem = getMostRecentPageItem();
        if (mostRecentItem == null || !mostRecentItem.equals(item)) {
            mItems.add(item);
        }
    }

    /**
     * Unlike the two-argument form, this always appends, even when the top entry is identical.
     */
    public void push(int pageMode) {
        PageStackItem item = new PageStackItem();
        item.setPageMode(pageMode);
        mItems.add(item);
    }

    public PageStackItem pop() {
        PageStackItem result;
        if (mItems.isEmpty()) {
            result = null;
        } else {
            result = mItems.remove(mItems.size() - 1);
        }
        return result;
    }

    public PageStackItem getRecentPageItem(int pageMode) {
        PageStackItem result = null;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            PageStackItem item = mItems.get(i);
            if (item.getPageMode() == pageMode) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * lastIndexOf matches by equals, which requires the same mode. The found item is the newest
     * entry of its mode, so no later entry can equal it, and the result is that item's own index.
     */
    public int getRecentPageItemIndex(int pageMode) {
        int result;
        PageStackItem psItem = getRecentPageItem(pageMode);
        if (psItem != null) {
            result = mItems.lastIndexOf(psItem);
        } else {
            result = -1;
        }
        return result;
    }

    public PageStackItem getMostRecentPageItem() {
        PageStackItem result;
        if (mItems.isEmpty()) {
            result = null;
        } else {
            result = mItems.get(mItems.size() - 1);
        }
        return result;
    }

    public int getMostRecentPageMode() {
        int result;
        PageStackItem psItem = getMostRecentPageItem();
        if (psItem != null) {
            result = psItem.getPageMode();
        } else {
            result = -1;
        }
        return result;
    }

    public int getPageItemCount(int pageMode) {
        int result = 0;
        for (PageStackItem item : mItems) {
            if (item.getPageMode() == pageMode) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Pops entries from the top until the given object, matched by identity, has been removed. If
     * that object is not on the stack, the whole stack is emptied.
     */
    public void removeRecentItemsIncluding(PageStackItem item) {
        while(!mItems.isEmpty()) {
            PageStackItem lastItem = mItems.get(mItems.size() - 1);
            mItems.remove(mItems.size() - 1);
            if (lastItem == item) {
                break;
            }
        }
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Index 0 is the oldest entry. An out-of-range index returns null instead of throwing.
     */
    public PageStackItem getPageItem(int index) {
        PageStackItem result;
        if (index >= 0 && index < size()) {
            result = mItems.get(index);
        } else {
            result = null;
        }
        return result;
    }
}
