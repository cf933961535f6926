/*
 * Turns a semantic-domain XML stream into per-language maps keyed by domain number. Each
 * CmSemanticDomain start pushes a DomainInfo and text events fill the one on top. The closing tag
 * pops it and copies its texts into mNamesByLang, mDescriptionsByLang and mExampleWordsByLang. The
 * stack keeps nested domains apart, so an inner domain's texts never land on its parent.
 * Descriptions and example words are gathered only when details are included.
 */
package org.renvaren.app.lib.dictionary.parser.semdom;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.xml.sax.Attributes;

public class SemDomHandler extends XmlHandler {
    private static final String DOMAIN = "CmSemanticDomain";
    private static final String ABBREVIATION = "Abbreviation";
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String EXAMPLE_WORDS = "ExampleWords";
    private static final String UNICODE_STRING = "AUni";
    private static final String FORMATTED_STRING = "AStr";
    private static final String RUN = "Run";

    private static final String DEFAULT_LANG = "en";

    private final boolean mIncludeDetails;
    private final Map<String, Map<String, String>> mNamesByLang;
    private final Map<String, Map<String, String>> mDescriptionsByLang;
    private final Map<String, Map<String, String>> mExampleWordsByLang;
    /**
     * Open domains, innermost on top.
     */
    private final Deque<DomainInfo> mDomainStack;

    /**
     * The ws attribute of the most recent AUni start, read when that AUni ends.
     */
    private String mCurrentWs;
    /**
     * The ws attribute of the most recent AStr start, used for the Run texts inside it.
     */
    private String mCurrentFormattedWs;

    public SemDomHandler() {
        this(false);
    }

    public SemDomHandler(boolean includeDetails) {
        mIncludeDetails = includeDetails;
        mNamesByLang = new LinkedHashMap<>();
        mDescriptionsByLang = new LinkedHashMap<>();
        mExampleWordsByLang = new LinkedHashMap<>();
        mDomainStack = new ArrayDeque<>();
    }

    public Map<String, Map<String, String>> getNamesByLang() {
        return mNamesByLang;
    }

    public Map<String, Map<String, String>> getDescriptionsByLang() {
        return mDescriptionsByLang;
    }

    public Map<String, Map<String, String>> getExampleWordsByLang() {
        return mExampleWordsByLang;
    }

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals(DOMAIN)) {
            mDomainStack.push(new DomainInfo());
        } else if (tag.equals(UNICODE_STRING)) {
            mCurrentWs = attributes.getValue("ws");
        } else if (tag.equals(FORMATTED_STRING)) {
            mCurrentFormattedWs = attributes.getValue("ws");
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        if (tag.equals(UNICODE_STRING)) {
            addText(elementValue);
        } else if (tag.equals(RUN) && mIncludeDetails) {
            addRun(elementValue);
        } else if (tag.equals(DOMAIN) && !mDomainStack.isEmpty()) {
            addDomain(mDomainStack.pop());
        }
    }

    private void addText(String text) {
        String value = normalise(text);
        // Text counts only inside an open domain and only when both ws and the normalised value
        // are non-blank. A null text becomes "" and is dropped here.
        if (!mDomainStack.isEmpty() && StringUtils.isNotBlank(mCurrentWs) && StringUtils.isNotBlank(value)) {
            DomainInfo domain = mDomainStack.peek();
            String parentTag = getParentTag();
            if (getGrandparentTag().equals(DOMAIN)) {
                if (parentTag.equals(ABBREVIATION)) {
                    // The first abbreviation seen becomes the number, and an "en" one replaces it.
                    // fr "1.1" then en "1.1a" gives "1.1a", while en followed by fr keeps the en
                    // value.
                    if (domain.number == null || mCurrentWs.equalsIgnoreCase(DEFAULT_LANG)) {
                        domain.number = value;
                    }
                } else if (parentTag.equals(NAME)) {
                    // A second name in the same ws replaces the first.
                    domain.names.put(mCurrentWs, value);
                }
            } else if (mIncludeDetails && parentTag.equals(EXAMPLE_WORDS)) {
                // Example words in one ws are joined with ", ", so "sun" then "moon" gives "sun,
                // moon".
                append(domain.exampleWords, mCurrentWs, value, ", ");
            }
        }
    }

    private void addRun(String text) {
        String value = normalise(text);
        // Only Runs whose grandparent tag is Description are kept, and runs in one ws are joined
        // with a single space.
        if (!mDomainStack.isEmpty() && getGrandparentTag().equals(DESCRIPTION) &&
                StringUtils.isNotBlank(mCurrentFormattedWs) && StringUtils.isNotBlank(value)) {
            append(mDomainStack.peek().descriptions, mCurrentFormattedWs, value, " ");
        }
    }

    private static String normalise(String text) {
        // Trims the text and collapses each run of whitespace to one space, so " a\n\tb " becomes
        // "a b".
        return text != null ? text.trim().replaceAll("\\s+", " ") : "";
    }

    private static void append(Map<String, String> texts, String lang, String value, String separator) {
        String existing = texts.get(lang);
        texts.put(lang, existing != null ? (existing + separator + value) : value);
    }

    /**
     * A domain with a blank number is dropped along with all its texts. A later domain with the
     * same number overwrites the earlier one's text in each language it has.
     */
    private void addDomain(DomainInfo domain) {
        if (StringUtils.isNotBlank(domain.number)) {
            addTexts(mNamesByLang, domain.number, domain.names);
            addTexts(mDescriptionsByLang, domain.number, domain.descriptions);
            addTexts(mExampleWordsByLang, domain.number, domain.exampleWords);
        }
    }

    /**
     * Inverts a domain's lang-to-text map into textsByLang[lang][number], creating the inner map
     * the first time a language is seen.
     */
    private static void addTexts(Map<String, Map<String, String>> textsByLang, String number, Map<String, String> texts) {
        for (Map.Entry<String, String> text : texts.entrySet()) {
            Map<String, String> textsForLang = textsByLang.get(text.getKey());
            if (textsForLang == null) {
                textsForLang = new HashMap<>();
                textsByLang.put(text.getKey(), textsForLang);
            }
            textsForLang.put(number, text.getValue());
        }
    }

    /**
     * Texts gathered for one open domain, each map keyed by ws.
     */
    private static class DomainInfo {
        String number;
        final Map<String, String> names;
        final Map<String, String> descriptions;
        final Map<String, String> exampleWords;

        DomainInfo() {
            number = null;
            names = new HashMap<>();
            descriptions = new HashMap<>();
            exampleWords = new HashMap<>();
        }
    }
}
