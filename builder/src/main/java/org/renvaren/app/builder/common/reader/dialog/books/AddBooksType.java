/*
 * Lists the wizard's source types, each with a text key. fromString maps a key back to its
 * constant through a table filled once when the enum loads, and returns null for null or unknown
 * text.
 */
package org.renvaren.app.builder.common.reader.dialog.books;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AddBooksType {
	DEFAULT("default"),
	PARATEXT_PROJECT("paratext-project"),
	AUDIO_ONLY("audio-only"),
	COMMON_BIBLES("common-bibles"),
	YOUVERSION_PLATFORM("youversion-platform");

	private static final Map<String, AddBooksType> mlookup = new HashMap<>();

	// Populate the lookup table on loading time
	static
	{
		for(AddBooksType t : EnumSet.allOf(AddBooksType.class)) {
			mlookup.put(t.getText(), t);
		}
	}

	private final String mText;
	AddBooksType(String text)
	{
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public static AddBooksType fromString(String text)
	{
		return (text != null ? mlookup.get(text) : null);
	}
}
