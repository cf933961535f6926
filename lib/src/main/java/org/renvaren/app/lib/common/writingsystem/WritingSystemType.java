/*
 * Lists the roles a writing system can have, each with a text key used in place of its name, for
 * example VERNACULAR maps to "main". A map built at class load turns keys back into constants, and
 * fromString returns null for null or unknown keys.
 */
package org.renvaren.app.lib.common.writingsystem;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum WritingSystemType
{
	VERNACULAR("main"),
	GLOSS("gloss"),
	FORMATTING("formatting"),
	INTERFACE("interface");
	
	private final String mText;
    private static final Map<String, WritingSystemType> mLookup = new HashMap<String, WritingSystemType>();

	private WritingSystemType(String text) {
        this.mText = text;
    }
 
    public String getText() {
        return this.mText;
    }
 
    static {
       for(WritingSystemType t : EnumSet.allOf(WritingSystemType.class))
            mLookup.put(t.getText(), t);
    }

    public static WritingSystemType fromString(String text)
    {
    	if (text != null) {
    		return mLookup.get(text);
    	}
    	return null;
    }
}
