/*
 * Supplies chapter fragments to a view pager, either for the pages of one book or, when swiping
 * between books is on and the current book is not a quiz book, for every page in the whole
 * collection. In single-book mode the page count is the chapter count plus one for an
 * introduction. In collection mode the total is built across all books the first time it reads
 * zero. Created fragments are kept in a list so their web viewers can be released, and each one
 * leaves the list when the pager destroys it. setPrimaryItem records the visible fragment, which
 * setTextHidden and getCurrentChapterFragment then act on.
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;

public class BookPagerAdaptor extends FragmentStatePagerAdapter {
    private final Context mContext;
    private final AppLibrary mLibrary;
    /**
     * Fragments created by getItem and not yet destroyed; releaseWebViewers walks this list.
     */
    private final List<ChapterFragment> mFragments;
    private final String mBookId;
    private final BookCollection mBookCollection;
    /**
     * Page count for single-book mode only; collection mode uses the collection's own count.
     */
    private final int mPageCount;
    private final int mPaneIndex;
    private ChapterFragment mCurrentFragment = null;
    private boolean mTextHidden = false;

    public BookPagerAdaptor(Context context, FragmentManager fragmentManager, AppLibrary library, BookCollection bc,
                            Book book, int chapterCount, int paneIndex) {
        super(fragmentManager);
        mContext = context.getApplicationContext();
        mLibrary = library;
        mBookCollection = bc;
        mPageCount = chapterCount +
                ((book != null && book.hasIntroduction()) ? 1 : 0);
        // A null book gives an empty id and a count with no introduction page.
        mBookId = (book != null) ? book.getBookId() : "";
        mPaneIndex = paneIndex;
        mFragments = new ArrayList<ChapterFragment>();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof ChapterFragment) {
            Log.d("BookPagerAdaptor", "Removing chapter: " + ((ChapterFragment)object).getBcBookChapterForLog());
            mFragments.remove(object);
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if (isSwipeBetweenBooks()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                count = bc.getPageCount();
                // Zero means the collection total has not been built yet, so it is computed once
                // here and read again.
                if (count == 0) {
                    updatePageCount();
                    count = bc.getPageCount();
                }
            }
        } else {
            count = mPageCount;
        }
        return count;
    }

    /**
     * Adds each book's intro pages and chapter pages to the collection count, and stores the
     * per-book counts that getItem uses to map positions. Because it only adds, it relies on being
     * called while the count is still zero. A book with an introduction and 5 non-empty chapters
     * adds 1 and then 5.
     */
    private void updatePageCount() {
        BookCollection bc = getBookCollection();
        for (Book book : bc.getBooks()) {
            // Book data must be loaded before hasIntroduction and the chapter counts are read.
            getDataManager().loadBookIfNotAlready(bc, book);
            book.setIntroCount((book.hasIntroduction() ? 1 : 0));
            bc.incPageCount(book.getIntroCount());
            // Bloom books and HTML5 modules count as a single page whatever their chapters.
            int chapterCount = (book.isBloomBook() || book.isHtml5Module() ? 1 : book.getNonEmptyChapterCount());
            book.setChapterCount(chapterCount);
            bc.incPageCount(chapterCount);
        }
    }

    @Override
    public Fragment getItem(int position) {
        String bookId;
        int pageIndexInBook;
        BookCollection bc = getBookCollection();

        if (isSwipeBetweenBooks()) {
            int numPages = bc.getPageCount();
            // In right-to-left collections the pager position is mirrored; with 10 pages, position
            // 0 maps to index 9.
            int index = isRtl() ? numPages - position - 1 : position;
            Book book = bc.getBookFromPageIndex(index);
            if (book != null) {
                bookId = book.getBookId();
                int chapterIndex = index - bc.getPageIndexForBook(book);
                // The offset inside the book is mirrored as well; for a book with 1 intro page and
                // 4 chapters, offset 0 becomes page 4.
                pageIndexInBook = isRtl() ? book.getChapterCount() + book.getIntroCount() - chapterIndex - 1 : chapterIndex;
            } else {
                // An index outside every book gives an empty book id and page 0.
                bookId = "";
                pageIndexInBook = 0;
            }
        } else {
            bookId = mBookId;
            pageIndexInBook = position;
        }
        ChapterFragment newFragment = ChapterFragment.newInstance(bookId,
                bc.getId(), pageIndexInBook, mPaneIndex);
        // New fragments take on the current hidden-text state.
        newFragment.setTextHidden(isTextHidden());
        mFragments.add(newFragment);
        return newFragment;
    }

    private boolean isRtl() {
        return getBookCollection().isTextDirectionRTL();
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // Recreate all pages whenever the data set changes.
        return POSITION_NONE;
    }

    private boolean isSwipeBetweenBooks() {
        return mLibrary.getConfig().hasFeature("book-swipe-between-books")
                && !Book.isQuizBook(mLibrary.getCurrentBook());
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only a change of primary fragment resumes its web viewer, so repeated calls for the same
        // page add no work; the cast expects every page object to be a ChapterFragment.
        if (mCurrentFragment != object) {
            mCurrentFragment = (ChapterFragment)object;
            mCurrentFragment.resumeWebViewer();
        }
        super.setPrimaryItem(container, position, object);
    }

    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    public ChapterFragment getCurrentChapterFragment() {
        return mCurrentFragment;
    }

    private boolean isTextHidden() {
        return mTextHidden;
    }

    public void setTextHidden(boolean value) {
        mTextHidden = value;
        // Only hiding is pushed to the visible fragment; setting false is stored and reaches only
        // fragments created afterwards.
        if (mCurrentFragment != null && isTextHidden()) {
            mCurrentFragment.hideTextInViewer();
        }
    }

    private DataManager getDataManager() {
        // Expects the application context to be a ReaderApplication.
        ReaderApplication ra = (ReaderApplication) mContext;
        return ra.getReaderDataManager();
    }

    public void releaseWebViewers() {
        for (ChapterFragment fragment : mFragments) {
            fragment.releaseWebViewer();
        }
    }
}
