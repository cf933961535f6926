/*
 * Turns the records of a ScriptureEarth search into a list of results, one per record, sorted by
 * language index.
 */
package org.renvaren.app.builder.common.publish;

import java.util.ArrayList;
import java.util.Comparator;

import org.renvaren.app.lib.common.config.ScriptureEarthRecord;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The languages of a ScriptureEarth search, one result per language record.
 */
public class ScriptureEarthSearchResults extends ArrayList<ScriptureEarthSearchResult> {

	/**
	 * The results for the language records, ordered by language index; null when there are no
	 * records.
	 */
	public static ScriptureEarthSearchResults fromRecords(ScriptureEarthRecords records) {
		// A null input gives null rather than an empty list; records with no entries give an empty
		// list.
		if (records == null) {
			return null;
		}
		ScriptureEarthSearchResults results = new ScriptureEarthSearchResults();
		for (ScriptureEarthRecord record : records.values()) {
			ScriptureEarthSearchResult result = new ScriptureEarthSearchResult();
			// The record id is the default index; a non-blank relationships.idx replaces it with
			// the number parsed from it.
			result.LanguageIndex = record.id;
			if (record.relationships != null) {
				if (StringUtils.isNotBlank(record.relationships.idx)) {
					result.LanguageIndex = StringUtils.getIntFromString(record.relationships.idx);
				}
				// Each name falls back to "" when its raw field is null; when relationships itself
				// is null, the index stays the id and all three names stay null.
				result.LanguageName = (record.relationships.language_name != null) ? record.relationships.getLanguageNames() : "";
				result.AlternateLanguageNames = (record.relationships.alternate_language_names != null) ? record.relationships.getAlternateLanguageNames() : "";
				result.Country = (record.relationships.countries_names != null) ? record.relationships.getCountriesNames() : "";
			}
			result.Iso = (record.attributes != null) ? record.attributes.iso : "";
			results.add(result);
		}
		// Sorts ascending: indexes 12, 3 and 7 come out as 3, 7, 12. List.sort is stable, so equal
		// indexes keep the record order.
		results.sort(Comparator.comparingInt(r -> r.LanguageIndex));
		return results;
	}
}
