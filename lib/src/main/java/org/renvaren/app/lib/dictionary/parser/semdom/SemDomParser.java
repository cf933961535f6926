/*
 * Parses semantic-domain XML through a single SemDomHandler and offers lookups by language over
 * its results. The handler is made lazily in createHandler; until then every getter returns an
 * empty result. Later createHandler calls return the same handler, so its maps keep what earlier
 * parses collected. Descriptions and example words are filled only when details were requested at
 * construction.
 */
package org.renvaren.app.lib.dictionary.parser.semdom;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class SemDomParser extends XmlParser
{
    public static final String DEFAULT_LANG = "en";

    private final boolean mIncludeDetails;

    private SemDomHandler mHandler;

    public SemDomParser()
    {
        this(false);
    }

    public SemDomParser(boolean includeDetails)
    {
        mIncludeDetails = includeDetails;
    }

    @Override
    protected XmlHandler createHandler()
    {
        if (mHandler == null) {
            mHandler = new SemDomHandler(mIncludeDetails);
        }

        return mHandler;
    }

    public Set<String> getLanguages()
    {
        // The key set is backed by the handler's map, so it stays in the order languages were
        // first seen.
        return getNamesByLang().keySet();
    }

    public Set<String> getDetailLanguages()
    {
        // Union of the description and example-word languages, descriptions first, without
        // duplicates.
        final Set<String> result = new LinkedHashSet<>();

        if (mHandler != null) {
            result.addAll(mHandler.getDescriptionsByLang().keySet());
            result.addAll(mHandler.getExampleWordsByLang().keySet());
        }

        return result;
    }

    public Map<String, String> getNames(String lang)
    {
        // English names form the base, and names in the requested language override them by domain
        // number: en {1: "Universe", 2: "Sky"} and fr {1: "Univers"} with "FR" give {1: "Univers",
        // 2: "Sky"}.
        final Map<String, Map<String, String>> namesByLang = getNamesByLang();
        final Map<String, String> result = new HashMap<>();

        // This lookup uses the exact key "en", while the loop below ignores case.
        final Map<String, String> defaultNames = namesByLang.get(DEFAULT_LANG);
        if (defaultNames != null) {
            result.putAll(defaultNames);
        }

        for (Map.Entry<String, Map<String, String>> item : namesByLang.entrySet()) {
            // Asking for "en" skips the loop, leaving only the English base.
            if (!item.getKey().equalsIgnoreCase(DEFAULT_LANG)
                && item.getKey().equalsIgnoreCase(lang)) {
                result.putAll(item.getValue());
            }
        }

        return result;
    }

    public Map<String, String> getNamesInLanguage(String lang)
    {
        return getTextsInLanguage(getNamesByLang(), lang);
    }

    public Map<String, String> getDescriptionsInLanguage(String lang)
    {
        return getTextsInLanguage((mHandler != null) ? mHandler.getDescriptionsByLang() : null,
            lang);
    }

    public Map<String, String> getExampleWordsInLanguage(String lang)
    {
        return getTextsInLanguage((mHandler != null) ? mHandler.getExampleWordsByLang() : null,
            lang);
    }

    private static Map<String, String> getTextsInLanguage(
        Map<String, Map<String, String>> textsByLang, String lang)
    {
        final Map<String, String> result = new HashMap<>();

        if (textsByLang != null) {
            for (Map.Entry<String, Map<String, String>> item : textsByLang.entrySet()) {
                // Keys that differ only in case, such as "en" and "EN", are both merged, in the
                // map's iteration order.
                if (item.getKey().equalsIgnoreCase(lang)) {
                    result.putAll(item.getValue());
                }
            }
        }

        return result;
    }

    private Map<String, Map<String, String>> getNamesByLang()
    {
        // A fresh empty map when no handler exists, so callers never get null.
        return (mHandler != null) ? mHandler.getNamesByLang() : new HashMap<>();
    }
}
