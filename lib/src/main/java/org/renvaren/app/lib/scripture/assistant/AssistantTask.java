/*
 * Holds one assistant task: its localised name and title, prompt, temperature, the contexts it
 * applies to, and filters over books and book collections. The book filters are edited as
 * comma-separated strings through the set and get...AsString pairs. isDisplayed combines the
 * enabled flag, the book filter, the collection filter and optionally a context to decide whether
 * the task applies to a reference. The copy constructor copies the lists and the context set, but
 * the BookCollection objects themselves stay shared.
 */
package org.renvaren.app.lib.scripture.assistant;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class AssistantTask {
    private boolean mEnabled;
    private final Translations mName;
    private final Translations mTitle;
    private String mPrompt;
    private float mTemperature;
    private EnumSet<AssistantTaskContext> mContexts;
    private final Features mFeatures;
    private List<String> mIncludeBookGroups;
    private List<String> mIncludeBooks;
    private List<String> mExcludeBooks;
    /**
     * When true, the collection list is ignored and every collection passes
     * isBookCollectionIncluded.
     */
    private boolean mIncludeAllBookCollections = true;
    /**
     * Left null until getIncludedBookCollections first creates it; hasIncludedBookCollections
     * checks for null so it never creates the list.
     */
    private List<BookCollection> mIncludedBookCollections;

    /**
     * A new task is enabled, applies in all contexts and covers the OT and NT groups, with no
     * per-book includes or excludes.
     */
    public AssistantTask() {
        mEnabled = true;
        mName = new Translations();
        mTitle = new Translations();
        mTemperature = getDefaultTemperature();
        mPrompt = "";
        mContexts = EnumSet.allOf(AssistantTaskContext.class);
        mFeatures = new Features();
        mIncludeBookGroups = new ArrayList<>();
        mIncludeBookGroups.add("OT");
        mIncludeBookGroups.add("NT");
        mIncludeBooks = new ArrayList<>();
        mExcludeBooks = new ArrayList<>();
    }

    /**
     * Copies lists, translations and the EnumSet of contexts, so changing one task's set in place
     * does not change the other.
     */
    public AssistantTask(AssistantTask task) {
        mEnabled = task.isEnabled();
        mName = new Translations();
        mName.copyFrom(task.getName());
        mTitle = new Translations(task.getTitle());
        mTemperature = task.getTemperature();
        mPrompt = task.getPrompt();
        mContexts = EnumSet.copyOf(task.getContexts());
        mFeatures = new Features(task.getFeatures());
        mIncludeBookGroups = new ArrayList<>(task.getIncludeBookGroups());
        mIncludeBooks = new ArrayList<>(task.getIncludeBooks());
        mExcludeBooks = new ArrayList<>(task.getExcludeBooks());
        mIncludeAllBookCollections = task.isIncludeAllBookCollections();
        // Calling getIncludedBookCollections here creates an empty list on the source task if it
        // had none.
        mIncludedBookCollections = new ArrayList<>(task.getIncludedBookCollections());// replicate list, but still has references to objects in original list
    }

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean value) { mEnabled = value; }

    public Translations getName() { return mName; }
    public boolean hasName() { return mName.hasText(); }
    public void setName(String name) { setName(Translations.DEFAULT, name); }
    public void setName(String lang, String name) {
        mName.addOrModify(lang, name);
    }

    public Translations getTitle() { return mTitle; }
    public boolean hasTitle() { return mTitle.hasText(); }
    public void setTitle(String name) { setTitle(Translations.DEFAULT, name); }
    public void setTitle(String lang, String name) {
        mTitle.addOrModify(lang, name);
    }

    public String getPrompt() { return mPrompt; }
    public boolean hasPrompt() { return StringUtils.isNotBlank(mPrompt); }
    public void setPrompt(String prompt) { mPrompt = prompt; }

    public float getTemperature() { return mTemperature; }
    public static float getDefaultTemperature() {
        return 0.7f;
    }
    public void setTemperature(float temperature) { mTemperature = temperature; }

    public EnumSet<AssistantTaskContext> getContexts() { return mContexts; }
    public void setContexts(EnumSet<AssistantTaskContext> contexts) { mContexts = contexts; }

    public Features getFeatures() { return mFeatures; }

    public List<String> getIncludeBookGroups() { return mIncludeBookGroups; }
    /**
     * Replaces the whole list rather than adding to it, and the same holds for the other two book
     * setters.
     */
    public void setIncludeBookGroups(String list) { mIncludeBookGroups = getItemsListFromString(list);  }
    public List<String> getIncludeBooks() { return mIncludeBooks; }
    public void setIncludeBooks(String list) { mIncludeBooks = getItemsListFromString(list); }
    public List<String> getExcludeBooks() { return mExcludeBooks; }
    public void setExcludeBooks(String list) { mExcludeBooks = getItemsListFromString(list); }

    static public List<String> getItemsListFromString(String items) {
        // A null argument throws NullPointerException at trim, so callers must pass at least an
        // empty string.
        return StringUtils.split(items.trim(), ',', true);
    }
    public String getIncludeBooksAsString() {
        return getStringFromList(mIncludeBooks);
    }
    public String getExcludeBooksAsString() {
        return getStringFromList(mExcludeBooks);
    }
    public String getIncludeBookGroupsAsString() {
        return getStringFromList(mIncludeBookGroups);
    }
    /**
     * Joins items with a comma and a space, so ["GEN", "EXO"] gives "GEN, EXO" and an empty list
     * gives "".
     */
    static public String getStringFromList(List<String> selectedItems) {
        StringBuilder sb = new StringBuilder();
        for (String item : selectedItems) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Precedence runs from an explicit include, to an explicit exclude, to the group. If a book is
     * in both include and exclude, it is included. If it is excluded but its group is listed, it
     * is not. A blank id always gives false.
     */
    public boolean isBookIncluded(String bookId) {
        boolean result = false;
        if (StringUtils.isNotBlank(bookId)) {
            if (getIncludeBooks().contains(bookId))
                result = true;
            else if (!getExcludeBooks().contains(bookId)) {
                // Reached only when the book is in neither list, so the group decides.
                String group = BookCodes.getGroupFromBookCode(bookId);
                result = getIncludeBookGroups().contains(group);
            }
        }
        return result;
    }

    public boolean isIncludeAllBookCollections() { return mIncludeAllBookCollections; }
    public void setIncludeAllBookCollections(boolean value) { mIncludeAllBookCollections = value; }
    public List<BookCollection> getIncludedBookCollections() {
        if (mIncludedBookCollections == null)
            mIncludedBookCollections = new ArrayList<>();
        return mIncludedBookCollections;
    }
    public boolean hasIncludedBookCollections() {
        return (mIncludedBookCollections != null && !mIncludedBookCollections.isEmpty());
    }
    public boolean isBookCollectionIncluded(String bcId) {
        // With include-all set, the loop is skipped and the result is true for any id, even null.
        boolean result = isIncludeAllBookCollections();
        if (result == false) {
            for (BookCollection bc : getIncludedBookCollections()) {
                // Compares ids by equals, so a null bcId never matches and gives false.
                if (bc.getId().equals(bcId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    public String getIncludeBookCollectionsAsString() {
        StringBuilder sb = new StringBuilder();
        // Returns "" when no collections are listed. It avoids getIncludedBookCollections creating
        // the list as a side effect.
        if (hasIncludedBookCollections()) {
            for (BookCollection bc : getIncludedBookCollections()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(bc.getId());
            }
        }
        return sb.toString();
    }

    public boolean isDisplayed(Reference reference) {
        // Short-circuits in order, so a disabled task never consults its book or collection
        // filters.
        return isEnabled() && isBookIncluded(reference.getBookId()) && isBookCollectionIncluded(reference.getBookCollectionId());
    }

    public boolean isDisplayed(Reference reference, AssistantTaskContext context) {
        // Adds a context check on top of the reference check. For example, a task whose contexts
        // lack VERSE is hidden for VERSE even when the book and collection match.
        return isDisplayed(reference) && getContexts().contains(context);
    }
}
