/*
 * Lists the built-in editable text fields, each with its XML field name, storage kind and the
 * object classes that may own it. It also answers, by field name, what kind a field has and
 * whether it may be added to a given owner.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.Arrays;
import java.util.List;

enum FlexTextField
{
	CITATION_FORM("CitationForm", Kind.MULTI_UNICODE, "LexEntry"),
	FORM("Form", Kind.MULTI_UNICODE, "MoStemAllomorph", "MoAffixAllomorph"),
	GLOSS("Gloss", Kind.MULTI_UNICODE, "LexSense"),
	DEFINITION("Definition", Kind.MULTI_STRING, "LexSense"),
	REVERSAL_FORM("ReversalForm", Kind.MULTI_UNICODE, "ReversalIndexEntry"),
	EXAMPLE("Example", Kind.MULTI_STRING, "LexExampleSentence"),
	TRANSLATION("Translation", Kind.MULTI_STRING, "CmTranslation"),
	REFERENCE("Reference", Kind.STRING, "LexExampleSentence"),
	CONTENTS("Contents", Kind.STRING, "StTxtPara");
	
	static final String CUSTOM_PREFIX = "Custom:";
	
	enum Kind
	{
		/** A multilingual string field that supports only simple Unicode text */
		MULTI_UNICODE,
		/** A multilingual string field that supports formatted Unicode text */
		MULTI_STRING,
		/** A non-multilingual string field; uses a single writing system */
		STRING
	}
	
	private final String mFieldName;
	private final Kind mKind;
	/**
	 * Fixed-size list view over the varargs array; FORM alone has two owner classes.
	 */
	private final List<String> mOwnerClasses;
	
	FlexTextField(String fieldName, Kind kind, String ... ownerClasses)
	{
		mFieldName = fieldName;
		mKind = kind;
		mOwnerClasses = Arrays.asList(ownerClasses);
	}
	
	String getFieldName()
	{
		return mFieldName;
	}
	
	Kind getKind()
	{
		return mKind;
	}
	
	List<String> getOwnerClasses()
	{
		return mOwnerClasses;
	}
	
	/**
	 * Note fields recognised by FlexNoteField count as MULTI_STRING, a matching constant here
	 * overrides that, and an unknown name gives null.
	 */
	static Kind getKind(String fieldName)
	{
		Kind result = null;
		if (FlexNoteField.fromFieldName(fieldName) != null)
		{
			result = Kind.MULTI_STRING;
		}
		for (FlexTextField type : values())
		{
			if (type.mFieldName.equals(fieldName))
			{
				result = type.mKind;
			}
		}
		return result;
	}
	
	/**
	 * True for a note field on a LexSense, or for a constant of this name that is not STRING and
	 * lists the owner class; for example Gloss on LexSense gives true, while Reference on
	 * LexExampleSentence gives false because it is STRING.
	 */
	static boolean canAdd(String fieldName, String ownerClass)
	{
		boolean result = FlexNoteField.fromFieldName(fieldName) != null && "LexSense".equals(ownerClass);
		for (FlexTextField type : values())
		{
			if (type.mFieldName.equals(fieldName) && type.mKind != Kind.STRING &&
				type.mOwnerClasses.contains(ownerClass))
			{
				result = true;
			}
		}
		return result;
	}
}
