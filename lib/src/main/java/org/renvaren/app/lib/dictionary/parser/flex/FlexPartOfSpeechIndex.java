/*
 * Builds lookup tables from one SAX pass over a FieldWorks project. The Handler tracks the current
 * rt object and an element stack, and it files each objsur by the class of the object holding it
 * and the field it sits in. FlexPartOfSpeechPlan reads the tables through the getters, which give
 * 0, "" or empty collections for unknown ids. A part of speech is named by the first non-empty
 * AUni or AStr form in its Name field, and a name used by two objects becomes ambiguous.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Digest of a FieldWorks project: which senses point at a sense analysis (MSA),
 * which analyses carry a part of speech, which analyses belong to which entry,
 * the part-of-speech list, and which objects are merely referenced.
 */
final class FlexPartOfSpeechIndex {
	private final Map<String, String> mSenseToMsa = new HashMap<>();
	/**
	 * Counts each LexSense MorphoSyntaxAnalysis reference per analysis, while mSenseToMsa keeps
	 * only a sense's first one.
	 */
	private final Map<String, Integer> mMsaReferenceCounts = new HashMap<>();
	private final Map<String, String> mMsaToPartOfSpeech = new HashMap<>();
	private final Map<String, Integer> mMsaPartOfSpeechReferenceCounts = new HashMap<>();
	private final Map<String, String> mMsaClasses = new HashMap<>();
	private final Map<String, Set<String>> mMsaFields = new HashMap<>();
	private final Map<String, List<String>> mEntryMsas = new HashMap<>();
	private final Map<String, String> mPartOfSpeechNames = new HashMap<>();
	private final Set<String> mAmbiguousPartOfSpeechNames = new HashSet<>();
	/**
	 * Per target id, the objsur references whose t attribute is not "o", from any object and
	 * field.
	 */
	private final Map<String, Integer> mNonOwningReferenceCounts = new HashMap<>();
	private final Handler mHandler = new Handler();

	/** The SAX handler that fills this index. */
	DefaultHandler getHandler() {
		return mHandler;
	}

	String getMsaForSense(String senseId) {
		return mSenseToMsa.get(senseId);
	}

	/** The number of LexSense references to an analysis. */
	int getMsaReferenceCount(String msaId) {
		return mMsaReferenceCounts.getOrDefault(msaId, 0);
	}

	/** The part of speech id of an analysis, or "" when it has none. */
	String getPartOfSpeechForMsa(String msaId) {
		return mMsaToPartOfSpeech.getOrDefault(msaId, "");
	}

	/** The number of part-of-speech references held by an analysis. */
	int getPartOfSpeechReferenceCount(String msaId) {
		return mMsaPartOfSpeechReferenceCounts.getOrDefault(msaId, 0);
	}

	String getMsaClass(String msaId) {
		return mMsaClasses.get(msaId);
	}

	/** True when an analysis has no field other than PartOfSpeech. */
	boolean hasOnlyPartOfSpeech(String msaId) {
		// An analysis never seen or without fields also counts as having only a part of speech.
		Set<String> fields = mMsaFields.getOrDefault(msaId, new HashSet<>());
		return fields.isEmpty() || (fields.size() == 1 && fields.contains("PartOfSpeech"));
	}

	/** The number of objsur references to an object that are not owning ones. */
	int getNonOwningReferenceCount(String objectId) {
		return mNonOwningReferenceCounts.getOrDefault(objectId, 0);
	}

	List<String> getEntryMsas(String entryId) {
		return mEntryMsas.getOrDefault(entryId, new ArrayList<>());
	}

	/** The part of speech id matching a name, or null when missing or ambiguous. */
	String getPartOfSpeechId(String name) {
		// Ambiguity is checked first because mPartOfSpeechNames still holds the first id given to
		// the name.
		return mAmbiguousPartOfSpeechNames.contains(name) ? null : mPartOfSpeechNames.get(name);
	}

	boolean hasMsa(String msaId) {
		return mMsaClasses.containsKey(msaId);
	}

	static boolean isMsa(String className) {
		return className != null && className.endsWith("Msa");
	}

	private final class Handler extends DefaultHandler {
		private final List<String> mElements = new ArrayList<>();
		private String mObjectId;
		private String mObjectClass;
		private String mPartOfSpeechName;
		private StringBuilder mNameText;
		private int mNameFormDepth;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String parent = mElements.isEmpty() ? "" : mElements.get(mElements.size() - 1);
			if ("rt".equals(qName)) {
				mObjectId = attributes.getValue("guid");
				mObjectClass = attributes.getValue("class");
				mPartOfSpeechName = "";
				if (isMsa(mObjectClass) && mObjectId != null) {
					mMsaClasses.put(mObjectId, mObjectClass);
				}
			} else if ("rt".equals(parent) && isMsa(mObjectClass) && mObjectId != null) {
				// A direct child of an analysis rt is a field name; the objsur elements inside a
				// field sit one level deeper and fall to the next branch.
				mMsaFields.computeIfAbsent(mObjectId, key -> new HashSet<>()).add(qName);
			} else if ("objsur".equals(qName) && mObjectId != null) {
				indexReference(parent, attributes.getValue("guid"));
				// Owning (t="o") references are left out, so the plan can compare this count with
				// the sense count.
				if (!"o".equals(attributes.getValue("t")) && attributes.getValue("guid") != null) {
					mNonOwningReferenceCounts.merge(attributes.getValue("guid"), 1, Integer::sum);
				}
			} else if (("AUni".equals(qName) || "AStr".equals(qName)) &&  "Name".equals(parent)
					&& "PartOfSpeech".equals(mObjectClass) && mPartOfSpeechName.isEmpty()) {
				mNameText = new StringBuilder();
				// The stack size once this element is pushed; endElement sees the same size just
				// before popping it, e.g. depth 5 when four elements were open.
				mNameFormDepth = mElements.size() + 1;
			}
			mElements.add(qName);
		}

		private void indexReference(String parent, String referenceId) {
			if (referenceId != null) {
				if ("LexSense".equals(mObjectClass) && "MorphoSyntaxAnalysis".equals(parent)) {
					// Only a sense's first analysis is kept, but every reference adds to the
					// count.
					mSenseToMsa.putIfAbsent(mObjectId, referenceId);
					mMsaReferenceCounts.put(referenceId, mMsaReferenceCounts.getOrDefault(referenceId, 0) + 1);
				} else if (isMsa(mObjectClass) && "PartOfSpeech".equals(parent)) {
					mMsaToPartOfSpeech.putIfAbsent(mObjectId, referenceId);
					mMsaPartOfSpeechReferenceCounts.put(mObjectId, mMsaPartOfSpeechReferenceCounts.getOrDefault(mObjectId, 0) + 1);
				} else if ("LexEntry".equals(mObjectClass) && "MorphoSyntaxAnalyses".equals(parent)) {
					mEntryMsas.computeIfAbsent(mObjectId, key -> new ArrayList<>()).add(referenceId);
				}
			}
		}

		@Override
		public void characters(char[] chars, int start, int length) {
			if (mNameText != null) {
				mNameText.append(chars, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Closes the capture only at the form that opened it; a blank form leaves the name ""
			// so a later form can still supply it.
			if (mNameText != null && mElements.size() == mNameFormDepth) {
				String name = mNameText.toString().trim();
				if (!name.isEmpty()) {
					mPartOfSpeechName = name;
				}
				mNameText = null;
				mNameFormDepth = 0;
			}
			if ("rt".equals(qName) && "PartOfSpeech".equals(mObjectClass) && mObjectId != null && !mPartOfSpeechName.isEmpty()) {
				// A second id under one name marks it ambiguous; the first id stays mapped, but
				// getPartOfSpeechId then answers null.
				String previous = mPartOfSpeechNames.putIfAbsent(mPartOfSpeechName, mObjectId);
				if (previous != null && !previous.equals(mObjectId)) {
					mAmbiguousPartOfSpeechNames.add(mPartOfSpeechName);
				}
			}
			// Clearing the object state keeps later elements from being filed under the finished
			// object.
			if ("rt".equals(qName)) {
				mObjectId = null;
				mObjectClass = null;
				mPartOfSpeechName = null;
			}
			mElements.remove(mElements.size() - 1);
		}
	}
}
