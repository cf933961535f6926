/*
 * Plain data holder for a country name, code and its relationships.
 */
package org.renvaren.app.lib.common.config;

public class ScriptureEarthCountry {
	public String country;
	public String country_code;
	public ScriptureEarthCountryRelationships relationships;
}
