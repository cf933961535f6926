package org.renvaren.app.lib.dictionary.semanticdomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.lexicon.Index;
import org.renvaren.app.lib.dictionary.lexicon.IndexItemType;

public class SemanticDomains {

    // Id number of the Index built from the semantic domains.
    public static final int INDEX_ID = -2;

    /**
     * Matches a dotted number, an optional trailing period, then optional whitespace and a name.
     * Example: "1.2. Sky" gives number "1.2" and name "Sky".
     */
    private static final Pattern DOMAIN_VALUE_PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)\\.?(?:\\s+(.*))?$");
    /**
     * Keyed by SemanticDomain.getKey(): numbers for numbered domains, lowercased names for
     * unnumbered ones.
     */
    private final Map<String, SemanticDomain> mDomainLookup;
    private final List<SemanticDomain> mRootDomains;
    private static final String UNNUMBERED_SEPARATORS = "[,;]";
    private IndexItemType mIndexItemType;

    /**
     * Constructs an empty set of semantic domains that can be populated by
     * using addItem().
     */
    public SemanticDomains() {
        mDomainLookup = new HashMap<>();
        mRootDomains = new ArrayList<>();
        mIndexItemType = IndexItemType.SENSE_INDEX; // default initial value
    }

    public IndexItemType getIndexItemType() {
        return mIndexItemType;
    }

    public void setIndexItemType(IndexItemType indexItemType) {
        mIndexItemType = indexItemType;
    }
    
    public List<SemanticDomain> getRootDomains() {
        return mRootDomains;
    }
    
    public Collection<SemanticDomain> getAllDomains() {
        return mDomainLookup.values();
    }

    public SemanticDomain getDomain(String key) {
        return mDomainLookup.get(key);
    }

    public boolean isEmpty() {
        return mDomainLookup.isEmpty();
    }

    /**
     * Checks only roots. Any numbered node implies a numbered root, because addOrGetDomain()
     * creates all ancestors.
     */
    public boolean hasNumberedDomains(){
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
     * Returns the number of separate semantic domain numbers.
     *
     * @return
     */
    public int size() {
        return mDomainLookup.size();
    }

    /**
     * Finds or creates a semantic domain number, adds the name if necessary,
     * ensures that the hierarchy is maintained, and returns the node that
     * represents this number. This method works only for numbered semantic
     * domains.
     *
     * @param number
     * @param name
     * @return
     */
    public SemanticDomain addOrGetDomain(String number, String name) {
        // The key is the raw number string, so "1.02" and "1.2" are different nodes even though
        // compareNumbers() treats them as equal.
        SemanticDomain domain = mDomainLookup.get(number);
        if (domain == null) {
            domain = new SemanticDomain(number, name);
            mDomainLookup.put(number, domain);
            String parentNumber = SemanticDomain.getParentNumber(number);
            List<SemanticDomain> siblings;
            if (parentNumber != null) {
                // Recursion creates any missing ancestors without names, so "1.1.1" also creates
                // "1.1" and "1" if absent.
                SemanticDomain parent = addOrGetDomain(parentNumber, null);
                domain.setParent(parent);
                siblings = parent.getChildren();
            } else {
                siblings = mRootDomains;
            }
            insertSorted(siblings, domain);
        } else if (!domain.hasName() && StringUtils.isNotBlank(name)) {
            domain.setName(name);
        }
        return domain;
    }

    /**
     * Finds or creates an unnumbered semantic domain and returns the node that
     * represents this name. This method works only for unnumbered semantic
     * domains.
     *
     * @param name
     * @return
     */
    public SemanticDomain addOrGetUnnumberedDomain(String name) {
        String key = SemanticDomain.getUnnumberedKey(name);
        SemanticDomain domain = mDomainLookup.get(key);
        if (domain == null) {
            // A blank number marks the node as unnumbered. It is always a root and has no parent.
            domain = new SemanticDomain("", name);
            mDomainLookup.put(key, domain);
            insertSorted(mRootDomains, domain);
        }
        return domain;
    }

    /**
     * Adds an item to one or (in the case of comma/semicolon separated
     * values) more semantic domain nodes.
     *
     * For a numbered value such as 1.1.1, any missing parent nodes (1.1 and 1)
     * are created as well, so that the hierarchy is maintained. The item is
     * added only to the node for the given number.
     *
     * This method returns a list of the semantic domain node(s) that were
     * involved. For numbered semantic domains, the list has one node. For
     * other values, the list has one node per non-empty comma/semicolon
     * separated part.
     *
     * @param domainValue
     * @param itemIndex
     * @return
     */
    public List<SemanticDomain> addItem(String domainValue, int itemIndex) {
        List<SemanticDomain> result = new ArrayList<>(1);
        String[] numberAndName = parseDomainValue(domainValue);
        // The whole value is tried as one numbered domain first, so "1.2 Sky, sea" becomes one
        // domain named "Sky, sea" rather than being split.
        if (numberAndName != null) {
            result.add(addOrGetDomain(numberAndName[0], numberAndName[1]));
        } else if (StringUtils.isNotBlank(domainValue)) {
            // Splits on commas and semicolons. Each part may itself be numbered. Empty parts are
            // skipped, so a value of only separators adds nothing.
            for (String part : domainValue.split(UNNUMBERED_SEPARATORS)) {
                String name = part.trim();
                if (!name.isEmpty()) {
                    String[] partNumberAndName = parseDomainValue(name);
                    SemanticDomain domain;
                    if (partNumberAndName != null) {
                        domain = addOrGetDomain(partNumberAndName[0], partNumberAndName[1]);
                    } else {
                        domain = addOrGetUnnumberedDomain(name);
                    }
                    result.add(domain);
                }
            }
        }
        // The item goes only to the matched nodes, never to created ancestors.
        for (SemanticDomain domain : result) {
            domain.addItemIndex(itemIndex);
        }
        return result;
    }

    /**
     * Applies given names to numbered semantic domain nodes that do not already
     * have them. The map key is the semantic domain number.
     *
     * @param names
     */
    public void applyNames(Map<String, String> names) {
        if (names != null) {
            for (SemanticDomain domain : mDomainLookup.values()) {
                if (domain.isNumbered() && !domain.hasName()) {
                    // A number absent from the map gives null, which setName() stores as an empty
                    // string.
                    domain.setName(names.get(domain.getNumber()));
                }
            }
        }
    }

    /**
     * Applies given names for display to semantic domain nodes identified by
     * key. A semantic domain key is the semantic domain number if the number
     * is not blank; otherwise it is the name in all lowercase letters.
     *
     * @param displayNames
     */
    public void applyDisplayNames(Map<String, String> displayNames) {
        if (displayNames != null && !displayNames.isEmpty()) {
            for (SemanticDomain domain : mDomainLookup.values()) {
                String displayName = displayNames.get(domain.getKey());
                if (StringUtils.isNotBlank(displayName)) {
                    domain.setDisplayName(displayName);
                }
            }
            // Display names change the sort key for unnumbered roots, so roots are re-sorted.
            // Child lists hold only numbered nodes, which sort by number, so they need no re-sort.
            Collections.sort(mRootDomains, SemanticDomain::compare);
        }
    }

    /**
     * Applies language-specific names to semantic domains. The outer map has
     * the language code as its key. The inner map has the semantic domain key
     * as its key, being its number if it has one, or else the standard name
     * lowercased. The value is the language-specific name given for this
     * semantic domain.
     *
     * @param languageNames
     */
    public void applyLanguageNames(Map<String, Map<String, String>> languageNames) {
        if (languageNames != null) {
            for (Map.Entry<String, Map<String, String>> language : languageNames.entrySet()) {
                for (Map.Entry<String, String> name : language.getValue().entrySet()) {
                    SemanticDomain domain = mDomainLookup.get(name.getKey());
                    if (domain != null) {
                        domain.setLanguageName(language.getKey(), name.getValue());
                    }
                }
            }
        }
    }

    public SemanticDomains copy() {
        SemanticDomains result = new SemanticDomains();
        result.setIndexItemType(mIndexItemType);
        for (SemanticDomain domain : getDomainsInOrder()) {
            // Domains are visited parent-first, so each addOrGetDomain() call finds the parent
            // already copied.
            SemanticDomain copy = domain.isNumbered() ? result.addOrGetDomain(domain.getNumber(), domain.getName())
                    : result.addOrGetUnnumberedDomain(domain.getName());
            if (domain.hasItems()) {
                copy.getItemIndexes().addAll(domain.getItemIndexes());
            }
            if (domain.hasDisplayName()) {
                // getShownName() returns the display name here because hasDisplayName() is true.
                copy.setDisplayName(domain.getShownName());
            }
            if (domain.hasLanguageNames()) {
                copy.getLanguageNames().putAll(domain.getLanguageNames());
            }
            copy.setIndexItemPosition(domain.getIndexItemPosition());
        }
        // Rebuilds the root list to match this object's root order exactly, including any order
        // set by applyDisplayNames(), rather than the order insertSorted() produced.
        result.mRootDomains.clear();
        for (SemanticDomain domain : mRootDomains) {
            result.mRootDomains.add(result.getDomain(domain.getKey()));
        }
        return result;
    }

    /**
     * Returns a list of SemanticDomain objects in the order in which they are
     * listed in an Index, i.e. each node followed by its children, in sorted
     * order at each level of nesting.
     *
     * @return
     */
    public List<SemanticDomain> getDomainsInOrder() {
        List<SemanticDomain> result = new ArrayList<>(mDomainLookup.size());
        addDomainsInOrder(mRootDomains, result);
        return result;
    }

    /**
     * Returns an Index with all semantic domain nodes that have items, with
     * numbered nodes in numeric order, and unnumbered nodes in alphabetical
     * order. The id number of the index is SemanticDomains.INDEX_ID.
     *
     * This method also sets the index position for each domain.
     *
     * @param ws
     * @return
     */
    public Index buildIndex(WritingSystem ws) {
        return buildIndex(ws, null);
    }

    public Index buildIndex(WritingSystem ws, String lang) {
        Index index = new Index(ws, INDEX_ID);
        index.setIndexItemType(mIndexItemType);
        index.setDisplayed(false);
        // Only nodes with direct items become index entries. Others get -1, so positions from an
        // earlier build do not persist.
        for (SemanticDomain domain : getDomainsInOrder()) {
            if (domain.hasItems()) {
                // The position is the entry count before the add, so it equals the zero-based
                // position of this entry in the index.
                domain.setIndexItemPosition(index.size());
                index.add(domain.getDisplayName(lang), getLinks(domain));
            } else {
                domain.setIndexItemPosition(-1);
            }
        }
        // Entries were added in hierarchy order, which is not alphabetical, so the index is marked
        // sorted to keep that order.
        index.setSorted(true); // items were added in domain order
        return index;
    }

    private String getLinks(SemanticDomain domain) {
        StringBuilder sb = new StringBuilder();
        // Example: items 4, 9 and 12 give "4,9,12". Order follows insertion into the
        // LinkedHashSet.
        for (Integer itemIndex : domain.getItemIndexes()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(itemIndex);
        }
        return sb.toString();
    }

    private void addDomainsInOrder(List<SemanticDomain> domains, List<SemanticDomain> result) {
        for (SemanticDomain domain : domains) {
            result.add(domain);
            if (domain.hasChildren()) {
                addDomainsInOrder(domain.getChildren(), result);
            }
        }
    }

    private void insertSorted(List<SemanticDomain> list, SemanticDomain domain) {
        int pos = list.size();
        // Scans from the end, so appending in already sorted order costs one comparison. Equal
        // elements keep insertion order.
        while (pos > 0 && SemanticDomain.compare(list.get(pos - 1), domain) > 0) {
            pos--;
        }
        list.add(pos, domain);
    }

    /**
     * Takes a domain value and splits it into the semantic domain number and
     * the semantic domain name. The value must start with a number (digits,
     * possibly separated by periods), optionally followed by a period and then
     * whitespace and a name. Otherwise, or for a blank value, null is
     * returned.
     *
     * A value with a number but no name returns an empty string as the name.
     * A number followed by text other than directly by a period or whitespace
     * (such as “0-5 years”) will not parse.
     *
     * @param value
     * @return
     */
    public static String[] parseDomainValue(String value) {
        String[] result = null;
        if (StringUtils.isNotBlank(value)) {
            // matches() requires the whole value to fit the pattern, so "0-5 years" fails and is
            // handled as an unnumbered name.
            Matcher m = DOMAIN_VALUE_PATTERN.matcher(value);
            if (m.matches()) {
                String name = m.group(2) != null ? m.group(2).trim() : "";
                result = new String[]{m.group(1), name};
            }
        }
        return result;
    }

}
