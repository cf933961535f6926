/*
 * Plain data holder for one language variant, keeping its names and country names in string maps.
 */
package org.renvaren.app.lib.common.config;

import java.util.Map;

public class ScriptureEarthLanguage {
	public String iso;
	public String idx;
	public String var_code;
	public String var_name;
	public Map<String, String> language_name;
	public Map<String, String> alternate_language_names;
	public Map<String, String> countries_names;
}
