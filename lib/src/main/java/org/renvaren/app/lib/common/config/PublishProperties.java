/*
 * Keeps string properties in insertion order, so keyAt(0) returns the first key added.
 */
package org.renvaren.app.lib.common.config;

import java.util.LinkedHashMap;

public class PublishProperties extends LinkedHashMap<String, String> {
	public String keyAt(int position) {
		return (String) keySet().toArray()[position];
	}
}
