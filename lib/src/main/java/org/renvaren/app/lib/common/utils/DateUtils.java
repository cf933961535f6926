/*
 * Static helpers for the current time, month lengths, time differences and calendar-day tests,
 * with day tests read through Calendar in the default time zone.
 */
package org.renvaren.app.lib.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers.
 */
public class DateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    /** The current time with its milliseconds dropped. */
    public static Date getCurrentDateToNearestSecond() {
        long now = System.currentTimeMillis();
        // Subtracts the remainder past the last whole second: 1234567 ms gives 1234000.
        return new Date(now - (now % 1000));
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Days in the month (1-12) of the year. */
    public static int getDaysInMonth(int month, int year) {
        // Calendar months start at 0, hence month - 1; getDaysInMonth(2, 2024) gives 29.
        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static Calendar dateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /** The time from date1 to date2 in the given unit (negative if date2 is earlier). */
    public static long getDateDifference(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillis = date2.getTime() - date1.getTime();
        // convert truncates toward zero, so 90 minutes in HOURS gives 1.
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Null counts as no match, so isToday(null) and isYesterday(null) return false.
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1 = dateToCalendar(date1);
        Calendar cal2 = dateToCalendar(date2);
        // Comparing year and day of year in the default time zone makes two times on the same
        // local date match whatever their hours.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar rolls over the year, so on 1 January this gives 31 December of the year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }
}
