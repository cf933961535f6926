/*
 * Maps LIFT element names, long or short, to enum constants through one static table filled at
 * class load; fromString reads that table and falls back to NONE.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * Lift Tags
 * Accepts the long tag and short tag equivalents.
 * </pre>
 * 
 */
public enum LiftTag
{
	/**
	 * NONE has tag "0", so fromString("0") returns it, as does any unknown text.
	 */
	NONE("0"),
	CITATION("citation", "c"),
	DEFINITION("definition", "d"),
	ENTRY("entry", "e"),
	EXAMPLE("example", "x"),
	ETYMOLOGY("etymology", "y"),
	FIELD("field", "z"),
	FORM("form", "f"),
	GLOSS("gloss", "g"),
	GRAMMATICAL_INFO("grammatical-info", "h"),
	ILLUSTRATION("illustration", "i"),
	LEXICAL_UNIT("lexical-unit", "l"),
	LABEL("label"),
	LIFT("lift"),
	MAIN_ENTRY("main-entry", "m"),
	MEDIA("media", "md"),
	NOTE("note", "n"),
	PRONUNCIATION("pronunciation", "p"),
	RELATION("relation", "r"),
	REVERSAL("reversal", "q"),
	SENSE("sense", "s"),
	SPAN("span"),
	TEXT("text", "t"),
	TRAIT("trait", "tr"),
	TRANSLATION("translation", "a"),
	VARIANT("variant", "v");
	
    public static final String LANGUAGE = "lang";
    public static final String LANGUAGE_SHORT = "l";
    
	private final String mTag;
	private final String mShortTag;
	/**
	 * Holds both tag forms; no key repeats across constants, so no put overwrites another.
	 */
	private static final Map<String, LiftTag> mLookup = new HashMap<String, LiftTag>();
	
	static {
		for (LiftTag t : EnumSet.allOf(LiftTag.class)) {
			mLookup.put(t.getTag(), t);
			
			// occasionally a tag is the same as its short-tag
			if (!t.getTag().equals(t.getShortTag())) {
				mLookup.put(t.getShortTag(), t);
			}
		}
	}
	
	/**
	 * Constants built here use one string for both forms, e.g. LABEL answers only to "label".
	 */
	LiftTag(String tag)
	{
		mTag = tag;
		mShortTag = tag;
	}
	
	LiftTag(String tag, String shortTag)
	{
		mTag = tag;
		mShortTag = shortTag;
	}
	
	public String getTag()
	{
		return mTag;
	}
	
	public String getShortTag()
	{
		return mShortTag;
	}
	
	public static LiftTag fromString(String text)
	{
		// Null text and unknown text both end as NONE, e.g. "md" gives MEDIA, "foo" gives NONE.
		LiftTag result = text != null ? mLookup.get(text) : null;

		return result != null ? result : LiftTag.NONE;
	}
}
