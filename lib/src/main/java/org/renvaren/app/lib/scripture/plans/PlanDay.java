/*
 * Holds one numbered plan day and its ordered items, with helpers that add reference, notes and
 * heading items and that count, find or reset items by their completed flag. A day has no
 * completed state of its own; completion is always derived from its items.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.library.Reference;

public class PlanDay {

    private int mDay;
    private final List<PlanItem> mItems;

    public PlanDay(int day) {
        mDay = day;
        mItems = new ArrayList<>();
    }

    public PlanDay(PlanDay planDay) {
        mItems = new ArrayList<>();
        copyFrom(planDay);
    }

    /**
     * Rebuilds the item list from the source, making a new PlanItem from each source item so the
     * two days do not share a list.
     */
    private void copyFrom(PlanDay planDay) {
        mItems.clear();
        mDay = planDay.getDay();
        for (PlanItem item : planDay.getItems()) {
            PlanItem newItem = new PlanItem(item);
            mItems.add(newItem);
        }
    }

    /**
     * Day number 0 marks a cleared day. The items list object itself is kept and only emptied.
     */
    public void clear() {
        mDay = 0;
        mItems.clear();
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int value) {
        mDay = value;
    }

    public List<PlanItem> getItems() {
        return mItems;
    }

    public PlanItem addReferenceItem(Reference reference) {
        PlanItem item = new PlanItem();
        item.setReference(reference);
        mItems.add(item);
        return item;
    }

    public PlanItem addReferenceItem(String reference) {
        PlanItem item = new PlanItem();
        Reference ref = new Reference(reference);
        item.setReference(ref);
        mItems.add(item);
        return item;
    }

    public PlanItem addNotesItem() {
        PlanItem item = new PlanItem();
        item.setItemType(PlanItemType.NOTES);
        mItems.add(item);
        return item;
    }

    public PlanItem addHeadingItem() {
        PlanItem item = new PlanItem();
        item.setItemType(PlanItemType.HEADING);
        mItems.add(item);
        return item;
    }

    /**
     * A day with no items counts as completed, since zero completed items equals zero items.
     */
    public boolean isCompleted() {
        return (getCompletedItemCount() == getItems().size());
    }

    public int getCompletedItemCount() {
        int result = 0;
        for (PlanItem item : getItems()) {
            if (item.isCompleted()) {
                result++;
            }
        }
        return result;
    }

    public int getUncompletedItemCount() {
        return getItems().size() - getCompletedItemCount();
    }

    public PlanItem getNextUncompletedItem() {
        PlanItem result = null;
        for (PlanItem item : getItems()) {
            if (!item.isCompleted()) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Searches forward from planItem, then wraps to the start, skipping completed items and
     * planItem itself. With items A (done), B, C (done), D: from C it returns D, and from D it
     * returns B. Returns null when planItem is not in the list or no other item is uncompleted.
     */
    public PlanItem getNextUncompletedItem(PlanItem planItem) {
        List<PlanItem> items = getItems();
        int index = items.indexOf(planItem);
        PlanItem result = null;
        if (index >= 0) {
            for (int i = index + 1; i < items.size(); i++) {
                PlanItem currentItem = items.get(i);
                if (!currentItem.isCompleted() && currentItem != planItem) {
                    result = currentItem;
                    break;
                }
            }
            if (result == null) {
                for (int i = 0; i < index; i++) {
                    PlanItem currentItem = items.get(i);
                    if (!currentItem.isCompleted() && currentItem != planItem) {
                        result = currentItem;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list, so changing it does not alter the day's items.
     */
    public List<PlanItem> getUncompletedItems() {
        List<PlanItem> items = new ArrayList<>();
        for (PlanItem item : getItems()) {
            if (!item.isCompleted()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Sets every item back to not completed, so afterwards isCompleted is true only for an empty
     * day.
     */
    public void clearCompletedItems() {
        for (PlanItem item : getItems()) {
            item.setCompleted(false);
        }
    }
}
