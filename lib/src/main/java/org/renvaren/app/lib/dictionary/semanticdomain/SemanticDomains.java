package org.renvaren.app.lib.dictionary.semanticdomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;

/**
 * Maps a set of {@link SemanticDomain}s, which are used for organizing
 * dictionary items into a hierarchical list. Optionally names can be applied
 * from other sources, such as a name in a secondary language or a custom
 * user-defined display name.
 */
public class SemanticDomains {
    /**
     * Fixed identifier passed to the Index that buildIndex() creates.
     */
    public static final int INDEX_ID = -2;

    private static final Pattern DOMAIN_VALUE_PATTERN = Pattern.compile(
        "^\\s*(\\d+(?:\\.\\d+)*)\\.?(?:\\s+(.*))?$");
    /**
     * Only used for values that do not start with a number; those are split into several domain
     * names.
     */
    private static final String UNNUMBERED_SEPARATORS = "[,;]";

    // Flattened lookup of all domains by key: the number, or a name-based key if there is no number
    private final Map<String, SemanticDomain> mDomainLookup;
    /**
     * Each list in the tree, roots and every children list, is kept ordered by
     * SemanticDomain.compare via insertSorted().
     */
    private final List<SemanticDomain> mRootDomains;
    private IndexItemType mIndexItemType;

    /**
     * Creates an initially empty Semantic Domains structure.
     */
    public SemanticDomains() {
        mDomainLookup = new HashMap<>();
        mRootDomains = new ArrayList<>();
        // Items are treated as senses unless setIndexItemType() is called.
        mIndexItemType = IndexItemType.SENSE_INDEX;
    }

    /**
     * @return the type of items to be assigned to linked Semantic Domains
     */
    public IndexItemType getIndexItemType() {
        return mIndexItemType;
    }

    /**
     * @param indexItemType the type of items to be assigned to linked Semantic
     * Domains
     */
    public void setIndexItemType(IndexItemType indexItemType) {
        mIndexItemType = indexItemType;
    }

    /**
     * Top level of the hierarchy tree
     *
     * @return Domain list
     */
    public List<SemanticDomain> getRootDomains() {
        return mRootDomains;
    }

    /**
     * Get an unsorted collection containing all of the domains included in this
     * set.
     *
     * @return All of the domains, but in unknown sort order
     */
    public Collection<SemanticDomain> getAllDomains() {
        // Returns the live view of the lookup map, so it reflects later additions.
        return mDomainLookup.values();
    }

    /**
     * Gets the domain with a specified key.
     *
     * @param key Domain key
     * @return The item with the specified key, if available
     */
    public SemanticDomain getDomain(String key) {
        return mDomainLookup.get(key);
    }

    /**
     * Checks whether this collection is empty.
     *
     * @return true if the collection has no content
     */
    public boolean isEmpty() {
        return mDomainLookup.isEmpty();
    }

    /**
     * Returns true if one or more of the root domains in this collection are numbered.
     *
     * @return Whether the collection has numbered items.
     */
    public boolean hasNumberedDomains() {
        boolean result = false;
        for (SemanticDomain domain : mRootDomains) {
            if (domain.isNumbered()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Number of items in the total domain list
     *
     * @return Count of entries
     */
    public int size() {
        return mDomainLookup.size();
    }

    /**
     * Retrieves an existing domain based on its number if available, or if one
     * with the specified number does not exist, a new domain with that number
     * will be added. Any intermediate levels in the hierarchy, such as 1.5 in
     * the hierarchy 1.5.6.2, are created if they do not exist.
     *
     * @param number The domain number, which should not be blank (if there is
     *          no number, use {@link #addOrGetUnnumberedDomain(java.lang.String)} instead)
     * @param name The default name
     * @return The retrieved or new domain
     */
    public SemanticDomain addOrGetDomain(String number, String name) {
        // The number is used as the key as given, without trimming, so "1.5" and " 1.5" would be
        // separate domains.
        SemanticDomain domain = mDomainLookup.get(number);
        if (domain == null) {
            domain = new SemanticDomain(number, name);
            // The domain goes into the lookup before its ancestors are created by the recursion
            // below, which adds missing parents with null names.
            mDomainLookup.put(number, domain);

            String parentNumber = SemanticDomain.getParentNumber(number);
            List<SemanticDomain> siblings;
            if (parentNumber != null) {
                SemanticDomain parent = addOrGetDomain(parentNumber, null);
                domain.setParent(parent);
                siblings = parent.getChildren();
            } else {
                // Only a top-level number is added to the root list; deeper numbers hang from
                // their parent, which the recursive call has already created or found.
                siblings = mRootDomains;
            }
            insertSorted(siblings, domain);
        } else if (!domain.hasName() && StringUtils.isNotBlank(name)) {
            domain.setName(name);
        }

        return domain;
    }

    /**
     * Retrieves an existing domain based on its name if available, or if the
     * specified domain does not exist, adds a new domain based on the supplied
     * text. This is intended only for domains without a number; for numbered
     * domains, use the
     * {@link #addOrGetDomain(java.lang.String, java.lang.String)} method.
     * @param name The text which will be used as the name for the domain
     * @return The retrieved or new domain
     */
    public SemanticDomain addOrGetUnnumberedDomain(String name) {
        String key = SemanticDomain.getUnnumberedKey(name);
        SemanticDomain domain = mDomainLookup.get(key);
        if (domain == null) {
            domain = new SemanticDomain("", name);
            mDomainLookup.put(key, domain);
            // Unnumbered domains are always roots and never get a parent.
            insertSorted(mRootDomains, domain);
        }

        return domain;
    }

    /**
     * Adds an item to one or more domains. If the domain value starts with a
     * domain number (e.g., 3.4.5), the domain with that number will be used.
     * Otherwise the value is split at commas and semicolons, and each part is
     * treated as a numbered value or as the name of an unnumbered domain.
     * @param domainValue Input value to assign, such as a number (3.4.5) or name
     * @param itemIndex The index of the dictionary item to which this domain will be assigned.
     * @return A list of the domain object(s) created based on the input value
     */
    public List<SemanticDomain> addItem(String domainValue, int itemIndex) {
        // With a blank or unparseable value the list stays empty and no item is recorded.
        List<SemanticDomain> result = new ArrayList<>(1);

        String[] numberAndName = parseDomainValue(domainValue);
        if (numberAndName != null) {
            result.add(addOrGetDomain(numberAndName[0], numberAndName[1]));
        } else if (StringUtils.isNotBlank(domainValue)) {
            // A value such as "Animals; 1.5 Birds" becomes an unnumbered domain "Animals" plus
            // numbered domain 1.5.
            String[] names = domainValue.split(UNNUMBERED_SEPARATORS);
            for (String name : names) {
                name = name.trim();
                if (!name.isEmpty()) {
                    String[] partNumberAndName = parseDomainValue(name);
                    SemanticDomain partDomain = (partNumberAndName != null)
                        ? addOrGetDomain(partNumberAndName[0], partNumberAndName[1])
                        : addOrGetUnnumberedDomain(name);
                    result.add(partDomain);
                }
            }
        }

        for (SemanticDomain domain : result) {
            domain.addItemIndex(itemIndex);
        }

        return result;
    }

    /**
     * Applies default names to numbered domains that do not have a name yet.
     *
     * @param names Defined name mapped to the appropriate number
     */
    public void applyNames(Map<String, String> names) {
        if (names != null) {
            for (SemanticDomain domain : mDomainLookup.values()) {
                if (domain.isNumbered() && !domain.hasName()) {
                    // A number missing from the map gives null, which setName() stores as "", so
                    // the domain stays unnamed.
                    domain.setName(names.get(domain.getNumber()));
                }
            }
        }
    }

    /**
     * Applies user-provided display names for entries within Semantic Domains
     * from a map associating nodes with the replacement names.
     *
     * @param displayNames The map by domain key of all of the user's
     *          customized domain names
     */
    public void applyDisplayNames(Map<String, String> displayNames) {
        // Matched by getKey(), so names for unnumbered domains must be keyed by the lowercase
        // trimmed name.
        if (displayNames != null && !displayNames.isEmpty()) {
            for (SemanticDomain domain : mDomainLookup.values()) {
                String displayName = displayNames.get(domain.getKey());
                if (StringUtils.isNotBlank(displayName)) {
                    domain.setDisplayName(displayName);
                }
            }
            // Display names can change the order of unnumbered root domains
            Collections.sort(mRootDomains, SemanticDomain::compare);
        }
    }

    /**
     * Applies alternate names in other languages. This map is organized by
     * language code to another map of domain key and name in the specified
     * language.
     *
     * @param languageNames Map of the maps of names for each domain in the
     *          alternate language.
     */
    public void applyLanguageNames(Map<String, Map<String, String>> languageNames) {
        if (languageNames != null) {
            for (Map.Entry<String, Map<String, String>> language : languageNames.entrySet()) {
                // Blank names remove any existing name for that language on the domain.
                for (Map.Entry<String, String> name : language.getValue().entrySet()) {
                    SemanticDomain domain = mDomainLookup.get(name.getKey());
                    if (domain != null) {
                        domain.setLanguageName(language.getKey(), name.getValue());
                    }
                }
            }
        }
    }

    /**
     * Creates a deep copy of this hierarchy of items.
     *
     * @return A copy of this hierarchy
     */
    public SemanticDomains copy() {
        SemanticDomains result = new SemanticDomains();
        result.setIndexItemType(mIndexItemType);

        // Copies in outline order so every parent exists before its children, but copying sorts
        // roots by the default name, which is why they are rebuilt below.
        for (SemanticDomain domain : getDomainsInOrder()) {
            SemanticDomain copy = (domain.isNumbered())
                ? result.addOrGetDomain(domain.getNumber(), domain.getName())
                : result.addOrGetUnnumberedDomain(domain.getName());

            if (domain.hasItems()) {
                copy.getItemIndexes().addAll(domain.getItemIndexes());
            }
            if (domain.hasDisplayName()) {
                // getShownName() returns the display name here, because hasDisplayName() has just
                // been checked.
                copy.setDisplayName(domain.getShownName());
            }
            if (domain.hasLanguageNames()) {
                copy.getLanguageNames().putAll(domain.getLanguageNames());
            }

            for (Map.Entry<String, String> description : domain.getDescriptions().entrySet()) {
                copy.setDescription(description.getKey(), description.getValue());
            }
            for (Map.Entry<String, String> words : domain.getExampleWords().entrySet()) {
                copy.setExampleWords(words.getKey(), words.getValue());
            }

            // Keeps positions valid for an Index built from the source hierarchy.
            copy.setIndexItemPosition(domain.getIndexItemPosition());
        }

        // Although the domains are added to the new lookup, the order of the root
        // domains could have changed when applying custom names.
        result.mRootDomains.clear();
        for (SemanticDomain domain : mRootDomains) {
            // Assumes every root key resolves in the copy; keys of unnumbered roots are recomputed
            // from their current names.
            result.mRootDomains.add(result.getDomain(domain.getKey()));
        }

        return result;
    }

    /**
     * Copies the contents of this Semantic Domain hierarchy into a list ordered
     * as an outline. This can be used to represent the data as a flattened
     * table using depth to represent indents of nodes from their parents.
     *
     * @return A list of the ordered items
     */
    public List<SemanticDomain> getDomainsInOrder() {
        List<SemanticDomain> result = new ArrayList<>(mDomainLookup.size());
        addDomainsInOrder(mRootDomains, result);

        return result;
    }

    /**
     * Searches the range of domains for those that contain the specified text
     * in either the name, number, or word examples. See
     * {@link #normaliseForSearch(java.lang.String)} for equivalence rules.
     * First, domains that have the text in an obvious place (starting the
     * number or the start of a word in the name) will appear in a prioritized set,
     * followed by those that contain the string (but not at the start of a
     * word) in the domain name, then any that has example words containing a
     * word starting with this string.
     *
     * @param text String to be found in the items' alphanumeric fields
     * @param lang Language of the names and example words
     * @return List of items that meet the search criteria
     */
    public List<SemanticDomain> search(String text, String lang) {
        List<List<SemanticDomain>> matches = new ArrayList<>();
        // Three tiers of priority: word-start or number-prefix matches, then matches inside the
        // name, then matches in example words.
        for (int i = 0; i < 3; i++) {
            matches.add(new ArrayList<>());
        }

        String searchText = normaliseForSearch(text);
        if (StringUtils.isNotBlank(searchText)) {
            for (SemanticDomain domain : getDomainsInOrder()) {
                String name = normaliseForSearch(domain.getShownName(lang));
                // A domain goes into the first tier it qualifies for, so it appears only once in
                // the result, and within each tier outline order is kept.
                if (domain.getNumber().startsWith(searchText)
                        || containsAtWordStart(name, searchText)) {
                    matches.get(0).add(domain);
                } else if (name.contains(searchText)) {
                    matches.get(1).add(domain);
                } else {
                    String exampleWords = normaliseForSearch(domain.getExampleWords(lang));
                    if (containsAtWordStart(exampleWords, searchText)) {
                        matches.get(2).add(domain);
                    }
                }
            }
        }

        List<SemanticDomain> result = new ArrayList<>();
        for (List<SemanticDomain> domains : matches) {
            result.addAll(domains);
        }

        return result;
    }

    /**
     * Creates a string that matches text that may differ in case or diacritics.
     * This will also trim any extra space surrounding the string.
     *
     * @param text Unformatted text
     * @return Normalized form of the text
     */
    private static String normaliseForSearch(String text) {
        return StringUtils.stripAccents(StringUtils.nullToEmpty(text).trim()).toLowerCase(Locale.ROOT);
    }

    /**
     * Helper method for checking text for a searched expression occurring at
     * the start of a word, that is, at the start of the text or after a
     * character that is not a letter or digit.
     *
     * @param text Already-normalized text
     * @param searchText Text to be searched
     * @return True if searchText occurs at the start of a word within text
     */
    private static boolean containsAtWordStart(String text, String searchText) {
        boolean result = false;
        int pos = text.indexOf(searchText);
        while (pos >= 0 && !result) {
            // Word start means position 0 or after a non-letter/digit, e.g. "bird" matches
            // "water-bird" but not "seabird"; later occurrences are tried until one qualifies.
            result = (pos == 0) || !Character.isLetterOrDigit(text.charAt(pos - 1));
            pos = text.indexOf(searchText, pos + 1);
        }

        return result;
    }

    /**
     * Builds an Index based on the contents of the domains
     * @param ws Writing system of the index
     * @return Index with one item per domain that has items
     */
    public Index buildIndex(WritingSystem ws) {
        return this.buildIndex(ws, null);
    }

    /**
     * Builds an Index based on the contents of the domains, with names in a
     * particular language
     * @param ws Writing system of the index
     * @param lang The language in which the names are to be shown
     * @return Index with one item per domain that has items
     */
    public Index buildIndex(WritingSystem ws, String lang) {
        Index index = new Index(ws, INDEX_ID);
        index.setIndexItemType(mIndexItemType);
        index.setDisplayed(false);
        for (SemanticDomain domain : getDomainsInOrder()) {
            if (domain.hasItems()) {
                // The position is taken before adding, so it is the zero-based slot of this entry;
                // domains without items are reset to -1 so stale positions from earlier builds are
                // cleared.
                domain.setIndexItemPosition(index.size());
                index.add(domain.getDisplayName(lang), getLinks(domain));
            } else {
                domain.setIndexItemPosition(-1);
            }
        }
        // Marked as sorted because entries are added in outline order rather than alphabetical
        // order.
        index.setSorted(true);

        return index;
    }

    /**
     * Retrieves all of the linked items from a domain as a simple list of
     * dictionary item indexes.
     * @param domain The domain for which we need links to all entries with that
     * semantic domain assigned
     * @return A comma-separated list of links
     */
    private String getLinks(SemanticDomain domain) {
        StringBuilder sb = new StringBuilder();
        // Only this domain's own items are listed, not those of its descendants; e.g. items 4 and
        // 9 give "4,9".
        for (Integer itemIndex : domain.getItemIndexes()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(itemIndex);
        }

        return sb.toString();
    }

    /**
     * Internal method for recursively adding domains to a single-level list
     * in outline order.
     *
     * @param domains List of top-level domains or descendants
     * @param result A single-level list of domains
     */
    private void addDomainsInOrder(List<SemanticDomain> domains, List<SemanticDomain> result) {
        for (SemanticDomain domain : domains) {
            result.add(domain);
            if (domain.hasChildren()) {
                addDomainsInOrder(domain.getChildren(), result);
            }
        }
    }

    /**
     * Inserts a node into the hierarchy in the correct order among its siblings
     *
     * @param list Sorted list of sibling domains
     * @param domain Domain to be inserted
     */
    private void insertSorted(List<SemanticDomain> list, SemanticDomain domain) {
        int pos = list.size();
        // Scans back from the end, so appending in already sorted order costs one comparison;
        // equal items keep insertion order.
        while (pos > 0 && SemanticDomain.compare(list.get(pos - 1), domain) > 0) {
            pos--;
        }
        list.add(pos, domain);
    }

    /**
     * Parses a file-supplied value for a domain, which could be either a number
     * or a name
     *
     * @param value String value
     * @return Array of number and name based on the value parsed as a number,
     *      or null if the value does not appear to be a number
     */
    public static String[] parseDomainValue(String value) {
        String[] result = null;
        if (StringUtils.isNotBlank(value)) {
            Matcher m = DOMAIN_VALUE_PATTERN.matcher(value);
            if (m.matches()) {
                // A bare number gives an empty name rather than null.
                String name = (m.group(2) != null) ? m.group(2).trim() : "";
                result = new String[]{ m.group(1), name };
            }
        }
        return result;
    }
}
