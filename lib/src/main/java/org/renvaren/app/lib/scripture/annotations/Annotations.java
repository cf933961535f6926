package org.renvaren.app.lib.scripture.annotations;

import java.util.ArrayList;
import java.util.Date;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * Contains a list of annotations.
 */
public class Annotations extends ArrayList<Annotation> {

    //region Public methods

    /**
     * Add a bookmark.
     *
     * @param selItem The first text item selected.
     * @param title The bookmark's title.
     * @param dateModified The last modified date.
     * @return Returns the new bookmark.
     */
    public Annotation addBookmark(SelectedTextItem selItem, String title, Date dateModified) {
        // The bookmark stores the section ID and text of the first selected item only, and has no
        // reference, unlike a note.
        Annotation an = new Annotation(AnnotationType.BOOKMARK);
        an.setSectionId(selItem.getId());
        an.setDateModified(dateModified);
        an.setTitle(title);
        an.setText(selItem.getText());
        // No check for an existing bookmark on the same section is made, so repeated calls add
        // duplicates that getBookmarks will all return.
        this.add(an);
        return an;
    }

    /**
     * Gets the bookmark for a specific section item.
     *
     * @param sectionId The id of the section item.
     * @return Returns an Annotations list or null if no bookmarks are for this particular section item.
     */
    public Annotations getBookmarks(String sectionId) {
        // Returns null rather than an empty list when the section has no bookmarks, so callers
        // must null-check before iterating.
        return getAnnotations(sectionId, AnnotationType.BOOKMARK);
    }

    /**
     * Gets the bookmarks.
     *
     * @return Returns an Annotations list or null if no bookmarks exist.
     */
    public Annotations getBookmarks() {
        return getAnnotations(AnnotationType.BOOKMARK);
    }


    /**
     * Check to see if there's a bookmark for a specific section item.
     *
     * @param sectionId The id of the section item.
     * @return Returns TRUE if there's a bookmark for the specific section item.
     */
    public boolean hasBookmark(String sectionId) {
        // The lookup returns null only when no bookmark matches, so a non-null result means at
        // least one exists.
        Annotations bookmarks = getBookmarks(sectionId);
        return (bookmarks != null);
    }

    /**
     * Add a note.
     *
     * @param ref A full reference to the selected item.
     * @param selItem The main text item to add as a note to.
     * @param noteText The note's text.
     * @param dateModified The last modified date.
     * @return Returns the new note.
     */
    public Annotation addNote(Reference ref, SelectedTextItem selItem, String noteText, Date dateModified) {
        // Unlike a bookmark, the text here is the note's own text, not the selected item's text.
        Annotation an = new Annotation(AnnotationType.NOTE);
        an.setReference(ref);
        an.setSectionId(selItem.getId());
        an.setDateModified(dateModified);
        an.setText(noteText);
        this.add(an);
        return an;

    }

    /**
     * Returns an list of notes for a specific section ID.
     *
     * @param sectionId A section ID.
     * @return Return the list of notes.
     */
    public Annotations getNotes(String sectionId) {
        return getAnnotations(sectionId, AnnotationType.NOTE);
    }

    /**
     * Get a list of all notes in the annotation list.
     *
     * @return An Annotations instance that contains a list of all notes.
     */
    public Annotations getNotes() {
        return getAnnotations(AnnotationType.NOTE);
    }

    /**
     * Returns TRUE if there are notes for a specific section ID.
     *
     * @param sectionId A section ID.
     * @return Returns TRUE if there are notes for a specific section ID.
     */
    public boolean hasNote(String sectionId) {
        // Relies on getNotes returning null, never an empty list, when nothing matches.
        Annotations notes = getNotes(sectionId);
        return (notes != null);
    }

    /**
     * Add highlighting to a list of selected text items.
     *
     * @param selectedTextItems A list of the selected text items.
     * @param colorIndex The color's index for the highlighting
     * @param dateModified An optional date modified (if we're interested in it)
     * @return Returns the highlight annotations that has been added to the list.
     */
    public Annotations addHighlighting(SelectedTextItems selectedTextItems, int colorIndex, Date dateModified) {
        // One highlight is added per selected item; an empty selection returns an empty list, not
        // null.
        Annotations annotationsAdded = new Annotations();
        for (SelectedTextItem selectedTextItem : selectedTextItems) {
            // The color index is stored as a decimal string, so index 3 is kept as "3".
            Annotation an = new Annotation(AnnotationType.HIGHLIGHT, Integer.toString(colorIndex));
            an.setSectionId(selectedTextItem.getId());
            an.setDateModified(dateModified);

            // Items without text keep the annotation's text unset, so the highlight is tied to the
            // section ID alone.
            if (selectedTextItem.hasText()) {
                an.setText(selectedTextItem.getText());
            }
            // Each annotation is added both here and to the returned list, so the caller receives
            // the same instances that are now held in this list.
            add(an);
            annotationsAdded.add(an);
        }
        return annotationsAdded;
    }

    /**
     * Get the highlighting for a particular section item (book/chapter/verse).
     *
     * @param sectionId The section ID to get highlighting information for.
     * @return Returns the highlighted annotation or NULL if not available.
     */
    public Annotation getHighlighting(String sectionId) {
        return getAnnotation(AnnotationType.HIGHLIGHT, sectionId);
    }

    /**
     * Get the first item of highlighting found in the annotations.
     *
     * @return Returns the highlighted annotation or NULL if not available.
     */
    public Annotation getHighlighting() {
        return getAnnotation(AnnotationType.HIGHLIGHT);
    }

    /**
     *  Remove highlighting for a particular set of text items.
     *
     * @param selectedTextItems A list of the selected text items.
     * @return Returns the highlight annotations that have been removed.
     */
    public Annotations removeHighlighting(SelectedTextItems selectedTextItems) {
        Annotations annotations = new Annotations();
        for (SelectedTextItem selectedTextItem : selectedTextItems) {
            // The removal skips blank IDs and removes every highlight for a section, so items
            // sharing an ID are cleared on the first pass and contribute nothing later.
            Annotations removedAnnotations = this.remove(AnnotationType.HIGHLIGHT, selectedTextItem.getId());
            annotations.addAll(removedAnnotations);
        }
        // Unlike the getters, this always returns a list, empty when nothing was removed.
        return annotations;
    }
    //endregion

    /**
     *  Get the first annotation of a particular type and matching a give section ID.
     *
     * @param type The annotation type to look for.
     * @param sectionId The section ID to get.
     * @return Returns the first matching annotation or NULL;
     */
    private Annotation getAnnotation(AnnotationType type, String sectionId) {
        Annotation result = null;
        for (Annotation an : this) {
            if (an.getType() != type) {
                continue;
            }
            String id = an.getSectionId();
            // Comparing from the stored ID means a null sectionId argument simply matches nothing.
            if (id != null && id.equals(sectionId)) {
                result = an;
                break;
            }
        }
        return result;
    }

    /**
     *  Get the first annotation of a particular type and matching a give section ID and modification date.
     *
     * @param type The annotation type to look for.
     * @param sectionId The section ID to get.
     * @param dateModified An optional date modified. If annotation has date modified set, then it must match the value. If it's not set, then it's considered a match.
     * @return Returns the first matching annotation or NULL;
     */
    public Annotation getAnnotation(AnnotationType type, String sectionId, Date dateModified) {
        Annotation result = null;
        for (Annotation an : this) {
            // An annotation with no modified date matches any requested date, including null, so
            // the date only narrows the search when the annotation has one.
            boolean dateMatches = !an.hasDateModified() || an.getDateModified().equals(dateModified);
            if (an.getType() != type || !dateMatches) {
                continue;
            }
            String id = an.getSectionId();
            if (id != null && id.equals(sectionId)) {
                result = an;
                break;
            }
        }
        return result;
    }

    /**
     *  Get the first annotation of a particular type.
     *
     * @param type The annotation type to look for.
     * @return Returns the first matching annotation or NULL;
     */
    private Annotation getAnnotation(AnnotationType type) {
        Annotation result = null;
        for (Annotation an : this) {
            if (an.getType() == type) {
                result = an;
                break;
            }
        }
        return result;
    }

    /**
     * Get the annotation that has a given ID.
     *
     * @param id The ID to look for.
     * @return Returns the first matching annotation or null if not found.
     */
    public Annotation getAnnotationFromId(String id) {
        Annotation result = null;
        for (Annotation an : this) {
            // Annotations without a stored ID never match.
            String anId = an.getId();
            if (anId != null && anId.equals(id)) {
                result = an;
                break;
            }
        }
        return result;
    }

    /**
     * Get all annotations for a specific section item.
     *
     * @param sectionId The id of the section item.
     * @return Returns an Annotations list or null if none exists.
     */
    public Annotations getAnnotations(String sectionId) {
        // The result list is created lazily, so null, not an empty list, signals no match.
        Annotations result = null;
        for (Annotation an : this) {
            String id = an.getSectionId();
            if (id != null && id.equals(sectionId)) {
                if (result == null) {
                    result = new Annotations();
                }
                result.add(an);
            }
        }
        return result;
    }

    /**
     * Get a list of annotations of a particular type and matching a give section ID.
     *
     * @param sectionId The section ID to get.
     * @param type The annotation type to look for.
     * @return Returns a list of matching annotations or NULL;
     */
    public Annotations getAnnotations(String sectionId, AnnotationType type) {
        Annotations result = null;
        for (Annotation an : this) {
            if (an.getType() == type) {
                String id = an.getSectionId();
                if (id != null && id.equals(sectionId)) {
                    if (result == null) {
                        result = new Annotations();
                    }
                    result.add(an);
                }
            }
        }
        return result;
    }

    /**
     *  Get a list of all annotations of a particular type.
     *
     * @param type The annotation type to look for.
     * @return Returns a list of matching annotations or NULL;
     */
    private Annotations getAnnotations(AnnotationType type) {
        Annotations result = null;
        for (Annotation an : this) {
            if (an.getType() == type) {
                if (result == null) {
                    result = new Annotations();
                }
                result.add(an);
            }
        }
        return result;
    }

    /**
     * Delete an annotation by type and section ID.
     *
     * @param type The type of annotation to remove.
     * @param sectionId The section ID to remove the annotations for.
     * @return Returns a list of any annotations that were removed (empty if none).
     */
    public Annotations remove(AnnotationType type, String sectionId) {
        Annotations toRemove = new Annotations();
        // A blank section ID removes nothing, which keeps a missing ID from matching annotations
        // that have none.
        if (StringUtils.isNotBlank(sectionId)) {
            for (Annotation an : this) {
                if (an.getType() == type) {
                    String id = an.getSectionId();
                    if (id != null && id.equals(sectionId)) {
                        toRemove.add(an);
                    }
                }
            }
            // Matches are collected first and removed after the loop, because removing while
            // iterating this list would throw a concurrent modification exception.
            this.removeAll(toRemove);
        }

        return toRemove;
    }

    /**
     * Remove annotations matching a particular date modified.
     *
     * @param type The type of annotation to remove.
     * @param dateModified The date modified used to locate the annotations to remove.
     * @return Returns a list of any annotations that have been removed.
     */
    public Annotations remove(AnnotationType type, Date dateModified) {
        Annotations toRemove = new Annotations();
        // A null date removes nothing; annotations without a modified date are never removed here,
        // unlike the date-tolerant lookup.
        if (dateModified != null) {
            for (Annotation an : this) {
                if (an.getType() == type) {
                    if (an.hasDateModified() && an.getDateModified().equals(dateModified)) {
                        toRemove.add(an);
                    }
                }
            }
            // Removal follows the loop for the same reason as the section-ID removal.
            this.removeAll(toRemove);
        }

        return toRemove;
    }

}
