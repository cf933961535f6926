package org.renvaren.app.lib.dictionary.lexicon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Filters out items from the lexicon that should be excluded from a particular publication.
 * This will search through entries/senses looking
 * for the "do-not-publish-in" trait and remove any with a value matching the publication
 * passed in.
 * It also removes all items that link to these removed items.
 */
public final class PublicationFilter
{
    private PublicationFilter() {}

    /**
     * Filter out all items from the lexicon that should not be published for the given
     * publication.  This will search through entries/senses looking
     * for the "do-not-publish-in" trait and remove any with a value matching the publication
     * passed in.
     * It also removes all items that link to these removed items.
     * @param lexicon Lexicon to filter out items.
     * @param publication Publication to exclude.
     * @return Number of entries removed
     */
    public static int apply(Lexicon lexicon, String publication)
    {
        int result = 0;
        if (StringUtils.isNotBlank(publication))
        {
            // Entries are collected before senses are touched so that senses of removed entries
            // are skipped, not renumbered.
            Set<Entry> entriesToRemove = findExcludedEntries(lexicon, publication);
            Set<Sense> sensesToRemove = removeExcludedSenses(lexicon, publication, entriesToRemove);
            // Entries leave the lexicon only after their senses are gathered, since the sense pass
            // iterates lexicon entries.
            lexicon.removeEntries(entriesToRemove);
            // Runs after removal, so only surviving entries are scanned for relations that point
            // at removed entries.
            removeLinksToRemovedItems(lexicon, entriesToRemove);
            removeFromIndexes(lexicon, entriesToRemove, sensesToRemove);
            result = entriesToRemove.size();
        }
        return result;
    }

    private static Set<Entry> findExcludedEntries(Lexicon lexicon, String publication)
    {
        Set<Entry> result = new HashSet<>();

        for (Entry entry : lexicon.getEntries())
        {
            if (entry.hasTraits() && TraitNames.isExcludedFromPublication(entry.getTraits(), publication))
            {
                result.add(entry);
            }
        }
        // Second pass: needs the full set of entries found in the first pass.
        for (Entry entry : lexicon.getEntries())
        {
            if (entry.isSubEntry() && result.contains(entry.getMainEntry()))
            {
                // the main entry is marked for removal so remove its subentry too
                result.add(entry);
            }
        }
        return result;
    }

    private static Set<Sense> removeExcludedSenses(Lexicon lexicon, String publication,
        Set<Entry> entriesToRemove)
    {
        Set<Sense> result = new HashSet<>();

        for (Entry entry : lexicon.getEntries())
        {
            // Senses of a removed entry are kept in place and only recorded, so the index pass can
            // unlink them.
            if (entriesToRemove.contains(entry))
            {
                // All senses of any entries marked for removal also get removed
                result.addAll(entry.getSenses());
                continue;
            }

            boolean renumberSenses = false;
            Iterator<Sense> it = entry.getSenses().iterator();
            while (it.hasNext())
            {
                Sense curSense = it.next();
                if (curSense.hasTraits() && TraitNames.isExcludedFromPublication(curSense.getTraits(), publication))
                {
                    result.add(curSense);
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // the live sense list.
                    it.remove();
                    renumberSenses = true;
                }
            }
            // Entries that lost no senses keep their numbers, including any set on a lone sense.
            if (renumberSenses)
            {
                renumberSenses(entry);
            }
        }
        return result;
    }

    private static void renumberSenses(Entry entry)
    {
        // Renumber the remaining senses; a single sense gets no number
        List<Sense> senses = entry.getSenses();
        for (int i = 0; i < senses.size(); i++)
        {
            // For three remaining senses this gives "1", "2", "3"; one remaining sense gets "".
            senses.get(i).setSenseNumber(senses.size() > 1 ? Integer.toString(i + 1) : "");
        }
    }

    private static void removeLinksToRemovedItems(Lexicon lexicon, Set<Entry> entriesToRemove)
    {
        for (Entry entry : lexicon.getEntries())
        {
            if (entry.hasFieldsBeforeSenses())
            {
                removeSubEntryLinks(entry.getFieldsBeforeSenses(), entriesToRemove);
            }
            if (entry.hasFieldsAfterSenses())
            {
                removeSubEntryLinks(entry.getFieldsAfterSenses(), entriesToRemove);
            }
        }
    }

    private static void removeSubEntryLinks(List<Field> fields, Set<Entry> entriesToRemove)
    {
        Iterator<Field> it = fields.iterator();
        while (it.hasNext())
        {
            Field field = it.next();
            if (field instanceof SubEntryRelation)
            {
                SubEntryRelation rel = (SubEntryRelation)field;
                // A relation is dropped if either end is removed, so no remaining entry shows a
                // link to a removed one.
                if (entriesToRemove.contains(rel.getSubEntry()) || entriesToRemove.contains(rel.getMainEntry()))
                {
                    it.remove();
                }
            }
        }
    }

    private static void removeFromIndexes(Lexicon lexicon, Set<Entry> entriesToRemove, Set<Sense> sensesToRemove)
    {
        for (Index index : lexicon.getIndexes())
        {
            // Items that had links but are left empty after removal are removed as well.
            List<IndexItem> emptyIndexItems = new ArrayList<>();
            for (IndexItem item : index.getItems())
            {
                boolean hadLinks = false;
                if (item.hasSenses())
                {
                    hadLinks = true;
                    item.getSenses().removeAll(sensesToRemove);
                }
                if (item.hasEntries())
                {
                    hadLinks = true;
                    item.getEntries().removeAll(entriesToRemove);
                }
                // Items that never had sense or entry links are kept even though they look empty.
                if (hadLinks && !item.hasSenses() && !item.hasEntries())
                {
                    emptyIndexItems.add(item);
                }
            }
            for (IndexItem item : emptyIndexItems)
            {
                index.removeItem(item);
            }
        }
    }
}
