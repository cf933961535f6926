/*
 * Collects semantic-domain names, and optionally descriptions and example words, through one
 * SemDomHandler and serves them per language. The handler is built on the first createHandler call
 * and kept in mHandler, so every query reads the maps that one handler fills. Until it exists,
 * every query returns an empty collection.
 */
package org.renvaren.app.lib.dictionary.parser.semdom;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;

public class SemDomParser extends XmlParser {
    public static final String DEFAULT_LANG = "en";

    private final boolean mIncludeDetails;
    private SemDomHandler mHandler;

    public SemDomParser() {
        this(false);
    }

    public SemDomParser(boolean includeDetails) {
        mIncludeDetails = includeDetails;
    }

    @Override
    protected XmlHandler createHandler() {
        // Returning the cached handler fixes the includeDetails choice at construction. A parser
        // reused for several documents keeps adding to the same maps rather than starting over.
        if (mHandler == null) {
            mHandler = new SemDomHandler(mIncludeDetails);
        }
        return mHandler;
    }

    /**
     * A live key view of the handler's map, in the order the languages first appeared.
     */
    public Set<String> getLanguages() {
        return getNamesByLang().keySet();
    }

    /**
     * Languages of descriptions come first, then any new ones from example words; the set drops
     * duplicates.
     */
    public Set<String> getDetailLanguages() {
        Set<String> result = new LinkedHashSet<>();
        if (mHandler != null) {
            result.addAll(mHandler.getDescriptionsByLang().keySet());
            result.addAll(mHandler.getExampleWordsByLang().keySet());
        }
        return result;
    }

    /**
     * Starts from the "en" names and overlays those of lang, matched ignoring case, so a missing
     * translation falls back to English. For example, en {1: Universe, 1.1: Sky} with fr {1:
     * Univers} makes getNames("FR") return {1: Univers, 1.1: Sky}.
     */
    public Map<String, String> getNames(String lang) {
        Map<String, Map<String, String>> namesByLang = getNamesByLang();
        Map<String, String> result = new HashMap<>();
        Map<String, String> defaultNames = namesByLang.get(DEFAULT_LANG);
        if (defaultNames != null) {
            result.putAll(defaultNames);
        }
        for (Map.Entry<String, Map<String, String>> item : namesByLang.entrySet()) {
            if (!item.getKey().equalsIgnoreCase(DEFAULT_LANG) && item.getKey().equalsIgnoreCase(lang)) {
                result.putAll(item.getValue());
            }
        }
        return result;
    }

    public Map<String, String> getNamesInLanguage(String lang) {
        return getTextsInLanguage(getNamesByLang(), lang);
    }

    public Map<String, String> getDescriptionsInLanguage(String lang) {
        return getTextsInLanguage(mHandler != null ? mHandler.getDescriptionsByLang() : null, lang);
    }

    public Map<String, String> getExampleWordsInLanguage(String lang) {
        return getTextsInLanguage(mHandler != null ? mHandler.getExampleWordsByLang() : null, lang);
    }

    /**
     * Merges every language key equal to lang, ignoring case, into a fresh map, so callers can
     * change the result without touching the handler's maps; a null map gives an empty result.
     */
    private static Map<String, String> getTextsInLanguage(Map<String, Map<String, String>> textsByLang,
            String lang) {
        Map<String, String> result = new HashMap<>();
        if (textsByLang != null) {
            for (Map.Entry<String, Map<String, String>> item : textsByLang.entrySet()) {
                if (item.getKey().equalsIgnoreCase(lang)) {
                    result.putAll(item.getValue());
                }
            }
        }
        return result;
    }

    private Map<String, Map<String, String>> getNamesByLang() {
        return mHandler != null ? mHandler.getNamesByLang() : new HashMap<>();
    }
}
