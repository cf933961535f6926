/*
 * Maps string keys to Scripture Earth country entries.
 */
package org.renvaren.app.lib.common.config;

import java.util.HashMap;

public class ScriptureEarthCountries extends HashMap< String, ScriptureEarthCountry> {
}
