/*
 * Names the kinds of plan setup, each tied to a lowercase text key. A map filled once when the
 * enum loads turns a key back into its constant.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanSetupType
{
	START("start"),
	DATES("dates"),
	REMINDERS("reminders");
	
	private final String mText;
	
	PlanSetupType(final String text)
	{
		mText = text;
	}
	
	public String getText()
	{
		return mText;
	}
	
	//region lookup
	private static final Map<String, PlanSetupType> mLookup;
	
	static
	{
		mLookup = new HashMap<>();
		for (PlanSetupType t : EnumSet.allOf(PlanSetupType.class))
		{
			mLookup.put(t.getText(), t);
		}
	}
	
	public static PlanSetupType fromString(String text)
	{
		return (text != null) ? mLookup.get(text) : null;
	}
	//endregion
}
