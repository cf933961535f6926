/*
 * Supplies one chapter page per pager position for a book, or, when the "book-swipe-between-books"
 * feature is on, for every page of every book in the collection. getCount sizes the pager,
 * building the collection's page count on first use. getItem maps a position to a book id and
 * chapter number, mirroring positions for right-to-left collections. Each created fragment is
 * tracked in mFragments until destroyItem removes it, so releaseWebViewers and the text-hidden
 * flag reach only live pages. setPrimaryItem records the visible fragment for
 * getCurrentChapterFragment and setTextHidden.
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
    private final BookCollection mBookCollection;
    private final String mBookId;
    private final int mPageCount;
    /**
     * Fragments returned by getItem that the pager has not yet destroyed.
     */
    private final List<ChapterFragment> mFragments;
    private final int mPaneIndex;
    private ChapterFragment mCurrentFragment = null;
    private boolean mTextHidden = false;

    public BookPagerAdaptor(Context context, FragmentManager manager, AppLibrary library,
                            BookCollection bc, Book book, int chapterCount, int paneIndex) {
        super(manager);
        mContext = context.getApplicationContext();
        mLibrary = library;
        mBookCollection = bc;
        // one extra for the intro
        mPageCount = chapterCount + (book != null && book.hasIntroduction() ? 1 : 0);
        // A null book leaves an empty id, so pages are created with no book.
        mBookId = (book != null ? book.getBookId() : "");
        mPaneIndex = paneIndex;
        mFragments = new ArrayList<ChapterFragment>();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof ChapterFragment) {
            Log.d("BookPagerAdaptor", "Removing chapter: " + ((ChapterFragment)object).getBcBookChapterForLog());
            // Dropping destroyed fragments keeps releaseWebViewers from touching pages that are
            // gone.
            mFragments.remove(object);
        }
    }

    @Override
    public int getCount() {
        int result = 0;
        if (isSwipeBetweenBooks()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                result = bc.getPageCount();
                // A zero count is taken to mean the totals were never built, so they are computed
                // once here.
                if (result == 0) {
                    updatePageCount();
                    result = bc.getPageCount();
                }
            }
        } else {
            result = mPageCount;
        }
        return result;
    }

    /**
     * Adds each book's pages onto the collection's running count rather than resetting it, which
     * is why getCount calls this only while that count is zero.
     */
    private void updatePageCount() {
        BookCollection bc = getBookCollection();
        for (Book book : bc.getBooks()) {
            getDataManager().loadBookIfNotAlready(bc, book);
            boolean hasIntro = book.hasIntroduction();
            book.setIntroCount(hasIntro ? 1 : 0);
            bc.incPageCount(book.getIntroCount());
            // Bloom books and HTML5 modules always occupy a single page, whatever their chapter
            // data.
            int chapterCount = (book.isBloomBook() || book.isHtml5Module() ? 1 : book.getNonEmptyChapterCount());
            book.setChapterCount(chapterCount);
            bc.incPageCount(chapterCount);
        }
    }

    @Override
    public Fragment getItem(int position) {
        String bookId;
        int chapterNumber = position;
        BookCollection bc = getBookCollection();

		if (isSwipeBetweenBooks()) {
            int pageCount = bc.getPageCount();
            // Mirrors the position for right-to-left text, e.g. with 10 pages position 0 maps to
            // index 9.
            int positionRtl = (isRtl() ? pageCount - position - 1 : position);
            Book book = bc.getBookFromPageIndex(positionRtl);
            if (book != null) {
				bookId = book.getBookId();
				// Offset of the page within its book, e.g. index 9 in a book starting at index 7
				// gives 2.
				chapterNumber = positionRtl - bc.getPageIndexForBook(book);
                if (isRtl()) {
                    // Reverses the offset within the book too: with one intro page and 2 chapters,
                    // offset 2 becomes 1 + 2 - 2 - 1 = 0.
                    chapterNumber = book.getChapterCount() + book.getIntroCount() - chapterNumber - 1;
                }
            } else {
                bookId = "";
                chapterNumber = 0;
            }
		} else {
			// In single-book mode the raw position is used directly as the chapter number.
			bookId = mBookId;
		}

        ChapterFragment fragment = ChapterFragment.newInstance(bookId, bc.getId(), chapterNumber, mPaneIndex);
        // New pages pick up the current flag, since setTextHidden reaches only the visible
        // fragment.
        fragment.setTextHidden(isTextHidden());
        mFragments.add(fragment);
        return fragment;
    }

    private boolean isRtl() {
        BookCollection bc = getBookCollection();
        return bc.isTextDirectionRTL();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Makes the pager recreate every page whenever the data set is reported as changed.
        return POSITION_NONE;
    }

	private boolean isSwipeBetweenBooks() {
		return mLibrary.getConfig().hasFeature("book-swipe-between-books");
	}

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The viewer is resumed only when the primary page actually changes, not on every call.
        if (mCurrentFragment != object) {
            mCurrentFragment = (ChapterFragment) object;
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
        if (mCurrentFragment != null) {
            // Only the hiding direction is pushed to the visible page; clearing the flag affects
            // only pages created afterwards.
            if (isTextHidden()) {
                mCurrentFragment.hideTextInViewer();
            }
        }
    }

    private DataManager getDataManager() {
        // Assumes the application context is a ReaderApplication, otherwise the cast throws.
        ReaderApplication ra = (ReaderApplication)mContext;
        return ra.getReaderDataManager();
    }

    public void releaseWebViewers() {
        for (ChapterFragment cf : mFragments) {
            cf.releaseWebViewer();
        }
    }
}
