/*
 * Holds an expiry rule together with a message, a stop-on-expiry flag and two filenames, and
 * decides whether the rule has been passed. The rule is none, a day limit counted from a
 * caller-supplied start date, or a fixed date. The setters only store values, and hasExpired reads
 * the type to choose which field matters. The day count is used only for TIME_LIMIT_DAYS and the
 * date only for EXPIRY_DATE, so the other field may be left unset.
 */
package org.renvaren.app.lib.common.config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Expiry {
    private ExpiryType mExpiryType;
    private int mNumDays;
    private Calendar mExpiryDate;
    private boolean mDisableOnExpiry;
    private String mMessage;
    private String mFilename;
    private String mObfFilename;

    /**
     * With these defaults, setting only the type to TIME_LIMIT_DAYS gives a 30-day limit that
     * stops on expiry.
     */
    public Expiry() {
        mExpiryType = ExpiryType.NONE;
        mNumDays = 30;
        mDisableOnExpiry = true;
        mMessage = "";
    }

    public ExpiryType getExpiryType() { return mExpiryType; }
    public void setExpiryType(ExpiryType expiryType) { mExpiryType = expiryType; }

    public int getNumDays() { return mNumDays; }
    public void setNumDays(int numDays) { mNumDays = numDays; }

    public Calendar getDate() { return mExpiryDate; }

    public String getDateAsYYYYMMDDString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // An unset date yields an empty string rather than null.
        String expiryDate = mExpiryDate != null ? sdf.format(mExpiryDate.getTime()) : "";
        return expiryDate;
    }

    public void setDate(Calendar date) { mExpiryDate = date; }

    public boolean hasExpired(Calendar startDate, Calendar todayDate) {
        boolean expired = false;

        switch (mExpiryType) {
            case TIME_LIMIT_DAYS:
                // The comparison is strictly greater, so with a limit of 30, 30 days after the
                // start is still valid and 31 days is expired.
                expired = (Expiry.daysBetween(startDate, todayDate) > mNumDays);
                break;

            case EXPIRY_DATE:
                // The date must have been set for this type. Calendar.after compares full
                // instants, so the rule counts as expired once todayDate is past the stored
                // instant, including later on the same day.
                expired = todayDate.after(mExpiryDate);
                break;

            default:
                break;
        }

        return expired;
    }

    public static long daysBetween(Calendar startDate, Calendar endDate) {
        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0;
        // Steps forward one day at a time, so partial days round up. A start at 10:00 on day 1 and
        // an end at 09:00 on day 3 gives 2, and an end at or before the start gives 0. The loop
        // runs once per day in the span.
        while (date.before(endDate)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public boolean canExpire() { return mExpiryType != ExpiryType.NONE; }

    public boolean isStopOnExpiry() {
        return mDisableOnExpiry;
    }

    public void setStopOnExpiry(boolean value) { mDisableOnExpiry = value;}

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) { mMessage = (message != null ? message : ""); }

    public String getFilename() {
        return mFilename;
    }

    public String getFilename(boolean obfuscated) {
        return (obfuscated ? mObfFilename : mFilename);
    }

    public void setFilename(String filename) { mFilename = filename; }

    public void setFilename(String filename, boolean obfuscated) {
        if (obfuscated)
            mObfFilename = filename;
        else
            mFilename = filename;
    }
}
