/*
 * Copies a FieldWorks XML stream while applying the maps taken from a FlexPartOfSpeechPlan.
 * onStartElement drops removed analyses and their owning references, and it rewrites the guid of
 * existing PartOfSpeech and MorphoSyntaxAnalysis references. onEndElement adds the fields and
 * references the source lacked and, at the root end, appends the new MoStemMsa objects. The mFound
 * sets mark each edit as applied so no object is edited twice, and checkComplete compares them
 * with the plan.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Applies a part-of-speech plan to a FieldWorks project stream: changes the part
 * of speech of analyses (MSAs), points senses at other analyses, adds new stem
 * analyses to their entries and drops analyses that are no longer used.
 */
final class FlexPartOfSpeechFilter extends FlexEditFilter {
	private final Map<String, String> mMsaPartOfSpeechChanges;
	private final Map<String, String> mSenseMsaChanges;
	private final Map<String, List<String>> mEntryNewMsas;
	private final List<FlexPartOfSpeechPlan.NewMsa> mNewMsas;
	private final Map<String, String> mRemovedMsas;
	/**
	 * Ids of removed analyses whose rt was met; the other mFound sets hold ids already edited.
	 */
	private final Set<String> mFoundRemovedMsas = new HashSet<>();
	private final Set<String> mFoundMsas = new HashSet<>();
	private final Set<String> mFoundSenses = new HashSet<>();
	private final Set<String> mFoundEntries = new HashSet<>();
	private boolean mNewMsasWritten;

	FlexPartOfSpeechFilter(XMLReader parent, FlexPartOfSpeechPlan plan) {
		super(parent);
		mMsaPartOfSpeechChanges = plan.getMsaPartOfSpeechChanges();
		mSenseMsaChanges = plan.getSenseMsaChanges();
		mEntryNewMsas = plan.getEntryNewMsas();
		mNewMsas = plan.getNewMsas();
		mRemovedMsas = plan.getRemovedMsas();
	}

	@Override
	protected Start onStartElement(String qName, Attributes attributes) throws SAXException {
		Start result = Start.PASS;
		String objectId = getPath().getObjectId();
		String guid = attributes.getValue("guid");
		if ("rt".equals(qName) && mRemovedMsas.containsKey(guid)) {
			mFoundRemovedMsas.add(guid);
			result = Start.SKIP;
		} else if ("objsur".equals(qName) && mRemovedMsas.containsKey(guid) && getPath().isObjectField(0)
				&& "MorphoSyntaxAnalyses".equals(getPath().getName(0)) && objectId.equals(mRemovedMsas.get(guid))) {
			// Only the owning reference inside the entry recorded as owner is dropped;
			// mRemovedMsas maps each analysis to that entry id.
			result = Start.SKIP;
		} else if (isStartingObjectField() && "PartOfSpeech".equals(qName) && isChangedMsa()
				&& mMsaPartOfSpeechChanges.get(objectId).isEmpty()) {
			// An empty new part of speech clears it, so the whole field is skipped; marking the
			// analysis found keeps onEndElement from writing one back.
			mFoundMsas.add(objectId);
			result = Start.SKIP;
		} else if ("objsur".equals(qName) && getPath().isObjectField(0)) {
			String field = getPath().getName(0);
			// The add succeeds only for the first reference in the field, so only that one gets
			// the new guid.
			if ("PartOfSpeech".equals(field) && isChangedMsa() && (mFoundMsas.add(objectId))) {
				writeStart(qName, withGuid(attributes, mMsaPartOfSpeechChanges.get(objectId)));
				result = Start.HANDLED;
			} else if ("MorphoSyntaxAnalysis".equals(field) && isChangedSense() && mFoundSenses.add(objectId)) {
				writeStart(qName, withGuid(attributes, mSenseMsaChanges.get(objectId)));
				result = Start.HANDLED;
			}
		}
		return result;
	}

	@Override
	protected boolean onEndElement(String qName) throws SAXException {
		String objectId = getPath().getObjectId();
		if (isEndingObjectField()) {
			// Reached only when the field held no objsur to rewrite, such as an empty element, so
			// the reference is added before it closes.
			if ("PartOfSpeech".equals(qName) && isChangedMsa() && (mFoundMsas.add(objectId))) {
				writeReference(mMsaPartOfSpeechChanges.get(objectId), "r");
			} else if ("MorphoSyntaxAnalysis".equals(qName) && isChangedSense() && mFoundSenses.add(objectId)) {
				writeReference(mSenseMsaChanges.get(objectId), "r");
			} else if ("MorphoSyntaxAnalyses".equals(qName) && isEntryWithNewMsas() && mFoundEntries.add(objectId)) {
				writeNewMsaReferences(objectId);
			}
		} else if (isEndingObject()) {
			// The object never had the field, and one is written only for a non-empty part of
			// speech. With an empty one the add still runs first and marks the analysis done,
			// since having no field already means it has none.
			if (isChangedMsa() && mFoundMsas.add(objectId) && !mMsaPartOfSpeechChanges.get(objectId).isEmpty()) {
				writeStart("PartOfSpeech");
				writeReference(mMsaPartOfSpeechChanges.get(objectId), "r");
				writeEnd("PartOfSpeech");
			} else if (isChangedSense() && mFoundSenses.add(objectId)) {
				writeStart("MorphoSyntaxAnalysis");
				writeReference(mSenseMsaChanges.get(objectId), "r");
				writeEnd("MorphoSyntaxAnalysis");
			} else if (isEntryWithNewMsas() && mFoundEntries.add(objectId)) {
				writeStart("MorphoSyntaxAnalyses");
				writeNewMsaReferences(objectId);
				writeEnd("MorphoSyntaxAnalyses");
			}
		} else if (isRootEnd()) {
			// Each new analysis is written after the last object as a MoStemMsa owned by its
			// entry, without a PartOfSpeech field when its id is empty.
			for (FlexPartOfSpeechPlan.NewMsa msa : mNewMsas) {
				writeObjectStart("MoStemMsa", msa.mId, msa.mEntryId);
				if (!msa.mPartOfSpeechId.isEmpty()) {
					writeStart("PartOfSpeech");
					writeReference(msa.mPartOfSpeechId, "r");
					writeEnd("PartOfSpeech");
				}
				writeEnd("rt");
			}
			mNewMsasWritten = true;
		}
		return true;
	}

	private boolean isChangedMsa() {
		return FlexPartOfSpeechIndex.isMsa(getPath().getObjectClass())
				&& mMsaPartOfSpeechChanges.containsKey(getPath().getObjectId());
	}

	private boolean isChangedSense() {
		return "LexSense".equals(getPath().getObjectClass()) && mSenseMsaChanges.containsKey(getPath().getObjectId());
	}

	private boolean isEntryWithNewMsas() {
		return "LexEntry".equals(getPath().getObjectClass()) && mEntryNewMsas.containsKey(getPath().getObjectId());
	}

	private void writeNewMsaReferences(String entryId) throws SAXException {
		for (String msaId : mEntryNewMsas.get(entryId)) {
			writeReference(msaId, "o");
		}
	}

	@Override
	void checkComplete() throws IOException {
		// Any planned id never met in the stream means the plan no longer matches the source, and
		// the edit fails as OUT_OF_DATE.
		if (!mFoundMsas.containsAll(mMsaPartOfSpeechChanges.keySet())
				|| !mFoundSenses.containsAll(mSenseMsaChanges.keySet())
				|| !mFoundEntries.containsAll(mEntryNewMsas.keySet())
				|| (!mNewMsas.isEmpty() && !mNewMsasWritten)
				|| !mFoundRemovedMsas.containsAll(mRemovedMsas.keySet())) {
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
					"Some part-of-speech edits no longer match the FieldWorks source.");
		}
	}
}
