/*
 * Pairs each export type with a text key and resolves keys back to constants through a static
 * table built at class load.
 */
package org.renvaren.app.lib.scripture.phrases;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PhrasesExportType {

	NONE("none"),
	DOCX("docx"),
	AENEAS("aeneas"),
	CSV("csv"),
	TAB("phrases");

	private final String mText;

	PhrasesExportType(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	private static final Map<String, PhrasesExportType> mLookup = new HashMap<>();

	static {
		for (PhrasesExportType t : EnumSet.allOf(PhrasesExportType.class))
			mLookup.put(t.getText(), t);
	}

	/**
	 * Keys need not match constant names: "phrases" gives TAB, while "tab" gives null.
	 */
	public static PhrasesExportType fromString(String instr) {
		return instr != null ? mLookup.get(instr) : null;
	}
}
