/*
 * Collects the edits for one save as separate per-kind lists, in the order each kind was added,
 * plus one timestamp. The add methods return the batch so calls can be chained, and the builder in
 * this package fills it that way. Readers get each list through a getter that returns a read-only
 * view. isEmpty tells whether any edit of any kind was recorded.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.lib.dictionary.parser.lift.LiftExampleChange;

public final class FlexEditBatch
{
	/**
	 * Lists keep insertion order and never deduplicate, so adding the same edit twice stores it
	 * twice.
	 */
	private final List<FlexTextUpdate> mTextUpdates = new ArrayList<>();
	private final List<FlexSemanticDomainUpdate> mSemanticDomainUpdates = new ArrayList<>();
	private final List<LiftExampleChange> mExampleChanges = new ArrayList<>();
	private final List<FlexNoteRemoval> mNoteRemovals = new ArrayList<>();
	private final List<FlexPartOfSpeechUpdate> mPartOfSpeechUpdates = new ArrayList<>();
	private final List<FlexMorphTypeUpdate> mMorphTypeUpdates = new ArrayList<>();
	private final List<FlexSenseCreation> mSenseCreations = new ArrayList<>();
	private final List<FlexSenseListChange> mSenseListChanges = new ArrayList<>();
	private final List<FlexEntryCreation> mEntryCreations = new ArrayList<>();
	/**
	 * Deletions hold bare entry ids rather than edit objects; build passes the session's deleted
	 * entries straight in.
	 */
	private final List<String> mEntryDeletions = new ArrayList<>();
	private final List<FlexReversalChange> mReversalChanges = new ArrayList<>();
	private final List<FlexCrossReferenceChange> mCrossReferenceChanges = new ArrayList<>();
	private final List<FlexEntryLinkChange> mEntryLinkChanges = new ArrayList<>();
	/**
	 * Defaults to the moment the batch is constructed, not when edits are added; setTimestamp
	 * replaces it.
	 */
	private Instant mTimestamp = Instant.now();

	/**
	 * Every adder appends to its own list and returns this, so build can write result.addX(...) or
	 * use result::addX as a method reference.
	 */
	public FlexEditBatch addTextUpdate(FlexTextUpdate edit)
	{
		mTextUpdates.add(edit);
		return this;
	}

	/**
	 * Appends in the collection's iteration order, after any updates already present.
	 */
	public FlexEditBatch addTextUpdates(Collection<FlexTextUpdate> edits)
	{
		mTextUpdates.addAll(edits);
		return this;
	}

	public FlexEditBatch addSemanticDomainUpdate(FlexSemanticDomainUpdate edit)
	{
		mSemanticDomainUpdates.add(edit);
		return this;
	}

	public FlexEditBatch addExampleChange(LiftExampleChange edit)
	{
		mExampleChanges.add(edit);
		return this;
	}

	public FlexEditBatch addNoteRemoval(FlexNoteRemoval edit)
	{
		mNoteRemovals.add(edit);
		return this;
	}

	public FlexEditBatch addPartOfSpeechUpdate(FlexPartOfSpeechUpdate edit)
	{
		mPartOfSpeechUpdates.add(edit);
		return this;
	}

	public FlexEditBatch addMorphTypeUpdate(FlexMorphTypeUpdate edit)
	{
		mMorphTypeUpdates.add(edit);
		return this;
	}

	public FlexEditBatch addSenseCreation(FlexSenseCreation edit)
	{
		mSenseCreations.add(edit);
		return this;
	}

	public FlexEditBatch addSenseListChange(FlexSenseListChange edit)
	{
		mSenseListChanges.add(edit);
		return this;
	}

	public FlexEditBatch addEntryCreation(FlexEntryCreation edit)
	{
		mEntryCreations.add(edit);
		return this;
	}

	public FlexEditBatch addEntryDeletion(String entryId)
	{
		mEntryDeletions.add(entryId);
		return this;
	}

	public FlexEditBatch addReversalChange(FlexReversalChange edit)
	{
		mReversalChanges.add(edit);
		return this;
	}

	public FlexEditBatch addCrossReferenceChange(FlexCrossReferenceChange edit)
	{
		mCrossReferenceChanges.add(edit);
		return this;
	}

	public FlexEditBatch addEntryLinkChange(FlexEntryLinkChange edit)
	{
		mEntryLinkChanges.add(edit);
		return this;
	}

	/**
	 * The value is stored as given, with no check, and is not consulted by isEmpty.
	 */
	public FlexEditBatch setTimestamp(Instant timestamp)
	{
		mTimestamp = timestamp;
		return this;
	}

	/**
	 * Each getter wraps the live list with Collections.unmodifiableList, so a caller cannot modify
	 * it but does see edits added to the batch later.
	 */
	public List<FlexTextUpdate> getTextUpdates()
	{
		return Collections.unmodifiableList(mTextUpdates);
	}

	public List<FlexSemanticDomainUpdate> getSemanticDomainUpdates()
	{
		return Collections.unmodifiableList(mSemanticDomainUpdates);
	}

	public List<LiftExampleChange> getExampleChanges()
	{
		return Collections.unmodifiableList(mExampleChanges);
	}

	public List<FlexNoteRemoval> getNoteRemovals()
	{
		return Collections.unmodifiableList(mNoteRemovals);
	}

	public List<FlexPartOfSpeechUpdate> getPartOfSpeechUpdates()
	{
		return Collections.unmodifiableList(mPartOfSpeechUpdates);
	}

	public List<FlexMorphTypeUpdate> getMorphTypeUpdates()
	{
		return Collections.unmodifiableList(mMorphTypeUpdates);
	}

	public List<FlexSenseCreation> getSenseCreations()
	{
		return Collections.unmodifiableList(mSenseCreations);
	}

	public List<FlexSenseListChange> getSenseListChanges()
	{
		return Collections.unmodifiableList(mSenseListChanges);
	}

	public List<FlexEntryCreation> getEntryCreations()
	{
		return Collections.unmodifiableList(mEntryCreations);
	}

	public List<String> getEntryDeletions()
	{
		return Collections.unmodifiableList(mEntryDeletions);
	}

	public List<FlexReversalChange> getReversalChanges()
	{
		return Collections.unmodifiableList(mReversalChanges);
	}

	public List<FlexCrossReferenceChange> getCrossReferenceChanges()
	{
		return Collections.unmodifiableList(mCrossReferenceChanges);
	}

	public List<FlexEntryLinkChange> getEntryLinkChanges()
	{
		return Collections.unmodifiableList(mEntryLinkChanges);
	}

	public Instant getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * True only when all thirteen lists are empty; the timestamp plays no part. The builder relies
	 * on this to detect a dirty session that produced nothing savable.
	 */
	public boolean isEmpty()
	{
		return mTextUpdates.isEmpty() &&
			mSemanticDomainUpdates.isEmpty() &&
			mExampleChanges.isEmpty() &&
			mNoteRemovals.isEmpty() &&
			mPartOfSpeechUpdates.isEmpty() &&
			mMorphTypeUpdates.isEmpty() &&
			mSenseCreations.isEmpty() &&
			mSenseListChanges.isEmpty() &&
			mEntryCreations.isEmpty() &&
			mEntryDeletions.isEmpty() &&
			mReversalChanges.isEmpty() &&
			mCrossReferenceChanges.isEmpty() &&
			mEntryLinkChanges.isEmpty();
	}
}
