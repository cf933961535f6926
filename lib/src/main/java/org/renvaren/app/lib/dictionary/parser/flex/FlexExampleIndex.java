/*
 * Collects, in one SAX pass over a FieldWorks export, which example objects each LexSense
 * references and which translation type to use for new translations. getRemovedExamples then
 * compares those references against a list of example changes to find examples dropped from a
 * sense. It rejects changes that cite examples the sense no longer holds.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.dictionary.parser.lift.LiftExampleChange;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Indexes existing example references and discovers the FLEx free-translation type. */
final class FlexExampleIndex {
	static final String FREE_TRANSLATION_TYPE = "d7f7164a-e8cf-11d3-9764-00c04f186933";
	private final Map<String, List<String>> mSenseExamples = new HashMap<>();
	private String mFirstTranslationType = "";
	private boolean mHasFreeTranslationType;

	DefaultHandler getHandler() {
		return new Handler();
	}

	String getTranslationType() {
		// Prefers the fixed free-translation type when that CmPossibility exists in the source.
		// Failing that, it uses the first Type reference seen on a CmTranslation, and otherwise an
		// empty string.
		return mHasFreeTranslationType ? FREE_TRANSLATION_TYPE : mFirstTranslationType;
	}

	List<String> getExamples(String senseId) {
		// Unknown senses get a fresh empty list, so callers never see null.
		return mSenseExamples.getOrDefault(senseId, new ArrayList<>());
	}

	/** Return example GUIDs which were omitted from a sense still present in the source. */
	Set<String> getRemovedExamples(List<LiftExampleChange> changes) throws FlexEditException {
		Set<String> removed = new LinkedHashSet<>();
		for (LiftExampleChange change : changes) {
			List<String> oldExamples = getExamples(change.getSenseId());
			Set<String> retained = new HashSet<>();
			for (LiftExampleChange.Example example : change.getExamples()) {
				if (!example.isNew()) {
					if (!oldExamples.contains(example.getFieldWorksGuid())) {
						throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
							"An example no longer belongs to its sense in the FieldWorks source: "
								+ example.getFieldWorksGuid());
					}
					retained.add(example.getFieldWorksGuid());
				}
			}
			for (String oldExample : oldExamples) {
				if (!retained.contains(oldExample)) {
					// For example, a sense holding A, B and C whose change keeps B and adds a new
					// example reports A and C. The linked set keeps source order across senses
					// without repeats.
					removed.add(oldExample);
				}
			}
		}
		return removed;
	}

	private final class Handler extends DefaultHandler {
		private final List<String> mElements = new ArrayList<>();
		private String mObjectId;
		private String mObjectClass;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			String parent = mElements.isEmpty() ? "" : mElements.get(mElements.size() - 1);
			// Index 2 is the field of an object directly under the root, as in
			// root/rt/Examples/objsur.
			String field = mElements.size() >= 3 ? mElements.get(2) : "";
			if ("rt".equals(qName)) {
				mObjectId = attrs.getValue("guid");
				mObjectClass = attrs.getValue("class");
				if ("CmPossibility".equals(mObjectClass) && FREE_TRANSLATION_TYPE.equals(mObjectId)) {
					mHasFreeTranslationType = true;
				}
			} else if ("objsur".equals(qName) && mObjectId != null && !"rt".equals(parent)) {
				String referenceId = attrs.getValue("guid");
				if ("LexSense".equals(mObjectClass) && "Examples".equals(field)) {
					mSenseExamples.computeIfAbsent(mObjectId, id -> new ArrayList<>())
						.add(referenceId);
				}
				if ("CmTranslation".equals(mObjectClass) && "Type".equals(field)
					&& mFirstTranslationType.isEmpty() && referenceId != null) {
					mFirstTranslationType = referenceId;
				}
			}
			mElements.add(qName);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			mElements.remove(mElements.size() - 1);
			if ("rt".equals(qName)) {
				mObjectId = null;
				mObjectClass = null;
			}
		}
	}
}
