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
 * Represents a single semantic domain in a hierarchical list, based on the
 * dot-separated number representing its place in the hierarchy. If no hierarchy
 * is present, the domain is simply assigned a key based on its name.
 * Optionally, a "display name" can be associated with a domain to more clearly
 * identify it, or "language names" to show it in other languages. If these
 * aren't set, the default domain name will be returned as the "shown name."
 * It is also possible to add a description and example words to domains by
 * language. Domains without a number are created through the
 * {@link SemanticDomains#addOrGetUnnumberedDomain} method.
 */
public class SemanticDomain {
    /**
     * Empty for unnumbered domains; the number (or name-based key) is fixed at construction
     * because it is the lookup key in SemanticDomains.
     */
    private final String mNumber;
    private String mName;
    private String mDisplayName;
    private Map<String, String> mLanguageNames;
    private Map<String, String> mDescriptions;
    private Map<String, String> mExampleWords;
    private SemanticDomain mParent;
    private List<SemanticDomain> mChildren;
    /**
     * LinkedHashSet keeps first-assignment order and drops duplicate item indexes, so links are
     * listed once each in insertion order.
     */
    private Set<Integer> mItemIndexes;
    /**
     * -1 means the domain has no position in the most recently built Index.
     */
    private int mIndexItemPosition;

    public SemanticDomain(String number, String name) {
        mNumber = number;
        // Null becomes "" so hasName(), compare() and the display-name methods never see a null
        // name.
        mName = (name != null) ? name.trim() : "";
        mDisplayName = null;
        mLanguageNames = null;
        mDescriptions = null;
        mExampleWords = null;
        mParent = null;
        mChildren = null;
        mItemIndexes = null;
        mIndexItemPosition = -1;
    }

    /**
     * Returns the domain number. If blank, then the {@link #getKey()} method
     * should be called to get a key based on the domain name.
     *
     * @return domain number
     */
    public String getNumber() {
        return mNumber;
    }

    /**
     * Returns true if this entry has a domain number
     * @return true if numbered
     */
    public boolean isNumbered() {
        return StringUtils.isNotBlank(mNumber);
    }

    /**
     * Gets the domain key (number, if available, or a key based on the
     * domain name)
     *
     * @return domain number or key
     */
    public String getKey() {
        // For an unnumbered domain the key changes whenever setName() does, while the lookup map
        // keeps the key computed when the domain was added.
        return (isNumbered()) ? mNumber : getUnnumberedKey(mName);
    }

    /**
     * Normalized form of the text used to create a key for unnumbered domains,
     * intended to prevent duplication of domains with the same name only
     * differing by case or surrounding spaces.
     *
     * @param name Text
     * @return Key based on the text
     */
    public static String getUnnumberedKey(String name) {
        // Locale.ROOT keeps the key independent of the device locale, so "  Animals " and
        // "animals" give the same key "animals" everywhere.
        return (name != null) ? name.trim().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Gets the default domain name
     *
     * @return domain name
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the default domain name; null is stored as an empty string.
     *
     * @param name domain name
     */
    public void setName(String name) {
        mName = (name != null) ? name.trim() : "";
    }

    /**
     * Returns true if the domain has a name
     *
     * @return true if it has a name
     */
    public boolean hasName() {
        return StringUtils.isNotBlank(mName);
    }

    /**
     * Sets the display name, which gives the user freedom to change the way
     * this domain appears in views. This can be applied whether or not the
     * domain has a number.
     *
     * @param displayName Replacement display name
     */
    public void setDisplayName(String displayName) {
        // Blank input clears the display name back to null, so hasDisplayName() stays false and
        // getShownName() falls back to the default name.
        mDisplayName = (StringUtils.isNotBlank(displayName)) ? displayName.trim() : null;
    }

    /**
     * Returns true if a display name has been set using
     * {@link #setDisplayName(java.lang.String)}.
     *
     * @return true if a display name has been set
     */
    public boolean hasDisplayName() {
        return (mDisplayName != null);
    }

    /**
     * Get the preferred name for this entry. If no display name has been set,
     * this will return the default domain name.
     *
     * @return domain name or user's substitute
     */
    public String getShownName() {
        return (hasDisplayName()) ? mDisplayName : mName;
    }

    /**
     * Sets the name for the entry in a specified language, to be shown
     * instead of the display name or default name. A blank name removes the
     * name for that language.
     *
     * @param lang Language code
     * @param name The name to use for this entry
     */
    public void setLanguageName(String lang, String name) {
        if (StringUtils.isNotBlank(lang)) {
            if (StringUtils.isNotBlank(name)) {
                // Only non-blank names are stored, so a lookup that finds an entry always gets
                // usable text.
                getLanguageNames().put(lang, name.trim());
            } else if (mLanguageNames != null) {
                // Removal does not create the map; clearing a name on a domain with no language
                // names leaves it null.
                mLanguageNames.remove(lang);
            }
        }
    }

    /**
     * Get the map of names by language code. This map is created if it does
     * not already exist.
     *
     * @return Map of language codes to names for this entry
     */
    public Map<String, String> getLanguageNames() {
        if (mLanguageNames == null) {
            mLanguageNames = new TreeMap<>();
        }

        return mLanguageNames;
    }

    /**
     * Checks for language names without creating the map.
     * @return True if there are any language names
     */
    public boolean hasLanguageNames() { return (mLanguageNames != null && !mLanguageNames.isEmpty()); }

    /**
     * Gets the domain name for the specified language if it has been assigned;
     * otherwise, the default will be returned.
     *
     * @param lang Language code
     * @return Text of the domain name
     */
    public String getShownName(String lang) {
        // Going through hasLanguageNames() avoids creating the map just to read from it.
        String name = (hasLanguageNames() && lang != null) ? mLanguageNames.get(lang) : null;
        return (StringUtils.isNotBlank(name)) ? name : getShownName();
    }

    /**
     * Gets the display name for the domain, which will be the number followed
     * by the name for numbered domains, or just the name for domains without
     * a number.
     *
     * @return display name
     */
    public String getDisplayName() {
        return getDisplayName(null);
    }

    /**
     * Gets the display name for the domain in the specified language. If no
     * name has been assigned for that language or no language is specified,
     * then the default shown name for the domain will be used. The display
     * name will be the number followed by the name for numbered domains, or
     * just the name for domains without a number.
     *
     * @param lang Language used as the primary language
     * @return display name
     */
    public String getDisplayName(String lang) {
        String name = getShownName(lang);
        // With a blank name only the number is returned, e.g. "1.5" instead of "1.5 ".
        return !isNumbered() ? name : (StringUtils.isNotBlank(name)) ? mNumber + " " + name : mNumber;
    }

    /**
     * Stores a description for this node in a specified language
     *
     * @param lang        The language code
     * @param description The translated description
     */
    public void setDescription(String lang, String description) {
        mDescriptions = setText(mDescriptions, lang, description);
    }

    /**
     * Returns a description for this node to be presented. If no description is
     * available in the specified language, the description stored without a
     * language will be returned.
     *
     * @param lang Language to be presented
     * @return Description text (if available) or an empty string
     */
    public String getDescription(String lang) {
        return getText(mDescriptions, lang);
    }

    /**
     * True if this domain has an available description in the specified or
     * default language.
     *
     * @param lang Language to be presented
     * @return Whether the domain has a description
     */
    public boolean hasDescription(String lang) {
        return StringUtils.isNotBlank(getDescription(lang));
    }

    /**
     * Retrieve the complete set of descriptions for this entry. If no
     * descriptions have been assigned, the resulting map will be empty.
     *
     * @return Descriptions for this entry in one or more languages
     */
    public Map<String, String> getDescriptions() {
        // An unassigned map yields a fresh empty map, so changes to that result are not kept on
        // the domain.
        return (mDescriptions != null) ? mDescriptions : new TreeMap<>();
    }

    /**
     * Stores example words for this node in a specified language
     *
     * @param lang  The language code
     * @param words The translated words
     */
    public void setExampleWords(String lang, String words) {
        mExampleWords = setText(mExampleWords, lang, words);
    }

    /**
     * Returns example words for this node to be presented. If no words are
     * available in the specified language, the words stored without a
     * language will be returned.
     *
     * @param lang Language to be presented
     * @return Example words (if available) or an empty string
     */
    public String getExampleWords(String lang) {
        return getText(mExampleWords, lang);
    }

    /**
     * Retrieve the complete set of example words for this entry. If no
     * word examples have been assigned, the resulting map will be empty.
     *
     * @return Map of language codes to sets of example words
     */
    public Map<String, String> getExampleWords() {
        // As with getDescriptions(), a fresh map is returned when nothing has been assigned, so
        // changes to it are lost.
        return (mExampleWords != null) ? mExampleWords : new TreeMap<>();
    }

    /**
     * Internal method for adding text to a map of node text in different languages
     *
     * @param texts Map of domain text for each language
     * @param lang  Language code
     * @param text  Text to be stored in the map
     */
    private static Map<String, String> setText(Map<String, String> texts, String lang, String text) {
        Map<String, String> result = texts;
        // A null or blank language is stored under "", which getText() uses as the fallback
        // language.
        String key = StringUtils.nullToEmpty(lang).trim();
        if (StringUtils.isNotBlank(text)) {
            if (result == null) {
                result = new TreeMap<>();
            }
            // The map is created only when there is text to store, so domains without descriptions
            // or examples keep a null field.
            result.put(key, text.trim());
        } else if (texts != null) {
            // A blank text deletes that language's entry; if the map was never created, null is
            // returned unchanged.
            result.remove(key);
        }

        return result;
    }

    /**
     * Internal method for retrieving text from a map of node text, including
     * fallback text
     *
     * @param texts Map of language codes to text
     * @param lang  The desired language
     * @return Text for the language, if available; empty string if not
     */
    private static String getText(Map<String, String> texts, String lang) {
        String result = "";
        if (texts != null) {
            String text = (lang != null) ? texts.get(lang) : null;
            if (StringUtils.isBlank(text)) {
                // Falls back to the language-less entry when the requested language is missing or
                // blank, and also when lang is null.
                text = texts.get("");
            }
            result = StringUtils.nullToEmpty(text);
        }
        return result;
    }

    /**
     * Gets a reference to a domain, higher in the hierarchy, if this one has
     * a number and is not top-level
     *
     * @return A reference to the parent node
     */
    public SemanticDomain getParent() {
        return mParent;
    }

    /**
     * Internal method for associating a parent node with this one
     *
     * @param parent Reference to the parent node
     */
    void setParent(SemanticDomain parent) {
        mParent = parent;
    }

    /**
     * Get a list containing all of the child domains assigned directly to this
     * one. A list will be created if one does not already exist.
     *
     * @return A list of the child domains, possibly empty
     */
    public List<SemanticDomain> getChildren() {
        if (mChildren == null) {
            mChildren = new ArrayList<>();
        }
        return mChildren;
    }

    /**
     * True if this node contains any child nodes.
     */
    public boolean hasChildren() {
        return (mChildren != null && !mChildren.isEmpty());
    }

    /**
     * Gets the index numbers of items to be associated with this domain
     *
     * @return Set of numbers indicating dictionary entries associated with this
     *           domain
     */
    public Set<Integer> getItemIndexes() {
        if (mItemIndexes == null) {
            mItemIndexes = new LinkedHashSet<>();
        }

        return mItemIndexes;
    }

    /**
     * True if the domain has any items associated with it.
     *
     * @return Whether the domain has been assigned to at least one entry
     */
    public boolean hasItems() {
        return (mItemIndexes != null && !mItemIndexes.isEmpty());
    }

    /**
     * Adds the index number of an item to be associated with this domain; an
     * entry number should be a valid entry in the dictionary.
     *
     * @param index Index number of the entry to be added
     */
    public void addItemIndex(int index) {
        getItemIndexes().add(index);
    }

    /**
     * If a domain has been added to an {@link Index}, this will return the
     * position where it can be accessed, and -1 if not.
     *
     * @return Position, if assigned, in the Index, or -1
     */
    public int getIndexItemPosition() {
        return mIndexItemPosition;
    }

    /**
     * To be called only after adding an item to an {@link Index}
     *
     * @param position Position to access the item
     */
    void setIndexItemPosition(int position) {
        mIndexItemPosition = position;
    }

    /**
     * Returns the number of items listed in this domain or in any of its
     * descendant nodes.
     *
     * @return Count of all items contained in this domain branch
     */
    public int getTotalItemCount() {
        return getAllItemIndexes().size();
    }

    /**
     * Get a collection of all the index numbers of items in this domain, and
     * any descendant branches.
     *
     * @return A set of item indices
     */
    public Set<Integer> getAllItemIndexes() {
        // LinkedHashSet merges an item listed in both a domain and a descendant, so
        // getTotalItemCount() counts it once.
        Set<Integer> items = new LinkedHashSet<>();
        collectItemIndexes(items);
        return items;
    }

    /**
     * Internal method for recursively collecting the item indexes in this
     * branch
     *
     * @param items Reference to the shared collection of item indexes
     */
    private void collectItemIndexes(Set<Integer> items) {
        // Uses the fields directly instead of the getters so that collecting does not create empty
        // sets and lists on every node.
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
     * The level in the hierarchy as represented by the number of separated
     * number parts. Thus, a domain in the second level, such as "1.5" would
     * have a value of 2, domain "1.2.1" would be level 3, and "6" would be at
     * level 1.
     *
     * @return Level in the hierarchy
     */
    public int getLevel() {
        // Unnumbered domains sit only at the root, so they count as level 1.
        return isNumbered() ? mNumber.split("\\.").length : 1;
    }

    /**
     * Gets the domain number of the parent for this one based on the number of
     * the current domain, with the last element removed, if it exists. Thus, a
     * top-level domain such as "5" will return null, but "1.5.2" would return
     * "1.5".
     *
     * @param number Domain number
     * @return The number for the parent domain, if the number has more than one
     *          element; null, otherwise
     */
    public static String getParentNumber(String number) {
        String result = null;
        // Requires a non-null number; a null argument throws NullPointerException.
        int pos = number.lastIndexOf('.');
        // pos > 0 excludes a leading dot, so ".5" has no parent, and "5" returns null as a
        // top-level number.
        if (pos > 0) {
            result = number.substring(0, pos);
        }
        return result;
    }

    /**
     * Compares the order of two domains. Numbered domains are compared by
     * their dot-separated numbers and come before unnumbered domains, which
     * are compared by their shown names ignoring case. Note that this is not
     * an actual function of the Comparable interface but intended to work as
     * a Comparator function.
     *
     * @param domain1 The first domain
     * @param domain2 The second domain
     * @return A negative value, zero, or a positive value as appropriate to
     *          indicate this relationship between the domains
     */
    public static int compare(SemanticDomain domain1, SemanticDomain domain2) {
        int result;
        // Numbered domains sort before all unnumbered ones; unnumbered ones compare by shown name,
        // so changing a display name can change their order.
        if (domain1.isNumbered() && domain2.isNumbered()) {
            result = compareNumbers(domain1.getNumber(), domain2.getNumber());
        } else if (domain1.isNumbered() != domain2.isNumbered()) {
            result = domain1.isNumbered() ? -1 : 1;
        } else {
            result = domain1.getShownName().compareToIgnoreCase(domain2.getShownName());
        }

        return result;
    }

    /**
     * Compares two dot-separated numbers based on the value of each of the
     * components, rather than as text. Thus, {@code 1.30 < 1.100} and
     * {@code 1.3 < 1.3.2}.
     *
     * @param number1 A number to be compared
     * @param number2 Another number
     * @return -1 if the first number is "less" than the second, 1 if the first
     *          is "greater" than the second, and 0 if both numbers are equal
     */
    public static int compareNumbers(String number1, String number2) {
        String[] parts1 = number1.split("\\.");
        String[] parts2 = number2.split("\\.");

        int result = 0;
        // Compares component by component until one differs or the shorter number runs out, e.g.
        // "1.30" against "1.100" compares 30 with 100 and gives -1.
        for (int i = 0; result == 0 && i < parts1.length && i < parts2.length; i++) {
            // Each component is read as an integer, so "1.05" and "1.5" compare as equal.
            int n1 = StringUtils.getIntFromString(parts1[i]);
            int n2 = StringUtils.getIntFromString(parts2[i]);
            result = Integer.compare(n1, n2);
        }

        // If no difference was found and one number had fewer components, that
        // will be considered smaller.
        if (result == 0) {
            // "1.3" against "1.3.2" yields a negative value because it has fewer components.
            result = Integer.compare(parts1.length, parts2.length);
        }

        return result;
    }
}
