/*
 * Names the states a plan can be in, each tied to a lowercase text key. A map filled once at enum
 * load turns a stored key back into its constant.
 */
package org.renvaren.app.lib.scripture.plans;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlanState
{
	AVAILABLE("available"),
	STARTED("started"),
	COMPLETED("completed"),
	STOPPED("stopped");
	
	private final String mText;
	
	PlanState(final String text)
	{
		mText = text;
	}
	
	public String getText()
	{
		return mText;
	}
	
	//region lookup
	private static final Map<String, PlanState> mLookup;
	
	static
	{
		mLookup = new HashMap<>();
		for (PlanState t : EnumSet.allOf(PlanState.class))
		{
			mLookup.put(t.getText(), t);
		}
	}
	
	public static PlanState fromString(String text)
	{
		return (text != null) ? mLookup.get(text) : null;
	}
	//endregion
}
