package org.renvaren.app.lib.dictionary.semanticdomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Trait;

public class SemanticDomainExtractor {
    public static final String DEFAULT_TRAIT_NAME = "semantic-domain-ddp4";
    public static final String ALTERNATIVE_TRAIT_NAME = "semantic-domain";

    /**
     * Uses the default trait name "semantic-domain-ddp4" when traitName is blank. Item indexes
     * come from the lexicon's own entry or sense indexes.
     */
    public SemanticDomains extract(Lexicon lexicon, String traitName) {
        return extract(lexicon, traitName, false);
    }

    public SemanticDomains extract(Lexicon lexicon, String traitName, boolean numberInOrder) {
        SemanticDomains domains = new SemanticDomains();
        String name = StringUtils.isNotBlank(traitName) ? traitName : DEFAULT_TRAIT_NAME;
        // XHTML lexicons link index items to entries; others link to senses. The item type
        // recorded on the domains follows the same choice.
        boolean linkToEntries = lexicon.isXhtml();
        int entryNumber = 0;
        int senseNumber = 0;
        domains.setIndexItemType(linkToEntries ? IndexItemType.ENTRY_INDEX : IndexItemType.SENSE_INDEX);
        for (Entry entry : lexicon.getEntries()) {
            for (Sense sense : entry.getSenses()) {
                if (sense.hasTraits()) {
                    // In XHTML, index items refer to entries; otherwise they refer to senses.
                    int itemIndex;
                    if (linkToEntries) {
                        // With numberInOrder, the index is the zero-based position of the entry or
                        // sense in iteration order rather than its stored index.
                        itemIndex = numberInOrder ? entryNumber : entry.getEntryIndex();
                    } else {
                        itemIndex = numberInOrder ? senseNumber : sense.getSenseIndex();
                    }
                    addTraitsToDomains(domains, sense, name, itemIndex);
                }
                // The counters advance for every sense and entry, including those without traits,
                // so in-order numbers match positions in the whole lexicon.
                senseNumber++;
            }
            entryNumber++;
        }
        return domains;
    }

    /**
     * Returns a list of entries that have semantic domain items with the given
     * numbers, where items are numbered in order with the numbering of the
     * entries and senses in the Lexicon argument to this method. It is
     * possible that a given entry may correspond to some number for one of its
     * senses but that its other senses are not included in the set of item
     * numbers.
     *
     * @param lexicon
     * @param itemNumbers
     * @return
     */
    public List<Entry> getEntriesForItemsNumberedInOrder(Lexicon lexicon, Set<Integer> itemNumbers) {
        List<Entry> result = new ArrayList<>();
        boolean linkToEntries = lexicon.isXhtml();
        int entryNumber = 0;
        int senseNumber = 0;
        for (Entry entry : lexicon.getEntries()) {
            // Uses the same in-order numbering as extract(..., true). For XHTML, the entry number
            // is tested directly. Otherwise any matching sense selects the entry.
            boolean found = linkToEntries && itemNumbers.contains(entryNumber);
            for (Sense sense : entry.getSenses()) {
                // senseNumber keeps counting across entries, matching the running sense count used
                // by extract().
                if (!linkToEntries && itemNumbers.contains(senseNumber)) {
                    found = true;
                }
                senseNumber++;
            }
            if (found) {
                result.add(entry);
            }
            entryNumber++;
        }
        return result;
    }

    /**
     * The trait name is compared case-insensitively and must be the exact name. Unlike extract(),
     * a blank name does not fall back to the default.
     */
    public int countSensesWithDomains(Lexicon lexicon, String traitName) {
        int count = 0;
        for (Entry entry : lexicon.getEntries()) {
            for (Sense sense : entry.getSenses()) {
                if (hasDomain(sense, traitName)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the names of all sense-level traits, sorted in a case-insensitive
     * manner.
     *
     * @param lexicon
     * @return
     */
    public Set<String> getSenseTraitNames(Lexicon lexicon) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : lexicon.getEntries()) {
            for (Sense sense : entry.getSenses()) {
                if (sense.hasTraits()) {
                    for (Trait trait : sense.getTraits()) {
                        names.add(trait.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Returns the number of senses per trait name. If more than one occurrence
     * of the same kind of trait type occurs, they are not counted twice. For
     * example, if a sense has three gloss traits, "gloss" will only be counted
     * once for that sense.
     *
     * @param lexicon
     * @return
     */
    public Map<String, Integer> countSensesByTraitName(Lexicon lexicon) {
        // Case-insensitive keys, so "Gloss" and "gloss" are counted under one name.
        Map<String, Integer> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : lexicon.getEntries()) {
            for (Sense sense : entry.getSenses()) {
                if (sense.hasTraits()) {
                    List<Trait> traits = sense.getTraits();
                    for (int i = 0; i < traits.size(); i++) {
                        Trait trait = traits.get(i);
                        Integer previous = result.get(trait.getName());
                        int count = (previous != null ? previous : 0);
                        // Traits without values still create an entry with count 0, so every name
                        // seen appears in the map. A value is counted only once per sense per
                        // name.
                        if (trait.hasValue() && !hasEarlierValue(traits, i)) {
                            count++;
                        }
                        result.put(trait.getName(), count);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True if any trait before position has a value and the same name, ignoring case.
     */
    private boolean hasEarlierValue(List<Trait> traits, int position) {
        boolean result = false;
        String name = traits.get(position).getName();
        for (int i = 0; i < position && !result; i++) {
            result = traits.get(i).hasValue() && traits.get(i).getName().equalsIgnoreCase(name);
        }
        return result;
    }

    private boolean hasDomain(Sense sense, String traitName) {
        boolean result = false;
        if (sense.hasTraits()) {
            for (Trait trait : sense.getTraits()) {
                if (trait.getName().equalsIgnoreCase(traitName) && trait.hasValue()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private void addTraitsToDomains(SemanticDomains domains, Sense sense, String traitName, int itemIndex) {
        for (Trait trait : sense.getTraits()) {
            // A sense with several matching traits adds the same item index to each domain.
            // Repeats within one domain are dropped by the set.
            if (trait.getName().equalsIgnoreCase(traitName) && trait.hasValue()) {
                domains.addItem(trait.getValue(), itemIndex);
            }
        }
    }
}
