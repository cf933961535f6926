package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Data needed to create one FLEx entry. */
public final class FlexEntryCreation {
	private final String mEntryId;
	private final String mLexemeFormId;
	private final Map<String, String> mLexemeForms;
	private final String mMorphType;

	/**
	 * Create an entry with a generated identifier for its initial lexeme form.
	 */
	public FlexEntryCreation(String entryId, Map<String, String> lexemeForms, String morphType) {
		// A new random UUID string is generated each time this constructor runs.
		this(entryId, UUID.randomUUID().toString(), lexemeForms, morphType);
	}

	/** Create an entry with an explicit lexeme form identifier. */
	public FlexEntryCreation(String entryId, String lexemeFormId, Map<String, String> lexemeForms,
		String morphType) {
		mEntryId = entryId;
		mLexemeFormId = lexemeFormId;
		// Copy in insertion order, so later changes to the caller's map do not reach this object
		// and forms are written in the caller's order.
		mLexemeForms = new LinkedHashMap<>();
		lexemeForms.forEach((ws, text) -> mLexemeForms.put(ws, FlexTextUpdate.normalize(text)));
		// Null becomes an empty string, so callers can test with isEmpty().
		mMorphType = morphType != null ? morphType : "";
	}

	/** Return the FieldWorks entry identifier. */
	public String getEntryId() {
		return mEntryId;
	}

	/** Return the generated or supplied lexeme form identifier. */
	public String getLexemeFormId() {
		return mLexemeFormId;
	}

	/** Return normalized lexeme form alternatives by writing system. */
	public Map<String, String> getLexemeForms() {
		// Read-only view; it follows the internal map but cannot change it.
		return Collections.unmodifiableMap(mLexemeForms);
	}

	/** Return the morph type GUID, or an empty string. */
	public String getMorphType() {
		return mMorphType;
	}
}
