/*
 * Maps Android API levels to release version labels. API_NAMES is a table of string rows searched
 * by getAndroidVersionFromApi. That method parses each row's first column with
 * StringUtils.getIntFromString and returns the second column of the first row whose level equals
 * the argument. The int constants name the same levels for comparisons in calling code and are not
 * read by the lookup.
 */
package org.renvaren.app.lib.common.utils;

public class AndroidVersions {
    /**
     * Each row is {API level as decimal text, version label, code name}. Rows run in ascending
     * level from 1 to 37. Labels may be ranges such as "2.2-2.2.3" or a letter such as "L", and
     * the code name is empty from level 29 on.
     */
    public static final String[][] API_NAMES = {
            {"1", "1.0", "Apple Pie"},
            {"2", "1.1", "Banana Bread"},
            {"3", "1.5", "Cupcake"},
            {"4", "1.6", "Donut"},
            {"5", "2.0", "Eclair"},
            {"6", "2.0.1", "Eclair"},
            {"7", "2.1", "Eclair"},
            {"8", "2.2-2.2.3", "Froyo"},
            {"9", "2.3-2.3.2", "Gingerbread"},
            {"10", "2.3.3-2.3.7", "Gingerbread"},
            {"11", "3.0", "Honeycomb"},
            {"12", "3.1", "Honeycomb"},
            {"13", "3.2", "Honeycomb"},
            {"14", "4.0-4.0.2", "Ice Cream Sandwich"},
            {"15", "4.0.3-4.0.4", "Ice Cream Sandwich"},
            {"16", "4.1", "Jelly Bean"},
            {"17", "4.2", "Jelly Bean"},
            {"18", "4.3", "Jelly Bean"},
            {"19", "4.4", "KitKat"},
            {"20", "L", "Developer Preview"},
            {"21", "5.0", "Lollipop"},
            {"22", "5.1", "Lollipop"},
            {"23", "6.0", "Marshmallow"},
            {"24", "7.0", "Nougat"},
            {"25", "7.1", "Nougat"},
            {"26", "8.0", "Oreo"},
            {"27", "8.1", "Oreo"},
            {"28", "9.0", "Pie"},
            {"29", "10", ""},
            {"30", "11", ""},
            {"31", "12", ""},
            {"32", "12L", ""},
            {"33", "13", ""},
            {"34", "14", ""},
            {"35", "15", ""},
            {"36", "16", ""},
            {"37", "17", ""}
    };
    public static final int GINGERBREAD = 9;
    public static final int GINGERBREAD_MR1 = 10;
    public static final int HONEYCOMB = 11;
    public static final int HONEYCOMB_MR1 = 12;
    public static final int HONEYCOMB_MR2 = 13;
    public static final int ICE_CREAM_SANDWICH = 14;
    public static final int ICE_CREAM_SANDWICH_MR1 = 15;
    public static final int JELLY_BEAN = 16;
    public static final int JELLY_BEAN_MR1 = 17;
    public static final int JELLY_BEAN_MR2 = 18;
    public static final int KITKAT = 19;
    public static final int LOLLIPOP = 21;
    public static final int LOLLIPOP_MR1 = 22;
    public static final int MARSHMALLOW = 23;
    public static final int NOUGAT = 24;
    public static final int NOUGAT_MR1 = 25;
    public static final int OREO = 26;
    public static final int OREO_MR1 = 27;
    public static final int PIE = 28;
    public static final int ANDROID_10 = 29;
    public static final int ANDROID_11 = 30;
    public static final int ANDROID_12 = 31;
    public static final int ANDROID_12L = 32;
    public static final int ANDROID_13 = 33;
    public static final int ANDROID_14 = 34;
    public static final int ANDROID_15 = 35;
    public static final int ANDROID_16 = 36;
    public static final int ANDROID_17 = 37;
    /**
     * Points at ANDROID_15 (35), so it is lower than ANDROID_16 and ANDROID_17 even though the
     * table has rows for 36 and 37.
     */
    public static final int LATEST_VERSION = ANDROID_15;

    /**
     * Scans the table in order: 25 returns "7.1" and 8 returns "2.2-2.2.3". A level such as 0 or
     * 38 matches no row and returns null, so callers must handle null.
     */
    public static String getAndroidVersionFromApi(int api)
    {
        String result = null;
        for (String[] androidVersion : API_NAMES) {
            int apiVersion = StringUtils.getIntFromString(androidVersion[0]);
            if (apiVersion == api)
            {
                result = androidVersion[1];
                break;
            }
        }
        return result;
    }
}
