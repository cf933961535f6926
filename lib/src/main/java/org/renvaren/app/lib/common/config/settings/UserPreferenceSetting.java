/*
 * Holds one user preference as strings: its control type, display texts, storage key, default and
 * current value. For list settings, the parallel value and entry arrays turn the stored value into
 * the entry shown for it. Booleans are stored as "true" or "false" text and parsed back.
 */
package org.renvaren.app.lib.common.config.settings;

import org.renvaren.app.lib.common.utils.StringUtils;

public class UserPreferenceSetting {
	private UserPreferenceSettingType mType;
	private String mCategory;
	private String mTitle;
	private String mSummary;
	private String mKey;
	private String mDefaultValue;
	private String[] mEntries;
	private String[] mValues;
	private String mValue;
	
	public String getCategory() {
		return mCategory;
	}
	
	public void setCategory(String category) {
		mCategory = category;
	}
	
	public boolean hasCategory() {
		return StringUtils.isNotBlank(mCategory);
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String[] getEntries() {
		return mEntries;
	}
	
	public void setEntries(String[] entries) {
		mEntries = entries;
	}
	
	public boolean hasEntries() {
		return mEntries != null && mEntries.length > 0;
	}

	public String[] getValues() {
		return mValues;
	}
	
	public void setValues(String[] values) {
		mValues = values;
	}
	
	public boolean hasValues() {
		return mValues != null && mValues.length > 0;
	}

	public String getEntry() {
		return getEntryForValue(getValue());
	}
	
	/**
	 * Scans mValues for the first equal string and returns the entry at the same index, so mValues
	 * and mEntries must be parallel and mValues set whenever a value is. With values {"1","2"},
	 * entries {"Small","Large"} and value "2", the result is "Large". A null or unmatched value
	 * gives an empty string.
	 */
	private String getEntryForValue(String value) {
		String result = "";
		if (value != null) {
			for (int i = 0; i < mValues.length; i++) {
				if (value.equals(mValues[i])) {
					result = mEntries[i];
					break;
				}
			}
		}
		return result;
	}
	
	public UserPreferenceSettingType getType() {
		return mType;
	}
	
	public void setType(UserPreferenceSettingType type) {
		mType = type;
	}
	
	public String getSummary() {
		return mSummary;
	}
	
	public boolean hasSummary() {
		return StringUtils.isNotBlank(mSummary);
	}
	
	public void setSummary(String summary) {
		mSummary = summary;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public void setKey(String key) {
		mKey = key;
	}
	
	public boolean hasKey() {
		return StringUtils.isNotBlank(mKey);
	}
	
	public String getDefaultValue() {
		return mDefaultValue;
	}
	
	public void setDefaultValue(String value) {
		mDefaultValue = value;
	}
	
	public void setDefaultValue(boolean value) {
		mDefaultValue = (value == true ? "true" : "false");
	}
	
	public String getValue() {
		return mValue;
	}
	
	public boolean hasValue() {
		// Only null counts as unset, so an empty string is a value.
		return mValue != null;
	}
	
	public boolean getBooleanValue() {
		// Boolean.parseBoolean ignores case, and null or any text other than "true" gives false.
		return Boolean.parseBoolean(mValue);
	}
	
	public void setValue(String value) {
		mValue = value;
	}
	
	public void setValue(boolean value) {
		mValue = (value == true ? "true" : "false");
	}
}
