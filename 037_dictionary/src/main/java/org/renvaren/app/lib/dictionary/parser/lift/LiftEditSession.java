package org.renvaren.app.lib.dictionary.parser.lift;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.w3c.dom.Element;

/**
 * All changes to a LIFT file during editing go through this class.  Each edit
 * pushes an undo entry containing only the entry elements that changed; redo is
 * supported in the same way.  Saving writes the entry elements that have been
 * modified since the file was loaded (or was last saved).
 */
public class LiftEditSession
{
	/**
	 * Suffix appended to the full file name, so "dict.lift" is backed up as "dict.lift.bak".
	 */
	public static final String BACKUP_EXTENSION = ".bak";

	private static final String ATTR_DATE_DELETED = "dateDeleted";
	private static final String ATTR_DATE_MODIFIED = "dateModified";

	private final File mFile;
	private final LiftDocument mDocument = new LiftDocument();
	private final Deque<LiftTextEdit> mUndoStack = new ArrayDeque<>();
	private final Deque<LiftTextEdit> mRedoStack = new ArrayDeque<>();
	/** Entry elements as they existed when the document was loaded or last saved. */
	private final Map<String, Element> mSavedEntries = new HashMap<>();

	/**
	 * Set once per session, so later saves keep the backup of the file as it was before the first
	 * save; it is not reset by load().
	 */
	private boolean mBackupCreated;

	public LiftEditSession(File file)
	{
		mFile = file;
	}

	/**
	 * Load the file, discarding any edits, undo/redo history and saved-state tracking.
	 */
	public void load() throws IOException
	{
		mDocument.load(mFile);
		mUndoStack.clear();
		mRedoStack.clear();
		mSavedEntries.clear();
	}

	public void revert() throws IOException
	{
		load();
	}

	public File getFile()
	{
		return mFile;
	}

	public List<String> getEntryIds()
	{
		return mDocument.getEntryIds();
	}

	public int getEntryCount()
	{
		return mDocument.getEntryCount();
	}

	public LiftEntry getEntry(String id)
	{
		return mDocument.getEntry(id);
	}

	public String getText(LiftTextPath path)
	{
		LiftEntry entry = getEntry(path.getEntryId());
		return entry != null ? entry.getText(path) : "";
	}

	/**
	 * Set the text at the given place in an entry, pushing an undo entry if it changed.
	 * @return true if the text was changed
	 */
	public boolean setText(LiftTextPath path, String value)
	{
		return applyEdit(path.getEntryId(), path,
			entry -> entry.setText(path, value));
	}

	/**
	 * Set the part of speech on a sense, pushing an undo entry if it changed.
	 * @return true if the value was changed
	 */
	public boolean setPartOfSpeech(String entryId, int senseIndex, String value)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setPartOfSpeech(senseIndex, value));
	}

	/**
	 * Add a sense, copying the part of speech of the sense before it.
	 * @return the index of the new sense, or -1 if no sense was added
	 */
	public int addSense(String entryId)
	{
		// One-element array so the lambda can hand the new index back out; it stays -1 if the
		// entry does not exist.
		int[] newIndex = new int[] { -1 };

		applyEdit(entryId, getEntryPath(entryId), entry ->
		{
			newIndex[0] = entry.addSense();

			// Index 0 has no earlier sense to copy from, so the first sense keeps its default part
			// of speech.
			if (newIndex[0] > 0)
				entry.setPartOfSpeech(newIndex[0], entry.getPartOfSpeech(newIndex[0] - 1));

			// Returning true pushes an undo entry even when addSense() reports a failure index.
			return true; // a new sense is always a change
		});

		return newIndex[0];
	}

	public boolean removeSense(String entryId, int senseIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeSense(senseIndex));
	}

	public boolean moveSense(String entryId, int senseIndex, int delta)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.moveSense(senseIndex, delta));
	}

	public int addExample(String entryId, int senseIndex)
	{
		int[] newIndex = new int[] { -1 };

		applyEdit(entryId, getEntryPath(entryId), entry ->
		{
			newIndex[0] = entry.addExample(senseIndex);

			// A negative index means nothing was added, so no undo entry is pushed.
			return newIndex[0] >= 0;
		});

		return newIndex[0];
	}

	public boolean removeExample(String entryId, int senseIndex, int exampleIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeExample(senseIndex, exampleIndex));
	}

	public boolean moveExample(String entryId, int senseIndex, int exampleIndex, int delta)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.moveExample(senseIndex, exampleIndex, delta));
	}

	public int addVariant(String entryId)
	{
		int[] newIndex = new int[] { -1 };

		applyEdit(entryId, getEntryPath(entryId), entry ->
		{
			newIndex[0] = entry.addVariant();

			return newIndex[0] >= 0;
		});

		return newIndex[0];
	}

	public boolean removeVariant(String entryId, int variantIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeVariant(variantIndex));
	}

	/**
	 * Set the pronunciation audio file, pushing an undo entry if it changed.
	 */
	public boolean setPronunciationAudio(String entryId, String path)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setPronunciationAudio(path));
	}

	/**
	 * Add a picture to a sense, pushing an undo entry if it changed.
	 * @return true if the picture was added
	 */
	public boolean addPicture(String entryId, int senseIndex, String href)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addPicture(senseIndex, href));
	}

	public boolean removePicture(String entryId, int senseIndex, int pictureIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removePicture(senseIndex, pictureIndex));
	}

	public boolean addRelation(String entryId, int senseIndex, String type, String ref)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addRelation(senseIndex, type, ref));
	}

	/**
	 * Add a relation, also adding the reverse relation to the entry that is the
	 * target of the relation.  The reverse relation is linked to the edit so both
	 * are undone or redone together.
	 * @param bidirectional true to add the reverse relation in the target entry
	 * @return true if the relation was added
	 */
	public boolean addRelation(String entryId, int senseIndex, String type, String ref,
		boolean bidirectional)
	{
		// The reverse location is worked out before the forward edit runs, while both entries are
		// still unchanged.
		RelationLocation reverseLocation = bidirectional ? getReverseLocation(entryId, senseIndex,
			ref) : null;
		// Skip the reverse add when the target already has the same relation back, so a second,
		// duplicate reverse relation is never created.
		boolean addReverse = (reverseLocation != null) &&
			(getEntry(reverseLocation.mEntryId).findRelation(reverseLocation.mSenseIndex, type,
			reverseLocation.mRef) < 0);

		// The reverse lambda is only run when its entry id is non-null, so reverseLocation is
		// never dereferenced while null.
		return applyLinkedEdit(entryId, entry -> entry.addRelation(senseIndex, type, ref),
			addReverse ? reverseLocation.mEntryId : null,
			entry -> entry.addRelation(reverseLocation.mSenseIndex, type, reverseLocation.mRef));
	}

	/**
	 * Get the entry that contains the reverse relation, if there is one.  It might exist
	 * in a different sense.
	 * @return the id of the reverse relation's entry, or null if there is none
	 */
	public String findReverseRelationEntryId(String entryId, int senseIndex, int relationIndex)
	{
		RelationLocation reverseLocation = findReverseRelation(entryId, senseIndex,
			relationIndex);

		return (reverseLocation != null) ? reverseLocation.mEntryId : null;
	}

	/**
	 * Remove a relation, also removing the reverse relation from the entry that is
	 * the target of the relation.  The reverse relation is linked to the edit so
	 * both are undone or redone together.
	 * @param bidirectional true to remove the reverse relation in the target entry
	 * @return true if the relation was removed
	 */
	public boolean removeRelation(String entryId, int senseIndex, int relationIndex,
		boolean bidirectional)
	{
		RelationLocation reverseLocation = bidirectional ? findReverseRelation(entryId,
			senseIndex, relationIndex) : null;

		return applyLinkedEdit(entryId, entry -> entry.removeRelation(senseIndex, relationIndex),
			(reverseLocation != null) ? reverseLocation.mEntryId : null,
			entry -> entry.removeRelation(reverseLocation.mSenseIndex,
			reverseLocation.mRelationIndex));
	}

	/**
	 * Find the place where a reverse relation would go: the target sense named by the
	 * reference, or the target entry's first sense when a sense refers to an entry.
	 * @return the location of the reverse relation, or null if it could not be placed
	 */
	private RelationLocation getReverseLocation(String entryId, int senseIndex, String ref)
	{
		RelationLocation location = null;
		String targetEntryId = findEntryIdForRef(ref);
		LiftEntry entry = getEntry(entryId);

		// A self-reference gets no reverse relation, because it would land in the same entry being
		// edited.
		if ((targetEntryId != null) && !targetEntryId.equals(entryId) && (entry != null))
		{
			LiftEntry targetEntry = getEntry(targetEntryId);
			int targetSense = targetEntry.getSenseIds().indexOf(ref);

			// An entry-level source (senseIndex < 0) keeps targetSense -1 when the ref names no
			// sense, so the reverse stays entry-level too.
			if ((targetSense < 0) && (senseIndex >= 0) && (targetEntry.getSenseCount() > 0))
				targetSense = 0; // an entry-level reference can go into the first sense

			String refId = entryId;
			List<String> senseIds = entry.getSenseIds();

			// The reverse refers back to the source sense when it has a non-blank id, otherwise to
			// the source entry's id.
			if ((senseIndex >= 0) && (senseIndex < senseIds.size()) &&
				StringUtils.isNotBlank(senseIds.get(senseIndex)))
				refId = senseIds.get(senseIndex);

			location = new RelationLocation(targetEntryId, targetSense, -1, refId);
		}

		return location;
	}

	/**
	 * Find an existing reverse relation, i.e. a relation in another entry that is
	 * of the same type and refers back to this one.  The reverse relation might be
	 * in a different sense.
	 * @return the location of the existing reverse relation, or null if there isn't
	 *  one
	 */
	private RelationLocation findReverseRelation(String entryId, int senseIndex,
		int relationIndex)
	{
		RelationLocation location = null;
		LiftEntry entry = getEntry(entryId);
		List<LiftRelation> relations = (entry != null) ? entry.getRelations(senseIndex) :
			new ArrayList<LiftRelation>();

		if ((relationIndex >= 0) && (relationIndex < relations.size()))
		{
			LiftRelation relation = relations.get(relationIndex);
			String targetEntryId = findEntryIdForRef(relation.getRef());

			if ((targetEntryId != null) && !targetEntryId.equals(entryId))
			{
				LiftEntry targetEntry = getEntry(targetEntryId);
				List<String> senseIds = entry.getSenseIds();
				List<String> refs = new ArrayList<>();

				// The reverse relation refers back to the entry containing the original
				// relation, either by its entry-id or by one of its sense-ids.
				refs.add((senseIndex >= 0) && (senseIndex < senseIds.size()) ?
					senseIds.get(senseIndex) : entryId);
				refs.addAll(senseIds);
				refs.add(entryId);

				for (String ref : refs)
				{
					// An entry-level relation has sense -1
					for (int targetSense = -1; (targetSense < targetEntry.getSenseCount()) &&
						(location == null); targetSense++)
					{
						int index = StringUtils.isNotBlank(ref) ? targetEntry.findRelation(
							targetSense, relation.getType(), ref) : -1;

						if (index >= 0)
							location = new RelationLocation(targetEntryId, targetSense, index, ref);
					}
				}
			}
		}

		return location;
	}

	private static final class RelationLocation
	{
		private final String mEntryId;
		private final int mSenseIndex;
		private final int mRelationIndex;
		private final String mRef;

		RelationLocation(String entryId, int senseIndex, int relationIndex, String ref)
		{
			mEntryId = entryId;
			mSenseIndex = senseIndex;
			mRelationIndex = relationIndex;
			mRef = ref;
		}
	}

	public boolean setRelation(String entryId, int senseIndex, int relationIndex,
		String type, String ref)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setRelation(senseIndex, relationIndex, type, ref));
	}

	public boolean removeRelation(String entryId, int senseIndex, int relationIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeRelation(senseIndex, relationIndex));
	}

	public List<String> getRelationTypes()
	{
		return mDocument.getRelationTypes();
	}

	/**
	 * Find the entry that contains a given sense- or entry-id.
	 * @return the entry id, or null if the id could not be found
	 */
	public String findEntryIdForRef(String ref)
	{
		return mDocument.findEntryIdForRef(ref);
	}

	/**
	 * Delete an entry.  The edit can be undone and redone.
	 * @return true if the entry exists and was deleted
	 */
	public boolean deleteEntry(String entryId)
	{
		// A returned null would mean the entry is already gone, and nothing is pushed.
		Element current = mDocument.getEntryElement(entryId);

		if (current != null)
		{
			Element before = copy(current);
			// An entry never written to the file is removed outright (null); one already in the
			// file is kept as a copy marked deleted so saving can record the deletion.
			Element after = mDocument.isEntryInFile(entryId) ? createDeletedCopy(current) : null;

			// The pre-delete copy is remembered as the saved state before the document is changed,
			// which the modified check needs.
			rememberSavedState(entryId, before);
			// Stores a fresh copy so later edits to the document never alter the 'after' element
			// held by the undo entry.
			mDocument.putEntryElement(entryId, (after != null) ? copy(after) : null);
			mUndoStack.push(new LiftTextEdit(getEntryPath(entryId), before, after));
			mRedoStack.clear();
		}

		return (current != null);
	}

	public String getEntryXml(String entryId) throws IOException
	{
		return mDocument.getEntryXml(entryId);
	}

	public String getEntryXmlForDisplay(String entryId) throws IOException
	{
		return mDocument.getEntryXmlForDisplay(entryId);
	}

	public List<String> getPartsOfSpeech()
	{
		return mDocument.getPartsOfSpeech();
	}

	public List<LiftFieldInfo> getFieldDefinitions(LiftTextKind level)
	{
		return mDocument.getFieldDefinitions(level);
	}

	public List<String> getNoteTypes(boolean senseLevel)
	{
		return mDocument.getNoteTypes(senseLevel);
	}

	public List<String> getTraitNames(boolean senseLevel)
	{
		return mDocument.getTraitNames(senseLevel);
	}

	public List<String> getTraitValues(String traitName)
	{
		return mDocument.getTraitValues(traitName);
	}

	public boolean removeNote(String entryId, int senseIndex, String type)
	{
		boolean changed = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeNote(senseIndex, type));

		// Cached note and trait lists may now hold a name no longer in use, so they are rebuilt on
		// next request.
		if (changed)
			mDocument.forgetNotesAndTraits();

		return changed;
	}

	public boolean addTrait(String entryId, int senseIndex, String name, String value)
	{
		boolean changed = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addTrait(senseIndex, name, value));

		if (changed)
			mDocument.forgetNotesAndTraits();

		return changed;
	}

	public boolean setTraitValue(String entryId, int senseIndex, int traitIndex, String value)
	{
		boolean changed = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setTraitValue(senseIndex, traitIndex, value));

		if (changed)
			mDocument.forgetNotesAndTraits();

		return changed;
	}

	public boolean removeTrait(String entryId, int senseIndex, int traitIndex)
	{
		boolean changed = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeTrait(senseIndex, traitIndex));

		if (changed)
			mDocument.forgetNotesAndTraits();

		return changed;
	}

	/**
	 * Apply a change to an entry, pushing an undo entry if the change was made.
	 * @param path the place of the edit, recorded with the undo entry
	 * @return true if the change was made
	 */
	private boolean applyEdit(String entryId, LiftTextPath path, Predicate<LiftEntry> change)
	{
		boolean changed = false;
		Element current = mDocument.getEntryElement(entryId);

		if (current != null)
		{
			// The snapshot must be taken before the change runs; copying afterwards would make
			// before equal after.
			Element before = copy(current);

			// Works on the live element returned above, so copy(current) below reflects the
			// change.
			changed = change.test(mDocument.getEntry(entryId));

			if (changed)
			{
				// Only the first snapshot is kept per entry, so the saved state stays the one from
				// load or last save.
				rememberSavedState(entryId, before);
				mUndoStack.push(new LiftTextEdit(path, before, copy(current)));
				mRedoStack.clear();
			}
		}

		return changed;
	}

	/**
	 * Apply a change to an entry, pushing an undo entry if the change was made.
	 * Optionally apply a second, linked change (e.g. adding the reverse of a
	 * relation) whose edit is undone or redone together with the first.
	 * @return true if the change was made
	 */
	private boolean applyLinkedEdit(String entryId, Predicate<LiftEntry> change,
		String otherEntryId, Predicate<LiftEntry> otherChange)
	{
		boolean changed = false;
		Element current = mDocument.getEntryElement(entryId);

		if (current != null)
		{
			Element before = copy(current);

			changed = change.test(mDocument.getEntry(entryId));

			if (changed)
			{
				LiftTextEdit linkedEdit = null;
				Element other = (otherEntryId != null) ? mDocument.getEntryElement(
					otherEntryId) : null;

				// If the target entry is missing or its change fails, the main edit is still
				// pushed, without a linked edit.
				if (other != null)
				{
					Element otherBefore = copy(other);

					if (otherChange.test(mDocument.getEntry(otherEntryId)))
					{
						rememberSavedState(otherEntryId, otherBefore);
						linkedEdit = new LiftTextEdit(getEntryPath(otherEntryId), otherBefore,
							copy(other));
					}
				}

				rememberSavedState(entryId, before);
				mUndoStack.push(new LiftTextEdit(getEntryPath(entryId), before, copy(current),
					linkedEdit));
				mRedoStack.clear();
			}
		}

		return changed;
	}

	private static LiftTextPath getEntryPath(String entryId)
	{
		return LiftTextPath.forEntry(entryId, LiftTextKind.LEXICAL_UNIT, "");
	}

	/**
	 * Add a new entry to the document with the given headword.
	 * @return the id of the new entry
	 */
	public String addEntry(String lang, String headword)
	{
		String id = mDocument.addNewEntry(lang, headword);
		// Null marks the entry as new, so isEntryModified() treats any current element as a
		// change.
		rememberSavedState(id, null); // a new entry doesn't exist in the saved file

		LiftTextPath path = LiftTextPath.forEntry(id, LiftTextKind.LEXICAL_UNIT, lang);

		mUndoStack.push(new LiftTextEdit(path, null, copy(mDocument.getEntryElement(id))));
		mRedoStack.clear();

		return id;
	}

	public boolean canUndo()
	{
		return !mUndoStack.isEmpty();
	}

	public boolean canRedo()
	{
		return !mRedoStack.isEmpty();
	}

	/**
	 * Undo the most recent edit.
	 * @return the path of the undone edit, or null if nothing was undone
	 */
	public LiftTextPath undo()
	{
		LiftTextPath path = null;

		if (canUndo())
		{
			LiftTextEdit edit = mUndoStack.pop();

			// Restores the main entry before the linked one, both from their 'before' copies, in
			// one undo step.
			restore(edit.getPath().getEntryId(), edit.getBefore());

			if (edit.getLinkedEdit() != null)
				restore(edit.getLinkedEdit().getPath().getEntryId(), edit.getLinkedEdit().getBefore());

			// Notes and traits may differ after the restore, so the cached lists are discarded.
			mDocument.forgetNotesAndTraits();
			mRedoStack.push(edit);
			path = edit.getPath();
		}

		return path;
	}

	/**
	 * Redo the most recently undone edit.
	 * @return the path of the redone edit, or null if nothing was redone
	 */
	public LiftTextPath redo()
	{
		LiftTextPath path = null;

		if (canRedo())
		{
			LiftTextEdit edit = mRedoStack.pop();

			restore(edit.getPath().getEntryId(), edit.getAfter());

			if (edit.getLinkedEdit() != null)
				restore(edit.getLinkedEdit().getPath().getEntryId(), edit.getLinkedEdit().getAfter());

			mDocument.forgetNotesAndTraits();
			mUndoStack.push(edit);
			path = edit.getPath();
		}

		return path;
	}

	/**
	 * Has the entry changed since the file was loaded or last saved?
	 */
	public boolean isEntryModified(String entryId)
	{
		boolean modified = false;

		// Entries never touched since load or save have no record and are never reported as
		// modified.
		if (mSavedEntries.containsKey(entryId))
		{
			Element savedEntry = mSavedEntries.get(entryId);
			Element currentEntry = mDocument.getEntryOrDeletedElement(entryId);

			if (savedEntry == null)
				modified = (currentEntry != null); // a new entry added since the file was loaded
			else
				modified = (currentEntry == null) || !savedEntry.isEqualNode(currentEntry);
		}

		return modified;
	}

	/**
	 * Get the ids of the entries that have changed since the file was loaded or
	 * last saved.
	 */
	public Set<String> getModifiedEntryIds()
	{
		Set<String> entryIds = new LinkedHashSet<>();

		for (String entryId : mSavedEntries.keySet())
		{
			if (isEntryModified(entryId))
				entryIds.add(entryId);
		}

		return entryIds;
	}

	public boolean isDirty()
	{
		return !getModifiedEntryIds().isEmpty();
	}

	public boolean isChangedOnDisk() throws IOException
	{
		return mDocument.isChangedOnDisk(mFile);
	}

	/**
	 * Save the entries that have changed since the file was loaded or last saved.
	 * A backup is made of the original file the first time an edit session saves.
	 * @param force true to overwrite the file even if it has changed on disk
	 * @return the result of the save
	 */
	public LiftSaveResult save(boolean force) throws IOException
	{
		LiftSaveResult result;

		// Without force, a file changed by someone else is left alone and the caller is told so.
		if (!force && isChangedOnDisk())
		{
			result = LiftSaveResult.CHANGED_ON_DISK;
		}
		else
		{
			// On the first save with no file on disk, nothing is backed up but the flag stays
			// false, so a later save backs up the file this save wrote.
			if (!mBackupCreated && mFile.exists())
			{
				Files.copy(mFile.toPath(), getBackupFile().toPath(),
					StandardCopyOption.REPLACE_EXISTING);
				mBackupCreated = true;
			}

			// The modified ids are worked out before mSavedEntries is cleared, which empties the
			// set they come from.
			mDocument.save(mFile, getModifiedEntryIds());
			// Clearing makes the document as just written the new baseline for later modification
			// checks.
			mSavedEntries.clear();
			result = LiftSaveResult.SAVED;
		}

		return result;
	}

	public File getBackupFile()
	{
		return new File(mFile.getPath() + BACKUP_EXTENSION);
	}

	/**
	 * Restore an entry element to a previous state (for undo or redo).
	 */
	private void restore(String entryId, Element entry)
	{
		Element current = mDocument.getEntryOrDeletedElement(entryId);

		// Undo and redo also count as edits, so the entry's current state is remembered if it has
		// no saved state yet.
		rememberSavedState(entryId, (current != null) ? copy(current) : null);
		mDocument.putEntryElement(entryId, (entry != null) ? copy(entry) : null);
	}

	/**
	 * Create a copy of an entry for deletion, marking it deleted.
	 */
	private static Element createDeletedCopy(Element entry)
	{
		Element deleted = copy(entry);
		// Both attributes get the same timestamp so deletion and last modification agree.
		String date = LiftEntry.getTimestamp();

		deleted.setAttribute(ATTR_DATE_DELETED, date);
		deleted.setAttribute(ATTR_DATE_MODIFIED, date);

		return deleted;
	}

	/**
	 * Record the state of an entry as it was saved to disk, so that later changes
	 * to the entry can be identified for saving.  An entry for a document entry
	 * is only recorded once, at its original state.
	 */
	private void rememberSavedState(String entryId, Element entry)
	{
		// containsKey is used rather than get(), because null is a stored value meaning "not in
		// the saved file".
		if (!mSavedEntries.containsKey(entryId))
			mSavedEntries.put(entryId, entry);
	}

	private static Element copy(Element element)
	{
		// A deep clone, so snapshots share no child nodes with the live document.
		return (Element)element.cloneNode(true);
	}
}
