/*
 * Turns FlexPartOfSpeechUpdate requests into the maps that FlexPartOfSpeechFilter applies. create
 * plans each update in order, and each step sees earlier ones through getSenseMsa, getPartOfSpeech
 * and getUsage. It then takes away users of analyses whose senses are removed, and finally drops
 * analyses left with none. For a sense whose part of speech changes, plan first tries to reuse a
 * stem analysis of the entry, then to change the sense's analysis in place, then to add a new
 * MoStemMsa, and throws FlexEditException when none of these applies.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Works out the edits needed for part-of-speech updates: analyses (MSAs) whose
 * part of speech changes in place, senses that move to another analysis, new
 * stem analyses for entries, and analyses that become unused and are removed.
 */
final class FlexPartOfSpeechPlan {
	private final FlexPartOfSpeechIndex mIndex;
	private final FlexProjectIndex mProjectIndex;
	/**
	 * Entries of senses created in the same edit, which the project index has no owner for.
	 */
	private final Map<String, String> mNewSenseEntries = new HashMap<>();
	private final Map<String, String> mMsaPartOfSpeechChanges = new LinkedHashMap<>();
	private final Map<String, String> mSenseMsaChanges = new LinkedHashMap<>();
	private final Map<String, NewMsa> mNewMsas = new LinkedHashMap<>();
	private final Map<String, List<String>> mEntryNewMsas = new LinkedHashMap<>();
	/**
	 * Planned number of senses per analysis, seeded lazily from the index by getUsage.
	 */
	private final Map<String, Integer> mMsaUsage = new HashMap<>();
	private final Set<String> mMsasLosingSenses = new LinkedHashSet<>();
	/**
	 * Removed analysis id to its owning entry id, so the filter can also drop the owning
	 * reference.
	 */
	private final Map<String, String> mRemovedMsas = new LinkedHashMap<>();

	private FlexPartOfSpeechPlan(FlexProjectIndex index, List<FlexSenseCreation> creations) {
		mProjectIndex = index;
		mIndex = index.getPartOfSpeechIndex();
		for (FlexSenseCreation creation : creations) {
			mNewSenseEntries.put(creation.getSenseId(), creation.getEntryId());
		}
	}

	static FlexPartOfSpeechPlan create(FlexProjectIndex index, List<FlexPartOfSpeechUpdate> updates,
			List<FlexSenseCreation> creations, Set<String> removedObjects) throws FlexEditException {
		FlexPartOfSpeechPlan result = new FlexPartOfSpeechPlan(index, creations);
		for (FlexPartOfSpeechUpdate update : updates) {
			result.plan(update);
		}
		for (String objectId : removedObjects) {
			// A removed sense takes one user from its analysis: one used by two senses stays at 1,
			// and one used by one falls to 0 and may be removed.
			String msaId = result.getSenseMsa(objectId);
			if (msaId != null && !removedObjects.contains(msaId)) {
				result.mMsaUsage.put(msaId, result.getUsage(msaId) - 1);
				result.mMsasLosingSenses.add(msaId);
			}
		}
		result.removeUnusedMsas();
		return result;
	}

	private void plan(FlexPartOfSpeechUpdate update) throws FlexEditException {
		String senseId = update.getSenseId();
		// A null or empty name asks for no part of speech, kept as the id "".
		String name = update.getPartOfSpeech() != null ? update.getPartOfSpeech() : "";
		String partOfSpeechId = name.isEmpty() ? "" : mIndex.getPartOfSpeechId(name);
		if (partOfSpeechId == null) {
			throw new FlexEditException(FlexEditException.Reason.AMBIGUOUS_CHOICE, name,
					"The part of speech is missing or ambiguous in the FieldWorks project: " + name);
		}
		String entryId = mNewSenseEntries.containsKey(senseId) ? mNewSenseEntries.get(senseId)
				: mProjectIndex.getOwningEntry(senseId);
		// Reading through planned changes lets a later update of the same sense start from the
		// analysis an earlier one chose.
		String currentMsa = getSenseMsa(senseId);
		if (currentMsa != null && !isNewMsa(currentMsa) && !mIndex.hasMsa(currentMsa)) {
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
					"The grammatical analysis of a sense is missing from the FieldWorks source: " + senseId);
		}
		// With no analysis, the sense is unchanged only if no part of speech is wanted.
		boolean unchanged = (currentMsa == null) ? partOfSpeechId.isEmpty()
				: partOfSpeechId.equals(getPartOfSpeech(currentMsa));
		if (!unchanged) {
			String reusable = findReusableMsa(entryId, partOfSpeechId, currentMsa);
			if (reusable != null) {
				assign(senseId, currentMsa, reusable);
			} else if (canChangeInPlace(currentMsa)) {
				mMsaPartOfSpeechChanges.put(currentMsa, partOfSpeechId);
			} else {
				if (entryId == null) {
					throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
							"The entry of a sense is missing from the FieldWorks source: " + senseId);
				}
				// Refused when the current analysis or any existing analysis of the entry is not a
				// MoStemMsa.
				if (!canAddStemMsa(entryId, currentMsa)) {
					throw new FlexEditException(FlexEditException.Reason.SHARED,
							"The grammatical analysis of this sense is shared and cannot be changed safely: " + senseId);
				}
				String msaId = UUID.randomUUID().toString();
				mNewMsas.put(msaId, new NewMsa(msaId, entryId, partOfSpeechId));
				// Listing the new analysis under its entry lets later updates of that entry reuse
				// it.
				mEntryNewMsas.computeIfAbsent(entryId, key -> new ArrayList<>()).add(msaId);
				assign(senseId, currentMsa, msaId);
			}
		}
	}

	private String getSenseMsa(String senseId) {
		return mSenseMsaChanges.containsKey(senseId) ? mSenseMsaChanges.get(senseId) : mIndex.getMsaForSense(senseId);
	}

	private boolean isNewMsa(String msaId) {
		return mNewMsas.containsKey(msaId);
	}

	private String getPartOfSpeech(String msaId) {
		String result;
		if (mMsaPartOfSpeechChanges.containsKey(msaId)) {
			result = mMsaPartOfSpeechChanges.get(msaId);
		} else if (isNewMsa(msaId)) {
			result = mNewMsas.get(msaId).mPartOfSpeechId;
		} else {
			result = mIndex.getPartOfSpeechForMsa(msaId);
		}
		return result;
	}

	private String getMsaClass(String msaId) {
		return isNewMsa(msaId) ? "MoStemMsa" : mIndex.getMsaClass(msaId);
	}

	private int getUsage(String msaId) {
		return mMsaUsage.computeIfAbsent(msaId, key -> mIndex.getMsaReferenceCount(key));
	}

	private void assign(String senseId, String previousMsa, String msaId) {
		if (previousMsa != null) {
			mMsaUsage.put(previousMsa, getUsage(previousMsa) - 1);
			mMsasLosingSenses.add(previousMsa);
		}
		mMsaUsage.put(msaId, getUsage(msaId) + 1);
		mSenseMsaChanges.put(senseId, msaId);
	}

	private void removeUnusedMsas() {
		for (String msaId : mMsasLosingSenses) {
			if (getUsage(msaId) == 0) {
				if (isNewMsa(msaId)) {
					NewMsa msa = mNewMsas.remove(msaId);
					// An emptied list is dropped so the filter neither expects nor writes new
					// references for that entry.
					mEntryNewMsas.get(msa.mEntryId).remove(msaId);
					if (mEntryNewMsas.get(msa.mEntryId).isEmpty()) {
						mEntryNewMsas.remove(msa.mEntryId);
					}
				} else {
					String entryId = mProjectIndex.getOwningEntry(msaId);
					// Removed only when the owner lists it and its non-owning reference count
					// equals its sense count, so nothing but senses points at it.
					if (entryId != null && mIndex.getEntryMsas(entryId).contains(msaId)
							&& mIndex.getNonOwningReferenceCount(msaId) == mIndex.getMsaReferenceCount(msaId)) {
						mRemovedMsas.put(msaId, entryId);
						// The filter skips the whole object, so a pending change would never be
						// met and checkComplete would fail.
						mMsaPartOfSpeechChanges.remove(msaId);
					}
				}
			}
		}
	}

	private String findReusableMsa(String entryId, String partOfSpeechId, String currentMsa) {
		List<String> candidates = new ArrayList<>();
		if (entryId != null) {
			candidates.addAll(mIndex.getEntryMsas(entryId));
			candidates.addAll(mEntryNewMsas.getOrDefault(entryId, new ArrayList<>()));
		}
		String result = null;
		for (String candidate : candidates) {
			// The first match wins, with existing analyses tried before new ones; an existing one
			// must hold nothing but its single part of speech.
			if (result == null && !candidate.equals(currentMsa) && "MoStemMsa".equals(getMsaClass(candidate))
					&& partOfSpeechId.equals(getPartOfSpeech(candidate))
					&& (isNewMsa(candidate) || (mIndex.hasOnlyPartOfSpeech(candidate)
							&& mIndex.getPartOfSpeechReferenceCount(candidate) <= 1))) {
				result = candidate;
			}
		}
		return result;
	}

	private boolean canChangeInPlace(String msaId) {
		// In place only when this sense is the only user, so no other sense sees the change.
		return msaId != null && getUsage(msaId) == 1 && FlexProjectIndex.hasPartOfSpeechField(getMsaClass(msaId))
				&& (isNewMsa(msaId) || mIndex.getPartOfSpeechReferenceCount(msaId) <= 1);
	}

	private boolean canAddStemMsa(String entryId, String currentMsa) {
		boolean result = currentMsa == null || "MoStemMsa".equals(getMsaClass(currentMsa));
		for (String msaId : mIndex.getEntryMsas(entryId)) {
			if (!"MoStemMsa".equals(getMsaClass(msaId))) {
				result = false;
			}
		}
		return result;
	}

	Map<String, String> getMsaPartOfSpeechChanges() {
		return mMsaPartOfSpeechChanges;
	}

	Map<String, String> getSenseMsaChanges() {
		return mSenseMsaChanges;
	}

	Map<String, String> getRemovedMsas() {
		return mRemovedMsas;
	}

	List<NewMsa> getNewMsas() {
		// A copy in insertion order; the other getters return the live maps.
		return new ArrayList<>(mNewMsas.values());
	}

	Map<String, List<String>> getEntryNewMsas() {
		return mEntryNewMsas;
	}

	/**
	 * An analysis to create: its id, owning entry and part-of-speech id, "" for none.
	 */
	static final class NewMsa {
		final String mId;
		final String mEntryId;
		final String mPartOfSpeechId;

		NewMsa(String id, String entryId, String partOfSpeechId) {
			mId = id;
			mEntryId = entryId;
			mPartOfSpeechId = partOfSpeechId;
		}
	}
}
