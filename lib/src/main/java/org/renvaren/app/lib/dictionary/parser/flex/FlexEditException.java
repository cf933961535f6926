/*
 * Reports why an edit batch could not be built or saved, as an IOException tagged with a Reason
 * and an optional argument. The argument names the offending trait, text kind or note type. Each
 * Reason carries a message key for display, and the argument is never null.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;

public class FlexEditException extends IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant maps to a message key string that callers can use to show a localized message.
	 */
	public enum Reason
	{
		OUT_OF_DATE("Lexicon_Editor_FieldWorks_Out_Of_Date"),
		SHARED("Lexicon_Editor_FieldWorks_Shared"),
		AMBIGUOUS_CHOICE("Lexicon_Editor_FieldWorks_Ambiguous_Choice"),
		REFERENCED("Lexicon_Editor_FieldWorks_Referenced"),
		DUPLICATE_ID("Lexicon_Editor_FieldWorks_Duplicate_Id"),
		REVERSAL_STRUCTURE("Lexicon_Editor_FieldWorks_Reversal_Structure"),
		LINK("Lexicon_Editor_FieldWorks_Link"),
		UNSUPPORTED_EDIT("Lexicon_Editor_FieldWorks_Unsupported_Edit"),
		UNSUPPORTED_TEXT("Lexicon_Editor_FieldWorks_Unsupported_Text"),
		UNSUPPORTED_TRAIT("Lexicon_Editor_FieldWorks_Unsupported_Trait"),
		READ_ERROR("Lexicon_Editor_FieldWorks_Read_Error");

		private final String mMessageKey;
		private Reason(String messageKey)
		{
			mMessageKey = messageKey;
		}

		public String getMessageKey()
		{
			return mMessageKey;
		}
	}

	private final Reason mReason;
	private final String mArgument;

	/**
	 * For reasons with nothing to name; the argument becomes "".
	 */
	public FlexEditException(Reason reason, String message)
	{
		this(reason, "", message, null);
	}

	public FlexEditException(Reason reason, String argument, String message)
	{
		this(reason, argument, message, null);
	}

	public FlexEditException(Reason reason, String argument, String message, Throwable cause)
	{
		super(message, cause);
		mReason = reason;
		// A null argument is stored as "", so getArgument never returns null.
		mArgument = argument != null ? argument : "";
	}

	public Reason getReason()
	{
		return mReason;
	}

	public String getArgument()
	{
		return mArgument;
	}
}
