/*
 * Accumulates the changes found in one session, one list or map per kind of change. The add
 * methods are package-private, so only code in this package fills it, while the public getters
 * return read-only views that still show later adds. Lists keep insertion order and duplicates.
 * The two maps keyed by entry id replace the value on a repeated id but keep the id's first
 * position.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiftSessionChanges
{
    private final List<LiftTraitChange> mTraitChanges = new ArrayList<>();
    private final List<LiftNoteRemoval> mRemovedNotes = new ArrayList<>();
    private final List<LiftPartOfSpeechChange> mPartOfSpeechChanges = new ArrayList<>();
    private final List<LiftExampleChange> mExampleChanges = new ArrayList<>();
    private final List<String> mNewEntries = new ArrayList<>();
    private final List<String> mDeletedEntries = new ArrayList<>();
    /**
     * Entry id to its sense ids; the caller's list is stored itself, not copied.
     */
    private final Map<String, List<String>> mSenseLists = new LinkedHashMap<>();
    private final List<LiftRelationChange> mRelationChanges = new ArrayList<>();
    /**
     * Entry id to its component list, stored like the sense lists.
     */
    private final Map<String, List<LiftComponent>> mComponentChanges = new LinkedHashMap<>();

    void addTraitChange(LiftTraitChange change)
    {
        mTraitChanges.add(change);
    }

    void addRemovedNote(LiftNoteRemoval removal)
    {
        mRemovedNotes.add(removal);
    }

    void addPartOfSpeechChange(LiftPartOfSpeechChange change)
    {
        mPartOfSpeechChanges.add(change);
    }

    void addExampleChange(LiftExampleChange change)
    {
        mExampleChanges.add(change);
    }

    void addNewEntry(String entryId)
    {
        mNewEntries.add(entryId);
    }

    /**
     * Records a FieldWorks GUID, not an entry id.
     */
    void addDeletedEntry(String fieldWorksGuid)
    {
        mDeletedEntries.add(fieldWorksGuid);
    }

    void addSenseList(String entryId, List<String> senseIds)
    {
        mSenseLists.put(entryId, senseIds);
    }

    void addRelationChange(LiftRelationChange change)
    {
        mRelationChanges.add(change);
    }

    void addComponentChange(String entryId, List<LiftComponent> components)
    {
        mComponentChanges.put(entryId, components);
    }

    public List<LiftTraitChange> getTraitChanges()
    {
        return Collections.unmodifiableList(mTraitChanges);
    }

    public List<LiftNoteRemoval> getRemovedNotes()
    {
        return Collections.unmodifiableList(mRemovedNotes);
    }

    public List<LiftPartOfSpeechChange> getPartOfSpeechChanges()
    {
        return Collections.unmodifiableList(mPartOfSpeechChanges);
    }

    public List<LiftExampleChange> getExampleChanges()
    {
        return Collections.unmodifiableList(mExampleChanges);
    }

    public List<String> getNewEntries()
    {
        return Collections.unmodifiableList(mNewEntries);
    }

    public List<String> getDeletedEntries()
    {
        return Collections.unmodifiableList(mDeletedEntries);
    }

    /**
     * The view blocks map changes only; the inner lists stay the ones the caller passed in.
     */
    public Map<String, List<String>> getSenseLists()
    {
        return Collections.unmodifiableMap(mSenseLists);
    }

    public List<LiftRelationChange> getRelationChanges()
    {
        return Collections.unmodifiableList(mRelationChanges);
    }

    public Map<String, List<LiftComponent>> getComponentChanges()
    {
        return Collections.unmodifiableMap(mComponentChanges);
    }
}
