/*
 * Plain data holder for a country entry's language codes and names.
 */
package org.renvaren.app.lib.common.config;

public class ScriptureEarthCountryRelationships {
	public String iso;
	public String rod;
	public String var;
	public String idx;
	public String English_language_name;
	public String alternate_language_names;
}
