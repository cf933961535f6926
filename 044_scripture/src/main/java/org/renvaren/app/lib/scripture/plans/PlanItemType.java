/*
 * Names the three kinds of item a plan day can hold, each tied to a lowercase text key. A map
 * built once when the enum loads turns a key back into its constant.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanItemType
{
	REFERENCE("reference"),
	NOTES("notes"),
	HEADING("heading");
	
	private final String mText;
	
	PlanItemType(final String text)
	{
		mText = text;
	}
	
	public String getText()
	{
		return mText;
	}
	
	//region lookup
	private static final Map<String, PlanItemType> mLookup;
	
	static
	{
		mLookup = new HashMap<>();
		for (PlanItemType t : EnumSet.allOf(PlanItemType.class))
		{
			mLookup.put(t.getText(), t);
		}
	}
	
	public static PlanItemType fromString(String text)
	{
		return (text != null) ? mLookup.get(text) : null;
	}
	//endregion
}
