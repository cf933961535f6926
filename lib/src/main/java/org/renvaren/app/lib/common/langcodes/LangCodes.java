/*
 * Keeps a list of language entries and answers lookups by code or by name. The lookups are linear
 * scans in list order, so when two entries match, the earlier one wins. LangCodesParser fills the
 * list, and sortByLanguageName reorders it in place.
 */
package org.renvaren.app.lib.common.langcodes;

import java.util.ArrayList;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LangCodes extends ArrayList<LangCodeInfo> {
    public LangCodes() {
        super();
    }

    public void addLangCode(String langCode3, String langCode2, String langName) {
        LangCodeInfo code = new LangCodeInfo(langCode3, langCode2, langName);
        this.add(code);
    }

    /**
     * Tries three passes and stops at the first that yields a non-blank name. For example,
     * "eng-US" matches the three-letter code "eng" in the first pass, while "en-GB" fails the
     * first pass on "en-" and then matches the two-letter code "en" in the second. The last pass
     * compares the whole input against both codes. Null input or no match returns an empty string,
     * never null.
     */
    public String getLangNameFromCode(String langCode) {
        String found = "";
        if (langCode != null) {
            if (langCode.length() >= 3) {
                // try to find match on first 3 letters
                String code3 = langCode.substring(0, 3);
                for (LangCodeInfo lang : this) {
                    if (lang.getLangCode().equalsIgnoreCase(code3)) {
                        found = lang.getLangName();
                        break;
                    }
                }
            }
            // This pass runs only when the three-letter pass found nothing, or found an entry
            // whose name is blank.
            if (StringUtils.isBlank(found) && langCode.length() >= 2) {
                String code2 = langCode.substring(0, 2);
                for (LangCodeInfo lang : this) {
                    if (lang.getLangCode2Letter().equalsIgnoreCase(code2)) {
                        found = lang.getLangName();
                        break;
                    }
                }
            }
            // This pass is the only one that can match inputs shorter than two characters, by
            // comparing the full string.
            if (StringUtils.isBlank(found)) {
                for (LangCodeInfo lang : this) {
                    if (lang.getLangCode().equalsIgnoreCase(langCode) ||
                        lang.getLangCode2Letter().equalsIgnoreCase(langCode)) {
                        found = lang.getLangName();
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the first entry whose name equals the given one, ignoring case. It returns null when
     * nothing matches, including for a null name, since equalsIgnoreCase(null) is false.
     */
    public LangCodeInfo getLangCodeInfoFromName(String langName) {
        LangCodeInfo found = null;
        for (LangCodeInfo lang : this) {
            if (lang.getLangName().equalsIgnoreCase(langName)) {
                found = lang;
                break;
            }
        }
        return found;
    }

    /**
     * True when an entry has this code as its three-letter or two-letter code, ignoring case.
     */
    public boolean hasLanguageCode(String langCode) {
        if (StringUtils.isNotBlank(langCode)) {
            for (LangCodeInfo lang : this) {
                if (langCode.equalsIgnoreCase(lang.getLangCode()) ||
                        (lang.hasLangCode2Letter() && langCode.equalsIgnoreCase(lang.getLangCode2Letter()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasLanguageCode2Letter(String langCode2) {
        boolean found = false;
        // Input that is not exactly two characters returns false without scanning the list.
        if (langCode2 != null && langCode2.length() == 2) {
            for (LangCodeInfo lang : this) {
                if (lang.hasLangCode2Letter() && lang.getLangCode2Letter().equalsIgnoreCase(langCode2)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Sorts by language name, ignoring case.
     */
    public void sortByLanguageName() {
        sort((lang1, lang2) -> StringUtils.nullToEmpty(lang1.getLangName())
                .compareToIgnoreCase(StringUtils.nullToEmpty(lang2.getLangName())));
    }
}
