/*
 * Reads a UTF-8, line-based semantic-domain list into a SemanticDomains object. A
 * "#semantic-domains" header line sets the index item type. Blank lines and other "#" lines are
 * skipped, and every other line is treated as a tab-separated domain row. A null stream gives an
 * empty collection.
 */
package org.renvaren.app.lib.dictionary.parser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class SemanticDomainParser {
	public SemanticDomains parse(InputStream is) {
		SemanticDomains domains = new SemanticDomains();
		if (is != null) {
			Scanner sc = new Scanner(is, StandardCharsets.UTF_8.name());
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// The header is tested first because it also starts with "#" and would otherwise
				// be skipped as a comment.
				if (line.startsWith("#semantic-domains")) {
					parseHeader(domains, line);
				} else if (StringUtils.isNotBlank(line) && (!line.startsWith("#"))) {
					parseDomainLine(domains, line);
				}
			}
			sc.close();
		}		
		return domains;
	}

	private void parseHeader(SemanticDomains domains, String line) {
		// A header ending in a tab and "entry" selects entry indexes, and anything else selects
		// sense indexes.
		boolean isEntry = line.endsWith("\tentry");
		domains.setIndexItemType(isEntry ? IndexItemType.ENTRY_INDEX : IndexItemType.SENSE_INDEX);
		
	}

	// Tab-separated columns: number, name, comma-separated item indexes, then lang=name pairs
	private void parseDomainLine(SemanticDomains domains, String line) {
		// Limit -1 keeps empty trailing columns, so "1.1\tSky\t\t" splits into four parts.
		String[] parts = line.split("\t", -1);
		String number = parts[0].trim();
		String name = (parts.length > 1) ? parts[1] : "";
		
		SemanticDomain domain = null;
		// Blank number with a name gives an unnumbered domain; when both are blank, the line adds
		// nothing.
		if (StringUtils.isNotBlank(number))
		{
			domain = domains.addOrGetDomain(number, name);
		}
		else if (StringUtils.isNotBlank(name))
		{
			domain = domains.addOrGetUnnumberedDomain(name);
		}
		if (domain != null) {
			if ((parts.length > 2) && StringUtils.isNotBlank(parts[2])) {
				String[] itemParts = parts[2].split(",");
				for (String index: itemParts)
				{
					// Entries are tested after trimming, so "3, x, 7" adds 3 and 7 and skips x.
					if (StringUtils.isPositiveInteger(index.trim()))
						domain.addItemIndex(StringUtils.getIntFromString(index));
				}
			}
			for (int i = 3; i < parts.length; i++)
			{
				int pos = parts[i].indexOf("=");
				// pos > 0 requires a non-empty code: "fr=Ciel" sets fr to "Ciel", "=Ciel" is
				// skipped, and the name keeps any spaces after "=".
				if (pos > 0) {
					domain.setLanguageName(parts[i].substring(0, pos).trim(), parts[i].substring(pos + 1));
				}
			}
		}
	}
}
