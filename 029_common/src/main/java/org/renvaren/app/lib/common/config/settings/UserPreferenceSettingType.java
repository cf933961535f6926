/*
 * Names the kinds of user preference control, each with a text form that a lookup, filled once
 * when the enum loads, maps back to its constant.
 */
package org.renvaren.app.lib.common.config.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UserPreferenceSettingType {
	LIST("list"),
	CHECKBOX("checkbox"),
	TIME("time");

	private static final Map<String, UserPreferenceSettingType> mlookup = new HashMap<String, UserPreferenceSettingType>();
	static
	{
		for (UserPreferenceSettingType t : EnumSet.allOf(UserPreferenceSettingType.class))
		{   
			mlookup.put(t.getText(), t);
		}
	} 

	private String mText;
	UserPreferenceSettingType(String text)
	{
		mText = text;
	}
	public String getText()
	{
		return mText;
	} 
	/**
	 * Matches the text exactly and case-sensitively, so null or unknown text such as "List" gives
	 * null.
	 */
	public static UserPreferenceSettingType fromString(String text)
	{
		return (text != null) ? mlookup.get(text) : null;
	}
}
