package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.media.AudioState;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.media.AudioPlayers;
import org.renvaren.app.android.scripture.media.AudioPlaylistItem;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.PageTransformType;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapterVerse;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
    private String mBookId;
    private Book mBook;
    private int mPageCount = -1;

    private View mLayout;
    private CustomViewPager mPager1;
    private CustomViewPager mPager2;
    private BookPagerAdaptor mAdaptor1;
    private BookPagerAdaptor mAdaptor2;

    private Timing mCurrentTiming = null;

    private ViewPager.OnPageChangeListener mPageChangeCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;

    private boolean mPageChangeListenerDisabled = false;

    private int mPageIndex = 0;
    private CustomPageTransformer mPageTransformer;

    private int getCurrentPagerItem(CustomViewPager pager) {
        return pager != null ? pager.getCurrentItem() : -1;
    }

    private String getBookLabelForLog(Book book) {
        return (book != null ? book.getBookId() : "null");
    }

    private String getBookChapterForPaneLog(Book book, Chapter chapter) {
        String chapterLabel = (chapter != null ? chapter.getChapterNumberAsString() : "intro/null");
        return getBookLabelForLog(book) + "." + chapterLabel;
    }

    private String getCurrentChapterFragmentLabel(ChapterFragment fragment) {
        return (fragment != null ? fragment.getBcBookChapterForLog() : "null");
    }

    private Chapter getCorrespondingChapter(Book book, int chapterNumber) {
        Chapter result = null;
        if (book != null) {
            // If the book has fewer chapters than the requested number,
            // fall back to its last chapter.
            result = book.getChapter(chapterNumber);
            // Only positive numbers past the last chapter fall back. A request for chapter 30 in a
            // 28-chapter book gives chapter 28. Zero, negative numbers or a gap inside the book
            // give null.
            if (result == null && chapterNumber > 0) {
                int lastChapterNumber = book.getLastChapterNumber();
                if (lastChapterNumber > 0 && chapterNumber > lastChapterNumber) {
                    result = book.getChapter(lastChapterNumber);
                }
            }
        }
        return result;
    }

    private Chapter getCorrespondingChapter(Book book, Chapter chapter) {
        Chapter result = null;
        if (book != null && chapter != null) {
            if (chapter.isIntroduction()) {
                if (book.hasIntroduction()) {
                    result = book.getIntroduction();
                }
            }
            else {
                result = getCorrespondingChapter(book, chapter.getChapterNumber());
            }
        }
        return result;
    }

    /**
     * Maps a page in pane 2 to the same book and chapter in pane 1 and returns -1 when there is
     * none. This happens when pane 1's collection lacks the book, or when pane 2 shows an
     * introduction that the pane 1 book lacks.
     */
    private int getCorrespondingPageInPager1(int pageIndex2) {
        int pageIndex1 = -1; // default to error result
        BookCollection bc1 = getBookCollectionForPane1();
        BookCollection bc2 = getBookCollectionForPane2();
        BookChapterVerse bcv = getDataManager().getBookAndChapterFromPageIndex(bc2, pageIndex2);
        Log.d("AB-BookFragment", "Current reference of page " + pageIndex2 + " in Pager 2: " + bcv.toString());
        if (bcv.hasBook()) {
            String bookId = bcv.getBook().getBookId();
            Book book1 = bc1.getBook(bookId);
            if (book1 != null) {
                // The pane 1 book must be loaded before its chapters can be looked up.
                getDataManager().loadBookIfNotAlready(bc1, book1);
                // Chapter number 0 stands for the introduction or no chapter.
                int chapterNum = 0;
                if (bcv.hasChapter()) {
                    chapterNum = bcv.getChapter().getChapterNumber();
                }
                Chapter chapter = (chapterNum > 0 ? getCorrespondingChapter(book1, chapterNum) : book1.getIntroduction());
                if (chapter != null) {
                    pageIndex1 = getPageIndexForChapter(book1, chapter);
                }
            }
        }
        return pageIndex1;
    }

    private void updatePane1ToMatchPane2Position() {
        int pageIndex2 = mPager2.getCurrentItem();
        int pageIndex1 = getCorrespondingPageInPager1(pageIndex2);
        if (pageIndex1 >= 0) {
            updatePagerSwipeableSetting(mPager1, getBook());
            mAdaptor1.setTextHidden(false);
            // During a programmatic move the pager itself is left alone. mPageIndex is still
            // updated below so it tracks pane 2.
            if (!mPageChangeListenerDisabled) {
                mPager1.setCurrentItem(pageIndex1, false);
                ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
                if (chFragment != null) {
                    chFragment.resumeWebViewer();
                    if (chFragment.isTextHidden()) {
                        chFragment.showTextInViewer();
                    }
                }
                // The activity is told of the new page directly, with the page index of pane 1.
                mPageChangeCallback.onPageSelected(pageIndex1);
            }
            mPageIndex = pageIndex1;
        }
        else {
            hideTextInPane1();
        }
    }

    /**
     * Hiding is undone by updatePane1ToMatchPane2Position, which calls setTextHidden(false) and
     * resets swiping.
     */
    private void hideTextInPane1() {
        mAdaptor1.setTextHidden(true);
        mPager1.setSwipeable(false);
    }

    private void hideTextInPane2() {
        mAdaptor2.setTextHidden(true);
        mPager2.setSwipeable(false);
    }

    private CustomPageTransformer getPageChangeTransformer() {
        return new CustomPageTransformer(PageTransformType.SLIDE);
    }

    /**
     * Landscape story books fade between pages while audio plays and slide over otherwise. All
     * other books always slide. Nothing happens before the transformer exists.
     */
    private void updatePageTransformer(AudioState audioState) {
        if (mPageTransformer != null) {
            PageTransformType transformType = PageTransformType.SLIDE;
            if (isScreenLandscape() && Book.isStoryBook(getBook())) {
                if (audioState == AudioState.PLAYING)
                    transformType = PageTransformType.FADE;
                else
                    transformType = PageTransformType.SLIDE_OVER;
            }
            mPageTransformer.setTransformerType(transformType);
        }
    }

    /**
     * When swiping between books the current book changes with the page, so it is read fresh each
     * time. Otherwise the first book read is cached in mBook.
     */
    private Book getBook() {
        if (isSwipeBetweenBooks()) {
            return getCurrentBook();
        }
        if (mBook == null) {
            mBook = getCurrentBook();
        }
        return mBook;
    }

    /**
     * Returns null when pane 2's collection does not have the same book id as pane 1's book.
     */
    private Book getBookForPane2() {
        Book book = null;
        Book paneBook = getBook();
        if (paneBook != null) {
            BookCollection bc = getBookCollectionForPane2();
            book = (bc != null ? bc.getBook(paneBook.getBookId()) : null);
        }
        return book;
    }

    private BookCollection getBookCollectionForPane1() {
        return getLibrary().getBookCollectionForPane1();
    }

    private BookCollection getBookCollectionForPane2() {
        return getLibrary().getBookCollectionForPane2();
    }

    private int getPageIndexForChapterNumber(Book book, int chapterNumber) {
        int result = -1;
        if (book != null) {
            Chapter chapter = getCorrespondingChapter(book, chapterNumber);
            // When empty chapters are hidden, an empty chapter has no page, so the result is -1.
            // Books added by the user from YouVersion keep their empty chapters.
            boolean shouldHideEmptyChapter = hasFeature("hide-empty-chapters") && !book.isFromUserAddedYouVersion();
            if (chapter != null && chapter.isEmpty() && shouldHideEmptyChapter) {
                chapter = null;
            }
            if (chapter != null) {
                result = getPageIndexForChapter(book, chapter);
            }
        }
        return result;
    }

    private int getPageIndexForCurrentChapter(Book book) {
        int result = -1;
        if (book != null) {
            Chapter chapter = getCurrentChapterOrIntroduction();
            result = getPageIndexForChapter(book, chapter);
        }
        return result;
    }

    private int getPageIndexForChapter(Book book, Chapter chapter) {
        int pageIndex = 0;
        if (chapter != null && !chapter.isIntroduction()) {
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null) {
                // If the chapter list has every chapter of the book, the chapter's own index is
                // its position. If the list has fewer, some chapters are left out, so the position
                // is found by searching the list. A chapter missing from the list gives -1 here.
                if (chapters.size() == book.getChapters().size()) {
                    pageIndex = chapter.getIndex();
                }
                else {
                    pageIndex = chapters.indexOf(chapter);
                }
            }
            // The introduction, when present, takes the first page, so chapter pages shift up by
            // one. For the introduction itself, or a null chapter, pageIndex stays 0 before any
            // book offset or reversal.
            if (book.hasIntroduction()) {
                pageIndex++;
            }
        }
        BookCollection bc = getLibrary().getBookCollectionFromBook(book);
        if (isSwipeBetweenBooks()) {
            // Across books, the page index is offset by the page where this book starts in the
            // collection.
            pageIndex += bc.getPageIndexForBook(book);
            if (bc.isTextDirectionRTL()) {
                // Right-to-left text reverses page order, so index i becomes count - i - 1. With
                // five pages (intro plus four chapters), chapter 1 at index 1 becomes page 3. When
                // swiping between books, the count is the whole collection's count. Otherwise it
                // is this book's count.
                pageIndex = bc.getPageCount() - pageIndex - 1;
            }
        } else if (bc.isTextDirectionRTL()) {
            // Right-to-left text: pages run in reverse order
            pageIndex = getPageCountForBook(book) - pageIndex - 1;
        }
        return pageIndex;
    }

    /**
     * The count is computed only on the first call and kept in mPageCount. Later calls return that
     * value whatever book is passed.
     */
    private int getPageCountForBook(Book book) {
        if (mPageCount < 0) {
            mPageCount = getChapterCountForBook(book);
            // It's possible there are no chapters, but still an intro
            if (book.hasIntroduction()) {
                mPageCount++;
            }
        }
        return mPageCount;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement all three listener interfaces, or attaching fails with
        // a ClassCastException naming the missing one. A context that is not an Activity leaves
        // the listeners null.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;

            try {
                mPageChangeCallback = (ViewPager.OnPageChangeListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageChangeListener");
            }

            try {
                mAudioEventListener = (OnAudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }

            try {
                mSelectedTextListener = (ChapterFragment.OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Completion listeners are set again on every playlist player and the background player when
     * the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-attach the completion listeners to the audio players
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            for (AudioPlaylistItem pli : players.getPlaylist()) {
                updateAudioPlayerCompletionListener(pli.getPlayer());
            }
            updateBackgroundPlayerCompletionListener(getBackgroundPlayer());
        }
        // The media observer runs only while audio is playing. onStop stops it along with the
        // background fade-out timer.
        if (isPlaying()) {
            startMediaObserver();
        }
    }

    private boolean isPlaying() {
        AudioState audioState = getAudioPlayerState();
        return (audioState == AudioState.PLAYING);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopMediaObserver();
        stopFadeOutBackgroundAudioTimer();
    }

    /**
     * When swiping between books, the id comes from the current book, not from mBook.
     */
    public String getBookId() {
        return (isSwipeBetweenBooks()) ? getCurrentBook().getBookId() : mBookId;
    }

    public BookCollection getBookCollectionInPager1() {
        return (mAdaptor1 != null ? mAdaptor1.getBookCollection() : null);
    }

    /**
     * Any pane index above 0 selects pane 2, and 0 or below selects pane 1.
     */
    private ChapterFragment getCurrentChapterFragmentInPager(int paneIndex) {
        return (paneIndex > 0 ? getCurrentChapterFragmentInPager2() : getCurrentChapterFragmentInPager1());
    }

    private ChapterFragment getCurrentChapterFragmentInPager1() {
        return (mAdaptor1 != null ? mAdaptor1.getCurrentChapterFragment() : null);
    }

    private ChapterFragment getCurrentChapterFragmentInPager2() {
        return (mAdaptor2 != null ? mAdaptor2.getCurrentChapterFragment() : null);
    }

    public void updateCurrentChapter() {
        updateTabs();
        hideBottomNavigationToolbarIfRequired();

        moveToCurrentChapter(false);
    }

    /**
     * A smooth scroll lasts one second. Pane 1 moves first, then pane 2 is made to follow.
     */
    private void moveToCurrentChapter(boolean smoothScroll) {
        if (mPager1 != null) {
            // Specified delay in MS (one second)
            if (smoothScroll) {
                setPageScrollDuration(1000);
            }
            // The flag stays set while both panes are moved, so updatePane1ToMatchPane2Position
            // does not move pane 1 in response to pane 2's move. It is cleared before the audio
            // listener is told of the page change.
            mPageChangeListenerDisabled = true;
            Book book = getBook();
            int pageIndex = getPageIndexForCurrentChapter(book);
            mPager1.setCurrentItem(pageIndex, smoothScroll);
            ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
            if (chFragment != null) {
                chFragment.resumeWebViewer();
            }
            if (mPager2 != null) {
                updatePane2ToMatchPane1Position(smoothScroll);
            }
            mPageChangeListenerDisabled = false;
            mAudioEventListener.onPageChangedByAudio(book);
        }
    }

    /**
     * Pane 2 is checked only when pane 1 shows no popup.
     */
    public boolean isPopupShowing() {
        boolean result = false;
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            result = fragment.isPopupShowing();
        }
        if (!result) {
            fragment = getCurrentChapterFragmentInPager2();
            if (fragment != null) {
                result = fragment.isPopupShowing();
            }
        }
        return result;
    }

    /**
     * Both panes are closed, since either may show a popup.
     */
    public void closePopup() {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.closePopup();
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.closePopup();
        }
    }

    private void changeFontSize(int fontSize) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.changeFontSize(fontSize);
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.changeFontSize(fontSize);
        }
    }

    public void updateFontSizeOnFragments() {
        int fontSize = getConfig().getFontSize();
        changeFontSize(fontSize);
        updateFontSizeOnFragments(mPager1, fontSize);
        updateFontSizeOnFragments(mPager2, fontSize);
    }

    /**
     * The pager keeps the neighbouring pages alive off screen, so they get the new size too.
     * instantiateItem returns the fragment at that position, and only resumed fragments are
     * changed.
     */
    private void updateFontSizeOnFragments(CustomViewPager pager, int fontSize) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            // Also update the font size on the previous and next pages, if any.
            if (pageIndex > 0) {
                changeFontSizeOnFragment(pager, pageIndex - 1, fontSize);
            }
            if (adaptor != null && pageIndex < adaptor.getCount() - 1) {
                changeFontSizeOnFragment(pager, pageIndex + 1, fontSize);
            }
        }
    }

    /**
     * Assumes every item in the adapter is a ChapterFragment.
     */
    private void changeFontSizeOnFragment(CustomViewPager pager, int pos, int fontSize) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pos);
            if (fragment.isResumed()) {
                fragment.changeFontSize(fontSize);
            }
        }
    }

    private void changeLineHeight(int lineHeight) {
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.changeLineHeight(lineHeight);
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.changeLineHeight(lineHeight);
        }
    }

    public void updateLineHeightOnFragments() {
        int lineHeight = getConfig().getLineHeight();
        changeLineHeight(lineHeight);
        updateLineHeightOnFragments(mPager1, lineHeight);
        updateLineHeightOnFragments(mPager2, lineHeight);
    }

    /**
     * Neighbouring pages are updated like the font size, and only when their fragments are
     * resumed.
     */
    private void updateLineHeightOnFragments(CustomViewPager pager, int lineHeight) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            // Also update the line height on the previous and next pages, if any.
            if (pageIndex > 0) {
                changeLineHeightOnFragment(pager, pageIndex - 1, lineHeight);
            }
            if (adaptor != null && pageIndex < adaptor.getCount() - 1) {
                changeLineHeightOnFragment(pager, pageIndex + 1, lineHeight);
            }
        }
    }

    private void changeLineHeightOnFragment(CustomViewPager pager, int pos, int lineHeight) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pos);
            if (fragment.isResumed()) {
                fragment.changeLineHeight(lineHeight);
            }
        }
    }

    @Override
    public void updateColorTheme() {
        // A viewer background color that cannot be parsed falls back to white.
        int backColor = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
        mLayout.setBackgroundColor(getInsetBackgroundColor());
        mPager1.setBackgroundColor(backColor);
        if (mPager2 != null) {
            mPager2.setBackgroundColor(backColor);
        }
        updateAudioColors();
        updatePaneSeparatorColors();
        updateSelectedTextToolbarColors();
        updateToolbarShadowColors();
        updateBookTabColors();
        updateBottomNavigationToolbarColors();
        ChapterFragment fragment = getCurrentChapterFragmentInPager1();
        if (fragment != null) {
            fragment.updateColorTheme();
        }
        fragment = getCurrentChapterFragmentInPager2();
        if (fragment != null) {
            fragment.updateColorTheme();
        }
        // The current audio timing highlight is drawn again so it shows in the new theme.
        if (mCurrentTiming != null) {
            highlightElement(mCurrentTiming, 0);
        }
        updateColorsForPrevAndNextChapters(mPager1);
        updateColorsForPrevAndNextChapters(mPager2);
        loadBorderImages();
    }

    /**
     * Only resumed neighbour fragments are recolored.
     */
    private void updateColorsForPrevAndNextChapters(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            if (adaptor != null) {
                int pageIndex = pager.getCurrentItem();
                // The next and previous pages may already have fragments that are not
                // displayed yet, so update their colors too.
                if (pageIndex < adaptor.getCount() - 1) {
                    ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex + 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
                if (pageIndex > 0) {
                    ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex - 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
            }
        }
    }

    /**
     * Nothing is done until the library is loaded.
     */
    public void refreshPages() {
        if (isLibraryLoaded()) {
            // Clear the cached HTML so the pages are rebuilt
            getLibrary().flushCachedHtml();
            refreshPages(mPager1);
            refreshPages(mPager2);
        }
    }

    private void refreshPages(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            if (adaptor != null) {
                int pageIndex = pager.getCurrentItem();
                // Refresh the current page and the previous and next pages, if any.
                refreshPage(pager, pageIndex);
                if (pageIndex > 0) {
                    refreshPage(pager, pageIndex - 1);
                }
                if (pageIndex < adaptor.getCount() - 1) {
                    refreshPage(pager, pageIndex + 1);
                }
            }
        }
    }

    /**
     * Unlike the font, line height and color updates, this refreshes the fragment whether or not
     * it is resumed.
     */
    private void refreshPage(CustomViewPager pager, int pageIndex) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment) adaptor.instantiateItem(pager, pageIndex);
            fragment.refreshPage();
        }
    }
}
