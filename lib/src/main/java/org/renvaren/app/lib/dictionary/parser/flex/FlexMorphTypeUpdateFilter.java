/*
 * Rewrites the MorphType reference of allomorphs while the FieldWorks XML streams through, after
 * checking each requested change against the morph type index. create resolves each entry to its
 * single lexical allomorph and resolves the morph type name to an id. It drops changes that
 * already hold, leaving a map from allomorph id to new id, where an empty id means remove the
 * reference. During parsing the filter swaps the guid of the first objsur in the MorphType field,
 * skips the field for a removal, or writes a reference where none existed. mFound records each
 * handled allomorph, and checkComplete fails if any planned allomorph was never met.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class FlexMorphTypeUpdateFilter extends FlexEditFilter
{
    private final Map<String, String> mUpdates;
    /**
     * Allomorph ids already rewritten; the result of add serves as a first-time test, so each
     * allomorph is changed at most once.
     */
    private final Set<String> mFound = new HashSet<String>();

    private FlexMorphTypeUpdateFilter(XMLReader parent,
        Map<String, String> updates)
    {
        super(parent);
        mUpdates = updates;
    }

    static FlexMorphTypeUpdateFilter create(XMLReader parent,
        FlexProjectIndex projectIndex, List<FlexMorphTypeUpdate> updates)
        throws FlexEditException
    {
        FlexMorphTypeIndex index = projectIndex.getMorphTypeIndex();
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (FlexMorphTypeUpdate update : updates)
        {
            // Goes from entry to allomorph through the first LexemeForm reference; the allomorph
            // must also have appeared as an rt object.
            String allomorphId = index.getAllomorphForEntry(update.getEntryId());
            if (allomorphId == null || !index.hasAllomorph(allomorphId))
            {
                throw new FlexEditException(
                    FlexEditException.Reason.OUT_OF_DATE,
                    "This entry has no FieldWorks lexical form with a morph " +
                    "type to update: " + update.getEntryId());
            }
            // Requires exactly one LexemeForm reference from the entry, exactly one LexemeForm
            // reference to the allomorph, and at most one MorphType reference, so the rewrite
            // touches one link used by one entry.
            if (index.getEntryAllomorphReferenceCount(update.getEntryId()) != 1 ||
                index.getAllomorphReferenceCount(allomorphId) != 1 ||
                index.getMorphTypeReferenceCount(allomorphId) > 1)
            {
                throw new FlexEditException(
                    FlexEditException.Reason.SHARED,
                    "The lexical form of this entry is shared or has several " +
                    "morph types: " + update.getEntryId());
            }

            // An empty morph type asks for removal and bypasses the name lookup; a name that is
            // unknown or shared by two morph types yields null.
            String newMorphTypeId = update.getMorphType().isEmpty() ? "" :
                index.getMorphTypeId(update.getMorphType());
            if (newMorphTypeId == null)
            {
                throw new FlexEditException(
                    FlexEditException.Reason.AMBIGUOUS_CHOICE,
                    update.getMorphType(),
                    "The morph type is missing or ambiguous in the " +
                    "FieldWorks project: " + update.getMorphType());
            }
            String oldMorphTypeId = index.getMorphTypeForAllomorph(allomorphId);
            // A missing current morph type counts as empty, so removing a type that is already
            // absent is skipped; an empty id that reaches the map therefore always replaces a
            // MorphType reference the index saw.
            if (newMorphTypeId.equals(oldMorphTypeId != null ? oldMorphTypeId : ""))
                continue;
            // A second change for the same allomorph is rejected even when it names the same id.
            if (result.put(allomorphId, newMorphTypeId) != null)
            {
                throw new FlexEditException(
                    FlexEditException.Reason.UNSUPPORTED_EDIT,
                    "Conflicting morph-type edits target the same FieldWorks " +
                    "lexical form: " + allomorphId);
            }
        }
        return new FlexMorphTypeUpdateFilter(parent, result);
    }

    @Override
    protected FlexEditFilter.Start onStartElement(String qName,
        Attributes attributes) throws SAXException
    {
        FlexEditFilter.Start result = FlexEditFilter.Start.PASS;
        String objectId = getPath().getObjectId();
        // Removal case: the whole MorphType field is skipped and the allomorph counts as handled.
        if (isStartingObjectField() && "MorphType".equals(qName) &&
            isChangedAllomorph() && mUpdates.get(objectId).isEmpty())
        {
            mFound.add(objectId);
            result = FlexEditFilter.Start.SKIP;
        }
        else if ("objsur".equals(qName) && getPath().isObjectField(0) &&
            "MorphType".equals(getPath().getName(0)) && isChangedAllomorph() &&
            mFound.add(objectId))
        {
            // Rewrites only the first objsur directly in the MorphType field, keeping its other
            // attributes and replacing the guid.
            writeStart(qName, withGuid(attributes, mUpdates.get(objectId)));
            result = FlexEditFilter.Start.HANDLED;
        }
        return result;
    }

    @Override
    protected boolean onEndElement(String qName) throws SAXException
    {
        String objectId = getPath().getObjectId();
        if (isEndingObjectField() && "MorphType".equals(qName) &&
            isChangedAllomorph() && mFound.add(objectId))
        {
            // A MorphType field that closes without any objsur gets the new reference written
            // before its end tag.
            writeReference(mUpdates.get(objectId), "r");
        }
        else if (isEndingObject() && isChangedAllomorph() && mFound.add(objectId) &&
            !mUpdates.get(objectId).isEmpty())
        {
            // An allomorph that closes with no MorphType field at all gets one appended, unless
            // the change was a removal.
            writeStart("MorphType");
            writeReference(mUpdates.get(objectId), "r");
            writeEnd("MorphType");
        }
        return true;
    }

    private boolean isChangedAllomorph()
    {
        String objectClass = getPath().getObjectClass();
        // Same suffix rule as the index, limited to allomorphs that have a planned change.
        return objectClass != null && objectClass.endsWith("Allomorph") &&
            mUpdates.containsKey(getPath().getObjectId());
    }

    @Override
    void checkComplete() throws IOException
    {
        // Every planned allomorph must have been rewritten; otherwise the source changed after
        // indexing, and the missing ids are named in the error.
        if (!mFound.containsAll(mUpdates.keySet()))
        {
            Set<String> missing = new HashSet<String>(mUpdates.keySet());
            missing.removeAll(mFound);
            throw new FlexEditException(
                FlexEditException.Reason.OUT_OF_DATE,
                "Some morph-type edits no longer match the FieldWorks source: " +
                missing);
        }
    }
}
