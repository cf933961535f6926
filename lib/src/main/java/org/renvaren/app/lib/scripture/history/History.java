/*
 * Keeps an ordered list of viewed references, oldest at index 0 and newest at the end, capped at a
 * maximum count by dropping from the front after each add. addItem(Reference) records a visit at
 * the current time. It skips a repeat of the newest reference and replaces the newest entry when
 * that entry was shown only briefly. The other addItem overloads append stored entries without
 * those checks. Dates go to and from text with HistoryItem.DATE_FORMAT in the US locale, and
 * unparsable text gives null. The loaded flag is only stored here for callers to read and set.
 */
package org.renvaren.app.lib.scripture.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class History  extends ArrayList<HistoryItem> {

    private static final int DEFAULT_MAX_ITEMS = 100;
    private int mMaxItems = DEFAULT_MAX_ITEMS;
    private boolean mLoaded = false;
    private static final int MIN_SECONDS_TO_KEEP_HISTORY = 5;

    public void addItem(Reference ref) {
        Date now = new Date();
        HistoryItem latestItem = getLatest();
        boolean toAdd = true;
        if (latestItem != null) {
            boolean isSameRef = ref.equals(latestItem.getReference());
            if (isSameRef) {
                toAdd = false;
            }
            else {
                Date lastHistoryDate = latestItem.getDate();
                if (lastHistoryDate != null) {
                    long timeSinceLastHistory = DateUtils.getDateDifference(lastHistoryDate, now, TimeUnit.SECONDS);
                    // If the gap reported is 3 seconds, which is under 5, the previous entry is
                    // dropped before the new one is appended. At 5 seconds or more, both entries
                    // stay.
                    if (timeSinceLastHistory < MIN_SECONDS_TO_KEEP_HISTORY) {
                        // remove last history item, it was only viewed briefly
                        this.removeLatestItem();
                    }
                }
            }
        }
        if (toAdd) {
            addItem(now, ref);
        }
    }

    public void addItem(Date date, Reference ref) {
        HistoryItem item = new HistoryItem();
        item.setDate(date);
        item.setReference(ref);
        this.add(item);
        // Trimming after every add keeps the size at most getMaxItems(). With the default of 100,
        // adding a 101st item removes index 0, the oldest.
        this.removeOlderItems();
    }

    public void addItem(String id, String dateStr, String refStr) {
        HistoryItem item = new HistoryItem();
        item.setId(id);
        Date date = History.getDateFromString(dateStr);
        item.setDate(date);
        Reference ref = new Reference(refStr);
        item.setReference(ref);
        this.add(item);
        this.removeOlderItems();
    }

    /**
     * Returns null for null, blank or unparsable text instead of throwing. A new formatter is
     * built per call, so no SimpleDateFormat instance, which is not thread-safe, is shared.
     */
    public static Date getDateFromString(String dateStr) {
        Date date = null;
        SimpleDateFormat sdf = History.getDateFormat();
        if (StringUtils.isNotBlank(dateStr)) {
            try {
                date = sdf.parse(dateStr);
            }
            catch (ParseException e) {
                // do nothing
            }
        }
        return date;
    }

    public HistoryItem getLatest() {
        // The newest item is last because every add appends to the end.
        return this.isEmpty() ? null : this.get(this.size() - 1);
    }

    public Date getLatestDate() {
        HistoryItem latest = getLatest();
        return (latest != null) ? latest.getDate() : null;
    }

    public void removeLatestItem() {
        if (!this.isEmpty()) {
            this.remove(this.size() - 1);
        }
    }

    private void removeOlderItems() {
        // With a maximum of zero, every item is removed.
        while (this.size() > getMaxItems()) {
            this.remove(0);
        }
    }

    public int getMaxItems() {
        return mMaxItems;
    }

    /**
     * The new limit takes effect only on the next add; items already over the limit stay until
     * then.
     */
    public void setMaxItems(int value) {
        mMaxItems = value;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat(HistoryItem.DATE_FORMAT, Locale.US);
    }
}
