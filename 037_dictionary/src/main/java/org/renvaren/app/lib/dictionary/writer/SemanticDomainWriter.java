/*
 * Serializes a SemanticDomains collection as tab-separated text: a header line naming the index
 * type, then one CRLF-ended line per domain, in the collection's order, with its number, shown
 * name, comma-joined item indexes and language names.
 */
package org.renvaren.app.lib.dictionary.writer;

import java.util.Map;

import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class SemanticDomainWriter {
	public static final String FILENAME = "semantic-domains";
	public static final String HEADER = "#semantic-domains";
	public static final String TYPE_SENSE = "sense";
	public static final String TYPE_ENTRY = "entry";
	private static final String TAB = "\t";
	public static final String LANGUAGE_NAME_SEPARATOR = "=";
	private static final String NEW_LINE = "\r\n";
	
	public String getIndexFileLines(SemanticDomains domains) {
		StringBuilder sb = new StringBuilder();
		// Any index type other than ENTRY_INDEX is written as "sense".
		String type = (domains.getIndexItemType() == IndexItemType.ENTRY_INDEX ? TYPE_ENTRY: TYPE_SENSE);
		sb.append(HEADER).append(TAB).append(type).append(NEW_LINE);
		for (SemanticDomain domain : domains.getDomainsInOrder()) {
			// Tabs in the name become spaces because the tab separates fields.
			sb.append(domain.getNumber()).append(TAB).append(domain.getShownName().replace(TAB, " "));
			// The tab is also written when only language names exist, so they keep their column;
			// e.g. "1.2\tSky\t\ten=sky".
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
				for (Map.Entry<String, String> name : domain.getLanguageNames().entrySet()) {
					// Keys are written unchanged; only values have tabs replaced.
					sb.append(TAB).append(name.getKey()).append(LANGUAGE_NAME_SEPARATOR)
						.append(name.getValue().replace(TAB, " "));
				}
			}
			
			sb.append(NEW_LINE);
		}
		return sb.toString();
	}

}
