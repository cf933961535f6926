/*
 * Stores settings as string keys and values and converts them on read and write. The getters fall
 * back to the caller's default when a key is missing or its value is blank.
 */
package org.renvaren.app.lib.common.config;

import java.util.HashMap;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Values extends HashMap<String, String> {

	/**
	 * Only the exact lowercase "true" gives true; any other non-blank text, such as "TRUE" or
	 * "yes", gives false.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String str = get(key);
		boolean result;
		if (StringUtils.isNotBlank(str)) {
			result = str.equals("true");
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Text that fails to parse also yields the default, so "abc" gives defaultValue.
	 */
	public float getFloat(String key, float defaultValue) {
		String str = get(key);
		float result;
		if (StringUtils.isNotBlank(str)) {
			try {
				result = Float.parseFloat(str);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Unlike getFloat, non-numeric text is not caught here, so the NumberFormatException from
	 * parseInt reaches the caller.
	 */
	public int getInteger(String key, int defaultValue) {
		String str = get(key);
		int result;
		if (StringUtils.isNotBlank(str)) {
			result = Integer.parseInt(str);
		} else {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Falls back only for a missing key or a stored null; an empty string is returned as stored.
	 */
	public String getString(String key, String defaultValue) {
		String result = get(key);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	public void putBoolean(String key, boolean value) {
		put(key, StringUtils.booleanToString(value));
	}

	public void putFloat(String key, float value) {
		put(key, String.valueOf(value));
	}

	public void putInteger(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void putString(String key, String value) {
		put(key, value);
	}
}
