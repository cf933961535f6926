/*
 * Wraps a LiftDocument loaded from one file and keeps Undo/Redo history and change tracking for
 * it. Entry edits deep-copy the affected entry elements before and after a LiftEntry mutation and
 * push them as a LiftTextEdit; its linked chain lets one Undo or Redo step restore several
 * entries. The first pre-edit snapshot of each entry since load or save is kept in mSavedEntries,
 * which drives dirty checks, save and the diff that getChanges turns into LiftSessionChanges. Text
 * edits are also remembered by sense and example GUIDs so they survive reordering. Nothing is read
 * until load is called, and save resets the change baseline but keeps Undo history.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.w3c.dom.Element;

/**
 * Edit session for one LIFT file, with Undo/Redo and change tracking.
 */
public class LiftEditSession
{
	/**
	 * Suffix added to the full file path for the backup copy written by save, so dict.lift is
	 * backed up as dict.lift.bak.
	 */
	public static final String BACKUP_EXTENSION = ".bak";
	/**
	 * Stamped on a deleted entry copy; hasUnsupportedFieldWorksStructureChanges treats an element
	 * carrying it as deleted.
	 */
	private static final String ATTR_DATE_DELETED = "dateDeleted";
	private static final String ATTR_DATE_MODIFIED = "dateModified";

	private final File mFile;
	private final LiftDocument mDocument = new LiftDocument();
	/**
	 * Undo history, newest on top. Any new edit clears mRedoStack, so redo is only possible
	 * directly after undo.
	 */
	private final Deque<LiftTextEdit> mUndoStack = new ArrayDeque<>();
	private final Deque<LiftTextEdit> mRedoStack = new ArrayDeque<>();
	/**
	 * First snapshot of each entry touched since load or save, keyed by entry id; a null value
	 * means the entry did not exist then. Only the first recording is kept, so comparing it with
	 * the current element tells whether the entry really differs from what was last saved.
	 */
	private final Map<String, Element> mSavedEntries = new HashMap<>();
	/**
	 * Pre-edit text of each edited field since load or save, keyed by TrackedText.getKey;
	 * insertion order fixes the order of getChangedTextValues.
	 */
	private final Map<String, TrackedText> mOriginalTextValues = new LinkedHashMap<>();
	/**
	 * Set after the first backup and never reset, not even by load, so save backs up the file at
	 * most once per session object.
	 */
	private boolean mBackupCreated;
	/**
	 * When true, new senses and examples are created in FieldWorks form, and removing a sense or
	 * deleting an entry also strips links to it from other entries.
	 */
	private boolean mFieldWorksEditing;

	/**
	 * Only stores the file; nothing is read until load.
	 */
	public LiftEditSession(File file)
	{
		mFile = file;
	}

	/**
	 * Reads the file into the document and drops all Undo/Redo history and change tracking, so the
	 * freshly loaded content becomes the new baseline. mBackupCreated keeps its value.
	 */
	public void load() throws IOException
	{
		mDocument.load(mFile);
		mUndoStack.clear();
		mRedoStack.clear();
		mSavedEntries.clear();
		mOriginalTextValues.clear();
	}

	/**
	 * Discards unsaved edits and their history by reloading from disk.
	 */
	public void revert() throws IOException
	{
		load();
	}

	public File getFile()
	{
		return mFile;
	}

	public void setFieldWorksEditing(boolean fieldWorksEditing)
	{
		mFieldWorksEditing = fieldWorksEditing;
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

	/**
	 * Returns an empty string for an unknown entry id, so getChangedTextValues and callers can
	 * compare without null checks.
	 */
	public String getText(LiftTextPath path)
	{
		LiftEntry entry = getEntry(path.getEntryId());
		return entry != null ? entry.getText(path) : "";
	}

	/**
	 * Captures the pre-edit value and its GUID-based identity before applying the change. The
	 * original is stored only when the edit succeeded, and only for the first edit of that field
	 * since the last save, so typing the old value back removes the field from
	 * getChangedTextValues.
	 */
	public boolean setText(final LiftTextPath path, String value)
	{
		String oldValue = getText(path);
		TrackedText tracked = createTrackedText(path, oldValue);
		boolean result = applyEdit(path.getEntryId(), path, entry -> entry.setText(path, value));
		if (result && tracked != null)
		{
			mOriginalTextValues.putIfAbsent(tracked.getKey(), tracked);
		}
		return result;
	}

	/**
	 * Resolves each tracked field to its current position and skips fields whose entry is gone or
	 * deleted, or whose sense or example GUID no longer exists. It returns the fields whose text
	 * now differs from the original, keyed by the current path. Example: a gloss tracked at sense
	 * 0 whose sense was moved to index 2 is reported under a path with sense index 2.
	 */
	public Map<LiftTextPath, String> getChangedTextValues()
	{
		Map<LiftTextPath, String> changed = new LinkedHashMap<>();
		for (TrackedText tracked : mOriginalTextValues.values())
		{
			LiftTextPath currentPath = findCurrentPath(tracked);
			if (currentPath == null)
			{
				continue;
			}
			String currentValue = getText(currentPath);
			if (!tracked.mOriginalText.equals(currentValue))
			{
				changed.put(currentPath, currentValue);
			}
		}
		return changed;
	}

	/**
	 * Record a text edit by sense and example GUIDs so that later reordering
	 * of senses or examples in the same entry can still find it.
	 */
	private TrackedText createTrackedText(LiftTextPath path, String originalText)
	{
		TrackedText result = null;
		LiftEntry entry = getEntry(path.getEntryId());
		if (entry != null)
		{
			// For entry-level paths the sense id is empty, and findCurrentPath then uses the
			// stored sense index.
			String senseId = path.getSenseIndex() >= 0 ?
				entry.getFieldWorksSenseGuid(path.getSenseIndex()) : "";
			// Example identity defaults to a position marker, for example "#1" for the second
			// example. It is replaced by the FieldWorks example GUID only for example-level paths
			// inside a sense, and only when that GUID is not blank.
			String exampleId = "#" + path.getExampleIndex();
			if (path.getKind().isExampleLevel() && path.getSenseIndex() >= 0)
			{
				String guid = entry.getFieldWorksExampleGuid(
					path.getSenseIndex(), path.getExampleIndex());
				exampleId = StringUtils.isNotBlank(guid) ? guid : exampleId;
			}
			result = new TrackedText(path, senseId, exampleId, originalText);
		}
		return result;
	}

	/** Resolve a tracked text field through any structural reordering. */
	private LiftTextPath findCurrentPath(TrackedText tracked)
	{
		LiftTextPath result = null;
		LiftEntry entry = getEntry(tracked.mPath.getEntryId());
		if (entry == null || entry.isDeleted())
		{
			return result;
		}

		// A stored sense GUID is looked up again in the entry's current GUID list, so reordering
		// is followed; -1 means the sense was removed.
		int senseIndex = tracked.mSenseId.isEmpty() ?
			tracked.mPath.getSenseIndex() :
			entry.getFieldWorksSenseGuids().indexOf(tracked.mSenseId);
		int exampleIndex = tracked.mPath.getExampleIndex();
		// Only a real GUID, not a "#n" marker, triggers a search of the resolved sense's examples;
		// no match leaves -1.
		if (!tracked.mExampleId.startsWith("#") && senseIndex >= 0)
		{
			exampleIndex = -1;
			for (int i = 0; i < entry.getExampleCount(senseIndex); i++)
			{
				if (tracked.mExampleId.equals(entry.getFieldWorksExampleGuid(senseIndex, i)))
				{
					exampleIndex = i;
				}
			}
		}
		// A GUID that was recorded but can no longer be found means the field is gone, so no path
		// is returned; position-based ids never fail here.
		if ((!tracked.mSenseId.isEmpty() && senseIndex < 0) ||
			(!tracked.mExampleId.startsWith("#") && exampleIndex < 0))
		{
			return result;
		}
		// Keeps the entry, kind, language and field type of the original path and swaps in the
		// resolved indexes.
		result = tracked.mPath.withIndexes(senseIndex, exampleIndex);
		return result;
	}

	/**
	 * Snapshot of one edited field: its path at edit time, its sense GUID or empty, its example
	 * GUID or "#index" marker, and the text before the first edit.
	 */
	private static final class TrackedText
	{
		private final LiftTextPath mPath;
		private final String mSenseId;
		private final String mExampleId;
		private final String mOriginalText;

		TrackedText(LiftTextPath path, String senseId, String exampleId,
			String originalText)
		{
			mPath = path;
			mSenseId = senseId;
			mExampleId = exampleId;
			mOriginalText = originalText;
		}

		/**
		 * The key leaves out indexes, so when GUIDs are present the same field edited again after
		 * a reorder maps to the same key and keeps its first original. The parts are joined with a
		 * control character as separator.
		 */
		String getKey()
		{
			return String.join("\u001f", mPath.getEntryId(),
				mPath.getKind().toString(), mSenseId, mExampleId,
				String.valueOf(mPath.getLanguage()), String.valueOf(mPath.getFieldType()));
		}
	}

	public boolean setPartOfSpeech(String entryId, int senseIndex, String value)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setPartOfSpeech(senseIndex, value));
	}

	/**
	 * Returns the new sense index, or -1 when the entry is missing. The one-element array carries
	 * the value out of the lambda. The lambda always returns true, so an Undo step is pushed
	 * whenever the entry exists.
	 */
	public int addSense(String entryId)
	{
		int[] newIndex = {-1};
		applyEdit(entryId, getEntryPath(entryId), entry ->
		{
			newIndex[0] = entry.addSense(mFieldWorksEditing);
			// Copy the previous sense's part of speech to the new sense.
			if (newIndex[0] > 0)
			{
				entry.setPartOfSpeech(newIndex[0],
					entry.getPartOfSpeech(newIndex[0] - 1));
			}
			return true;
		});
		return newIndex[0];
	}

	/**
	 * Outside FieldWorks mode, or for an out-of-range index, only the entry itself is edited. In
	 * FieldWorks mode the removed sense's id is also stripped from every other entry that links to
	 * it. All of this is one Undo step, and applyEntryEdits applies the link removals only if
	 * removing the sense succeeded.
	 */
	public boolean removeSense(String entryId, int senseIndex)
	{
		LiftEntry entry = getEntry(entryId);
		// A missing entry yields an empty list, which forces the plain path, where applyEdit
		// returns false.
		List<String> oldSenseIds = entry != null ? entry.getSenseIds() : new ArrayList<>();
		if (!mFieldWorksEditing || senseIndex < 0 || senseIndex >= oldSenseIds.size())
		{
			return applyEdit(entryId, getEntryPath(entryId),
				item -> item.removeSense(senseIndex));
		}
		// The sense id is read before removal, while the index still points at it.
		Set<String> targets = Collections.singleton(oldSenseIds.get(senseIndex));
		Map<String, List<Predicate<LiftEntry>>> edits = new LinkedHashMap<>();
		addChange(edits, entryId, item -> item.removeSense(senseIndex));
		for (String other : mDocument.findEntriesLinkingTo(targets, Collections.singleton(entryId)))
		{
			addChange(edits, other, item -> item.removeLinksTo(targets));
		}
		return applyEntryEdits(edits);
	}

	public boolean moveSense(String entryId, int senseIndex, int offset)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.moveSense(senseIndex, offset));
	}

	/**
	 * Returns the new example index or -1. A negative index from the entry makes the predicate
	 * fail, so no Undo step is recorded.
	 */
	public int addExample(String entryId, int senseIndex)
	{
		int[] newIndex = {-1};
		applyEdit(entryId, getEntryPath(entryId), entry ->
		{
			newIndex[0] = entry.addExample(senseIndex, mFieldWorksEditing);
			return newIndex[0] >= 0;
		});
		return newIndex[0];
	}

	public boolean removeExample(String entryId, int senseIndex, int exampleIndex)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeExample(senseIndex, exampleIndex));
	}

	public boolean moveExample(String entryId, int senseIndex, int exampleIndex,
		int offset)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.moveExample(senseIndex, exampleIndex, offset));
	}

	public int addVariant(String entryId)
	{
		int[] newIndex = {-1};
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

	public boolean setPronunciationAudio(String entryId, String filename)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setPronunciationAudio(filename));
	}

	public boolean addPicture(String entryId, int senseIndex, String filename)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addPicture(senseIndex, filename));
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
	 * Adds a relation and, when requested, the same-type relation back from the target to this
	 * entry or sense, as one Undo step. The reverse is skipped when the target cannot be resolved,
	 * is this same entry, or already holds that relation. The second lambda reads reverse only
	 * when it runs, and applyLinkedEdit runs it only for a non-null linked id, which here implies
	 * reverse is set.
	 */
	public boolean addRelation(String entryId, int senseIndex, String type,
		String ref, boolean addReverse)
	{
		RelationLocation reverse = addReverse ?
			getReverseLocation(entryId, senseIndex, ref) : null;
		// findRelation returning -1 means the reverse row is absent. reverse.mEntryId is an entry
		// that getReverseLocation already resolved.
		boolean changesReverse = reverse != null && getEntry(reverse.mEntryId)
			.findRelation(reverse.mSenseIndex, type, reverse.mRef) < 0;
		return applyLinkedEdit(entryId,
			entry -> entry.addRelation(senseIndex, type, ref),
			changesReverse ? reverse.mEntryId : null,
			entry -> entry.addRelation(reverse.mSenseIndex, type, reverse.mRef));
	}

	/**
	 * Queues the forward relation on the source. When reverseType is given and both ends resolve,
	 * it also queues a reverseType relation from the target sense back to the source ref; when ref
	 * is the target's entry id, the sense index is -1. Each addition first checks that the
	 * relation is absent, so repeating the call changes nothing and returns false. The reverse is
	 * applied only if the forward add changed the source.
	 */
	public boolean addLinkedRelation(String entryId, int senseIndex, String type,
		String ref, String reverseType)
	{
		Map<String, List<Predicate<LiftEntry>>> edits = new LinkedHashMap<>();
		addChange(edits, entryId, entry -> entry.findRelation(senseIndex, type, ref) < 0 &&
			entry.addRelation(senseIndex, type, ref));

		// An entry-level source (senseIndex < 0) uses the entry id as ref; an out-of-range sense
		// gives null, which skips the reverse.
		String sourceRef = getRef(entryId, senseIndex);
		String otherId = findEntryIdForRef(ref);
		if (reverseType != null && otherId != null && sourceRef != null)
		{
			int otherSense = getEntry(otherId).getSenseIds().indexOf(ref);
			addChange(edits, otherId, entry -> entry.findRelation(
				otherSense, reverseType, sourceRef) < 0 &&
				entry.addRelation(otherSense, reverseType, sourceRef));
		}
		return applyEntryEdits(edits);
	}

	/**
	 * Removes the relation at index from the source as the primary change. It optionally removes
	 * its reverseType counterpart on the target and, with removePeers, the same-type links between
	 * the target and its other partners, all as one Undo step. Example: if A links to G, and G
	 * links to B and C, removePeers also removes G→B, B→G, G→C and C→G; G→A is left to the
	 * reverseType removal.
	 */
	public boolean removeLinkedRelation(String entryId, int senseIndex, int index,
		String reverseType, boolean removePeers)
	{
		LiftEntry entry = getEntry(entryId);
		List<LiftRelation> relations = entry != null ?
			entry.getRelations(senseIndex) : new ArrayList<>();
		if (index < 0 || index >= relations.size())
		{
			return false;
		}

		LiftRelation removed = relations.get(index);
		Map<String, List<Predicate<LiftEntry>>> edits = new LinkedHashMap<>();
		// The source entry is the first key, so it is the primary change; if it fails, nothing
		// else is applied.
		addChange(edits, entryId, item -> item.removeRelation(senseIndex, index));
		String source = getRef(entryId, senseIndex);
		if (reverseType != null)
		{
			addRelationRemoval(edits, removed.getRef(), reverseType, source);
		}
		String sharedId = findEntryIdForRef(removed.getRef());
		if (removePeers && sharedId != null)
		{
			// sharedId came from findEntryIdForRef, so the entry exists. A ref equal to the entry
			// id gives sharedSense -1, the entry-level relations.
			LiftEntry shared = getEntry(sharedId);
			int sharedSense = shared.getSenseIds().indexOf(removed.getRef());
			for (LiftRelation peer : shared.getRelations(sharedSense))
			{
				if (peer.getType().equalsIgnoreCase(removed.getType()) &&
					!peer.getRef().equals(source))
				{
					addRelationRemoval(edits, removed.getRef(), peer.getType(), peer.getRef());
					addRelationRemoval(edits, peer.getRef(), peer.getType(), removed.getRef());
				}
			}
		}
		return applyEntryEdits(edits);
	}

	/**
	 * Queues removal of the relation of this type that points at targetRef, from the owner of
	 * ownerRef. The position is looked up when the predicate runs rather than now, so earlier
	 * removals in the same entry cannot shift it. An absent relation yields false, and an unknown
	 * owner queues nothing.
	 */
	private void addRelationRemoval(Map<String, List<Predicate<LiftEntry>>> edits,
		String ownerRef, String type, String targetRef)
	{
		String ownerId = findEntryIdForRef(ownerRef);
		if (ownerId == null)
		{
			return;
		}
		int ownerSense = getEntry(ownerId).getSenseIds().indexOf(ownerRef);
		addChange(edits, ownerId, owner ->
		{
			int position = owner.findRelation(ownerSense, type, targetRef);
			return position >= 0 && owner.removeRelation(ownerSense, position);
		});
	}

	/**
	 * Callers pass a LinkedHashMap, so the first entry id added becomes the primary edit in
	 * applyEntryEdits.
	 */
	private static void addChange(Map<String, List<Predicate<LiftEntry>>> edits,
		String entryId, Predicate<LiftEntry> edit)
	{
		edits.computeIfAbsent(entryId, item -> new ArrayList<>()).add(edit);
	}

	/**
	 * Maps a position to the id used in relation refs: the entry id for senseIndex < 0, the sense
	 * id when in range, otherwise null (also for an unknown entry).
	 */
	private String getRef(String entryId, int senseIndex)
	{
		LiftEntry entry = getEntry(entryId);
		String result = null;
		if (entry != null)
		{
			List<String> senseIds = entry.getSenseIds();
			result = senseIndex < 0 ? entryId : senseIndex < senseIds.size() ?
				senseIds.get(senseIndex) : null;
		}
		return result;
	}

	public List<LiftComponent> getComponents(String entryId)
	{
		LiftEntry entry = getEntry(entryId);
		return entry != null ? entry.getComponents() : new ArrayList<>();
	}

	public boolean addComponent(String entryId, LiftComponent component)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addComponent(component));
	}

	public boolean removeComponent(String entryId, int index)
	{
		return applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeComponent(index));
	}

	/**
	 * Returns the id of the entry holding the row that points back at the given relation, or null
	 * when none is found.
	 */
	public String findReverseRelationEntryId(String entryId, int senseIndex, int relationIndex)
	{
		RelationLocation reverse =
			findReverseRelation(entryId, senseIndex, relationIndex);
		return reverse != null ? reverse.mEntryId : null;
	}

	/**
	 * Remove a relation and, optionally, its reverse row in the target entry
	 * as one Undo step.
	 */
	public boolean removeRelation(String entryId, int senseIndex, int relationIndex,
		boolean removeReverse)
	{
		// The reverse row is located before the forward removal, because the lookup reads the
		// forward relation at relationIndex.
		RelationLocation reverse = removeReverse ?
			findReverseRelation(entryId, senseIndex, relationIndex) : null;
		return applyLinkedEdit(entryId,
			entry -> entry.removeRelation(senseIndex, relationIndex),
			reverse != null ? reverse.mEntryId : null,
			entry -> entry.removeRelation(reverse.mSenseIndex, reverse.mRelationIndex));
	}

	/**
	 * Finds where a reverse relation for ref would go: the target sense holding ref or, when ref
	 * is an entry id and the source is a sense, the target's first sense; otherwise the entry
	 * level (-1). The back-reference is the source sense id if present and not blank, else the
	 * source entry id. The row index is -1 because the row does not exist yet. Returns null for
	 * unresolved refs, self-references or a missing source.
	 */
	private RelationLocation getReverseLocation(String entryId, int senseIndex, String ref)
	{
		RelationLocation result = null;
		String otherId = findEntryIdForRef(ref);
		LiftEntry entry = getEntry(entryId);
		if (otherId != null && !otherId.equals(entryId) && entry != null)
		{
			LiftEntry other = getEntry(otherId);
			int otherSense = other.getSenseIds().indexOf(ref);
			if (otherSense < 0 && senseIndex >= 0 && other.getSenseCount() > 0)
			{
				otherSense = 0;
			}
			String reverseRef = entryId;
			List<String> senseIds = entry.getSenseIds();
			if (senseIndex >= 0 && senseIndex < senseIds.size() &&
				StringUtils.isNotBlank(senseIds.get(senseIndex)))
			{
				reverseRef = senseIds.get(senseIndex);
			}
			result = new RelationLocation(otherId, otherSense, -1, reverseRef);
		}
		return result;
	}

	/** Find the target's relation row that points back at this entry or one of its senses. */
	private RelationLocation findReverseRelation(String entryId, int senseIndex, int relationIndex)
	{
		RelationLocation result = null;
		LiftEntry entry = getEntry(entryId);
		List<LiftRelation> relations = entry != null ? entry.getRelations(senseIndex) : new ArrayList<>();
		if (relationIndex < 0 || relationIndex >= relations.size())
		{
			return result;
		}
		LiftRelation forward = relations.get(relationIndex);
		String refEntryId = findEntryIdForRef(forward.getRef());
		if (refEntryId == null || refEntryId.equals(entryId))
		{
			return result;
		}
		LiftEntry refEntry = getEntry(refEntryId);
		List<String> senseIds = entry.getSenseIds();
		// Candidate back-references in priority order: the relation's own sense id (or the entry
		// id for entry level), every sense id of this entry, then the entry id. Each is tried at
		// the target's entry level (-1) and at each of its senses, and the first same-type match
		// wins. Example: senses [s1, s2] with the relation on s2 gives s2, s1, s2, entryId.
		List<String> refs = new ArrayList<>();
		refs.add(senseIndex >= 0 && senseIndex < senseIds.size() ?
			senseIds.get(senseIndex) : entryId);
		refs.addAll(senseIds);
		refs.add(entryId);
		for (String ref : refs)
		{
			for (int i = -1; i < refEntry.getSenseCount() && result == null; i++)
			{
				// Blank candidates are never searched.
				int match = StringUtils.isNotBlank(ref) ?
					refEntry.findRelation(i, forward.getType(), ref) : -1;
				if (match >= 0)
				{
					result = new RelationLocation(refEntryId, i, match, ref);
				}
			}
		}
		return result;
	}

	/**
	 * Position of a relation row: owning entry, sense index (-1 for entry level), row index (-1
	 * when the row is still to be added) and the ref it holds or should hold.
	 */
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

	public String findEntryIdForRef(String ref)
	{
		return mDocument.findEntryIdForRef(ref);
	}

	/**
	 * An entry present in the saved file is kept as a copy stamped dateDeleted and dateModified;
	 * an entry that exists only in this session is removed outright (after is null). In FieldWorks
	 * mode, links to the entry and its senses are first removed from other entries, and those
	 * changes join the same Undo step as linked edits.
	 */
	public boolean deleteEntry(String entryId)
	{
		Element element = mDocument.getEntryElement(entryId);
		if (element == null)
		{
			return false;
		}

		Element before = copy(element);
		Element after = mDocument.isEntryInFile(entryId) ?
			createDeletedCopy(element) : null;
		// The refs to unlink cover every sense id plus the entry id itself; the entry is excluded
		// from its own link scan.
		Set<String> refs = new HashSet<>(mDocument.getEntry(entryId).getSenseIds());
		refs.add(entryId);
		LiftTextEdit linkedEdit = removeLinksFromOtherEntries(refs,
			Collections.singleton(entryId));
		rememberSavedState(entryId, before);
		// A copy goes into the document so the stored after snapshot is not changed by later edits
		// of the live element.
		mDocument.putEntryElement(entryId, after != null ? copy(after) : null);
		mUndoStack.push(
			new LiftTextEdit(getEntryPath(entryId), before, after, linkedEdit));
		mRedoStack.clear();
		return true;
	}

	/**
	 * Returns null outside FieldWorks mode. Each changed entry gets its own edit linking to the
	 * one built before it, so the chain ends with the first entry changed. Entries whose
	 * removeLinksTo reports no change are left out of both the chain and mSavedEntries.
	 */
	private LiftTextEdit removeLinksFromOtherEntries(Set<String> refs,
		Set<String> excluded)
	{
		LiftTextEdit result = null;
		if (!mFieldWorksEditing)
		{
			return result;
		}

		for (String entryId : mDocument.findEntriesLinkingTo(refs, excluded))
		{
			Element element = mDocument.getEntryElement(entryId);
			Element before = copy(element);
			if (mDocument.getEntry(entryId).removeLinksTo(refs))
			{
				rememberSavedState(entryId, before);
				result = new LiftTextEdit(getEntryPath(entryId), before,
					copy(element), result);
			}
		}
		return result;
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

	public List<LiftFieldInfo> getFieldDefinitions(LiftTextKind kind)
	{
		return mDocument.getFieldDefinitions(kind);
	}

	public boolean addFieldDefinition(String type, LiftTextKind kind,
		LiftFieldInfo.Languages languages)
	{
		return mDocument.addFieldDefinition(type, kind, languages);
	}

	public List<String> getNoteTypes(boolean senseLevel)
	{
		return mDocument.getNoteTypes(senseLevel);
	}

	public List<String> getTraitNames(boolean senseLevel)
	{
		return mDocument.getTraitNames(senseLevel);
	}

	public List<String> getTraitValues(String name)
	{
		return mDocument.getTraitValues(name);
	}

	/**
	 * After a successful note or trait change, forgetNotesAndTraits is called on the document, as
	 * undo and redo also do.
	 */
	public boolean removeNote(String entryId, int senseIndex, String type)
	{
		boolean result = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeNote(senseIndex, type));
		if (result)
		{
			mDocument.forgetNotesAndTraits();
		}
		return result;
	}

	public boolean addTrait(String entryId, int senseIndex,
		String name, String value)
	{
		boolean result = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.addTrait(senseIndex, name, value));
		if (result)
		{
			mDocument.forgetNotesAndTraits();
		}
		return result;
	}

	public boolean setTraitValue(String entryId, int senseIndex,
		int traitIndex, String value)
	{
		boolean result = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.setTraitValue(senseIndex, traitIndex, value));
		if (result)
		{
			mDocument.forgetNotesAndTraits();
		}
		return result;
	}

	public boolean removeTrait(String entryId, int senseIndex, int traitIndex)
	{
		boolean result = applyEdit(entryId, getEntryPath(entryId),
			entry -> entry.removeTrait(senseIndex, traitIndex));
		if (result)
		{
			mDocument.forgetNotesAndTraits();
		}
		return result;
	}

	/** Apply one model delta and make its complete XML state Undo/Redo-able. */
	private boolean applyEdit(String entryId, LiftTextPath undoPath,
		Predicate<LiftEntry> edit)
	{
		Element element = mDocument.getEntryElement(entryId);
		if (element == null)
		{
			return false;
		}

		// The before copy is taken before the predicate runs, and the after copy is taken from the
		// same element once it succeeded. A false predicate records nothing: no Undo step and no
		// saved state.
		Element before = copy(element);
		if (!edit.test(mDocument.getEntry(entryId)))
		{
			return false;
		}
		// rememberSavedState keeps the earliest state, so a second edit of the entry does not move
		// the baseline.
		rememberSavedState(entryId, before);
		mUndoStack.push(new LiftTextEdit(undoPath, before, copy(element)));
		mRedoStack.clear();
		return true;
	}

	/**
	 * Runs the primary edit first and returns false if it fails. The linked edit is attempted only
	 * for an existing linked entry. If the linked edit fails or is absent, the primary change is
	 * still committed, just without a linked Undo part. Both are pushed as one step whose path is
	 * the primary entry.
	 */
	private boolean applyLinkedEdit(String entryId, Predicate<LiftEntry> primaryEdit,
		String linkedEntryId, Predicate<LiftEntry> linkedEdit)
	{
		Element primaryElement = mDocument.getEntryElement(entryId);
		if (primaryElement == null)
		{
			return false;
		}
		Element primaryBefore = copy(primaryElement);
		if (!primaryEdit.test(mDocument.getEntry(entryId)))
		{
			return false;
		}

		LiftTextEdit linkedUndo = null;
		Element linkedElement = linkedEntryId != null ?
			mDocument.getEntryElement(linkedEntryId) : null;
		if (linkedElement != null)
		{
			Element linkedBefore = copy(linkedElement);
			if (linkedEdit.test(mDocument.getEntry(linkedEntryId)))
			{
				rememberSavedState(linkedEntryId, linkedBefore);
				linkedUndo = new LiftTextEdit(getEntryPath(linkedEntryId),
					linkedBefore, copy(linkedElement));
			}
		}
		rememberSavedState(entryId, primaryBefore);
		mUndoStack.push(new LiftTextEdit(getEntryPath(entryId),
			primaryBefore, copy(primaryElement), linkedUndo));
		mRedoStack.clear();
		return true;
	}

	/**
	 * The first map key is the primary entry. If it is missing, or none of its predicates changes
	 * it, every later entry is skipped and false is returned, so side edits never happen without
	 * the main one. Every predicate of an entry runs because |= does not short-circuit. Example:
	 * keys [A, B, C] where all of B's edits fail gives the chain A→C.
	 */
	private boolean applyEntryEdits(Map<String, List<Predicate<LiftEntry>>> editsByEntry)
	{
		List<String> changedEntries = new ArrayList<>();
		List<Element> beforeElements = new ArrayList<>();
		boolean changed = false;
		boolean primary = true;
		for (Map.Entry<String, List<Predicate<LiftEntry>>> item : editsByEntry.entrySet())
		{
			Element element = mDocument.getEntryElement(item.getKey());
			// True for a missing primary, and for every later entry when the primary did not
			// change.
			if (element == null || (!primary && !changed))
			{
				primary = false;
				continue;
			}
			Element before = copy(element);
			boolean entryChanged = false;
			for (Predicate<LiftEntry> edit : item.getValue())
			{
				entryChanged |= edit.test(mDocument.getEntry(item.getKey()));
			}
			changed |= primary && entryChanged;
			if (entryChanged)
			{
				changedEntries.add(item.getKey());
				beforeElements.add(before);
			}
			primary = false;
		}
		if (!changed)
		{
			return false;
		}
		LiftTextEdit parent = null;
		// Built back to front so the head is the first changed entry, the primary, and undo and
		// redo walk the rest through the linked chain.
		for (int i = changedEntries.size() - 1; i >= 0; i--)
		{
			String id = changedEntries.get(i);
			rememberSavedState(id, beforeElements.get(i));
			parent = new LiftTextEdit(getEntryPath(id), beforeElements.get(i),
				copy(mDocument.getEntryElement(id)), parent);
		}
		mUndoStack.push(parent);
		mRedoStack.clear();
		return true;
	}

	/**
	 * Entry-level path (lexical unit, empty language) used as the Undo location for structural
	 * edits, so undo and redo report the entry that changed.
	 */
	private static LiftTextPath getEntryPath(String entryId)
	{
		return LiftTextPath.forEntry(entryId, LiftTextKind.LEXICAL_UNIT, "");
	}

	/**
	 * A null saved state marks the entry as new, so getChanges reports it through addNewEntry. The
	 * Undo step has no before element, so undo puts null back for this id and redo restores the
	 * copy.
	 */
	public String addEntry(String lang, String head)
	{
		String id = mDocument.addNewEntry(lang, head);
		rememberSavedState(id, null);
		LiftTextPath path = LiftTextPath.forEntry(id, LiftTextKind.LEXICAL_UNIT, lang);
		mUndoStack.push(new LiftTextEdit(path, null, copy(mDocument.getEntryElement(id))));
		mRedoStack.clear();
		return id;
	}

	/**
	 * True when any touched, non-deleted entry's variant children differ from its saved state in
	 * id, type, ref or order. A new entry (null saved state) counts once it has any variant,
	 * because its saved signature is empty.
	 */
	public boolean hasUnsupportedFieldWorksStructureChanges()
	{
		boolean result = false;
		for (Map.Entry<String, Element> entry : mSavedEntries.entrySet())
		{
			Element before = entry.getValue();
			Element after = mDocument.getEntryOrDeletedElement(entry.getKey());
			boolean deleted = (after == null) || after.hasAttribute(ATTR_DATE_DELETED);
			if (!deleted && !getFieldWorksStructureSignature(before).equals(
				getFieldWorksStructureSignature(after)))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Concatenates tag:id:type:ref; for each variant child in document order; null yields an empty
	 * string.
	 */
	private String getFieldWorksStructureSignature(Element entry)
	{
		StringBuilder result = new StringBuilder();
		if (entry != null)
		{
			appendStructureTags(result, entry, LiftTag.VARIANT.getTag());
		}
		return result.toString();
	}

	/**
	 * Runs LiftEntry.clearNewFieldWorksMarkers on each touched entry still present and collects
	 * the returned elements, so save can hand them to restoreNewFieldWorksMarkers if writing
	 * fails.
	 */
	private List<Element> clearNewFieldWorksMarkers()
	{
		List<Element> result = new ArrayList<>();
		for (String entryId : mSavedEntries.keySet())
		{
			LiftEntry entry = mDocument.getEntry(entryId);
			if (entry != null)
			{
				result.addAll(entry.clearNewFieldWorksMarkers());
			}
		}
		return result;
	}

	private void appendStructureTags(StringBuilder result, Element parent,
		String tag)
	{
		for (Element child : LiftEntry.getChildElements(parent, tag))
		{
			result.append(tag).append(':')
				.append(child.getAttribute("id")).append(':')
				.append(child.getAttribute("type")).append(':')
				.append(child.getAttribute("ref")).append(';');
		}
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
	 * Restores the before snapshot of the top edit and of each linked edit, moves the edit to the
	 * redo stack and returns its path so the caller can show the affected entry. Returns null when
	 * there is nothing to undo.
	 */
	public LiftTextPath undo()
	{
		LiftTextPath result = null;
		if (canUndo())
		{
			LiftTextEdit edit = mUndoStack.pop();
			// restore records the current state as a baseline for an entry not touched since the
			// last save, so an undo after a save still shows as a modification.
			restore(edit.getPath().getEntryId(), edit.getBefore());
			for (LiftTextEdit linked = edit.getLinkedEdit(); linked != null;
				linked = linked.getLinkedEdit())
			{
				restore(linked.getPath().getEntryId(), linked.getBefore());
			}
			mDocument.forgetNotesAndTraits();
			mRedoStack.push(edit);
			result = edit.getPath();
		}
		return result;
	}

	/**
	 * Same as undo, but applies the after snapshots and moves the edit back onto the undo stack.
	 */
	public LiftTextPath redo()
	{
		LiftTextPath result = null;
		if (canRedo())
		{
			LiftTextEdit edit = mRedoStack.pop();
			restore(edit.getPath().getEntryId(), edit.getAfter());
			for (LiftTextEdit linked = edit.getLinkedEdit(); linked != null;
				linked = linked.getLinkedEdit())
			{
				restore(linked.getPath().getEntryId(), linked.getAfter());
			}
			mDocument.forgetNotesAndTraits();
			mUndoStack.push(edit);
			result = edit.getPath();
		}
		return result;
	}

	/**
	 * Untouched entries are unmodified. Otherwise the saved snapshot is compared with the current
	 * element, including a deleted copy, by DOM node equality. An entry edited and then undone
	 * back to its saved form counts as unmodified, and a new entry counts as modified while it
	 * exists.
	 */
	public boolean isEntryModified(String entryId)
	{
		boolean result = false;
		if (mSavedEntries.containsKey(entryId))
		{
			Element before = mSavedEntries.get(entryId);
			Element after = mDocument.getEntryOrDeletedElement(entryId);
			if (before == null)
			{
				result = (after != null);
			}
			else
			{
				result = ((after == null) || !before.isEqualNode(after));
			}
		}
		return result;
	}

	public Set<String> getModifiedEntryIds()
	{
		Set<String> result = new LinkedHashSet<>();
		for (String entryId : mSavedEntries.keySet())
		{
			if (isEntryModified(entryId))
			{
				result.add(entryId);
			}
		}
		return result;
	}

	/**
	 * Unlike getModifiedEntryIds, this lists every touched entry that is still present and not
	 * deleted, even if its content now equals the saved state.
	 */
	public List<String> getEditedEntryIds()
	{
		List<String> entryIds = new ArrayList<>();
		for (String entryId : mSavedEntries.keySet())
		{
			LiftEntry entry = mDocument.getEntry(entryId);
			if (entry != null && !entry.isDeleted())
			{
				entryIds.add(entryId);
			}
		}
		return entryIds;
	}

	/**
	 * Dirty when any entry differs from its saved state or the document reports changed field
	 * definitions.
	 */
	public boolean isDirty()
	{
		return !getModifiedEntryIds().isEmpty() || mDocument.hasChangedFieldDefinitions();
	}

	/** Turn saved-state diffs into a structured FieldWorks command handoff. */
	public LiftSessionChanges getChanges()
	{
		LiftSessionChanges result = new LiftSessionChanges();
		for (Map.Entry<String, Element> saved : mSavedEntries.entrySet())
		{
			LiftEntry current = mDocument.getEntry(saved.getKey());
			Element beforeElement = saved.getValue();
			LiftEntry before = beforeElement != null ?
				new LiftEntry(saved.getKey(), beforeElement) : null;
			// Deleted or removed entries report only the FieldWorks GUID of the saved version. An
			// entry both created and deleted in this session reports nothing.
			if (current == null || current.isDeleted())
			{
				if ((before != null) && !before.isDeleted())
				{
					result.addDeletedEntry(before.getFieldWorksGuid());
				}
				continue;
			}

			addTraitChanges(result, saved.getKey(), before, current);
			addLinkChanges(result, before, current);
			// New entries report themselves and all their examples. Note, part-of-speech and
			// sense-order diffs apply only to entries that existed at the last save.
			if (before == null)
			{
				result.addNewEntry(saved.getKey());
				addNewEntryExamples(result, current);
				continue;
			}

			addRemovedNotes(result, current.getFieldWorksGuid(),
				before.getNoteTypes(-1), current.getNoteTypes(-1));
			addSenseChanges(result, before, current);
			// The sense list is sent whenever the order or set of FieldWorks sense GUIDs differs
			// from the saved entry.
			if (!before.getFieldWorksSenseGuids().equals(current.getFieldWorksSenseGuids()))
			{
				result.addSenseList(saved.getKey(), current.getFieldWorksSenseGuids());
			}
		}
		return result;
	}

	/**
	 * Walks the entry level (-1) and every current sense, matching each sense to its saved sense
	 * by guid or id. A sense with no saved match, and every sense of a new entry, is compared
	 * against an empty list. Senses removed since the save are not visited, and the change records
	 * the current sense index.
	 */
	private void addTraitChanges(LiftSessionChanges result, String entryId,
		LiftEntry before, LiftEntry after)
	{
		for (int senseIndex = -1; senseIndex < after.getSenseCount(); senseIndex++)
		{
			int oldSenseIndex = -1;
			if (before != null && senseIndex >= 0)
			{
				Element sense = LiftEntry.getChildElements(
					after.getElement(), LiftTag.SENSE.getTag()).get(senseIndex);
				oldSenseIndex = findSenseIndex(before.getElement(),
					findSense(before.getElement(), getSenseIdentity(sense)));
			}
			boolean hasOldSense = (before != null) &&
				(senseIndex < 0 || oldSenseIndex >= 0);
			List<LiftTrait> beforeTraits = hasOldSense ?
				before.getTraits(senseIndex < 0 ? -1 : oldSenseIndex) :
				new ArrayList<>();
			List<LiftTrait> afterTraits = after.getTraits(senseIndex);
			if (!sameTraits(beforeTraits, afterTraits))
			{
				result.addTraitChange(new LiftTraitChange(entryId, senseIndex,
					beforeTraits, afterTraits));
			}
		}
	}

	/** Record relation and component changes between the saved and current entry. */
	private void addLinkChanges(LiftSessionChanges result, LiftEntry before,
		LiftEntry after)
	{
		addRelationChanges(result, after.getFieldWorksGuid(),
			before != null ? before.getRelations(-1) : new ArrayList<>(),
			after.getRelations(-1));
		// Sense-level relations are keyed by sense identity and matched to the saved sense the
		// same way as traits.
		List<Element> afterSenses = LiftEntry.getChildElements(
			after.getElement(), LiftTag.SENSE.getTag());
		for (int senseIndex = 0; senseIndex < afterSenses.size(); senseIndex++)
		{
			String senseId = getSenseIdentity(afterSenses.get(senseIndex));
			int oldSenseIndex = (before != null) ? findSenseIndex(before.getElement(),
				findSense(before.getElement(), senseId)) : -1;
			addRelationChanges(result, senseId, oldSenseIndex >= 0 ?
				before.getRelations(oldSenseIndex) : new ArrayList<>(),
				after.getRelations(senseIndex));
		}
		List<LiftComponent> beforeComponents = before != null ?
			before.getComponents() : new ArrayList<>();
		List<LiftComponent> afterComponents = after.getComponents();
		// Components are compared pairwise in order; any difference sends the whole current list
		// with refs translated to FieldWorks ids.
		boolean sameComponents = beforeComponents.size() == afterComponents.size();
		for (int i = 0; sameComponents && i < afterComponents.size(); i++)
		{
			sameComponents = afterComponents.get(i).isSameAs(beforeComponents.get(i));
		}
		if (!sameComponents)
		{
			List<LiftComponent> fieldWorksComponents = new ArrayList<>();
			for (LiftComponent component : afterComponents)
			{
				fieldWorksComponents.add(new LiftComponent(
					getFieldWorksId(component.getRef()), component.isComplexForm(),
					component.getTypes()));
			}
			result.addComponentChange(after.getFieldWorksGuid(), fieldWorksComponents);
		}
	}

	/**
	 * Compares relations as type plus ref. Saved relations missing now are reported as removals,
	 * and current ones absent before as additions. Adding each current key to beforeKeys means a
	 * duplicate current relation is reported once. Example: before {syn→x}, after {syn→x, ant→y}
	 * reports one addition, ant→y.
	 */
	private void addRelationChanges(LiftSessionChanges result, String sourceId,
		List<LiftRelation> before, List<LiftRelation> after)
	{
		Set<String> beforeKeys = new LinkedHashSet<>();
		for (LiftRelation relation : before)
		{
			beforeKeys.add(getRelationKey(relation));
		}
		Set<String> afterKeys = new LinkedHashSet<>();
		for (LiftRelation relation : after)
		{
			afterKeys.add(getRelationKey(relation));
		}
		for (LiftRelation relation : before)
		{
			if (!afterKeys.contains(getRelationKey(relation)))
			{
				result.addRelationChange(new LiftRelationChange(sourceId,
					relation.getType(), getFieldWorksId(relation.getRef()), false));
			}
		}
		for (LiftRelation relation : after)
		{
			if (beforeKeys.add(getRelationKey(relation)))
			{
				result.addRelationChange(new LiftRelationChange(sourceId,
					relation.getType(), getFieldWorksId(relation.getRef()), true));
			}
		}
	}

	private static String getRelationKey(LiftRelation relation)
	{
		return relation.getType() + "\u001f" + relation.getRef();
	}

	/**
	 * Translates a ref: a sense id becomes the sense GUID and an entry id becomes the entry GUID.
	 * Refs that resolve to no entry, or match neither, come back unchanged.
	 */
	private String getFieldWorksId(String ref)
	{
		String result = ref;
		String entryId = findEntryIdForRef(ref);
		LiftEntry entry = (entryId != null) ? getEntry(entryId) : null;
		if (entry != null)
		{
			int senseIndex = entry.getSenseIds().indexOf(ref);
			if (senseIndex >= 0)
			{
				result = entry.getFieldWorksSenseGuid(senseIndex);
			}
			else if (ref.equals(entryId))
			{
				result = entry.getFieldWorksGuid();
			}
		}
		return result;
	}

	/**
	 * Every sense of a new entry that has examples is sent with full snapshots, keyed by sense
	 * identity.
	 */
	private void addNewEntryExamples(LiftSessionChanges result, LiftEntry current)
	{
		for (Element senseElement : LiftEntry.getChildElements(current.getElement(),
			LiftTag.SENSE.getTag()))
		{
			List<Element> examples = LiftEntry.getChildElements(senseElement,
				LiftTag.EXAMPLE.getTag());
			if (!examples.isEmpty())
			{
				result.addExampleChange(new LiftExampleChange(
					getSenseIdentity(senseElement), getExampleSnapshots(examples)));
			}
		}
	}

	/**
	 * Note types present before but absent now become removals for the owner; added notes are not
	 * reported here.
	 */
	private void addRemovedNotes(LiftSessionChanges result, String ownerId,
		List<String> beforeTypes, List<String> afterTypes)
	{
		Set<String> remaining = new LinkedHashSet<>(afterTypes);
		for (String type : beforeTypes)
		{
			if (!remaining.contains(type))
			{
				result.addRemovedNote(new LiftNoteRemoval(ownerId, type));
			}
		}
	}

	/**
	 * Notes and part of speech are compared only for senses that existed at the save. Examples are
	 * compared for every current sense, with a new sense compared against an empty list, and any
	 * difference sends the full current example list.
	 */
	private void addSenseChanges(LiftSessionChanges result, LiftEntry before,
		LiftEntry after)
	{
		Element beforeRoot = before.getElement();
		List<Element> afterSenses = LiftEntry.getChildElements(
			after.getElement(), LiftTag.SENSE.getTag());
		for (int index = 0; index < afterSenses.size(); index++)
		{
			Element afterSense = afterSenses.get(index);
			String senseId = getSenseIdentity(afterSense);
			Element beforeSense = findSense(beforeRoot, senseId);
			int beforeIndex = findSenseIndex(beforeRoot, beforeSense);
			if (beforeIndex >= 0)
			{
				addRemovedNotes(result, senseId, before.getNoteTypes(beforeIndex),
					after.getNoteTypes(index));
				if (!before.getPartOfSpeech(beforeIndex).equals(
					after.getPartOfSpeech(index)))
				{
					result.addPartOfSpeechChange(new LiftPartOfSpeechChange(
						senseId, after.getPartOfSpeech(index)));
				}
			}
			List<Element> afterExamples = LiftEntry.getChildElements(
				afterSense, LiftTag.EXAMPLE.getTag());
			List<Element> beforeExamples = beforeSense != null ?
				LiftEntry.getChildElements(beforeSense, LiftTag.EXAMPLE.getTag()) :
				new ArrayList<>();
			if (!sameExampleOrder(beforeExamples, afterExamples))
			{
				result.addExampleChange(new LiftExampleChange(
					senseId, getExampleSnapshots(afterExamples)));
			}
		}
	}

	/**
	 * Each of these getters rebuilds the complete change set and returns one part of it.
	 */
	public List<LiftTraitChange> getChangedTraits()
	{
		return getChanges().getTraitChanges();
	}

	public List<LiftPartOfSpeechChange> getChangedPartsOfSpeech()
	{
		return getChanges().getPartOfSpeechChanges();
	}

	public List<LiftExampleChange> getChangedExamples()
	{
		return getChanges().getExampleChanges();
	}

	/**
	 * Takes forms from the example's form children and translations from its first translation
	 * element only. A missing attribute gives an empty string, as DOM getAttribute does, and the
	 * new flag is true only for the exact value "yes".
	 */
	private List<LiftExampleChange.Example> getExampleSnapshots(
		List<Element> examples)
	{
		List<LiftExampleChange.Example> result = new ArrayList<>();
		for (Element example : examples)
		{
			Map<String, String> lexicalForms = getExampleTexts(
				example, LiftTag.FORM.getTag());
			Element translation = LiftEntry.getChildElements(example,
				LiftTag.TRANSLATION.getTag()).isEmpty() ? null :
				LiftEntry.getChildElements(example,
				LiftTag.TRANSLATION.getTag()).get(0);
			Map<String, String> translations = (translation != null) ?
				getExampleTexts(translation, LiftTag.FORM.getTag()) :
				new LinkedHashMap<>();
			String guid = example.getAttribute("fw-example-guid");
			List<Element> translationElements = LiftEntry.getChildElements(example,
				LiftTag.TRANSLATION.getTag());
			String translationGuid = translationElements.isEmpty() ? "" :
				translationElements.get(0).getAttribute("fw-object-guid");
			result.add(new LiftExampleChange.Example(guid, lexicalForms, translations,
				"yes".equals(example.getAttribute("fw-new-example")), translationGuid));
		}
		return result;
	}

	/**
	 * Maps each form's lang to the text of its first text child. Forms without one are left out,
	 * and a repeated lang keeps the last value.
	 */
	private Map<String, String> getExampleTexts(Element parent, String tag)
	{
		Map<String, String> result = new LinkedHashMap<>();
		for (Element form : LiftEntry.getChildElements(parent, tag))
		{
			Element text = LiftEntry.getChildElements(
				form, LiftTag.TEXT.getTag()).isEmpty() ? null :
				LiftEntry.getChildElements(form, LiftTag.TEXT.getTag()).get(0);
			if (text != null)
			{
				result.put(form.getAttribute("lang"), text.getTextContent());
			}
		}
		return result;
	}

	/**
	 * Compares only the GUID sequence, so changes to example text without reordering are not
	 * detected here.
	 */
	private boolean sameExampleOrder(List<Element> before,
		List<Element> after)
	{
		boolean result = before.size() == after.size();
		for (int i = 0; result && i < before.size(); i++)
		{
			Element beforeExample = before.get(i);
			Element afterExample = after.get(i);
			String beforeGuid = beforeExample.getAttribute("fw-example-guid");
			String afterGuid = afterExample.getAttribute("fw-example-guid");
			result = beforeGuid.equals(afterGuid);
		}
		return result;
	}

	/**
	 * Returns the first sense whose identity equals senseId, or null.
	 */
	private Element findSense(Element root, String senseId)
	{
		Element result = null;
		for (Element sense : LiftEntry.getChildElements(root, LiftTag.SENSE.getTag()))
		{
			if (senseId.equals(getSenseIdentity(sense)))
			{
				result = sense;
				break;
			}
		}
		return result;
	}

	/**
	 * Matches by object identity, so the sense must come from the same root; null gives -1.
	 */
	private int findSenseIndex(Element root, Element sense)
	{
		int result = -1;
		if (sense != null)
		{
			List<Element> senses = LiftEntry.getChildElements(root, LiftTag.SENSE.getTag());
			for (int i = 0; result < 0 && i < senses.size(); i++)
			{
				if (senses.get(i) == sense)
				{
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Prefers the guid attribute and falls back to id when guid is absent or empty.
	 */
	private String getSenseIdentity(Element sense)
	{
		String result = sense.getAttribute("guid");
		if (result.isEmpty())
		{
			result = sense.getAttribute("id");
		}
		return result;
	}

	public boolean isChangedOnDisk() throws IOException
	{
		return mDocument.isChangedOnDisk(mFile);
	}

	/**
	 * Without force, a file changed on disk aborts with CHANGED_ON_DISK and nothing is written.
	 * The first save of this session object copies an existing file to the backup path, replacing
	 * an older backup. Markers are cleared before writing and restored if writing throws; the
	 * error is rethrown and tracking is kept. On success only change tracking is reset, and Undo
	 * history stays.
	 */
	public LiftSaveResult save(boolean force) throws IOException
	{
		if (!force && isChangedOnDisk())
		{
			return LiftSaveResult.CHANGED_ON_DISK;
		}
		if (!mBackupCreated && mFile.exists())
		{
			Files.copy(mFile.toPath(), getBackupFile().toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			mBackupCreated = true;
		}
		List<Element> removedMarkers = clearNewFieldWorksMarkers();
		try
		{
			// Only entries that actually differ from their saved state are passed.
			mDocument.save(mFile, getModifiedEntryIds());
		}
		catch (IOException | RuntimeException e)
		{
			LiftEntry.restoreNewFieldWorksMarkers(removedMarkers);
			throw e;
		}
		// The saved state is now the baseline for later change tracking.
		mSavedEntries.clear();
		mOriginalTextValues.clear();
		return LiftSaveResult.SAVED;
	}

	public File getBackupFile()
	{
		return new File(mFile.getPath() + BACKUP_EXTENSION);
	}

	/**
	 * The current state is offered to rememberSavedState first, so an entry first touched by undo
	 * or redo after a save gets a baseline. Both sides are copies, so the stored snapshots stay
	 * independent of the live document.
	 */
	private void restore(String entryId, Element content)
	{
		Element current = mDocument.getEntryOrDeletedElement(entryId);
		rememberSavedState(entryId, current != null ? copy(current) : null);
		mDocument.putEntryElement(entryId, content != null ? copy(content) : null);
	}

	/**
	 * Both stamps get the same timestamp.
	 */
	private static Element createDeletedCopy(Element element)
	{
		Element result = copy(element);
		String timestamp = LiftEntry.getTimestamp();
		result.setAttribute(ATTR_DATE_DELETED, timestamp);
		result.setAttribute(ATTR_DATE_MODIFIED, timestamp);
		return result;
	}

	private void rememberSavedState(String entryId, Element state)
	{
		// Keep only the first state recorded for an entry since the last save.
		if (!mSavedEntries.containsKey(entryId))
		{
			mSavedEntries.put(entryId, state);
		}
	}

	/**
	 * Trait lists match only with the same length and the same name and value at each position, so
	 * reordering alone counts as a change.
	 */
	private boolean sameTraits(List<LiftTrait> before, List<LiftTrait> after)
	{
		boolean result = (before.size() == after.size());
		for (int i = 0; result && i < before.size(); i++)
		{
			result = before.get(i).getName().equals(after.get(i).getName()) &&
				before.get(i).getValue().equals(after.get(i).getValue());
		}
		return result;
	}

	/**
	 * Deep clone, so snapshots share no nodes with the live element.
	 */
	private static Element copy(Element source)
	{
		return (Element)source.cloneNode(true);
	}
}
