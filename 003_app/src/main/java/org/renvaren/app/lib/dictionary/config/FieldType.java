/*
 * Lists the kinds of dictionary field, each tied to a lowercase text key, with a reverse lookup
 * from that key back to the constant.
 */
package org.renvaren.app.lib.dictionary.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FieldType {
	NONE("none"),
	EXAMPLE("example"),
	CUSTOM_FIELD("field"),
	NOTE("note"),
	PRONUNCIATION("pronunciation"),
	RELATION("relation"),
	TRAIT("trait"),
	COMPLEX("complex"),
	VARIANT("variant");
	
	private final String mText;

	private FieldType(String text) {
		mText = text;
	}
	
	public String getText() {
		return mText;
	}
	
    private static final Map<String, FieldType> mLookup = new HashMap<>();

    static {
       for (FieldType t : EnumSet.allOf(FieldType.class))
            mLookup.put(t.getText(), t);
    }
    
	 /**
	  * Returns null for null text and for any text that matches no key exactly. The match is
	  * case-sensitive, so "note" finds NOTE but "Note" does not.
	  */
	 public static FieldType fromString(String text) {
		 return text != null ? mLookup.get(text) : null;
	}

}
