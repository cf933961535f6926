/*
 * One biblical term: an id fixed at construction, plus language, transliteration, gloss,
 * definition and verse references. Gloss, definition and the reference list are created on first
 * access, so their getters never return null and callers add to the returned objects directly.
 */
package org.renvaren.app.lib.scripture.parser.paratext.terms;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BiblicalTerm {
	private final String mId;
	private BiblicalLanguage mLanguage;
	private String mTransliteration;
	private Translations mGloss;
	private Translations mDefinition;
	private List<String> mReferences;
	
	public BiblicalTerm(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	/**
	 * The first call creates and keeps the object, so later calls return the same instance.
	 */
	public Translations getGloss() {
		if (mGloss == null)
			mGloss = new Translations();
		
		return mGloss;
	}
	
	public Translations getDefinition() {
		if (mDefinition == null)
			mDefinition = new Translations();
		
		return mDefinition;
	}
	
	public BiblicalLanguage getLanguage() {
		return mLanguage;
	}
	
	public void setLanguage(BiblicalLanguage language) {
		mLanguage = language;
	}
	
	public List<String> getReferences() {
		if (mReferences == null)
			mReferences = new ArrayList<String>();
		
		return mReferences;
	}
	
	/**
	 * Reads the field directly, so checking does not create an empty list the way getReferences
	 * does.
	 */
	public boolean hasReferences() {
		return (mReferences != null && !mReferences.isEmpty());
	}
	
	public String getTransliteration() {
		return mTransliteration;
	}

	/**
	 * True only when the transliteration is non-blank; the getter itself may return null.
	 */
	public boolean hasTransliteration() {
		return StringUtils.isNotBlank(mTransliteration);
	}
	
	public void setTransliteration(String transliteration) {
		mTransliteration = transliteration;
	}
}
