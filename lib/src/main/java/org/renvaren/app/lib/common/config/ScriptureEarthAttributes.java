/*
 * Plain data holder for a record's ISO code and navigation entries.
 */
package org.renvaren.app.lib.common.config;

import java.util.Map;

public class ScriptureEarthAttributes {
	public String iso;
	public int num_nav;
	public Map<String, String> navigation;
}
