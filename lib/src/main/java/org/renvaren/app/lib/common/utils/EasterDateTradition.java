/*
 * Names the Easter-date conventions (Western, Orthodox or none) and turns one of them plus a year
 * into a YearMonthDay, using a built-in table. fromString maps stored text back to a constant
 * through a map filled once in the static block. getDateForYear picks the table column for the
 * tradition and parses its "MM-DD" string.
 */
package org.renvaren.app.lib.common.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum EasterDateTradition {
    WESTERN("western"),
    ORTHODOX("orthodox"),
    NONE("none");

    private String mText;

    EasterDateTradition(String text){
        this.mText = text;
    }

    public String getText() {
        return this.mText;
    }
    /**
     * Keyed by each constant's exact text and filled once, when the enum class initialises.
     */
    private static final Map<String, EasterDateTradition> mLookup = new HashMap<String, EasterDateTradition>();

    static {
        for (EasterDateTradition t : EnumSet.allOf(EasterDateTradition.class))
            mLookup.put(t.getText(), t);
    }

    /**
     * Case-sensitive and never returns null: null, "Western" and any unknown text all fall back to
     * NONE.
     */
    public static EasterDateTradition fromString(String text) {
        EasterDateTradition result = null;
        if (text != null) {
            result = mLookup.get(text);
        }
        if (result == null) {
            result = EasterDateTradition.NONE;
        }
        return result;
    }

    /**
     * Rows are {year, Western date, Orthodox date}, with dates as "MM-DD", and they cover only
     * 2019 through 2040. Where both traditions fall on the same day the two columns are equal, as
     * in 2025.
     */
    private static final String[][] EASTER_BY_YEAR = new String[][] {
            new String[]{"2019", "04-21", "04-28"},
            new String[]{"2020", "04-12", "04-19"},
            new String[]{"2021", "04-04", "05-02"},
            new String[]{"2022", "04-17", "04-24"},
            new String[]{"2023", "04-09", "04-16"},
            new String[]{"2024", "03-31", "05-05"},
            new String[]{"2025", "04-20", "04-20"},
            new String[]{"2026", "04-05", "04-12"},
            new String[]{"2027", "03-28", "05-02"},
            new String[]{"2028", "04-16", "04-16"},
            new String[]{"2029", "04-01", "04-08"},
            new String[]{"2030", "04-21", "04-28"},
            new String[]{"2031", "04-13", "04-13"},
            new String[]{"2032", "03-28", "05-02"},
            new String[]{"2033", "04-17", "04-24"},
            new String[]{"2034", "04-09", "04-09"},
            new String[]{"2035", "03-25", "04-29"},
            new String[]{"2036", "04-13", "04-20"},
            new String[]{"2037", "04-05", "04-05"},
            new String[]{"2038", "04-25", "04-25"},
            new String[]{"2039", "04-10", "04-17"},
            new String[]{"2040", "04-01", "05-06"}
    };

    /**
     * For a year outside the table, or for the NONE tradition, month and day stay at 0, so 2018
     * gives YearMonthDay(2018, 0, 0). A month of 0 therefore marks that no date was found.
     */
    public static YearMonthDay getDateForYear(EasterDateTradition date, int year) {
        int month = 0;
        int day = 0;

        if (date != NONE) {
            String yearStr = Integer.toString(year);
            for (String[] easterYear: EASTER_BY_YEAR) {
                if (yearStr.equalsIgnoreCase(easterYear[0])) {
                    String easterDate;
                    // Any tradition other than WESTERN reads the third column, so for 2024
                    // ORTHODOX gives "05-05" while WESTERN gives "03-31".
                    if (date == EasterDateTradition.WESTERN) {
                        easterDate = easterYear[1];
                    } else {
                        easterDate = easterYear[2];
                    }
                    Pattern pattern = Pattern.compile("(\\d\\d)-(\\d\\d)");
                    Matcher m = pattern.matcher(easterDate);
                    // Group 1 is the month and group 2 the day, each passed through
                    // StringUtils.getIntFromString, so "03-31" becomes month 3, day 31.
                    if (m.find()) {
                        month = StringUtils.getIntFromString(m.group(1));
                        day = StringUtils.getIntFromString(m.group(2));
                    }
                }
            }
        }

        return new YearMonthDay(year, month, day);
    }
}
