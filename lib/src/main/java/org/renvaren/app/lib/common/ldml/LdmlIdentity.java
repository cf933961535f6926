/*
 * Holds the language, script, territory and variant parts of an LDML identity and joins them into
 * a locale identifier.
 */
package org.renvaren.app.lib.common.ldml;

import org.renvaren.app.lib.common.utils.StringUtils;

public class LdmlIdentity {
    private String mLanguage;
    private String mScript;
    private String mTerritory;
    private String Variant;

    /**
     * Appends each non-blank part in a fixed order, language, script, territory, variant, with a
     * hyphen before every part after the language. For example, language "en", no script,
     * territory "US" and variant "POSIX" give "en-US-POSIX". If every part is blank, the result is
     * an empty string.
     */
    public String getLocaleIdentifier() {
        String langID = "";
        if (StringUtils.isNotBlank(mLanguage)) {
            langID = mLanguage;
        }
        if (StringUtils.isNotBlank(mScript)) {
            langID += "-" + mScript;
        }
        if (StringUtils.isNotBlank(mTerritory)) {
            langID += "-" + mTerritory;
        }
        if (StringUtils.isNotBlank(Variant)) {
            langID += "-" + Variant;
        }
        return langID;
    }

    public String getLanguage() { return mLanguage; }
    public void setLanguage(String language) { mLanguage = language; }
    public String getScript() { return mScript; }
    public void setScript(String script) { mScript = script; }
    public String getTerritory() { return mTerritory; }
    public void setTerritory(String territory) { mTerritory = territory; }
    public String getVariant() { return Variant; }
    public void setVariant(String variant) { Variant = variant; }
}
