/*
 * Drops named note fields from objects as the FieldWorks XML streams through, then checks that
 * each requested field was present. Removals become keys of object id and field name, so duplicate
 * requests collapse into one.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

final class FlexNoteRemovalFilter extends FlexEditFilter
{
    private final Set<String> mRemovals = new HashSet<String>();
    private final Set<String> mFound = new HashSet<String>();

    FlexNoteRemovalFilter(XMLReader parent, List<FlexNoteRemoval> removals)
    {
        super(parent);
        for (FlexNoteRemoval removal : removals)
        {
            mRemovals.add(FlexTextAddress.getFieldKey(removal.getObjectId(),
                removal.getFieldName()));
        }
    }

    @Override
    protected FlexEditFilter.Start onStartElement(String qName,
        Attributes attributes)
    {
        FlexEditFilter.Start result = FlexEditFilter.Start.PASS;
        // Only a field element directly inside an object with a guid can match, and the whole
        // field with its content is skipped.
        if (isStartingObjectField() && getPath().getObjectId() != null &&
            mRemovals.contains(FlexTextAddress.getFieldKey(getPath().getObjectId(), qName)))
        {
            mFound.add(FlexTextAddress.getFieldKey(getPath().getObjectId(), qName));
            result = FlexEditFilter.Start.SKIP;
        }
        return result;
    }

    @Override
    void checkComplete() throws IOException
    {
        // Any key never seen means the source no longer matches the requested removals.
        if (!mFound.containsAll(mRemovals))
        {
            throw new FlexEditException(
                FlexEditException.Reason.OUT_OF_DATE,
                "Some note removals no longer match the FieldWorks source.");
        }
    }
}
