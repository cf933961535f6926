/*
 * Holds a record's relationship data and formats its name and country maps into comma-separated
 * strings.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public class ScriptureEarthRecordRelationships {
	/**
	 * Skips blank values and writes each remaining entry as "value (key)", in the map's iteration
	 * order; a null language_name throws NullPointerException.
	 */
	public String getLanguageNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Map.Entry<String, String> entry : language_name.entrySet()) {
			if (StringUtils.isNotBlank(entry.getValue()))
				names.add(String.format("%s (%s)", entry.getValue(), entry.getKey()));
		}
		return StringUtils.joinStrings(names,", ");
	}
	public String getAlternateLanguageNames() {
		return mapToString(alternate_language_count, alternate_language_names);
	}
	public String getCountriesNames() {
		return mapToString(country_count, countries_names);
	}
	public String getCountriesCodes() {
		return mapToString(country_count, countries_codes);
	}
	/**
	 * Reads keys "0" up to count minus one. With count 2, "0" as Peru and "1" as Chile, the list
	 * is Peru, Chile. A missing key adds null, and keys at or above count are ignored.
	 */
	protected String mapToString(int count, Map<String, String> map) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i=0; i<count; i++) {
			names.add(map.get(Integer.toString(i)));
		}
		return StringUtils.joinStrings(names,", ");
	}
	public String rod;
	public String var_code;
	public String var_name;
	public String iso_query_string;
	public String idx;
	public String idx_query_string;
	public Map<String, String> language_name;
	public int alternate_language_count;
	public Map<String, String> alternate_language_names;
	public int country_count;
	public Map<String, String> countries_names;
	public Map<String, String> countries_codes;
}
