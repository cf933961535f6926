package org.renvaren.app.lib.common.utils;

import java.time.LocalDate;

/**
 * A calendar date as year, month (1-12) and day. A year of 0 means the date recurs every year.
 */
public class YearMonthDay {

    private final int mYear;
    private final int mMonth;
    private final int mDay;

    public YearMonthDay(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public static YearMonthDay today() {
        LocalDate date = LocalDate.now();
        return new YearMonthDay(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    public int getYear() {
        return mYear;
    }

    public boolean hasYear() {
        return mYear != 0;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public YearMonthDay addDays(int days) {
        // LocalDate.of throws DateTimeException for an impossible date such as month 13 or
        // February 30.
        LocalDate date = LocalDate.of(mYear, mMonth, mDay).plusDays(days);
        return new YearMonthDay(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    public YearMonthDay minusDays(int days) {
        return addDays(-days);
    }

    @Override
    public String toString() {
        // The year is not padded, so (2024, 3, 5) gives "2024-03-05" and a recurring (0, 3, 5)
        // gives "0-03-05".
        return mYear + "-" + StringUtils.padWithInitialZeros(mMonth, 2) + "-" + StringUtils.padWithInitialZeros(mDay, 2);
    }
}
