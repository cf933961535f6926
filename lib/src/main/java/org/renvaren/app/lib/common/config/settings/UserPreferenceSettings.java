/*
 * An ordered list of preference settings, with helpers that create a typed setting and add it, and
 * that find or drop a setting by key.
 */
package org.renvaren.app.lib.common.config.settings;

import java.util.ArrayList;

public class UserPreferenceSettings extends ArrayList<UserPreferenceSetting> {
	
	public UserPreferenceSetting add(UserPreferenceSettingType type) {
		UserPreferenceSetting setting = new UserPreferenceSetting();
		setting.setType(type);
		add(setting);
		return setting;
	}
	
	public UserPreferenceSetting getFromKey(String key) {
		UserPreferenceSetting result = null;
		
		for (UserPreferenceSetting prefSetting : this) {
			// Blank keys compare as "", so a null key never matches. The loop doesn't stop at a
			// match, so with duplicate keys the last one wins.
			String prefKey = (prefSetting.hasKey() ? prefSetting.getKey() : "");
			if (prefKey.equals(key)) {
				result = prefSetting;
			}
		}
		
		return result;
	}
	
	public void removeByKey(String key) {
		UserPreferenceSetting setting = getFromKey(key);
		if (setting != null) {
			// Removes only the setting that getFromKey returned.
			this.remove(setting);
		}
	}
}
