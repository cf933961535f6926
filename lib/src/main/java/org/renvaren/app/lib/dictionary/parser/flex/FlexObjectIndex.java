/*
 * Records each object's class and owner guid and every objsur link it holds, from one or more SAX
 * passes over FieldWorks XML. Depth counting picks out rt objects and their direct child fields,
 * and each objsur is filed under the field last opened in the current object. Links marked t="o"
 * are ownership links, stored by owner with the owning field noted for the target; other links are
 * stored both by target and by source. Lookups then read these maps, for example walking up the
 * owner chain to the entry.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads object containment and reference links without retaining object text.
 */
final class FlexObjectIndex
{
    static final class Link
    {
        final String mObjectId;
        final String mObjectClass;
        final String mFieldName;
        final String mTargetId;

        Link(String objectId, String objectClass, String fieldName,
            String targetId)
        {
            mObjectId = objectId;
            mObjectClass = objectClass;
            mFieldName = fieldName;
            mTargetId = targetId;
        }
    }

    private final Map<String, String> mClasses = new HashMap<String, String>();
    private final Map<String, String> mOwners = new HashMap<String, String>();
    private final Map<String, List<Link>> mOwnedObjects =
        new HashMap<String, List<Link>>();
    private final Map<String, String> mOwningFields =
        new HashMap<String, String>();
    private final Map<String, List<Link>> mReferencesTo =
        new HashMap<String, List<Link>>();
    private final Map<String, List<Link>> mReferencesFrom =
        new HashMap<String, List<Link>>();

    DefaultHandler getHandler()
    {
        // Returns a fresh handler on each call, but all handlers write into this index's maps, so
        // parsing several documents adds to the same index.
        return new Handler();
    }

    boolean hasObject(String objectId)
    {
        return mClasses.containsKey(objectId);
    }

    String getObjectClass(String objectId)
    {
        return mClasses.get(objectId);
    }

    String getOwner(String objectId)
    {
        return mOwners.get(objectId);
    }

    String getOwningField(String objectId)
    {
        return mOwningFields.get(objectId);
    }

    List<Link> getOwnedObjects(String objectId)
    {
        // An object with no owned links gets an empty list rather than null.
        return mOwnedObjects.getOrDefault(objectId, Collections.<Link>emptyList());
    }

    List<Link> getReferencesTo(String objectId)
    {
        return mReferencesTo.getOrDefault(objectId, Collections.<Link>emptyList());
    }

    /**
     * Returns targets in the order they were read; owning links are not included.
     */
    List<String> getReferencedObjects(String objectId, String fieldName)
    {
        List<String> result = new ArrayList<String>();
        for (Link link : mReferencesFrom.getOrDefault(objectId,
            Collections.<Link>emptyList()))
        {
            if (link.mFieldName.equals(fieldName))
                result.add(link.mTargetId);
        }
        return result;
    }

    String getOwningEntry(String objectId)
    {
        String result = null;
        Set<String> visited = new HashSet<String>();
        // Starts at the object itself, so a LexEntry returns its own id; the visited set ends the
        // walk on an owner cycle, and the result is null when no LexEntry is reached.
        for (String current = objectId;
            result == null && current != null && visited.add(current);
            current = mOwners.get(current))
        {
            if ("LexEntry".equals(mClasses.get(current)))
                result = current;
        }
        return result;
    }

    private final class Handler extends DefaultHandler
    {
        /**
         * Current element depth, raised on each start tag and lowered on each end tag.
         */
        private int mDepth;
        /**
         * Depth of the open rt element; a start tag one level deeper is a field.
         */
        private int mObjectDepth;
        private String mObjectId;
        private String mObjectClass;
        private String mField;

        @Override
        public void startElement(String uri, String localName, String qName,
            Attributes attributes)
        {
            mDepth++;
            if ("rt".equals(qName))
            {
                mObjectId = attributes.getValue("guid");
                mObjectClass = attributes.getValue("class");
                mObjectDepth = mDepth;
                if (mObjectId != null)
                {
                    mClasses.put(mObjectId, mObjectClass);
                    String owner = attributes.getValue("ownerguid");
                    // The owner comes from the ownerguid attribute, separately from the ownership
                    // objsur links.
                    if (owner != null)
                        mOwners.put(mObjectId, owner);
                }
            }
            else if (mObjectId != null && mDepth == mObjectDepth + 1)
            {
                // Deeper objsur tags inherit this field name until the next field of the object
                // starts.
                mField = qName;
            }
            else if (mObjectId != null && "objsur".equals(qName) &&
                attributes.getValue("guid") != null)
            {
                String target = attributes.getValue("guid");
                Link link = new Link(mObjectId, mObjectClass, mField, target);
                // "o" marks an owning link; any other or missing t value is treated as a plain
                // reference.
                if ("o".equals(attributes.getValue("t")))
                {
                    mOwnedObjects.computeIfAbsent(mObjectId, key -> new ArrayList<Link>()).add(link);
                    // A target owned twice keeps the field of the last owning link read.
                    mOwningFields.put(target, mField);
                }
                else
                {
                    mReferencesTo.computeIfAbsent(target, key -> new ArrayList<Link>()).add(link);
                    mReferencesFrom.computeIfAbsent(mObjectId, key -> new ArrayList<Link>()).add(link);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if ("rt".equals(qName) && mDepth == mObjectDepth)
            {
                // Clearing at the rt end keeps objsur tags between objects from being credited to
                // the last object.
                mObjectId = null;
                mObjectClass = null;
                mField = null;
            }
            mDepth--;
        }
    }
}
