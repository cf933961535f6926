/*
 * Holds one example for a sense: its text and translations, each a MultiText keyed by writing
 * system, an optional reference with its language, a GUID, and media items. It extends Field, so
 * it sits in the same field lists as other fields.
 */
package org.renvaren.app.lib.dictionary.lexicon;

import org.renvaren.app.lib.common.writingsystem.WritingSystem;

@SuppressWarnings("serial")
public class Example extends Field {
	
	public final static String FIELDWORKS_REFERENCE_FIELD = "fieldworks-reference";
	
	private final MultiText mText;
	private String mReference;
	private String mReferenceLanguage;
	private final MultiText mTranslations;
	private MediaItems mMedia;
	private String mFieldWorksGuid;

	/**
	 * Text and translations are final and always present; media stays null until getMedia is first
	 * called.
	 */
	public Example() {
		mText = new MultiText();
		mTranslations = new MultiText();
		mMedia = null;
	}

	public MultiText getText() {
		return mText;
	}
	public void setText(WritingSystem ws, String value) {
		mText.add(ws, value);
	}
	/**
	 * The extra ids are stored on the new text item, not on the example.
	 */
	public void setText(WritingSystem ws, String value, String fieldWorksParagraphGuid) {
		mText.add(ws, value, fieldWorksParagraphGuid);
	}
	public void setText(WritingSystem ws, String value, String fieldWorksObjectGuid, String fieldWorksFieldName) {
		mText.add(ws, value, fieldWorksObjectGuid, fieldWorksFieldName);
	}
	public void setFieldWorksGuid(String fieldWorksGuid) {
		mFieldWorksGuid = fieldWorksGuid;
	}
	public String getFieldWorksGuid() {
		return mFieldWorksGuid;
	}

	public String getReference() {
		return mReference;
	}
	/**
	 * Leaves the reference language unchanged; the two-argument setter sets both.
	 */
	public void setReference(String value) {
		mReference = value;
	}

	public String getReferenceLanguage() {
		return mReferenceLanguage;
	}
	public void setReference(String language, String value) {
		mReferenceLanguage = language;
		mReference = value;
	}

	public MultiText getTranslations() {
		return mTranslations;
	}
	public void setTranslation(WritingSystem ws, String value) {
		mTranslations.add(ws, value);
	}

	public void setTranslation(WritingSystem ws, String value, String fieldWorksParagraphGuid) {
		mTranslations.add(ws, value, fieldWorksParagraphGuid);
	}
	public void setTranslation(WritingSystem ws, String value, String fieldWorksObjectGuid, String fieldWorksFieldName) {
		mTranslations.add(ws, value, fieldWorksObjectGuid, fieldWorksFieldName);
	}

	/**
	 * True only if some translation has non-blank text.
	 */
	public boolean hasTranslations() {
		return mTranslations.hasText();
	}

	/**
	 * Creates an empty media list on first call; hasMedia does not.
	 */
	public MediaItems getMedia() {
		if (mMedia == null)
			mMedia = new MediaItems();
		return mMedia;
	}
	public boolean hasMedia() {
		return mMedia != null && !mMedia.isEmpty();
	}

}
