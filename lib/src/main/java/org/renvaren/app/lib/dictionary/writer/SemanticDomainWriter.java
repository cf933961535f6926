/*
 * Builds two tab-separated text files from a SemanticDomains collection, each starting with its
 * header line and using CRLF line ends. The info file holds one line per domain and language with
 * description and example words; the index file holds one line per domain with its number, shown
 * name, item indexes and language names. Both walk domains in getDomainsInOrder order, and the
 * index header records whether item indexes refer to entries or senses.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class SemanticDomainWriter {
    public static final String FILENAME = "semantic-domains";
    public static final String HEADER = "#semantic-domains";
    public static final String TYPE_SENSE = "sense";
    public static final String TYPE_ENTRY = "entry";

    public static final String INFO_FILENAME = "semantic-domain-info";
    public static final String INFO_HEADER = "#semantic-domain-info";

    // Separates language code from language name in the domain lines of the index file.
    // Language codes look like: "en" or "pt-BR".
    // Language names could be "English" or "Português".
    // Choose a character that won't ever appear in a language code.
    public static final String LANGUAGE_NAME_SEPARATOR = "=";

    private static final String TAB = "\t";
    private static final String NEW_LINE = "\r\n";

    public String getInfoFileLines(SemanticDomains domains) {
        StringBuilder sb = new StringBuilder();
        sb.append(INFO_HEADER).append(NEW_LINE);
        for (SemanticDomain domain : domains.getDomainsInOrder()) {
            // Languages come from descriptions and example words together, sorted by the TreeSet,
            // so a language present in only one of the two still gets a line with the other column
            // empty.
            Set<String> langs = new TreeSet<String>(domain.getDescriptions().keySet());
            langs.addAll(domain.getExampleWords().keySet());
            for (String lang : langs) {
                sb.append(domain.getKey()).append(TAB);
                sb.append(lang).append(TAB);
                sb.append(toSingleLine(domain.getDescriptions().get(lang))).append(TAB);
                sb.append(toSingleLine(domain.getExampleWords().get(lang))).append(NEW_LINE);
            }
        }
        return sb.toString();
    }

    private static String toSingleLine(String text) {
        // Runs of tabs and line breaks become one space so a value cannot split the line or add
        // columns, e.g. "sky\r\n\tclouds" gives "sky clouds"; null gives "".
        return text != null ? text.replaceAll("[\\t\\r\\n]+", " ") : "";
    }

    public String getIndexFileLines(SemanticDomains domains) {
        StringBuilder sb = new StringBuilder();
        String type = (domains.getIndexItemType() == IndexItemType.ENTRY_INDEX ? TYPE_ENTRY : TYPE_SENSE);
        sb.append(HEADER).append(TAB).append(type).append(NEW_LINE);
        for (SemanticDomain domain : domains.getDomainsInOrder()) {
            sb.append(domain.getNumber()).append(TAB).append(domain.getShownName().replace(TAB, " "));
            // The item column is added when there are items or language names, so a domain with
            // only language names gets an empty item column and its language columns stay in
            // place; e.g. "1.1\tSky\t3,7\ten=English".
            if (domain.hasItems() || domain.hasLanguageNames()) {
                sb.append(TAB);
                boolean needComma = false;
                for (Integer index : domain.getItemIndexes()) {
                    if (needComma) {
                        sb.append(",");
                    }
                    sb.append(index);
                    needComma = true;
                }
            }
            if (domain.hasLanguageNames()) {
                for (Map.Entry<String, String> name: domain.getLanguageNames().entrySet()) {
                    sb.append(TAB).append(name.getKey()).append(LANGUAGE_NAME_SEPARATOR).append(name.getValue().replace(TAB," "));
                }
            }
            sb.append(NEW_LINE);
        }
        return sb.toString();
    }
}
