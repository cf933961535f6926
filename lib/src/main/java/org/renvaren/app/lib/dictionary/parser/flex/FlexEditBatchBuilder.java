/*
 * Converts the pending changes of a lift edit session into a FlexEditBatch, or throws a
 * FlexEditException whose Reason says why it cannot. build first rejects structural changes the
 * session flags and any change to a trait outside the supported set. It then fills the batch with
 * deletions, entry and sense creations, text and reversal updates, semantic-domain and morph-type
 * trait updates, note removals, part-of-speech changes, example changes, relation changes and
 * component-link changes. The helpers look entries up through the session to map each edit to a
 * target object id and field name. An edit with no such id fails as OUT_OF_DATE.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.parser.flex.FlexEditException.Reason;
import org.renvaren.app.lib.dictionary.parser.lift.LiftComponent;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEditSession;
import org.renvaren.app.lib.dictionary.parser.lift.LiftEntry;
import org.renvaren.app.lib.dictionary.parser.lift.LiftNoteRemoval;
import org.renvaren.app.lib.dictionary.parser.lift.LiftPartOfSpeechChange;
import org.renvaren.app.lib.dictionary.parser.lift.LiftRelationChange;
import org.renvaren.app.lib.dictionary.parser.lift.LiftSessionChanges;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextKind;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTextPath;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTrait;
import org.renvaren.app.lib.dictionary.parser.lift.LiftTraitChange;

public final class FlexEditBatchBuilder
{
	/**
	 * Compared case-insensitively wherever it is matched, so "Morph-Type" counts as the same
	 * trait.
	 */
	public static final String TRAIT_MORPH_TYPE = "morph-type";

	private final LiftEditSession mSession;
	private final FlexProjectIndex mIndex;
	/**
	 * Decides which trait names count as semantic domains. The same test drives both the
	 * unsupported-trait check and the domain counts, so the two stay consistent.
	 */
	private final Predicate<String> mIsSemanticDomainTrait;

	public FlexEditBatchBuilder(LiftEditSession session, FlexProjectIndex index, Predicate<String> isSemanticDomainTrait)
	{
		mSession = session;
		mIndex = index;
		mIsSemanticDomainTrait = isSemanticDomainTrait;
	}

	public FlexEditBatch build() throws FlexEditException
	{
		// Checked before any work, so a session with such changes yields no partial batch.
		if (mSession.hasUnsupportedFieldWorksStructureChanges())
		{
			throw new FlexEditException(Reason.UNSUPPORTED_EDIT, "Variant forms (allomorphs) were added, removed or changed.");
		}

		LiftSessionChanges changes = mSession.getChanges();
		// A set copy for fast contains checks in the helpers; the original list still goes to
		// addEntryCreations so creations keep the session's order.
		Set<String> newEntries = new HashSet<>(changes.getNewEntries());
		// Returns "" when no unsupported trait changed, otherwise the name of the first offending
		// trait.
		String unsupportedTrait = getUnsupportedTrait(changes.getTraitChanges());
		if (StringUtils.isNotBlank(unsupportedTrait))
		{
			throw new FlexEditException(Reason.UNSUPPORTED_TRAIT, unsupportedTrait,
				"This trait cannot be saved to FieldWorks: " + unsupportedTrait);
		}

		FlexEditBatch result = new FlexEditBatch();
		changes.getDeletedEntries().forEach(result::addEntryDeletion);
		addEntryCreations(result, changes.getNewEntries());
		addSenseCreations(result, newEntries, changes.getSenseLists());
		addTextUpdates(result, newEntries);
		addSemanticDomainUpdates(result, changes.getTraitChanges());
		addMorphTypeUpdates(result, changes.getTraitChanges(), newEntries);

		for (LiftNoteRemoval removal : changes.getRemovedNotes())
		{
			// getNoteField throws UNSUPPORTED_TEXT for a note type it cannot map, which aborts the
			// whole build.
			result.addNoteRemoval(new FlexNoteRemoval(removal.getObjectId(), getNoteField(removal.getNoteType())));
		}

		for (LiftPartOfSpeechChange change : changes.getPartOfSpeechChanges())
		{
			result.addPartOfSpeechUpdate(new FlexPartOfSpeechUpdate(change.getSenseId(), change.getPartOfSpeech()));
		}

		changes.getExampleChanges().forEach(result::addExampleChange);

		for (LiftRelationChange change : changes.getRelationChanges())
		{
			result.addCrossReferenceChange(new FlexCrossReferenceChange(
				change.getSourceId(), change.getType(), change.getTargetId(), change.isAdded()));
		}

		// The key is the entry id and the value is that entry's component list. Each map entry
		// becomes one link change that carries the entry's whole list of components, not a
		// per-component diff.
		for (Map.Entry<String, List<LiftComponent>> change : changes.getComponentChanges().entrySet())
		{
			List<FlexEntryLinkChange.Component> components = new ArrayList<>();
			for (LiftComponent component : change.getValue())
			{
				components.add(new FlexEntryLinkChange.Component(component.getRef(),
					component.isComplexForm(), component.getTypes()));
			}
			result.addEntryLinkChange(new FlexEntryLinkChange(change.getKey(), components));
		}

		// Stops a save of a dirty session from silently writing nothing when every change was
		// skipped or had no mapping.
		if (mSession.isDirty() && result.isEmpty())
		{
			throw new FlexEditException(Reason.UNSUPPORTED_EDIT,
				"The session has edits but none of them can be saved to FieldWorks.");
		}

		return result;
	}

	/**
	 * Reads the morph type from the traits at index -1, the value trait changes also use for entry
	 * level. A missing morph type gives ""; two values throw UNSUPPORTED_TRAIT.
	 */
	private void addEntryCreations(FlexEditBatch batch, List<String> entryIds) throws FlexEditException
	{
		for (String entryId : entryIds)
		{
			LiftEntry entry = mSession.getEntry(entryId);
			String morphType = getSingleTraitValue(entry.getTraits(-1), TRAIT_MORPH_TYPE);
			batch.addEntryCreation(new FlexEntryCreation(entry.getFieldWorksGuid(),
				entry.getLexemeForms(), morphType));
		}
	}

	/**
	 * For a new entry, every sense is created and the full list of sense ids becomes its sense
	 * order. For an existing entry, only senses flagged new are created, and a sense-list change
	 * is added only when the session recorded a reordered list for it.
	 */
	private void addSenseCreations(FlexEditBatch batch, Set<String> newEntries, Map<String, List<String>> senseLists)
		throws FlexEditException
	{
		for (String entryId : mSession.getEditedEntryIds())
		{
			LiftEntry entry = mSession.getEntry(entryId);
			boolean isNewEntry = newEntries.contains(entryId);
			for (int senseIndex = 0; senseIndex < entry.getSenseCount(); senseIndex++)
			{
				if (isNewEntry || entry.isNewFieldWorksSense(senseIndex))
				{
					String senseId = entry.getFieldWorksSenseGuid(senseIndex);
					batch.addSenseCreation(new FlexSenseCreation(entry.getFieldWorksGuid(), senseId));
					// A new sense's part of speech goes in as its own update because the creation
					// record carries only the entry and sense ids.
					if (StringUtils.isNotBlank(entry.getPartOfSpeech(senseIndex)))
					{
						batch.addPartOfSpeechUpdate(new FlexPartOfSpeechUpdate(senseId, entry.getPartOfSpeech(senseIndex)));
					}
				}
			}

			if (isNewEntry)
			{
				batch.addSenseListChange(new FlexSenseListChange(entry.getFieldWorksGuid(), entry.getFieldWorksSenseGuids()));
			}
			else if (senseLists.containsKey(entryId))
			{
				batch.addSenseListChange(new FlexSenseListChange(entry.getFieldWorksGuid(), senseLists.get(entryId)));
			}
		}
	}

	/**
	 * Turns each changed text value into a reversal change or a text update. Each change is first
	 * checked for an entry that still exists and for a target object id, and fails as OUT_OF_DATE
	 * when either is missing.
	 */
	private void addTextUpdates(FlexEditBatch batch, Set<String> newEntries) throws FlexEditException
	{
		for (Map.Entry<LiftTextPath, String> change : mSession.getChangedTextValues().entrySet())
		{
			LiftTextPath path = change.getKey();
			LiftEntry entry = mSession.getEntry(path.getEntryId());
			if (entry == null)
			{
				throw missingObject(path);
			}

			// Reversals are keyed by sense id and language only, so they skip the field-name
			// lookup in getTarget.
			if (path.getKind() == LiftTextKind.REVERSAL)
			{
				String senseId = entry.getFieldWorksSenseGuid(path.getSenseIndex());
				if (StringUtils.isBlank(senseId))
				{
					throw missingObject(path);
				}
				batch.addReversalChange(new FlexReversalChange(senseId, path.getLanguage(), change.getValue()));
				continue;
			}

			// Text of new examples and the lexical unit of new entries get no text update here.
			if (isNewExampleText(entry, path) ||
				(newEntries.contains(path.getEntryId()) && path.getKind() == LiftTextKind.LEXICAL_UNIT))
			{
				// Skipped because a new entry's lexeme forms already travel in its
				// FlexEntryCreation, built from entry.getLexemeForms().
				continue;
			}

			// Element 0 is the object id and element 1 is the field name; either may come back
			// blank, which the next check treats as out of date.
			String[] target = getTarget(entry, path);
			if (StringUtils.isBlank(target[0]) || StringUtils.isBlank(target[1]))
			{
				throw missingObject(path);
			}

			batch.addTextUpdate(new FlexTextUpdate(target[0], target[1],
				path.getLanguage(), change.getValue()));
		}
	}

	/**
	 * True only for example or translation text whose example the entry reports as new at that
	 * sense and example index.
	 */
	private boolean isNewExampleText(LiftEntry entry, LiftTextPath path)
	{
		return (path.getKind() == LiftTextKind.EXAMPLE || path.getKind() == LiftTextKind.TRANSLATION)
			&& entry.isNewExample(path.getSenseIndex(), path.getExampleIndex());
	}

	/**
	 * Picks the object and field for a text kind. Entry-level kinds use the entry id, and
	 * sense-level kinds switch to the sense id. For example, GLOSS gives (sense id, "Gloss"), and
	 * a SENSE_FIELD with field type "x" gives (sense id, "Custom:x").
	 */
	private String[] getTarget(LiftEntry entry, LiftTextPath path) throws FlexEditException
	{
		String objectId = entry.getFieldWorksGuid();
		String fieldName;
		LiftTextKind kind = path.getKind();
		if (kind == LiftTextKind.LEXICAL_UNIT)
		{
			fieldName = "LexemeForm";
		}
		else if (kind == LiftTextKind.CITATION)
		{
			fieldName = "CitationForm";
		}
		else if (kind == LiftTextKind.GLOSS || kind == LiftTextKind.DEFINITION)
		{
			objectId = entry.getFieldWorksSenseGuid(path.getSenseIndex());
			fieldName = kind == LiftTextKind.GLOSS ? "Gloss" : "Definition";
		}
		else if (kind == LiftTextKind.ENTRY_FIELD || kind == LiftTextKind.SENSE_FIELD)
		{
			if (kind == LiftTextKind.SENSE_FIELD)
			{
				objectId = entry.getFieldWorksSenseGuid(path.getSenseIndex());
			}
			fieldName = "Custom:" + path.getFieldType();
		}
		else if (kind == LiftTextKind.EXAMPLE || kind == LiftTextKind.TRANSLATION)
		{
			// When the entry has no object id for the example path, the text is written to a
			// paragraph's "Contents" field instead.
			objectId = entry.getFieldWorksObjectGuid(path);
			if (StringUtils.isNotBlank(objectId))
			{
				fieldName = entry.getFieldWorksFieldName(path);
			}
			else
			{
				objectId = entry.getFieldWorksParagraphGuid(path);
				fieldName = "Contents";
			}
		}
		else if (kind == LiftTextKind.EXAMPLE_FIELD && "fieldworks-reference".equals(path.getFieldType()))
		{
			objectId = entry.getFieldWorksObjectGuid(path);
			fieldName = entry.getFieldWorksFieldName(path);
		}
		else if (kind == LiftTextKind.SENSE_NOTE)
		{
			objectId = entry.getFieldWorksSenseGuid(path.getSenseIndex());
			fieldName = getNoteField(path.getFieldType());
		}
		else
		{
			throw new FlexEditException(Reason.UNSUPPORTED_TEXT, kindName(path),
				"This text cannot be saved to FieldWorks: " + path);
		}

		return new String[] { objectId, fieldName };
	}

	/**
	 * Prefers the path's field type for error reports and falls back to the kind's enum name when
	 * the field type is blank.
	 */
	private static String kindName(LiftTextPath path)
	{
		return StringUtils.isNotBlank(path.getFieldType()) ? path.getFieldType() : path.getKind().toString();
	}

	/**
	 * Maps a lift note type through FlexNoteField and throws UNSUPPORTED_TEXT when no mapping
	 * exists, so it never returns a null field name.
	 */
	private static String getNoteField(String noteType) throws FlexEditException
	{
		FlexNoteField field = FlexNoteField.fromLiftType(noteType);
		if (field == null)
		{
			throw new FlexEditException(Reason.UNSUPPORTED_TEXT, noteType,
				"This note type cannot be saved to FieldWorks: " + noteType);
		}
		return field.getFieldName();
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw missingObject(path)
	 * and the compiler sees the branch end.
	 */
	private static FlexEditException missingObject(LiftTextPath path)
	{
		return new FlexEditException(Reason.OUT_OF_DATE,
			"An edited text has no matching FieldWorks object: " + path);
	}

	/**
	 * Emits one add or remove per unit of difference in each semantic-domain value's count. For
	 * example, original {A:1, B:2} and updated {B:1, C:1} give one removal of A, one removal of B
	 * and one addition of C.
	 */
	private void addSemanticDomainUpdates(FlexEditBatch batch, List<LiftTraitChange> traitChanges)
		throws FlexEditException
	{
		for (LiftTraitChange change : traitChanges)
		{
			// Entry-level changes (negative sense index) never carry semantic domains;
			// addMorphTypeUpdates handles them.
			if (change.getSenseIndex() < 0)
			{
				continue;
			}

			Map<String, Integer> original = getSemanticDomainCounts(change.getOriginalTraits());
			Map<String, Integer> updated = getSemanticDomainCounts(change.getUpdatedTraits());
			Set<String> values = new LinkedHashSet<>(original.keySet());
			values.addAll(updated.keySet());
			if (values.isEmpty())
			{
				continue;
			}

			// Resolved only after at least one domain value is known, so a sense change without
			// domains never fails on a missing sense id.
			String senseId = getSenseId(change);
			for (String value : values)
			{
				int difference = updated.getOrDefault(value, 0) - original.getOrDefault(value, 0);
				for (int count = 0; count < Math.abs(difference); count++)
				{
					batch.addSemanticDomainUpdate(new FlexSemanticDomainUpdate(senseId, value, difference > 0));
				}
			}
		}
	}

	/**
	 * A missing entry and a blank sense id both become OUT_OF_DATE.
	 */
	private String getSenseId(LiftTraitChange change) throws FlexEditException
	{
		LiftEntry entry = mSession.getEntry(change.getEntryId());
		String result = entry != null ? entry.getFieldWorksSenseGuid(change.getSenseIndex()) : "";
		if (StringUtils.isBlank(result))
		{
			throw new FlexEditException(Reason.OUT_OF_DATE,
				"An edited sense has no matching FieldWorks object: " + change.getEntryId());
		}
		return result;
	}

	/**
	 * Counts duplicates, so a sense holding the same domain twice has count 2.
	 */
	private Map<String, Integer> getSemanticDomainCounts(List<LiftTrait> traits)
	{
		Map<String, Integer> result = new LinkedHashMap<>();
		for (LiftTrait trait : traits)
		{
			if (mIsSemanticDomainTrait.test(trait.getName()))
			{
				result.put(trait.getValue(), result.getOrDefault(trait.getValue(), 0) + 1);
			}
		}
		return result;
	}

	private void addMorphTypeUpdates(FlexEditBatch batch, List<LiftTraitChange> traitChanges, Set<String> newEntries)
		throws FlexEditException
	{
		for (LiftTraitChange change : traitChanges)
		{
			// Sense-level changes are skipped. New entries are skipped too, because their morph
			// type is already sent in the entry creation.
			if (change.getSenseIndex() >= 0 || newEntries.contains(change.getEntryId()))
			{
				continue;
			}

			String original = getSingleTraitValue(change.getOriginalTraits(), TRAIT_MORPH_TYPE);
			String updated = getSingleTraitValue(change.getUpdatedTraits(), TRAIT_MORPH_TYPE);
			// Both values are "" when the trait is absent, so no update is made unless the single
			// value really changed.
			if (original.equals(updated))
			{
				continue;
			}

			LiftEntry entry = mSession.getEntry(change.getEntryId());
			String entryId = entry != null ? entry.getFieldWorksGuid() : "";
			if (StringUtils.isBlank(entryId))
			{
				throw new FlexEditException(Reason.OUT_OF_DATE,
					"An edited entry has no matching FieldWorks object: " + change.getEntryId());
			}

			batch.addMorphTypeUpdate(new FlexMorphTypeUpdate(entryId, updated));
		}
	}

	/**
	 * Returns "" when no trait matches the name, case-insensitively. It returns the value when
	 * exactly one matches and throws UNSUPPORTED_TRAIT when more than one does.
	 */
	private static String getSingleTraitValue(List<LiftTrait> traits, String traitName) throws FlexEditException
	{
		String result = "";
		int count = 0;
		for (LiftTrait trait : traits)
		{
			if (traitName.equalsIgnoreCase(trait.getName()))
			{
				result = trait.getValue();
				count++;
			}
		}

		if (count > 1)
		{
			throw new FlexEditException(Reason.UNSUPPORTED_TRAIT, traitName,
				"An entry has more than one value for this trait: " + traitName);
		}

		return result;
	}

	/**
	 * Original traits count +1 and updated traits count -1 per name and value, so a key nets to 0
	 * when it is unchanged. Adding trait "x=1" leaves key x/1 at -1, and its name "x" is reported.
	 * Only the first nonzero key, across all changes, is kept.
	 */
	private String getUnsupportedTrait(List<LiftTraitChange> traitChanges)
	{
		String result = "";
		for (LiftTraitChange change : traitChanges)
		{
			Map<String, Integer> differences = new LinkedHashMap<>();
			Map<String, String> names = new HashMap<>();
			addUnsupportedTraitDifferences(differences, names, change, change.getOriginalTraits(), 1);
			addUnsupportedTraitDifferences(differences, names, change, change.getUpdatedTraits(), -1);
			for (Map.Entry<String, Integer> difference : differences.entrySet())
			{
				if (result.isEmpty() && difference.getValue() != 0)
				{
					result = names.get(difference.getKey());
				}
			}
		}
		return result;
	}

	private void addUnsupportedTraitDifferences(Map<String, Integer> differences, Map<String, String> names,
		LiftTraitChange change, List<LiftTrait> traits, int adjustment)
	{
		for (LiftTrait trait : traits)
		{
			// Entry level supports only morph-type and sense level only semantic-domain traits;
			// only traits outside these are tallied.
			boolean supported = change.getSenseIndex() < 0
				? TRAIT_MORPH_TYPE.equalsIgnoreCase(trait.getName())
				: mIsSemanticDomainTrait.test(trait.getName());
			if (!supported)
			{
				// The key joins name and value with the U+001F character, so the same name with
				// different values is tallied separately.
				String key = trait.getName() + '\u001F' + trait.getValue();
				differences.put(key, differences.getOrDefault(key, 0) + adjustment);
				names.put(key, trait.getName());
			}
		}
	}
}
