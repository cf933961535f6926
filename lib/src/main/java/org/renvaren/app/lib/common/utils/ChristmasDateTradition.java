/*
 * Selects which calendar date Christmas is observed on. Text keys resolve through a HashMap filled
 * once at class load, giving DEFAULT for null or unknown text. getDateForYear turns a constant
 * plus a year into a YearMonthDay.
 */
package org.renvaren.app.lib.common.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChristmasDateTradition {
    // Christmas Tradition Dates
    // Western: Dec 25
    // Armenian: Jan 6
    // Orthodox : Jan 7
    // Coptic : Jan 7
    DEFAULT("default"), // use western date
    ORTHODOX("orthodox"),  // use orthodox date
    COPTIC("coptic"),  // use coptic date
    ARMENIAN("armenian"),  // use armenian date
    NONE("none");

    private final String mText;
    private static final Map<String, ChristmasDateTradition> mLookup = new HashMap<String, ChristmasDateTradition>();

    static {
        for (ChristmasDateTradition t : EnumSet.allOf(ChristmasDateTradition.class)) {
            mLookup.put(t.getText(), t);
        }
    }

    private ChristmasDateTradition(final String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public static ChristmasDateTradition fromString(String text) {
        ChristmasDateTradition result = (text != null) ? mLookup.get(text) : null;
        return result != null ? result : DEFAULT;
    }

    /**
     * The year passes through unchanged, so for year y ORTHODOX gives (y, 1, 7) while DEFAULT
     * gives (y, 12, 25). NONE matches no case and yields (y, 0, 0), and a null argument throws
     * NullPointerException at the switch.
     */
    public static YearMonthDay getDateForYear(ChristmasDateTradition date, int year) {
        int month = 0;
        int day = 0;
        switch (date) {
            case DEFAULT: // western Christmas
                month = 12;
                day = 25;
                break;
            case ARMENIAN:
                month = 1;
                day = 6;
                break;
            case COPTIC:
            case ORTHODOX:
                month = 1;
                day = 7;
                break;
        }
        return new YearMonthDay(year, month, day);
    }

}
