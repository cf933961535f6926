package org.renvaren.app.lib.dictionary.semanticdomain;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Represents one node in a (possibly hierarchical) set of semantic domains.
 *
 * A semantic domain has a number, which may be blank. A blank number indicates
 * that this is an “unnumbered” semantic domain, possibly an unstructured
 * keyword.
 *
 * In addition to the number and the standard name, each node has a map of
 * language-specific names, and a display name which if present is shown instead
 * of the standard name.
 *
 * For numbered nodes, a level n node is the child of the level (n - 1) node
 * with the corresponding parent number. Unnumbered nodes are all top-level
 * nodes (i.e. they have no parent).
 *
 * The node has (possibly empty) lists of children (may be numbered or
 * unnumbered nodes), and item indexes for lexical items that have this exact
 * number or name. The latter are not inherited or aggregated from child nodes.
 *
 */
public class SemanticDomain {
    // immutable data

    private final String mNumber;
    // customizable data
    private String mName;
    private String mDisplayName;
    private Map<String, String> mLanguageNames;
    // internal links
    private SemanticDomain mParent;
    private List<SemanticDomain> mChildren;
    private Set<Integer> mItemIndexes;
    // position of this domain in the built index, or -1 if not included
    private int mIndexItemPosition;

    /**
     * Creates a node given a semantic domain number, which may be for an
     * unnumbered semantic domain (indicated by a blank number) and the name.
     *
     * @param number required (may be blank)
     * @param name optional
     */
    public SemanticDomain(String number, String name) {
        mNumber = number;
        // The name is trimmed and never null, so hasName() and compare() can rely on a non-null
        // string.
        mName = name != null ? name.trim() : "";
        mDisplayName = null;
        mLanguageNames = null;
        mParent = null;
        mChildren = null;
        mItemIndexes = null;
        // -1 means the domain is not in a built index; buildIndex() resets it for every domain it
        // visits.
        mIndexItemPosition = -1;
    }

    /**
     * Returns the number (may be blank if domain is unnumbered)
     *
     * @return
     */
    public String getNumber() {
        return mNumber;
    }

    public boolean isNumbered() {
        return StringUtils.isNotBlank(mNumber);
    }

    /**
     * Key used for lookup in SemanticDomains: the number for numbered domains, otherwise the
     * lowercased trimmed name, so "Animals" and " animals" share one node.
     */
    public String getKey() {
        return isNumbered() ? mNumber : getUnnumberedKey(mName);
    }

    /**
     * Locale.ROOT keeps the key stable regardless of the default locale. A null name gives an
     * empty key.
     */
    public static String getUnnumberedKey(String name) {
        return name != null ? name.trim().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Returns the standard name (or a name applied later by applyNames())
     *
     * @return
     */
    public String getName() {
        return mName;
    }

    /**
     * Applies a new name to the semantic domain.
     *
     * This name is the name to be used if a name is not explicitly set using
     * setDisplayName().
     *
     * @param name
     */
    public void setName(String name) {
        mName = name != null ? name.trim() : "";
    }

    /**
     * Returns true if the semantic domain has a standard name.
     *
     * @return
     */
    public boolean hasName() {
        return StringUtils.isNotBlank(mName);
    }

    /**
     * Applies an explicit display name to the semantic domain.
     *
     * This name is shown instead of the standard name. A blank value clears
     * the display name.
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        // A blank value is stored as null, so hasDisplayName() is false and getShownName() falls
        // back to the standard name.
        mDisplayName = StringUtils.isNotBlank(displayName) ? displayName.trim() : null;
    }

    /**
     * Return true if the semantic domain has a display name.
     *
     * @return
     */
    public boolean hasDisplayName() {
        return mDisplayName != null;
    }

    /**
     * Returns the display name to be shown in output for this semantic domain
     * number (using the set mDisplayName, if any, or falling back to the
     * semantic domain’s standard name). A display name can be set using
     * applyDisplayNames().
     *
     * @return
     */
    public String getShownName() {
        return hasDisplayName() ? mDisplayName : mName;
    }

    /**
     * Adds a language-specific name.
     *
     * @param lang
     * @param name
     */
    public void setLanguageName(String lang, String name) {
        // A blank language code is ignored. A blank name removes any existing entry for that
        // language instead of storing an empty name.
        if (StringUtils.isNotBlank(lang)) {
            if (StringUtils.isNotBlank(name)) {
                // getLanguageNames() creates the map on first use, so the map is allocated only
                // when a real name is stored.
                getLanguageNames().put(lang, name.trim());
            } else if (mLanguageNames != null) {
                mLanguageNames.remove(lang);
            }
        }
    }

    /**
     * Returns the map of language-specific names.
     *
     * @return
     */
    public Map<String, String> getLanguageNames() {
        // Created lazily, so calling this getter on a node with no names allocates an empty
        // TreeMap. Use hasLanguageNames() to test without allocating.
        if (mLanguageNames == null) {
            mLanguageNames = new TreeMap<>();
        }
        return mLanguageNames;
    }

    /**
     * Returns true if there are language-specific names.
     *
     * @return
     */
    public boolean hasLanguageNames() {
        return mLanguageNames != null && !mLanguageNames.isEmpty();
    }

    /**
     * Returns the display name for this semantic domain using a language-specific
     * name in the specified language, if available; otherwise returns
     * getShownName.
     *
     * @param lang
     * @return
     */
    public String getShownName(String lang) {
        // Falls back to getShownName() when lang is null, has no entry, or maps to a blank name.
        String name = hasLanguageNames() && lang != null ? mLanguageNames.get(lang) : null;
        return StringUtils.isNotBlank(name) ? name : getShownName();
    }

    /**
     * Returns the display value of this semantic domain.
     *
     * For a numbered semantic domain, getDisplayName() returns the number and
     * getShownName() as text. For an unnumbered semantic domain, it returns
     * just the name. The display name may be an explicit name set using
     * setDisplayName(). The shown name may be a language-specific name set
     * using setLanguageName().
     *
     * @return
     */
    public String getDisplayName() {
        return getDisplayName(null);
    }

    /**
     * See getDisplayName() above. This method uses language-specific names for
     * the given language code, if they are available.
     *
     * @param lang
     * @return
     */
    public String getDisplayName(String lang) {
        // Example: number "1.2" with shown name "Sky" gives "1.2 Sky". A numbered node with a
        // blank name gives just "1.2".
        String name = getShownName(lang);
        if (!isNumbered()) {
            return name;
        } else if (StringUtils.isNotBlank(name)) {
            return mNumber + " " + name;
        } else {
            return mNumber;
        }
    }

    /**
     * Returns the parent semantic domain.
     *
     * @return
     */
    public SemanticDomain getParent() {
        return mParent;
    }

    /**
     * Internally sets the parent semantic domain.
     *
     * @param parent
     */
    void setParent(SemanticDomain parent) {
        mParent = parent;
    }

    /**
     * Returns the list of child domains, after creating it if necessary.
     *
     * @return
     */
    public List<SemanticDomain> getChildren() {
        // Created lazily. Callers that only need to test for children should use hasChildren() to
        // avoid allocation.
        if (mChildren == null) {
            mChildren = new ArrayList<>();
        }
        return mChildren;
    }

    /**
     * Returns true if this node has child nodes.
     *
     * @return
     */
    public boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Returns the set of item numbers for the items in this domain. Note that
     * this does not include the items for any children, but only items that
     * were directly added to this semantic domain.
     *
     * @return
     */
    public Set<Integer> getItemIndexes() {
        // LinkedHashSet keeps insertion order, which is the order of the links written by
        // buildIndex(), and drops duplicate indexes.
        if (mItemIndexes == null) {
            mItemIndexes = new LinkedHashSet<>();
        }
        return mItemIndexes;
    }

    /**
     * Returns true if this semantic domain has direct item numbers.
     *
     * @return
     */
    public boolean hasItems() {
        return mItemIndexes != null && !mItemIndexes.isEmpty();
    }

    /**
     * Adds an item number to the set of items in this domain. The item is not
     * added to any parent nodes.
     *
     * @param index
     */
    public void addItemIndex(int index) {
        getItemIndexes().add(index);
    }

    /**
     * Returns the actual index position for an item, which is set only when
     * setIndexItemPosition is called (which typically happens while the domain
     * items are added to an Index object).
     *
     * @return
     */
    public int getIndexItemPosition() {
        return mIndexItemPosition;
    }

    /**
     * Sets index item position to be used later.
     *
     * @param position
     */
    void setIndexItemPosition(int position) {
        mIndexItemPosition = position;
    }

    /**
     * Returns the total item count.
     *
     * Here we use a Set object for items to ensure that we avoid double
     * counting each item.
     *
     * @return
     */
    public int getTotalItemCount() {
        // Counts distinct items across this node and all descendants. An item in both a parent and
        // a child is counted once.
        return getAllItemIndexes().size();
    }

    /**
     * Returns all item numbers, including any items directly in this node plus
     * any in child nodes.
     *
     * @return
     */
    public Set<Integer> getAllItemIndexes() {
        Set<Integer> items = new LinkedHashSet<>();
        collectItemIndexes(items);
        return items;
    }

    /**
     * Depth-first, so the resulting order is this node's items, then each child's subtree in
     * child-list order.
     */
    private void collectItemIndexes(Set<Integer> items) {
        if (hasItems()) {
            items.addAll(mItemIndexes);
        }
        if (hasChildren()) {
            for (SemanticDomain child : mChildren) {
                child.collectItemIndexes(items);
            }
        }
    }

    /**
     * Determines the node level, starting at 1 for a top-level node.
     * @return
     */
    public int getLevel() {
        // Counts dot-separated parts. Example: "1.2.3" is level 3. Unnumbered domains are always
        // level 1.
        return isNumbered() ? mNumber.split("\\.").length : 1;
    }

    public static String getParentNumber(String number) {
        // Strips the last part. Example: "1.2.3" gives "1.2". "1" has no dot and gives null,
        // making it a root. A leading dot (pos 0) also gives null.
        int pos = number.lastIndexOf('.');
        return pos > 0 ? number.substring(0, pos) : null;
    }

    /**
     * Ordering: numbered nodes by numeric parts, then all unnumbered nodes, which are ordered
     * case-insensitively by shown name.
     */
    public static int compare(SemanticDomain domain1, SemanticDomain domain2) {
        if (domain1.isNumbered() && domain2.isNumbered()) {
            return compareNumbers(domain1.getNumber(), domain2.getNumber());
        } else if (domain1.isNumbered() != domain2.isNumbered()) {
            return domain1.isNumbered() ? -1 : 1; // Put unnumbered nodes after numbered nodes
        } else {
            // Uses the shown name, so setting display names can change the order.
            // applyDisplayNames() re-sorts the roots for this reason.
            return domain1.getShownName().compareToIgnoreCase(domain2.getShownName());
        }
    }

    /**
     * Compares two semantic domain numbers numerically. For instance, the
     * number “7.10” comes after “7.9” and before “8”.
     * @param number1
     * @param number2
     * @return 
     */
    public static int compareNumbers(String number1, String number2) {
        String[] parts1 = number1.split("\\.");
        String[] parts2 = number2.split("\\.");
        int result = 0;
        // Compares parts as integers, not text, so "7.10" follows "7.9". The loop stops at the
        // first differing part or the end of the shorter number.
        for (int i = 0; result == 0 && i < parts1.length && i < parts2.length; i++) {
            result = Integer.compare(StringUtils.getIntFromString(parts1[i]), StringUtils.getIntFromString(parts2[i]));
        }
        if (result == 0) {
            // When one number is a prefix of the other, the shorter (parent) sorts first. Example:
            // "7" precedes "7.1".
            result = Integer.compare(parts1.length, parts2.length);
        }
        return result;
    }

}
