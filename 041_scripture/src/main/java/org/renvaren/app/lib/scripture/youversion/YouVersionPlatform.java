/*
 * Holds fixed lookup data for a scripture platform integration, plus static helpers that read it.
 * The lookup methods scan LICENSE_INFO row by row for a matching license ID. They return either
 * the license's Bible list text or whether its Bibles may be downloaded in the builder. Language
 * display names come from a map keyed by language code: the requested code is tried first, then a
 * UI language code, then English, and the chosen name then passes through a small override table.
 * Every member is static, and nothing in the class changes after it loads.
 */
package org.renvaren.app.lib.scripture.youversion;

import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class YouVersionPlatform
{
    public static final String YOUVERSION_PLATFORM_API = "https://api.youversion.com/v1/";
    public static final String YOUVERSION_PLATFORM_WEBSITE = "https://platform.youversion.com";
    public static final String YOUVERSION_PLATFORM_APPS_WEBSITE = "https://platform.youversion.com/platform/apps";
    public static final String YOUVERSION_PLATFORM_LICENSING_WEBSITE = "https://platform.youversion.com/platform/licenses";
    public static final String YOUVERSION_PLATFORM_CATALOGUE_WEBSITE = "https://platform.youversion.com/bibles";

    /**
     * License IDs stored in column 0 of LICENSE_INFO; the values are not contiguous, so lookups
     * match on the ID rather than using it as an array index.
     */
    public static final int LICENSE_BIBLICA = 2;
    public static final int LICENSE_LOCKMAN = 3;
    public static final int LICENSE_BROADSHEET = 4;
    public static final int LICENSE_MISSION_ASSIST = 5;
    public static final int LICENSE_SIL = 6;
    public static final int LICENSE_WYCLIFFE = 7;
    public static final int LICENSE_BIBLION = 38;
    public static final int LICENSE_HAWAII_PIDGIN = 39;

    /**
     * Each row is {Integer ID, String name, String Bible list text, Boolean builder-download
     * flag}; the lookup methods cast columns 0, 2 and 3 to those types, so a row with another type
     * in those positions throws ClassCastException at lookup time.
     */
    public static final Object[][] LICENSE_INFO = {
            // ID, Name, Bibles, Downloadable in builder?
            {LICENSE_BIBLICA, "Biblica", "CCB, APD, BDS, HD, EIV, SCB and more", false },
            {LICENSE_LOCKMAN, "Lockman", "LBLA, NASB1995, NBLA, AMP, NASB2020", false },
            {LICENSE_BROADSHEET, "Broadsheet", "TPT", true },
            {LICENSE_MISSION_ASSIST, "Mission Assist", "EASY", true },
            {LICENSE_SIL, "SIL", "aix, fag, mxm, bxh, lbv, ggaNTP and more", true },
            {LICENSE_WYCLIFFE, "Wycliffe", "acr, acuNT, cakSMJ, cle, cpa, nhe and more", true },
            {LICENSE_BIBLION, "Biblion", "B21", true },
            {LICENSE_HAWAII_PIDGIN, "Hawaii Pidgin", "HPB", true },
    };
    public static final int[] OMITTED_BIBLE_IDS = new int[]
            {
                    1849,
            };

    /**
     * Pairs of {name as supplied, replacement}; matching ignores case and only the first matching
     * row applies.
     */
    private static final String[][] ENGLISH_LANGUAGE_NAME_OVERRIDES = {
            {"Chinese (Simplified, China)", "Chinese (China)"},
            {"Dyula", "Jula (Dyula)"},
            {"Estonian, Standard", "Estonian"},
            {"Mamara Senoufo", "Minyanka"},
    };

    /**
     * Applied by getLocalizedLanguageName to whichever display name it picked, including an
     * English fallback name.
     */
    private static final String[][] LOCALIZED_LANGUAGE_NAME_OVERRIDES = {
            // Language name, name to use instead
            {"Dyula", "Dioula"},
            {"Español (América Latina)", "Español"},
            {"Mamara Senoufo", "Mamara (Minianka)"},
            {"Supyire Senoufo", "Sénoufo, Supyire"},
    };

    /**
     * Kept only in encrypted form and handed out unchanged by the three getters at the end of the
     * class.
     */
    private static final String ADMIN_APP_KEY_ENCRYPTED = "lodOE1pt3UHCa7dUq+7sub0IlE/2F77Ce4rXHfXA2nSJ6+qWepWZrszAoRzVP9dewN0isGJnx/F=";
    private static final String ADMIN_DEVELOPER_ID_ENCRYPTED = "5xMTcmSYLSrYPlxgXG4uMr7LYzlYjCn89x8ORHqkq8vPA0NjeSHvVA==";
    private static final String ADMIN_CLIENT_SECRET_ENCRYPTED = "ow+rrLqyDRvC358NSe4MN0CA2pr24f6/Cv3zdi/ql0rISu1xIoSIIQshnmK38WvuwHuxW6CY84Y1ExkefAmCELM4rvJvSLf7";

    public static final String LOG_PLATFORM = "AB-Platform";


    /**
     * Returns column 2 of the first row whose ID equals licenseId, or an empty string when no row
     * matches; e.g. 4 matches the third row and returns its Bible list text, while 1 matches
     * nothing.
     */
    public static String getLicenseBiblesTitle(int licenseId)
    {
        String result = "";
        for (Object[] obj : LICENSE_INFO)
        {
            int thisLicenseId = (int)obj[0];
            if (thisLicenseId == licenseId)
            {
                result = (String) obj[2];
                break;
            }
        }

        return result;
    }

    public static boolean canDownloadBibleInBuilder(int licenseId)
    {
        boolean result = false;  // default to false in case we call the method with a licenseId that isn't in our LICENSE_INFO table

        // ID 0 is not in the table, yet it is treated as downloadable and returns before the scan.
        if (licenseId == 0)
            return true;

        for (Object[] obj : LICENSE_INFO)
        {
            int thisLicenseId = (int)obj[0];
            if (thisLicenseId == licenseId)
            {
                // An unknown ID keeps the false default; e.g. 2 finds a row flagged false, 6 finds
                // a row flagged true, and 1 matches no row and stays false.
                result = (boolean)obj[3];
                break;
            }
        }

        return result;
    }

    /**
     * Same as the three-argument form with no UI language, so the fallback goes straight from
     * langCode to English.
     */
    public static String getLocalizedLanguageName(Map<String, String> displayNames, String langCode)
    {
        return getLocalizedLanguageName(displayNames, langCode, null);
    }

    /**
     * Takes the first non-blank value among displayNames[langCode], displayNames[uiLanguageCode]
     * and displayNames["en"], then applies the localized override to it. If the map is null or
     * holds no non-blank match, it returns langCode itself, or an empty string when langCode is
     * also blank. E.g. with a map of {en: "Dyula"} and langCode "dyu", the first two lookups miss,
     * English gives "Dyula", and the override turns it into "Dioula".
     */
    public static String getLocalizedLanguageName(Map<String, String> displayNames, String langCode, String uiLanguageCode)
    {
        String result = "";
        if (displayNames != null)
        {
            result = getDisplayNameForCode(displayNames, langCode);

            if (StringUtils.isBlank(result))
                result = getDisplayNameForCode(displayNames, uiLanguageCode);

            if (StringUtils.isBlank(result))
                result = getDisplayNameForCode(displayNames, "en");

            if (StringUtils.isNotBlank(result))
                result = getLocalizedLanguageNameOverride(result);
        }

        // Runs outside the map block as well, so a null map still yields the raw code.
        if (StringUtils.isBlank(result) && StringUtils.isNotBlank(langCode))
            result = langCode;

        return result;
    }

    /**
     * A blank code or a code absent from the map gives an empty string without reading the map's
     * values.
     */
    private static String getDisplayNameForCode(Map<String, String> displayNames, String code)
    {
        String result = "";
        if (StringUtils.isNotBlank(code) && displayNames.containsKey(code))
            result = StringUtils.nullToEmpty(displayNames.get(code));

        return result;
    }

    /**
     * Unlike getLocalizedLanguageName, this ignores langCode and reads only the English entry,
     * returning an empty string when the map is null or has no "en" key; the English override
     * table is applied to the result.
     */
    public static String getEnglishLanguageName(Map<String, String> displayNames, String langCode)
    {
        String result = "";
        if (displayNames != null)
        {
            if (displayNames.containsKey("en"))
            {
                result = StringUtils.nullToEmpty(displayNames.get("en"));
                result = getEnglishLanguageNameOverride(result);
            }
        }

        return result;
    }

    /**
     * Compares case-insensitively against column 0; the first match returns its column 1
     * replacement, otherwise the input comes back unchanged. languageName must not be null,
     * because the comparison calls a method on it.
     */
    public static String getEnglishLanguageNameOverride(String languageName)
    {
        String result = languageName;
        for (String[] aOverride : ENGLISH_LANGUAGE_NAME_OVERRIDES)
        {
            if (result.equalsIgnoreCase(aOverride[0]))
            {
                result = aOverride[1];
                break;
            }
        }

        return result;
    }

    /**
     * Same matching as the English override but against the localized table; e.g. "español
     * (américa latina)" matches despite its casing and becomes "Español".
     */
    public static String getLocalizedLanguageNameOverride(String languageName)
    {
        String result = languageName;
        for (String[] aOverride : LOCALIZED_LANGUAGE_NAME_OVERRIDES)
        {
            if (result.equalsIgnoreCase(aOverride[0]))
            {
                result = aOverride[1];
                break;
            }
        }

        return result;
    }

    /**
     * Returns the stored value as is; no decryption happens here.
     */
    public static String getEncryptedAdminAppKey()
    {
        return ADMIN_APP_KEY_ENCRYPTED;
    }

    public static String getEncryptedAdminDeveloperId()
    {
        return ADMIN_DEVELOPER_ID_ENCRYPTED;
    }

    public static String getEncryptedAdminClientSecret()
    {
        return ADMIN_CLIENT_SECRET_ENCRYPTED;
    }
}
