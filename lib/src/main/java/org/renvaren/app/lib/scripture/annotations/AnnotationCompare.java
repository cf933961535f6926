/*
 * Orders annotations for lists according to a sort order chosen at construction. REFERENCE sorts
 * by the book's position in its collection, looked up through the library, then by chapter, then
 * by first verse. DATE_MODIFIED puts the newest first, COLOR puts the lower color number first,
 * and NONE treats every pair as equal. Annotations without the compared date or reference sort
 * after those that have one.
 */
package org.renvaren.app.lib.scripture.annotations;

import java.util.Comparator;

import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

public class AnnotationCompare implements Comparator<Annotation>
{
    private AppLibrary mLibrary;
    private AnnotationSortOrder mSortOrder;

    public AnnotationCompare(final AppLibrary library, AnnotationSortOrder sortOrder)
    {
        mLibrary = library;
        mSortOrder = sortOrder;
    }

    @Override
    public int compare(Annotation item1, Annotation item2)
    {
        int result = 0;  // if they are actually equal
        switch (mSortOrder) {
            case REFERENCE:
                result = compareByReference(item1, item2);
                break;
            case DATE_MODIFIED:
                // For example, if item1 was modified later than item2, the result is -1 and item1
                // comes first; equal dates give 0.
                if (item1.hasDateModified() && item2.hasDateModified()) {
                    if (item1.getDateModified().after(item2.getDateModified())) {
                        result = -1; // most recent first
                    } else if (item1.getDateModified().before(item2.getDateModified())) {
                        result = 1;
                    }
                } else if (item1.hasDateModified()) {
                    result = -1;  // items with a date come first
                } else if (item2.hasDateModified()) {
                    result = 1;
                }
                break;
            case COLOR:
                // For example, colors "3" and "5" give -1, so the lower color number sorts first.
                if (item1.getColorAsInt() > item2.getColorAsInt()) {
                    result = 1;
                } else if (item1.getColorAsInt() < item2.getColorAsInt()) {
                    result = -1;
                }
                break;
            default:
                // don't sort
                break;
        }
        return result;
    }

    private int compareByReference(Annotation item1, Annotation item2) {
        int result = 0;  // if they are actually equal
        // Annotations without a reference sort after those with one, and two annotations
        // without a reference compare equal.
        if (item1.hasReference() && item2.hasReference()) {
            final Reference ref1 = item1.getReference();
            final Reference ref2 = item2.getReference();
            // A reference whose collection the library cannot find gets index -1 and sorts before
            // books with a non-negative index.
            int bookIndex1 = getBookIndex(ref1.getBookCollectionId(), ref1.getBookId());
            int bookIndex2 = getBookIndex(ref2.getBookCollectionId(), ref2.getBookId());
            if (bookIndex1 > bookIndex2) {
                result = 1;
            } else if (bookIndex1 < bookIndex2) {
                result = -1;
            } else if (ref1.getChapterNumber() > ref2.getChapterNumber()) {
                result = 1;
            } else if (ref1.getChapterNumber() < ref2.getChapterNumber()) {
                result = -1;
            } else if (ref1.getFromVerse() > ref2.getFromVerse()) {
                result = 1;
            } else if (ref1.getFromVerse() < ref2.getFromVerse()) {
                result = -1;
            }
        } else if (item1.hasReference()) {
            result = -1;  // items with a reference come first
        } else if (item2.hasReference()) {
            result = 1;
        }
        return result;
    }

    /**
     * Returns -1 when the collection ID is not found in the library; otherwise returns whatever
     * the collection reports for the book.
     */
    private int getBookIndex(String bookCollectionId, String bookId) {
        int result = -1;
        BookCollection bc = mLibrary.getBookCollectionFromId(bookCollectionId);
        if (bc != null) {
            result = bc.getBookIndex(bookId);
        }
        return result;
    }
}
