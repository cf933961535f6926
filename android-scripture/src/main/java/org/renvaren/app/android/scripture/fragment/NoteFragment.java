/*
 * Two factories fill in either the chapter fields, for a note being added, or mAnnotation, for one
 * being edited. Whether mAnnotation is null is what tells the two modes apart in getPageMode,
 * saveNote and deleteNote. The starting text reaches the editor through the fragment's arguments.
 * saveNote and deleteNote each write through a new AnnotationDataManager and, after a change, ask
 * the data manager to synchronize annotations with the server.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import org.renvaren.app.android.scripture.AnnotationDataManager;
import org.renvaren.app.android.scripture.PageMode;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;

/**
 * Edits the text of a note: a new note on the first selected section of a chapter, or an
 * existing note from the notes list. The note is saved or deleted when the activity asks.
 */
public class NoteFragment extends TextEditorFragment {
    /**
     * Set only by newInstanceForAddingNote; all four stay null when editing.
     */
    private BookCollection mBookCollection;
    private Book mBook;
    private Chapter mChapter;
    private SelectedTextItem mSelectedTextItem;
    /**
     * The stored note being edited; null when adding.
     */
    private Annotation mAnnotation;

    public static NoteFragment newInstanceForAddingNote(BookCollection bc, Book book, Chapter chapter,
                                                        SelectedTextItem selectedTextItem) {
        NoteFragment fragment = new NoteFragment();
        fragment.mBookCollection = bc;
        fragment.mBook = book;
        fragment.mChapter = chapter;
        fragment.mSelectedTextItem = selectedTextItem;
        // A new note starts with an empty editor.
        fragment.setTextArgument("");
        return fragment;
    }

    public static NoteFragment newInstanceForEditingNote(Annotation annotation) {
        NoteFragment fragment = new NoteFragment();
        fragment.mAnnotation = annotation;
        fragment.setTextArgument(annotation.getText());
        return fragment;
    }

    @Override
    public int getPageMode() {
        return (mAnnotation == null) ? PageMode.PAGE_ANNOTATION_NOTE_ADD : PageMode.PAGE_ANNOTATION_NOTE_EDIT;
    }

    /**
     * Replaces any arguments with a bundle holding only the starting text under the key "text".
     */
    private void setTextArgument(String text) {
        Bundle args = new Bundle();
        args.putString("text", text);
        setArguments(args);
    }

    /**
     * A new note is added only when text was entered. An edited note replaces the old one at the
     * same place; emptying its text deletes it.
     */
    public void saveNote() {
        String text = getTextFromEditor();
        AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        if (mAnnotation == null) {
            // Blank text, or a missing chapter or selection, adds nothing and starts no
            // synchronization.
            if (StringUtils.isNotBlank(text) && mChapter != null && mSelectedTextItem != null) {
                Reference ref = new Reference(mBookCollection.getId(), mBook.getBookId(), mChapter.getChapterNumber());
                // The selected item's id becomes the verse range of the chapter reference.
                ref.setVerseRange(mSelectedTextItem.getId());
                Annotation note = mChapter.addNote(ref, mSelectedTextItem, text, DateUtils.getCurrentDateToNearestSecond());
                mgr.saveAnnotation(mBookCollection, mBook, mChapter, note);
                getDataManager().synchronizeAnnotationsWithServerDatabase();
            }
        } else if (!text.equals(mAnnotation.getText())) {
            mgr.deleteAnnotationFromList(mAnnotation);
            Reference ref = mAnnotation.getReference();
            // The chapter is found again from the stored reference. If the collection, book or
            // chapter is gone, the old note stays deleted and no new one is added.
            BookCollection bc = getLibrary().getBookCollectionFromId(ref.getBookCollectionId());
            Book book = (bc != null) ? bc.getBook(ref.getBookId()) : null;
            Chapter chapter = (book != null) ? book.getChapter(ref.getChapterNumber()) : null;
            if (chapter != null && StringUtils.isNotBlank(text)) {
                // The old note's section id rebuilds the selection, so the new note sits at the
                // same place.
                Annotation note = chapter.addNote(ref, new SelectedTextItem(mAnnotation.getSectionId()), text,
                        DateUtils.getCurrentDateToNearestSecond());
                mgr.saveAnnotation(bc, book, chapter, note);
            }
            // Runs even when only the deletion happened.
            getDataManager().synchronizeAnnotationsWithServerDatabase();
        }
    }

    public void deleteNote() {
        // A note still being added has nothing stored, so nothing is deleted or synchronized.
        if (mAnnotation != null) {
            AnnotationDataManager mgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
            mgr.deleteAnnotationFromList(mAnnotation);
            getDataManager().synchronizeAnnotationsWithServerDatabase();
        }
    }
}
