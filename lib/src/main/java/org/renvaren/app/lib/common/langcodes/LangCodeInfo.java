/*
 * Holds one language entry: a three-letter code, an optional two-letter code and a display name,
 * each replaceable through its setter after construction.
 */
package org.renvaren.app.lib.common.langcodes;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LangCodeInfo {
    private String mLangCode3Letter;
    private String mLangCode2Letter;
    private String mLangName;

    public LangCodeInfo(String langCode3, String langCode2, String langName) {
        mLangCode3Letter = langCode3;
        mLangCode2Letter = langCode2;
        mLangName = langName;
    }

    public String getLangCode() { return mLangCode3Letter; }
    public void setLangCode(String langCode) { mLangCode3Letter = langCode; }
    public String getLangCode2Letter() { return mLangCode2Letter; }
    /**
     * True only for a non-blank value of exactly two characters, so null, empty, whitespace-only
     * or longer values count as having no two-letter code.
     */
    public boolean hasLangCode2Letter() { return StringUtils.isNotBlank(mLangCode2Letter) && mLangCode2Letter.length() == 2; }
    public void setLangCode2Letter(String langCode) { mLangCode2Letter = langCode; }
    public String getLangName() { return mLangName; }
    public void setLangName(String langName) { mLangName = langName; }
}
