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

/**
 * This class uses ChapterFragment, BookCollection, and
 * FragmentStatePagerAdapter to create a pager adapter for displaying
 * and scrolling through the book chapters.
 */
public class BookPagerAdaptor extends FragmentStatePagerAdapter
{
  private final Context mContext;
  private final AppLibrary mLibrary;
  private final BookCollection mBookCollection;
  private final int mChapterCount;
  private final List<ChapterFragment> mFragments;
  private ChapterFragment mCurrentFragment = null;
  private final int mPaneIndex;
  private boolean mTextHidden = false;

  public BookPagerAdaptor(Context context, FragmentManager fm, AppLibrary library, BookCollection bc,
      int chapterCount, int paneIndex)
  {
    super(fm);
    // The application context is kept because getDataManager casts it to ReaderApplication.
    mContext = context.getApplicationContext();
    mLibrary = library;
    mBookCollection = bc;
    mChapterCount = chapterCount;
    mPaneIndex = paneIndex;
    mFragments = new ArrayList<>();
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
  {
    super.destroyItem(container, position, object);
    if(object instanceof ChapterFragment)
    {
      Log.d("BookPagerAdaptor", "Removing chapter: " + ((ChapterFragment)object).getBcBookChapterForLog());
      // Destroyed fragments are dropped so releaseWebViewers only touches live pages.
      mFragments.remove(object);
    }
  }

  @Override
  public int getCount()
  {
    int count = 0;
    // With book swiping the count spans every book in the collection; otherwise it is the current
    // book's chapters plus one page for an introduction.
    if (isSwipeBetweenBooks())
    {
      BookCollection bc = getBookCollection();
      if (bc != null)
      {
        count = bc.getPageCount();
        // A page count of zero means the collection has not been counted yet, so every book is
        // loaded and counted on first use.
        if (count == 0)
        {
          updatePageCount();
          count = bc.getPageCount();
        }
      }
    }
    else
    {
      count = mChapterCount;
      Book book = mLibrary.getCurrentBook();
      if ((book != null) && (book.hasIntroduction()))
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Determines the page count for the book collection.
   */
  private void updatePageCount()
  {
    BookCollection bc = getBookCollection();
    // Each book adds its intro page (0 or 1) and its non-empty chapters; books with 1 intro and 5
    // chapters, then 3 chapters, give 9 pages.
    for (Book book : bc.getBooks())
    {
      getDataManager().loadBookIfNotAlready(bc, book);
      book.setIntroCount(book.hasIntroduction() ? 1 : 0);
      bc.incPageCount(book.getIntroCount());
      book.setChapterCount(book.getNonEmptyChapterCount());
      bc.incPageCount(book.getChapterCount());
    }
  }

  @Override
  public Fragment getItem(int position)
  {
    String bookId;
    int pageIndexInBook;
    BookCollection bc = getBookCollection();

    if (isSwipeBetweenBooks())
    {
      int numPages = bc.getPageCount();
      // For right-to-left text the pager runs backwards: with 9 pages, position 0 maps to
      // collection page 8, and the page within the book is mirrored the same way.
      int index = isRtl() ? numPages - position - 1 : position;
      Book book = bc.getBookFromPageIndex(index);
      if (book != null)
      {
        bookId = book.getBookId();
        // the page index needs to be relative to the book
        int chapterIndex = index - bc.getPageIndexForBook(book);
        pageIndexInBook = isRtl() ?
            book.getChapterCount() + book.getIntroCount() - chapterIndex - 1 : chapterIndex;
      }
      else
      {
        bookId = "";
        pageIndexInBook = 0;
      }
    }
    else
    {
      bookId = mLibrary.getCurrentBook().getBookId();
      pageIndexInBook = position;
    }
    ChapterFragment newFragment =
        ChapterFragment.newInstance(bookId, bc.getId(), pageIndexInBook, mPaneIndex);
    newFragment.setTextHidden(isTextHidden());
    mFragments.add(newFragment);
    return newFragment;
  }

  private boolean isRtl()
  {
    return getBookCollection().isTextDirectionRTL();
  }

    /**
     * Prevents data from being retained.  Always force creation of new data.
     * @param object Page to check.
     * @return Always returns POSITION_NONE
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        // reusing old fragments.
        return POSITION_NONE;
    }

  /**
   * Determines whether or not we can swipe between books.
   * @return true if we can swipe between books; otherwise false.
   */
  private boolean isSwipeBetweenBooks()
  {
    return mLibrary.getConfig().hasFeature("book-swipe-between-books");
  }

  @Override
  public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object)
  {
    // The web viewer is resumed only when the primary page changes, not on every call.
    if (mCurrentFragment != object)
    {
      mCurrentFragment = ((ChapterFragment)object);
      mCurrentFragment.resumeWebViewer();
    }
    super.setPrimaryItem(container, position, object);
  }

  public BookCollection getBookCollection()
  {
    return mBookCollection;
  }

  public ChapterFragment getCurrentChapterFragment()
  {
    return mCurrentFragment;
  }

  /**
   * Gets whether or not the pages should be rendered hidden.
   * @return true if the pages will be rendered hidden; otherwise false.
   */
  private boolean isTextHidden()
  {
    return mTextHidden;
  }

  /**
   * Sets whether or not to hide the pages.
   * @param value true to hide the page text; otherwise false.
   */
  public void setTextHidden(boolean value)
  {
    mTextHidden = value;
    // Only hiding is pushed to the current page; showing again takes effect on pages created
    // later.
    if ((mCurrentFragment != null) && (isTextHidden()))
    {
      mCurrentFragment.hideTextInViewer();
    }
  }

  private DataManager getDataManager()
  {
    ReaderApplication ra = (ReaderApplication)mContext; // getting a non-activity context, so we can't use getApplication call in here
    return ra.getReaderDataManager();
  }

  /**
   * Gets rid of the web viewers used when creating the views for the pages.
   */
  public void releaseWebViewers()
  {
    for (ChapterFragment fragment : mFragments)
    {
      fragment.releaseWebViewer();
    }
  }
}
