/*
 * Lists the sort methods, each paired with a text key. A map filled once when the class loads
 * sends each key back to its constant. fromString matches the key exactly and returns null for
 * null or unknown text.
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SortMethodType
{
	DEFAULT("default"),
	SIMPLE("simple"),
	ICU_RULES("icu-rules"),
	SAME_AS("same-as"),
	NONE("none");

	private final String mText;
    private static final Map<String, SortMethodType> mLookup = new HashMap<String, SortMethodType>();

    private SortMethodType(String text) {
        this.mText = text;    
    }
 
    public String getText() {
        return this.mText;
    }
 
    static {
       // Static initialisers run after the enum constants exist, so every constant is in the map.
       for(SortMethodType t : EnumSet.allOf(SortMethodType.class))
            mLookup.put(t.getText(), t);
    }

    public static SortMethodType fromString(String text)
    {
    	if (text != null) {
    		return mLookup.get(text);
    	}
    	return null;
    }
}
