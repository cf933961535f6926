/*
 * Keeps the footnotes, extended footnotes, cross references, extended cross references, scripture
 * references, glossary entry ids and annotations attached to a block of text, on top of what
 * CommonLinks holds. Each collection stays null until its getter first creates it. The has and
 * get-by-index methods therefore test for null and answer false, an empty string or null without
 * allocating. Add methods return the new item's position, which is the index the matching lookup
 * expects, and clear empties every collection in place.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.config.CommonLinks;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.Annotations;

/**
 * This class contains different kinds of hyperlinks to and from this pericope.
 */
public class Links extends CommonLinks {
    private List<Footnote> mFootnotes;
    private List<Footnote> mExtendedFootnotes;
    private List<CrossRef> mCrossRefs;
    private List<CrossRef> mExtendedCrossRefs;
    /**
     * Kept free of duplicate values by addGlossaryEntryIdIfNotAlready.
     */
    private List<Integer> mGlossaryEntryIds;
    private References mScriptureRefs;
    private Annotations mAnnotations;

    public Links() {
        mFootnotes = null;
        mExtendedFootnotes = null;
        mCrossRefs = null;
        mExtendedCrossRefs = null;
        mGlossaryEntryIds = null;
        mScriptureRefs = null;
        mAnnotations = null;
    }

    /**
     * Collections are emptied rather than set to null, so lists handed out earlier by the getters
     * see the change; the base class is cleared first.
     */
    @Override
    public void clear() {
        super.clear();
        clearFootnotes();
        clearExtendedFootnotes();
        clearCrossRefs();
        clearExtendedCrossRefs();
        clearScriptureRefs();
        clearGlossaryEntryIds();
        clearAnnotations();
    }

    // region Annotations
    public int addAnnotation(Annotation annotation) {
        // Goes through getAnnotations so the collection exists before mAnnotations.size() is read
        // on the next line.
        getAnnotations().add(annotation);
        return mAnnotations.size() - 1;
    }

    private void clearAnnotations() {
        if (mAnnotations != null) {
            mAnnotations.clear();
        }
    }

    /**
     * Created on first use; later calls return the same object, so additions made through it are
     * kept.
     */
    public Annotations getAnnotations() {
        if (mAnnotations == null) {
            mAnnotations = new Annotations();
        }
        return mAnnotations;
    }
    // endregion

    // region Footnotes
    public int addFootnote(String caller, String text, Book book) {
        // Each footnote and cross-reference list numbers its items separately, so the third
        // footnote added returns 2 here even if extended footnotes already exist.
        Footnote footnote = new Footnote();
        footnote.setCaller(caller);
        footnote.setText(text);
        footnote.setBook(book);
        getFootnotes().add(footnote);
        return mFootnotes.size() - 1;
    }

    public String getFootnoteText(int index) {
        // An index at or past the end gives an empty string instead of throwing.
        return (mFootnotes != null && index < mFootnotes.size()) ? mFootnotes.get(index).getText() : "";
    }

    public Footnote getFootnote(int index) {
        // Same bound check, returning null instead.
        return (mFootnotes != null && index < mFootnotes.size()) ? mFootnotes.get(index) : null;
    }

    public void clearFootnotes() {
        if (mFootnotes != null) {
            mFootnotes.clear();
        }
    }

    public List<Footnote> getFootnotes() {
        if (mFootnotes == null) {
            mFootnotes = new ArrayList<>();
        }
        return mFootnotes;
    }

    public boolean hasFootnotes() {
        return (mFootnotes != null) && (!mFootnotes.isEmpty());
    }
    // endregion

    // region Extended Footnotes
    public int addExtendedFootnote(String caller, String text, Book book) {
        Footnote footnote = new Footnote();
        footnote.setCaller(caller);
        footnote.setText(text);
        footnote.setBook(book);
        // Kept in a list apart from regular footnotes, so indexes from addFootnote cannot address
        // these.
        getExtendedFootnotes().add(footnote);
        return mExtendedFootnotes.size() - 1;
    }

    public String getExtendedFootnoteText(int index) {
        return (mExtendedFootnotes != null && index < mExtendedFootnotes.size()) ? mExtendedFootnotes.get(index).getText() : "";
    }

    public Footnote getExtendedFootnote(int index) {
        return (mExtendedFootnotes != null && index < mExtendedFootnotes.size()) ? mExtendedFootnotes.get(index) : null;
    }

    public void clearExtendedFootnotes() {
        if (mExtendedFootnotes != null) {
            mExtendedFootnotes.clear();
        }
    }

    public List<Footnote> getExtendedFootnotes() {
        if (mExtendedFootnotes == null) {
            mExtendedFootnotes = new ArrayList<>();
        }
        return mExtendedFootnotes;
    }

    public boolean hasExtendedFootnotes() {
        return (mExtendedFootnotes != null) && (!mExtendedFootnotes.isEmpty());
    }
    // endregion

    // region CrossRefs
    public int addCrossReference(String text, Book book) {
        // Cross references carry only text and a book, with no caller.
        CrossRef cr = new CrossRef();
        cr.setText(text);
        cr.setBook(book);
        getCrossRefs().add(cr);
        return mCrossRefs.size() - 1;
    }

    public List<CrossRef> getCrossRefs() {
        if (mCrossRefs == null) {
            mCrossRefs = new ArrayList<>();
        }
        return mCrossRefs;
    }

    public CrossRef getCrossReference(int index) {
        // Returns null for an index at or past the end, or before the list exists.
        return (mCrossRefs != null && index < mCrossRefs.size()) ? mCrossRefs.get(index) : null;
    }

    public void clearCrossRefs() {
        if (mCrossRefs != null) {
            mCrossRefs.clear();
        }
    }

    public boolean hasCrossRefs() {
        return (mCrossRefs != null) && (!mCrossRefs.isEmpty());
    }
    // endregion

    // region Extended CrossRefs
    public int addExtendedCrossReference(String text, Book book) {
        CrossRef cr = new CrossRef();
        cr.setText(text);
        cr.setBook(book);
        getExtendedCrossRefs().add(cr);
        return mExtendedCrossRefs.size() - 1;
    }

    public List<CrossRef> getExtendedCrossRefs() {
        if (mExtendedCrossRefs == null) {
            mExtendedCrossRefs = new ArrayList<>();
        }
        return mExtendedCrossRefs;
    }

    public CrossRef getExtendedCrossReference(int index) {
        return (mExtendedCrossRefs != null && index < mExtendedCrossRefs.size()) ? mExtendedCrossRefs.get(index) : null;
    }

    public void clearExtendedCrossRefs() {
        if (mExtendedCrossRefs != null) {
            mExtendedCrossRefs.clear();
        }
    }

    public boolean hasExtendedCrossRefs() {
        return (mExtendedCrossRefs != null) && (!mExtendedCrossRefs.isEmpty());
    }
    // endregion

    // region Scripture Refs
    public References getScriptureRefs() {
        // References extends ArrayList, so its addReference returns the index that
        // getScriptureReference later takes.
        if (mScriptureRefs == null) {
            mScriptureRefs = new References();
        }
        return mScriptureRefs;
    }

    public Reference getScriptureReference(int index) {
        return (mScriptureRefs != null && index < mScriptureRefs.size()) ? mScriptureRefs.get(index) : null;
    }

    /**
     * Empties the References in place, so the object returned earlier by getScriptureRefs stays in
     * use.
     */
    public void clearScriptureRefs() {
        if (mScriptureRefs != null) {
            mScriptureRefs.clear();
        }
    }
    // endregion

    // region Glossary Entry IDs
    public void addGlossaryEntryIdIfNotAlready(int index) {
        // List.contains compares the boxed value with equals, so repeated ids are skipped; the
        // search is linear in the list size.
        List<Integer> ints = getGlossaryEntryIds();
        if (! ints.contains(index)) {
            ints.add(index);
        }
    }

    public List<Integer> getGlossaryEntryIds() {
        if (mGlossaryEntryIds == null) {
            mGlossaryEntryIds = new ArrayList<>();
        }
        return mGlossaryEntryIds;
    }

    public void clearGlossaryEntryIds() {
        if (mGlossaryEntryIds != null) {
            mGlossaryEntryIds.clear();
        }
    }

    public boolean hasGlossaryEntryIds() {
        return (mGlossaryEntryIds != null) && (!mGlossaryEntryIds.isEmpty());
    }
    // endregion
}
