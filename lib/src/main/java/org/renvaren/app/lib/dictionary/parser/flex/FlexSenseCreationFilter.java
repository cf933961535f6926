/*
 * Rewrites a FieldWorks XML stream so chosen entries get replacement sense lists and new senses
 * are added. completeListChanges supplies a list for each entry that gets new senses without one,
 * and getRemovedSenses derives the senses the lists drop. The constructor checks that every new
 * sense appears in its entry's list. While the stream passes, each listed entry's Senses field is
 * replaced or supplied, new LexSense objects are written as the root ends, and checkComplete
 * afterwards reports anything that was never reached.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class FlexSenseCreationFilter extends FlexEditFilter
{
	/**
	 * New sense ID to its entry ID, in creation order, which is also the order in which the new
	 * objects are written.
	 */
	private final Map<String, String> mNewSenseEntries = new LinkedHashMap<>();
	/**
	 * Entry ID to its full replacement sense list; a later change for the same entry replaces an
	 * earlier one.
	 */
	private final Map<String, List<String>> mSenseLists = new LinkedHashMap<>();
	/**
	 * Entries whose list has been written; checkComplete reads it, and it keeps an entry from
	 * being written twice.
	 */
	private final Set<String> mWrittenLists = new HashSet<>();
	private boolean mSensesWritten;
	
	FlexSenseCreationFilter(XMLReader parent, List<FlexSenseCreation> creations,
		List<FlexSenseListChange> listChanges) throws FlexEditException
	{
		super(parent);
		
		for (FlexSenseCreation creation : creations)
		{
			// A blank ID, or a sense ID already seen, fails; put returns the previous entry ID for
			// a duplicate.
			if (StringUtils.isBlank(creation.getEntryId()) || StringUtils.isBlank(creation.getSenseId()) ||
				mNewSenseEntries.put(creation.getSenseId(), creation.getEntryId()) != null)
			{
				throw new FlexEditException(FlexEditException.Reason.UNSUPPORTED_EDIT,
					"A new FieldWorks sense has a missing or duplicate identifier.");
			}
		}
		
		for (FlexSenseListChange change : listChanges)
		{
			mSenseLists.put(change.getEntryId(), change.getSenseIds());
		}
		
		for (Map.Entry<String, String> newSense : mNewSenseEntries.entrySet())
		{
			List<String> senseIds = mSenseLists.get(newSense.getValue());
			// Each new sense must be named in the list change of its own entry, and an entry with
			// no list change fails as well.
			if (senseIds == null || !senseIds.contains(newSense.getKey()))
			{
				throw new FlexEditException(FlexEditException.Reason.UNSUPPORTED_EDIT,
					"A new FieldWorks sense is not in the sense list of its entry: " + newSense.getKey());
			}
		}
	}
	
	/**
	 * Adds a list change for each entry that gets new senses but has none: its current Senses
	 * links from the object index, followed by the new sense IDs in creation order. Example: entry
	 * E owning S1, S2 with new S3 gives E [S1, S2, S3]. Entries already changed are left as given,
	 * and the added changes follow the original ones.
	 */
	static List<FlexSenseListChange> completeListChanges(FlexProjectIndex projectIndex,
		List<FlexSenseListChange> listChanges, List<FlexSenseCreation> creations)
	{
		Map<String, List<String>> changedLists = new LinkedHashMap<>();
		for (FlexSenseListChange listChange : listChanges)
		{
			changedLists.put(listChange.getEntryId(), listChange.getSenseIds());
		}
		Map<String, List<String>> additionalLists = new LinkedHashMap<>();
		for (FlexSenseCreation creation : creations)
		{
			if (!changedLists.containsKey(creation.getEntryId()))
			{
				additionalLists.computeIfAbsent(creation.getEntryId(), entryId -> {
					List<String> result = new ArrayList<>();
					for (FlexObjectIndex.Link link : projectIndex.getObjectIndex().getOwnedObjects(entryId))
					{
						if ("Senses".equals(link.mFieldName))
						{
							result.add(link.mTargetId);
						}
					}
					return result;
				}).add(creation.getSenseId());
			}
		}
		
		List<FlexSenseListChange> result = new ArrayList<>(listChanges);
		additionalLists.forEach((entryId, senseIds) -> {
			result.add(new FlexSenseListChange(entryId, senseIds));
		});
		return result;
	}
	
	/**
	 * Compares each changed list with the senses the entry owns now. A listed ID that is neither
	 * owned nor new means the source has changed (OUT_OF_DATE). An owned sense missing from the
	 * list is returned as removed, unless it owns subsenses.
	 */
	static Set<String> getRemovedSenses(FlexProjectIndex projectIndex,
		List<FlexSenseListChange> listChanges, List<FlexSenseCreation> creations)
		throws FlexEditException
	{
		Set<String> addedSenses = new HashSet<>();
		for (FlexSenseCreation creation : creations)
		{
			addedSenses.add(creation.getSenseId());
		}
		
		Set<String> result = new HashSet<>();
		FlexObjectIndex objectIndex = projectIndex.getObjectIndex();
		for (FlexSenseListChange change : listChanges)
		{
			Set<String> previousSenses = new HashSet<>();
			for (FlexObjectIndex.Link link : objectIndex.getOwnedObjects(change.getEntryId()))
			{
				if ("Senses".equals(link.mFieldName))
				{
					previousSenses.add(link.mTargetId);
				}
			}
			
			for (String senseId : change.getSenseIds())
			{
				if (!previousSenses.contains(senseId) && !addedSenses.contains(senseId))
				{
					throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
						"A sense no longer belongs to its entry in the FieldWorks source: " + senseId);
				}
			}
			
			for (String senseId : previousSenses)
			{
				if (!change.getSenseIds().contains(senseId))
				{
					for (FlexObjectIndex.Link link : objectIndex.getOwnedObjects(senseId))
					{
						if ("Senses".equals(link.mFieldName))
						{
							throw new FlexEditException(FlexEditException.Reason.UNSUPPORTED_EDIT,
								"A sense to remove has subsenses, which DAB does not show: " + senseId);
						}
					}
					
					result.add(senseId);
				}
			}
		}
		return result;
	}
	
	@Override
	protected Start onStartElement(String qualifiedName, Attributes attributes) throws SAXException
	{
		Start result = Start.PASS;
		
		// A new sense's GUID must not already belong to an object in the project.
		if ("rt".equals(qualifiedName) && mNewSenseEntries.containsKey(attributes.getValue("guid")))
		{
			throw fail(FlexEditException.Reason.DUPLICATE_ID,
				"A new FieldWorks sense ID is already used in the project: " + attributes.getValue("guid"));
		}
		
		// The replacement list is written here, and SKIP is returned in place of PASS for the
		// entry's original Senses field.
		if (isStartingObjectField() && "Senses".equals(qualifiedName) && isEntryWithNewList())
		{
			writeSenseList(getPath().getObjectId());
			result = Start.SKIP;
		}
		
		return result;
	}
	
	@Override
	protected boolean onEndElement(String qualifiedName) throws SAXException
	{
		if (isEndingObject() && isEntryWithNewList() && !mWrittenLists.contains(getPath().getObjectId()))
		{
			// The <Senses> region may have been missing or empty
			writeSenseList(getPath().getObjectId());
		}
		else if (isRootEnd())
		{
			// At the end of the root, each new sense is written as an empty LexSense object with
			// its entry ID, and mSensesWritten records that this happened.
			for (Map.Entry<String, String> newSense : mNewSenseEntries.entrySet())
			{
				writeObjectStart("LexSense", newSense.getKey(), newSense.getValue());
				writeEnd("rt");
			}
			mSensesWritten = true;
		}
		return true;
	}
	
	private boolean isEntryWithNewList()
	{
		return "LexEntry".equals(getPath().getObjectClass()) && mSenseLists.containsKey(getPath().getObjectId());
	}
	
	private void writeSenseList(String entryId) throws SAXException
	{
		List<String> senseList = mSenseLists.get(entryId);
		// An empty list writes no Senses element but still counts as written.
		if (!senseList.isEmpty())
		{
			writeStart("Senses");
			for (String senseId : senseList)
			{
				writeReference(senseId, "o");
			}
			writeEnd("Senses");
		}
		mWrittenLists.add(entryId);
	}
	
	@Override
	void checkComplete() throws IOException
	{
		// Fails if any changed entry never appeared, or if new senses were never written, for
		// example when the stream ended before the root did.
		if (!mWrittenLists.containsAll(mSenseLists.keySet()) || (!mNewSenseEntries.isEmpty() && !mSensesWritten))
		{
			throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
				"Some entries with changed senses are missing from the FieldWorks source.");
		}
	}
}
