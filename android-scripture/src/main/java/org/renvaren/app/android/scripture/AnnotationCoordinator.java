/*
 * Carries out annotation actions for MainActivity: opening the note editor for a new or existing
 * note, listing notes, highlights or bookmarks, sharing, sorting, and showing a note in a popup.
 * Every screen change follows the same order: replace the fragment under a tag, set the matching
 * PageMode, then refresh the action bar. Later actions find the live fragment either by the
 * "Annotation_Note" tag or by the activity's container id, and they leave it alone when it is of
 * another type. The sort popup and its adapter are kept in fields so the click listener can read
 * the chosen order and dismiss the window.
 */
package org.renvaren.app.android.scripture;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.renvaren.app.android.scripture.adapter.SortOrderMenuAdapter;
import org.renvaren.app.android.scripture.fragment.AnnotationsFragment;
import org.renvaren.app.android.scripture.fragment.NoteFragment;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

public class AnnotationCoordinator {

    /**
     * The owning activity, used for fragment transactions, page mode, and library and data access.
     */
    private final MainActivity mActivity;
    private ListPopupWindow mSortPopupWindow;
    private SortOrderMenuAdapter mSortMenuAdapter;

    AnnotationCoordinator(MainActivity activity) {
        mActivity = activity;
    }

    void onAddNoteToSelectedText(BookCollection bc, Book book, Chapter chapter, SelectedTextItems selectedTextItems) {
        // An empty selection does nothing; when several items are selected, only the first one
        // becomes the note's anchor.
        if (!selectedTextItems.isEmpty()) {
            SelectedTextItem selectedTextItem = selectedTextItems.get(0);
            NoteFragment noteFragment = NoteFragment.newInstanceForAddingNote(bc, book, chapter, selectedTextItem);
            // The "Annotation_Note" tag is what saveAnnotationNote and deleteAnnotationNote later
            // search for.
            mActivity.replaceFragment(noteFragment, "Annotation_Note");
            mActivity.setPageMode(PageMode.PAGE_ANNOTATION_NOTE_ADD);
            mActivity.updateActionBar();
        }
    }

    void saveAnnotationNote() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("Annotation_Note");
        // instanceof is false for a missing (null) fragment too; then nothing is saved, but the
        // activity still goes back.
        if (fragment instanceof NoteFragment) {
            NoteFragment noteFragment = (NoteFragment) fragment;
            noteFragment.saveNote();
        }
        mActivity.goBack();
    }

    void deleteAnnotationNote() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("Annotation_Note");
        if (fragment instanceof NoteFragment) {
            NoteFragment noteFragment = (NoteFragment) fragment;
            noteFragment.deleteNote();
        }
        mActivity.goBack();
    }

    void shareAnnotations() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Looks up whatever fragment fills the main container, so sharing acts only while an
        // annotation list is on screen.
        Fragment fragment = fm.findFragmentById(mActivity.getContainerId());
        if (fragment instanceof AnnotationsFragment) {
            AnnotationsFragment annotFragment = (AnnotationsFragment) fragment;
            annotFragment.shareAnnotations();
        }
    }

    void showAnnotationNotes() {
        AnnotationsFragment annotFragment = AnnotationsFragment.newInstance(AnnotationType.NOTE);
        mActivity.replaceFragment(annotFragment, "Annotation_Notes");
        mActivity.setPageMode(PageMode.PAGE_ANNOTATION_NOTES);
        mActivity.updateActionBar();
    }

    void showAnnotationHighlights() {
        AnnotationsFragment annotFragment = AnnotationsFragment.newInstance(AnnotationType.HIGHLIGHT);
        mActivity.replaceFragment(annotFragment, "Annotation_Highlights");
        mActivity.setPageMode(PageMode.PAGE_ANNOTATION_HIGHLIGHTS);
        mActivity.updateActionBar();
    }

    void showAnnotationBookmarks() {
        AnnotationsFragment annotFragment = AnnotationsFragment.newInstance(AnnotationType.BOOKMARK);
        mActivity.replaceFragment(annotFragment, "Annotation_Bookmarks");
        mActivity.setPageMode(PageMode.PAGE_ANNOTATION_BOOKMARKS);
        mActivity.updateActionBar();
    }

    void onGoToAnnotationReference(Reference ref) {
        mActivity.goToReference(ref);
    }

    /**
     * Reuses the same "Annotation_Note" tag as adding, so save and delete work in both modes; only
     * the page mode differs.
     */
    void onEditAnnotationNote(Annotation annotation) {
        NoteFragment noteFragment = NoteFragment.newInstanceForEditingNote(annotation);
        mActivity.replaceFragment(noteFragment, "Annotation_Note");
        mActivity.setPageMode(PageMode.PAGE_ANNOTATION_NOTE_EDIT);
        mActivity.updateActionBar();
    }

    /**
     * Each call builds a fresh popup and adapter and overwrites both fields, and the listener
     * below reads the adapter from the field.
     */
    void popupAnnotationsSortMenu(View anchor) {
        mSortPopupWindow = new ListPopupWindow(mActivity);
        mSortMenuAdapter = new SortOrderMenuAdapter(mActivity, mActivity.getLibrary(), mActivity.getPageMode());
        mSortPopupWindow.setAdapter(mSortMenuAdapter);
        mSortPopupWindow.setAnchorView(anchor);

        // Sizes the popup to fit every row, using the widest row for the width and the summed row
        // heights for the height.
        Point dimensions = measureContent(mSortMenuAdapter);
        mSortPopupWindow.setContentWidth(dimensions.x);
        mSortPopupWindow.setHeight(dimensions.y);
        mSortPopupWindow.setModal(true);

        mSortPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnnotationSortOrder order = mSortMenuAdapter.getAnnotationSortOrder(position);

                FragmentManager fm = mActivity.getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(mActivity.getContainerId());
                // The sort applies only if an annotation list still fills the container; the popup
                // is dismissed either way.
                if (fragment instanceof AnnotationsFragment) {
                    AnnotationsFragment annotFragment = (AnnotationsFragment) fragment;
                    annotFragment.sortAndDisplayAnnotations(order);
                }

                mSortPopupWindow.dismiss();
            }
        });
        mSortPopupWindow.show();
    }

    /**
     * Measures each adapter row at its natural size with UNSPECIFIED specs and returns the widest
     * width and the total height. For example, rows of 120x40, 180x48 and 150x40 give (180, 128),
     * and an empty adapter gives (0, 0).
     */
    private Point measureContent(ListAdapter listAdapter) {
        ViewGroup measureParent = null;
        int width = 0;
        int height = 0;
        View itemView = null;
        int itemType = 0;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = listAdapter.getCount();
        for (int i=0; i<count; ++i) {
            int positionType = listAdapter.getItemViewType(i);
            // A row view is passed back as convertView only while consecutive positions share a
            // view type; a change of type drops it so getView builds a fresh view.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // One throwaway FrameLayout is the parent for all rows, so views are built against a
            // real ViewGroup instead of null; it is created only if there is at least one row.
            if (measureParent == null) {
                measureParent = new FrameLayout(mActivity);
            }

            itemView = listAdapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            int vWidth = itemView.getMeasuredWidth();
            int vHeight = itemView.getMeasuredHeight();
            height += vHeight;
            if (vWidth > width) {
                width = vWidth;
            }
        }

        return new Point(width, height);
    }

    /**
     * Renders the note as HTML and shows it in the activity's popup, with the annotation added to
     * the Links passed alongside.
     */
    void onAnnotationNoteLinkPressed(Annotation annotation) {
        AnnotationsDisplayWriter annotationsWriter = mActivity.getDataManager().getAnnotationsDisplayWriter();
        String html = annotationsWriter.getHtmlForNote(annotation);
        Links links = new Links();
        links.addAnnotation(annotation);
        mActivity.getPopupManager().showPopup(html, links, null);
    }

    /**
     * Behaves exactly like onEditAnnotationNote.
     */
    void onAnnotationEdit(Annotation annotation) {
        onEditAnnotationNote(annotation);
    }

}
