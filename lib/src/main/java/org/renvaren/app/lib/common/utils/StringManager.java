/*
 * Serves translated strings from a single shared TranslationMappings, held by the enum's only
 * constant. setMappings must be called first: until then getString returns "", getLanguage returns
 * "" and setLanguage does nothing. getString resolves a string through a chain of fallbacks, and
 * the other methods build on it or query the mappings directly.
 */
package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.writingsystem.LanguageTag;

public enum  StringManager {
    INSTANCE;

    private TranslationMappings mMappings;

    public String getString(String id) {
        return getString(id, getLanguage());
    }

    /**
     * Falls back in this order: the exact language, then the primary language when LanguageTag
     * reports a region, then the first translation found, then the id itself. For "pt-BR" with no
     * entry for that tag, the tag's primary language is tried next. Returns "" when the mappings
     * or lang is null or the id is blank.
     */
    public String getString(String id, String lang) {
        String str;
        if (mMappings == null || lang == null || !StringUtils.isNotBlank(id)) {
            str = "";
        } else {
            str = mMappings.getTranslatedString(id, lang);
            if (str == null && lang.contains("-")) {
                // try the primary language without the region
                LanguageTag languageTag = new LanguageTag(lang);
                if (languageTag.hasRegion()) {
                    str = mMappings.getTranslatedString(id, languageTag.getPrimaryLanguage());
                }
            }
            if (str == null) {
                str = mMappings.getFirstTranslatedString(id);
                if (str == null) {
                    str = id;
                }
            }
            // Turns each stored backslash followed by n into a real newline character.
            str = str.replace("\\n", "\n");
        }

        return str;
    }

    /**
     * If String.format throws, for example on a malformed format string, the unformatted string is
     * returned instead.
     */
    public String getStringFormat(String id, Object ... args) {
        try {
            return String.format(getString(id), args);
        } catch (Exception e) {
            return getString(id);
        }
    }

    public List<String> getStrings(String id) {
        List<String> strs = new ArrayList<>();

        Translations translations = mMappings.getTranslations(id);
        for (Translation tr : translations) {
            if (StringUtils.isNotBlank(tr.getText())) {
                strs.add(tr.getText());
            }
        }

        return strs;
    }

    public boolean hasString(String id) {
        boolean result = false;

        if (mMappings != null && StringUtils.isNotBlank(id)) {
            if (mMappings.hasTranslations(id)) {
                result = true;
            }
        }

        return result;
    }

    public boolean hasStringForCurrentLanguage(String id) {
        return hasStringForLanguage(id, getLanguage());
    }

    /**
     * Unlike getString, this applies no region or first-translation fallback, and a blank
     * translation counts as missing.
     */
    public boolean hasStringForLanguage(String id, String lang) {
        boolean result = false;

        if (mMappings != null && StringUtils.isNotBlank(id)) {
            String str = mMappings.getTranslatedString(id, lang);
            if (StringUtils.isNotBlank(str)) {
                result = true;
            }
        }

        return result;
    }

    public TranslationMappings getMappings() {
        return mMappings;
    }

    public void setLanguage(String lang) {
        if (mMappings != null) {
            mMappings.setLanguage(lang);
        }
    }

    public String getLanguage() {
        return mMappings != null ? mMappings.getLanguage() : "";
    }

    public void setMappings(TranslationMappings mappings) {
        mMappings = mappings;
    }
}
