/*
 * Maps Google Play language codes to readable labels and back, using one fixed table of code/label
 * pairs. Each lookup scans the table in order and stops at the first case-insensitive match. A
 * miss returns null rather than throwing. getShortDisplayNameFromCode builds on
 * getDisplayNameFromCode and strips the code suffix from the label it finds.
 */
package org.renvaren.app.lib.common.utils;

public class GooglePlayLanguages {
    /**
     * Each row is {code, label}, and every label ends with " - " followed by its own code. That
     * keeps labels distinct even where the language name repeats, as with the four Persian rows.
     * This suffix is what getShortDisplayNameFromCode removes and what getCodeFromDisplayName has
     * to match.
     */
    public static final String[][] LANGUAGES = new String[][]{
            // Code, Display name
            {"af", "Afrikaans - af"},
            {"sq", "Albanian - sq"},
            {"am", "Amharic - am"},
            {"ar", "Arabic - ar"},
            {"hy-AM", "Armenian - hy-AM"},
            {"az-AZ", "Azerbaijani - az-AZ"},
            {"bn-BD", "Bangla - bn-BD"},
            {"eu-ES", "Basque - eu-ES"},
            {"be", "Belarusian - be"},
            {"bg", "Bulgarian - bg"},
            {"my-MM", "Burmese - my-MM"},
            {"ca", "Catalan - ca"},
            {"zh-HK", "Chinese (Hong Kong) - zh-HK"},
            {"zh-CN", "Chinese (Simplified) - zh-CN"},
            {"zh-TW", "Chinese (Traditional) - zh-TW"},
            {"hr", "Croatian - hr"},
            {"cs-CZ", "Czech - cs-CZ"},
            {"da-DK", "Danish - da-DK"},
            {"nl-NL", "Dutch - nl-NL"},
            {"en-IN", "English - en-IN"},
            {"en-SG", "English - en-SG"},
            {"en-ZA", "English - en-ZA"},
            {"en-AU", "English (Australia) - en-AU"},
            {"en-CA", "English (Canada) - en-CA"},
            {"en-GB", "English (United Kingdom) - en-GB"},
            {"en-US", "English (United States) - en-US"},
            {"et", "Estonian - et"},
            {"fil", "Filipino - fil"},
            {"fi-FI", "Finnish - fi-FI"},
            {"fr-CA", "French (Canada) - fr-CA"},
            {"fr-FR", "French (France) - fr-FR"},
            {"gl-ES", "Galician - gl-ES"},
            {"ka-GE", "Georgian - ka-GE"},
            {"de-DE", "German - de-DE"},
            {"el-GR", "Greek - el-GR"},
            {"gu", "Gujarati - gu"},
            {"iw-IL", "Hebrew - iw-IL"},
            {"hi-IN", "Hindi - hi-IN"},
            {"hu-HU", "Hungarian - hu-HU"},
            {"is-IS", "Icelandic - is-IS"},
            {"id", "Indonesian - id"},
            {"it-IT", "Italian - it-IT"},
            {"ja-JP", "Japanese - ja-JP"},
            {"kn-IN", "Kannada - kn-IN"},
            {"kk", "Kazakh - kk"},
            {"km-KH", "Khmer - km-KH"},
            {"ko-KR", "Korean - ko-KR"},
            {"ky-KG", "Kyrgyz - ky-KG"},
            {"lo-LA", "Lao - lo-LA"},
            {"lv", "Latvian - lv"},
            {"lt", "Lithuanian - lt"},
            {"mk-MK", "Macedonian - mk-MK"},
            {"ms", "Malay - ms"},
            {"ml-IN", "Malayalam - ml-IN"},
            {"mr-IN", "Marathi - mr-IN"},
            {"mn-MN", "Mongolian - mn-MN"},
            {"ne-NP", "Nepali - ne-NP"},
            {"no-NO", "Norwegian - no-NO"},
            {"fa", "Persian - fa"},
            {"fa-AE", "Persian - fa-AE"},
            {"fa-AF", "Persian - fa-AF"},
            {"fa-IR", "Persian - fa-IR"},
            {"pl-PL", "Polish - pl-PL"},
            {"pt-BR", "Portuguese (Brazil) - pt-BR"},
            {"pt-PT", "Portuguese (Portugal) - pt-PT"},
            {"pa", "Punjabi - pa"},
            {"ro", "Romanian - ro"},
            {"rm", "Romansh - rm"},
            {"ru-RU", "Russian - ru-RU"},
            {"sr", "Serbian - sr"},
            {"si-LK", "Sinhala - si-LK"},
            {"sk", "Slovak - sk"},
            {"sl", "Slovenian - sl"},
            {"es-419", "Spanish (Latin America) - es-419"},
            {"es-ES", "Spanish (Spain) - es-ES"},
            {"es-US", "Spanish (United States) - es-US"},
            {"sw", "Swahili - sw"},
            {"sv-SE", "Swedish - sv-SE"},
            {"ta-IN", "Tamil - ta-IN"},
            {"te-IN", "Telugu - te-IN"},
            {"th", "Thai - th"},
            {"tr-TR", "Turkish - tr-TR"},
            {"uk", "Ukrainian - uk"},
            {"ur", "Urdu - ur"},
            {"vi", "Vietnamese - vi"},
            {"zu", "Zulu - zu"}
    };

    /**
     * Compares against the code column, ignoring case: "EN-us" returns "English (United States) -
     * en-US", and an unlisted code returns null. A null code throws NullPointerException at the
     * equalsIgnoreCase call.
     */
    public static String getDisplayNameFromCode(String code) {
        String result = null;
        for (String[] language : LANGUAGES) {
            if (code.equalsIgnoreCase(language[0])) {
                result = language[1];
                break;
            }
        }
        return result;
    }

    public static String getShortDisplayNameFromCode(String code) {
        String result = GooglePlayLanguages.getDisplayNameFromCode(code);
        if (result != null) {
            // Trace for "en-US": removing the code from "English (United States) - en-US" leaves
            // "English (United States) - ", removing every hyphen leaves a trailing space, and
            // trim gives "English (United States)". The code removal is case-sensitive, so for the
            // input "EN-US" the label keeps "en-US", and the hyphen step turns it into "enUS".
            result = result.replace(code, "");
            result = result.replace("-", "");
            result = result.trim();
        }
        return result;
    }

    /**
     * Matches the whole label, including its code suffix, ignoring case: "Afrikaans - af" returns
     * "af", but the short form "Afrikaans" returns null.
     */
    public static String getCodeFromDisplayName(String displayName) {
        String result = null;
        for (String[] language : LANGUAGES) {
            if (displayName.equalsIgnoreCase(language[1])) {
                result = language[0];
                break;
            }
        }
        return result;
    }
}
