/*
 * Rewrites the project XML as it streams through, skipping each rt element the removal plan
 * removes and each objsur reference the plan detaches. A reference to a removed object that is not
 * detached stops the edit with REFERENCED. The filter records which removed objects it met, so
 * checkComplete can report any that were absent from the source.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class FlexRemovalFilter extends FlexEditFilter {
    private final FlexRemovalPlan mPlan;
    private final Set<String> mFound = new HashSet<>();

    FlexRemovalFilter(XMLReader parent, FlexRemovalPlan plan)
    {
        super(parent);
        mPlan = plan;
    }

    @Override
    protected Start onStartElement(String qName, Attributes attributes) throws SAXException
    {
        Start result = Start.PASS;
        String guid = attributes.getValue("guid");
        // A guid that is absent is null, which the removed set never contains, so such an rt
        // passes through.
        if ("rt".equals(qName) && mPlan.getRemovedObjects().contains(guid)) {
            mFound.add(guid);
            result = Start.SKIP;
        } else if ("objsur".equals(qName) && (guid != null) && (getPath().getObjectId() != null)) {
            if (mPlan.isDetached(getPath().getObjectId(), getPath().getName(0), guid)) {
                result = Start.SKIP;
            } else if (mPlan.getRemovedObjects().contains(guid)) {
                throw fail(FlexEditException.Reason.REFERENCED,
                    "A removed FieldWorks object is still referenced by " + getPath().getObjectId()
                    + ": " + guid);
            }
        }
        return result;
    }

    @Override
    void checkComplete() throws IOException
    {
        // Call after the parse has finished. For example, if the plan removes A and B but only A
        // appeared, this throws OUT_OF_DATE naming B.
        if (!mFound.containsAll(mPlan.getRemovedObjects())) {
            Set<String> missing = new HashSet<>(mPlan.getRemovedObjects());
            missing.removeAll(mFound);
            throw new FlexEditException(FlexEditException.Reason.OUT_OF_DATE,
                "Some objects to remove are missing from the FieldWorks source: " + missing);
        }
    }
}
