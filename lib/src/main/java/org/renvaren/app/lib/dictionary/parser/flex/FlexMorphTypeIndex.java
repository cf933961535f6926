/*
 * Builds, in one SAX pass over a FieldWorks project, the lookups needed to change the morph type
 * of an entry's lexical form. The handler keeps a stack of open element names, so each objsur
 * reference is read together with the field that encloses it and the rt object it sits in. Through
 * LexemeForm it links LexEntry to allomorph, and through MorphType it links allomorph to morph
 * type. Reference counts sit beside the first-seen links so callers can reject shared or repeated
 * links. Names of MoMorphType objects go into a name-to-id map that marks any name claimed by two
 * ids as ambiguous, and the getters reflect only what the handler has already seen.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class FlexMorphTypeIndex
{
    private final Handler mHandler = new Handler();

    DefaultHandler getHandler()
    {
        return mHandler;
    }

    String getAllomorphForEntry(String entryId)
    {
        // Holds the first LexemeForm target seen for the entry; getEntryAllomorphReferenceCount
        // tells whether there were more.
        return mHandler.mEntryToAllomorph.get(entryId);
    }

    int getEntryAllomorphReferenceCount(String entryId)
    {
        return mHandler.mEntryAllomorphReferenceCounts.getOrDefault(entryId, 0);
    }

    int getAllomorphReferenceCount(String allomorphId)
    {
        return mHandler.mAllomorphReferenceCounts.getOrDefault(allomorphId, 0);
    }

    String getMorphTypeForAllomorph(String allomorphId)
    {
        return mHandler.mAllomorphToMorphType.get(allomorphId);
    }

    int getMorphTypeReferenceCount(String allomorphId)
    {
        return mHandler.mMorphTypeReferenceCounts.getOrDefault(allomorphId, 0);
    }

    /**
     * Returns null both for an unknown name and for a name that two different morph type objects
     * share, so callers get one signal for both cases.
     */
    String getMorphTypeId(String name)
    {
        return mHandler.mAmbiguousMorphTypeNames.contains(name) ?
            null : mHandler.mMorphTypeIdsByName.get(name);
    }

    boolean hasAllomorph(String allomorphId)
    {
        return mHandler.mAllomorphIds.contains(allomorphId);
    }

    /**
     * Matches any class name ending in Allomorph, so every allomorph subclass is treated alike.
     */
    private static boolean isAllomorph(String className)
    {
        return className != null && className.endsWith("Allomorph");
    }

    private static final class Handler extends DefaultHandler
    {
        /**
         * Stack of currently open element names; its last item is the parent of the element being
         * started.
         */
        private final List<String> mElements = new ArrayList<String>();

        private final Map<String, String> mEntryToAllomorph =
            new HashMap<String, String>();
        private final Map<String, Integer> mEntryAllomorphReferenceCounts =
            new HashMap<String, Integer>();
        private final Map<String, Integer> mAllomorphReferenceCounts =
            new HashMap<String, Integer>();
        private final Map<String, String> mAllomorphToMorphType =
            new HashMap<String, String>();
        private final Map<String, Integer> mMorphTypeReferenceCounts =
            new HashMap<String, Integer>();
        private final Map<String, String> mMorphTypeIdsByName =
            new HashMap<String, String>();
        private final Set<String> mAmbiguousMorphTypeNames =
            new HashSet<String>();
        private final Set<String> mAllomorphIds = new HashSet<String>();

        /**
         * Guid and class of the rt object currently open, cleared at its end tag; references
         * outside an rt are ignored.
         */
        private String mObjectId;
        private String mObjectClass;
        /**
         * Non-null only while the text of one Name form of a morph type is being gathered.
         */
        private StringBuilder mNameText;
        private int mNameFormDepth;

        @Override
        public void startElement(String uri, String localName, String qName,
            Attributes attributes)
        {
            // Read before the new element is pushed, so it is the enclosing element; it is empty
            // at the document root.
            String parent = mElements.isEmpty() ? "" :
                mElements.get(mElements.size() - 1);

            if ("rt".equals(qName))
            {
                mObjectId = attributes.getValue("guid");
                mObjectClass = attributes.getValue("class");
                if (isAllomorph(mObjectClass) && mObjectId != null)
                    mAllomorphIds.add(mObjectId);
            }
            else if ("objsur".equals(qName))
            {
                indexReference(parent, attributes.getValue("guid"));
            }
            else if (("AUni".equals(qName) || "AStr".equals(qName)) &&
                "Name".equals(parent) && "MoMorphType".equals(mObjectClass) &&
                mNameText == null)
            {
                // The null check above keeps a nested AUni or AStr from restarting collection;
                // each later sibling form is collected on its own once the previous one has ended.
                mNameText = new StringBuilder();
                // After the push below, the stack holds this many names, so the end tag seen at
                // this size closes this same form; a stack of size 5 ending in Name gives 6.
                mNameFormDepth = mElements.size() + 1;
            }

            mElements.add(qName);
        }

        private void indexReference(String parent, String referenceId)
        {
            if (referenceId == null || mObjectId == null)
                return;

            if ("LexEntry".equals(mObjectClass) && "LexemeForm".equals(parent))
            {
                // putIfAbsent keeps the first target while the counts keep growing, so a second
                // LexemeForm reference, or a second entry using this allomorph, shows as a count
                // above one.
                mEntryToAllomorph.putIfAbsent(mObjectId, referenceId);
                increment(mEntryAllomorphReferenceCounts, mObjectId);
                increment(mAllomorphReferenceCounts, referenceId);
            }
            else if (isAllomorph(mObjectClass) && "MorphType".equals(parent))
            {
                mAllomorphToMorphType.putIfAbsent(mObjectId, referenceId);
                // The count is keyed by the allomorph, not by the morph type, and counts the
                // MorphType references that allomorph holds.
                increment(mMorphTypeReferenceCounts, mObjectId);
            }
        }

        private void increment(Map<String, Integer> counts, String key)
        {
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }

        @Override
        public void characters(char[] chars, int start, int length)
        {
            // Gathers all text inside the form, including text of any child elements, until the
            // form ends.
            if (mNameText != null)
                mNameText.append(chars, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Checked before the stack is popped, while the size still includes the closing
            // element.
            if (mNameText != null && mElements.size() == mNameFormDepth)
            {
                String name = mNameText.toString().trim();
                if (!name.isEmpty())
                    addMorphTypeName(name);
                mNameText = null;
                mNameFormDepth = 0;
            }
            if ("rt".equals(qName))
            {
                mObjectId = null;
                mObjectClass = null;
            }
            // Popped last so the checks above still see the closing element on the stack.
            mElements.remove(mElements.size() - 1);
        }

        private void addMorphTypeName(String name)
        {
            // A name repeated by the same object, such as equal text in two writing-system forms,
            // is not ambiguous; only a different id marks it.
            String previous = mMorphTypeIdsByName.putIfAbsent(name, mObjectId);
            if (previous != null && !previous.equals(mObjectId))
                mAmbiguousMorphTypeNames.add(name);
        }
    }
}
