/*
 * Pairs each audio book category with a fixed text key; a static table built from every constant
 * when the class loads turns a key back into its constant.
 */
package org.renvaren.app.builder.common.reader.dialog.books.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioBookType {
	NEW_TESTAMENT_BOOKS("new-testament"),
	OLD_TESTAMENT_BOOKS("old-testament"),
	SELECTED_BIBLE_BOOKS("selected-bible-books"),
	OTHER_AUDIO_BOOK("other"),
	;


	private static final Map<String, AudioBookType> mlookup = new HashMap<String, AudioBookType>();

	static {
		for (AudioBookType t : EnumSet.allOf(AudioBookType.class))
			mlookup.put(t.getText(), t);
	}

	private final String mText;

	private AudioBookType(final String text) {
		this.mText = text;
	}

	public String getText() {
		return mText;
	}

	public static AudioBookType fromString(String text) {
		// The lookup is exact and case-sensitive, and null or unknown text gives null.
		return (text != null) ? mlookup.get(text) : null;
	}
}
