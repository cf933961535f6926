/*
 * Collects semantic-domain texts from an XML stream as an XmlHandler, grouped by language and
 * keyed by each domain's number. A start of CmSemanticDomain pushes a DomainInfo, and text goes to
 * the innermost open domain. The ws attribute taken at each AUni or AStr start is used when that
 * string or its runs end. The enclosing tags, read through getParentTag and getGrandparentTag,
 * decide whether text is an abbreviation, a name, example words or description. When the domain
 * closes, its texts move into the three shared maps, which the getters return live.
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

public class SemDomHandler extends XmlHandler
{
    private static final String DOMAIN = "CmSemanticDomain";
    private static final String ABBREVIATION = "Abbreviation";
    private static final String NAME = "Name";
    private static final String DESCRIPTION = "Description";
    private static final String EXAMPLE_WORDS = "ExampleWords";
    private static final String UNICODE_STRING = "AUni";
    private static final String FORMATTED_STRING = "AStr";
    private static final String RUN = "Run";
    private static final String DEFAULT_LANG = "en";

    /**
     * When false, Run elements and ExampleWords strings are skipped, so the description and
     * example-word maps stay empty.
     */
    private final boolean mIncludeDetails;

    /**
     * Outer key is the ws code, inner key the domain number; LinkedHashMap keeps languages in the
     * order first filed.
     */
    private final Map<String, Map<String, String>> mNamesByLang;
    private final Map<String, Map<String, String>> mDescriptionsByLang;
    private final Map<String, Map<String, String>> mExampleWordsByLang;

    /**
     * Holds nested domains with the innermost on top, so a child's texts never land in its parent.
     */
    private final Deque<DomainInfo> mDomainStack;

    /**
     * Replaced at every AUni start and becomes null if the attribute is absent, which makes
     * addText drop that string.
     */
    private String mCurrentWs;
    private String mCurrentFormattedWs;

    public SemDomHandler()
    {
        this(false);
    }

    public SemDomHandler(boolean includeDetails)
    {
        mIncludeDetails = includeDetails;

        mNamesByLang = new LinkedHashMap<>();
        mDescriptionsByLang = new LinkedHashMap<>();
        mExampleWordsByLang = new LinkedHashMap<>();

        mDomainStack = new ArrayDeque<>();
    }

    public Map<String, Map<String, String>> getNamesByLang()
    {
        return mNamesByLang;
    }

    public Map<String, Map<String, String>> getDescriptionsByLang()
    {
        return mDescriptionsByLang;
    }

    public Map<String, Map<String, String>> getExampleWordsByLang()
    {
        return mExampleWordsByLang;
    }

    @Override
    protected void onStartElement(String tag, Attributes attributes)
    {
        if (tag.equals(DOMAIN)) {
            mDomainStack.push(new DomainInfo());
        } else if (tag.equals(UNICODE_STRING)) {
            mCurrentWs = attributes.getValue("ws");
        } else if (tag.equals(FORMATTED_STRING)) {
            mCurrentFormattedWs = attributes.getValue("ws");
        }
    }

    @Override
    protected void onEndElement(String tag, String elementValue)
    {
        if (tag.equals(UNICODE_STRING)) {
            addText(elementValue);
        } else if (tag.equals(RUN) && mIncludeDetails) {
            addRun(elementValue);
        } else if (tag.equals(DOMAIN) && !mDomainStack.isEmpty()) {
            addDomain(mDomainStack.pop());
        }
    }

    private void addText(String text)
    {
        final String value = normalise(text);

        if (!mDomainStack.isEmpty() && StringUtils.isNotBlank(mCurrentWs)
            && StringUtils.isNotBlank(value)) {
            final DomainInfo domain = mDomainStack.peek();
            final String parentTag = getParentTag();

            // Only strings whose grandparent is the domain element itself count as its
            // abbreviation or name.
            if (getGrandparentTag().equals(DOMAIN)) {
                if (parentTag.equals(ABBREVIATION)) {
                    // The first abbreviation in any ws is kept until an "en" one (case ignored)
                    // replaces it: fr "1.1" then en "1.2" gives "1.2", while en "1.2" then fr
                    // "1.1" keeps "1.2".
                    if ((domain.number == null) || mCurrentWs.equalsIgnoreCase(DEFAULT_LANG)) {
                        domain.number = value;
                    }
                } else if (parentTag.equals(NAME)) {
                    // A later name in the same ws overwrites the earlier one.
                    domain.names.put(mCurrentWs, value);
                }
            } else if (mIncludeDetails && parentTag.equals(EXAMPLE_WORDS)) {
                // Example words in one ws are joined: "sun" then "moon" gives "sun, moon".
                append(domain.exampleWords, mCurrentWs, value, ", ");
            }
        }
    }

    private void addRun(String text)
    {
        final String value = normalise(text);

        if (!mDomainStack.isEmpty() && getGrandparentTag().equals(DESCRIPTION)
            && StringUtils.isNotBlank(mCurrentFormattedWs) && StringUtils.isNotBlank(value)) {
            // Description runs in one ws are joined with a single space into one text.
            append(mDomainStack.peek().descriptions, mCurrentFormattedWs, value, " ");
        }
    }

    private static String normalise(String text)
    {
        // Null becomes "", and every whitespace run collapses to one space: "  a \n b " gives "a
        // b".
        return (text != null) ? text.trim().replaceAll("\\s+", " ") : "";
    }

    private static void append(Map<String, String> texts, String lang, String value,
        String separator)
    {
        final String existing = texts.get(lang);
        texts.put(lang, (existing != null) ? existing + separator + value : value);
    }

    private void addDomain(DomainInfo domain)
    {
        // A domain that never got a non-blank number is dropped with all its texts.
        if (StringUtils.isNotBlank(domain.number)) {
            addTexts(mNamesByLang, domain.number, domain.names);
            addTexts(mDescriptionsByLang, domain.number, domain.descriptions);
            addTexts(mExampleWordsByLang, domain.number, domain.exampleWords);
        }
    }

    private static void addTexts(Map<String, Map<String, String>> textsByLang, String number,
        Map<String, String> texts)
    {
        for (Map.Entry<String, String> text : texts.entrySet()) {
            Map<String, String> textsForLang = textsByLang.get(text.getKey());

            if (textsForLang == null) {
                // Inner maps are HashMaps, so domain numbers keep no order, and a later domain
                // with the same number overwrites the earlier text.
                textsForLang = new HashMap<>();
                textsByLang.put(text.getKey(), textsForLang);

            }

            textsForLang.put(number, text.getValue());
        }
    }

    /**
     * Texts for one open domain, per ws code, until its end tag files them.
     */
    private static class DomainInfo
    {
        String number = null;
        final Map<String, String> names = new HashMap<>();
        final Map<String, String> descriptions = new HashMap<>();
        final Map<String, String> exampleWords = new HashMap<>();
    }
}
