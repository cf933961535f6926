/*
 * Holds project settings in a string map whose keys are lower-cased on both write and read, so
 * "Name" and "NAME" address one entry.
 */
package org.renvaren.app.lib.scripture.parser.paratext.settings;

import java.util.HashMap;
import java.util.Map;

public class ParatextProjectSettings {
	private final Map<String, String> mPtSettings = new HashMap<String, String>();

	public void clear() {
		mPtSettings.clear();
	}

	public boolean isEmpty() {
		return mPtSettings.isEmpty();
	}

	public String getValue(String key) {
		return mPtSettings.get(key.toLowerCase());
	}

	public void setValue(String key, String value) {
		mPtSettings.put(key.toLowerCase(), value);
	}
}
