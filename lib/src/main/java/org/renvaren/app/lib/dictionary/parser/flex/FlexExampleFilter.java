/*
 * Rewrites the Examples field of each LexSense named in a list of LIFT example changes and appends
 * any new example objects. When a changed sense's Examples field starts, fresh objsur references
 * are written and the old field is skipped. A sense lacking that field gets one just before its rt
 * closes. New examples are queued as their references are written and are emitted at the root's
 * end, each with an optional CmTranslation; checkComplete then fails if any changed sense never
 * appeared.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.lift.LiftExampleChange;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Replaces selected FLEx example references only on the edited senses. */
final class FlexExampleFilter extends FlexEditFilter {
	/**
	 * One change per sense id; a later change for the same sense replaces the earlier one.
	 */
	private final Map<String, LiftExampleChange> mChanges = new LinkedHashMap<>();
	private final String mTranslationType;
	private final Set<String> mNewObjectIds = new HashSet<>();
	/**
	 * Senses whose Examples were written. This set stops a second write at the sense's end and
	 * feeds checkComplete.
	 */
	private final Set<String> mFoundSenses = new HashSet<>();
	private final List<NewExample> mNewExamples = new ArrayList<>();

	FlexExampleFilter(XMLReader parent, List<LiftExampleChange> changes, String translationType) {
		super(parent);
		mTranslationType = translationType;
		for (LiftExampleChange change : changes) {
			mChanges.put(change.getSenseId(), change);
			for (LiftExampleChange.Example example : change.getExamples()) {
				if (example.isNew()) {
					addNewObjectId(example.getFieldWorksGuid());
					addNewObjectId(example.getTranslationGuid());
				}
			}
		}
	}

	private void addNewObjectId(String id) {
		if (StringUtils.isNotBlank(id)) {
			mNewObjectIds.add(id);
		}
	}

	@Override
	protected Start onStartElement(String qName, Attributes attrs) throws SAXException {
		Start result = Start.PASS;
		String currentGuid = attrs.getValue("guid");
		// GUIDs supplied for new examples or translations must not already exist as objects in the
		// source.
		if ("rt".equals(qName) && mNewObjectIds.contains(currentGuid)) {
			throw fail(FlexEditException.Reason.DUPLICATE_ID,
					"A new FieldWorks example ID is already used in the project: " + currentGuid);
		}
		if (isStartingObjectField() && "Examples".equals(qName) && isChangedSense()) {
			writeExampleReferences(mChanges.get(getPath().getObjectId()));
			result = Start.SKIP;
		}
		return result;
	}

	@Override
	protected boolean onEndElement(String qName) throws SAXException {
		// Only reached for a sense whose rt closes without an Examples field having been seen.
		if (isEndingObject() && isChangedSense() && !mFoundSenses.contains(getPath().getObjectId())) {
			writeExampleReferences(mChanges.get(getPath().getObjectId()));
		} else if (isRootEnd()) {
			writeNewExamples();
		}
		return true;
	}

	private boolean isChangedSense() {
		return "LexSense".equals(getPath().getObjectClass()) && mChanges.containsKey(getPath().getObjectId());
	}

	private void writeExampleReferences(LiftExampleChange change) throws SAXException {
		writeStart("Examples");
		for (LiftExampleChange.Example example : change.getExamples()) {
			String exampleId = example.getFieldWorksGuid();
			if (example.isNew()) {
				// A new example needs text. A blank GUID gets a random UUID, and the sense is
				// recorded as its owner.
				if (example.getForms().isEmpty()) {
					throw fail(FlexEditException.Reason.UNSUPPORTED_EDIT,
						"A new FieldWorks example must contain example text.");
				}
				if (StringUtils.isBlank(exampleId)) {
					exampleId = UUID.randomUUID().toString();
				}
				mNewExamples.add(new NewExample(exampleId, change.getSenseId(), example));
			}
			writeReference(exampleId, "o");
		}
		writeEnd("Examples");
		mFoundSenses.add(change.getSenseId());
	}

	private void writeNewExamples() throws SAXException {
		for (NewExample newExample : mNewExamples) {
			writeObjectStart("LexExampleSentence", newExample.mGuid, newExample.mSenseGuid);
			writeStringField("Example", newExample.mExample.getForms());
			if (!newExample.mExample.getTranslations().isEmpty()) {
				String translationId = newExample.mExample.getTranslationGuid();
				if (StringUtils.isBlank(translationId)) {
					translationId = UUID.randomUUID().toString();
				}
				writeStart("Translations");
				writeReference(translationId, "o");
				writeEnd("Translations");
				// Example and translation are siblings, not nested: the example rt closes here and
				// the CmTranslation, owned by the example, opens next. The final writeEnd then
				// closes whichever rt is open.
				writeEnd("rt");
				writeObjectStart("CmTranslation", translationId, newExample.mGuid);
				writeStringField("Translation", newExample.mExample.getTranslations());
				// An empty translation type omits the Type field.
				if (!mTranslationType.isEmpty()) {
					writeStart("Type");
					writeReference(mTranslationType, "r");
					writeEnd("Type");
				}
			}
			writeEnd("rt");
		}
	}

	@Override
	void checkComplete() throws IOException {
		// Lists the changed sense ids that never appeared in the source.
		if (!mFoundSenses.containsAll(mChanges.keySet())) {
			Set<String> missing = new HashSet<>(mChanges.keySet());
			missing.removeAll(mFoundSenses);
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
				"Some example edits no longer match the FieldWorks source: " + missing);
		}
	}

	private static final class NewExample {
		private final String mGuid;
		private final String mSenseGuid;
		private final LiftExampleChange.Example mExample;

		NewExample(String guid, String senseGuid, LiftExampleChange.Example example) {
			mGuid = guid;
			mSenseGuid = senseGuid;
			mExample = example;
		}
	}
}
