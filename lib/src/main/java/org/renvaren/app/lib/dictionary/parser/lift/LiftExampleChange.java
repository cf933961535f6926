/*
 * Describes new or edited examples for one sense, found by its sense id. Each Example carries a
 * FieldWorks guid, forms and translations as string maps, a new flag and a translation guid. The
 * shorter Example constructors fill in defaults and delegate to the full one.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiftExampleChange {
	private final String mSenseId;
	private final List<Example> mExamples;

	public LiftExampleChange(String senseId, List<Example> examples) {
		mSenseId = senseId;
		// The list is stored as given, so later changes by the caller show through getExamples.
		mExamples = examples;
	}

	public String getSenseId() {
		return mSenseId;
	}

	public List<Example> getExamples() {
		return mExamples;
	}

	public static class Example {
		private final String mFieldWorksGuid;
		private final Map<String, String> mForms;
		private final Map<String, String> mTranslations;
		private final boolean mNew;
		private final String mTranslationGuid;

		public Example(String fieldWorksGuid, Map<String, String> forms, Map<String, String> translations) {
			// Without an explicit flag, an example counts as new exactly when its guid is null or
			// empty.
			this(fieldWorksGuid, forms, translations, fieldWorksGuid == null || fieldWorksGuid.isEmpty());
		}

		public Example(String fieldWorksGuid, Map<String, String> forms, Map<String, String> translations, boolean isNew) {
			this(fieldWorksGuid, forms, translations, isNew, "");
		}

		public Example(String fieldWorksGuid, Map<String, String> forms, Map<String, String> translations, boolean isNew,
				String translationGuid) {
			mFieldWorksGuid = fieldWorksGuid;
			// Copied into insertion-ordered maps, so later changes to the caller's maps don't
			// reach this example.
			mForms = new LinkedHashMap<String, String>(forms);
			mTranslations = new LinkedHashMap<String, String>(translations);
			mNew = isNew;
			mTranslationGuid = translationGuid;
		}

		public String getFieldWorksGuid() {
			return mFieldWorksGuid;
		}

		public Map<String, String> getForms() {
			return mForms;
		}

		public Map<String, String> getTranslations() {
			return mTranslations;
		}

		public boolean isNew() {
			return mNew;
		}

		public String getTranslationGuid() {
			return mTranslationGuid;
		}
	}
}
