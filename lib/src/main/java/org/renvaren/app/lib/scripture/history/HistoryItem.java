/*
 * Holds one history entry: an optional id, the viewed Reference and the time it was viewed, any of
 * which may be null. The has methods test for presence, and hasId also treats a blank id as
 * absent. DATE_FORMAT is the pattern History.getDateFormat uses to parse and write dates.
 */
package org.renvaren.app.lib.scripture.history;

import java.util.Date;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;

public class HistoryItem  {
    private String mId;
    private Reference mReference;
    private Date mDate;
    /**
     * Uses a 24-hour clock with whole seconds, so milliseconds are lost when a date is written and
     * read back.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return StringUtils.isNotBlank(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public Reference getReference() {
        return mReference;
    }

    public boolean hasReference() {
        return mReference != null;
    }

    public void setReference(Reference reference) {
        mReference = reference;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public boolean hasDate() {
        return mDate != null;
    }
}
