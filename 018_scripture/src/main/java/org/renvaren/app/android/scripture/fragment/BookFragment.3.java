/*
 * Hosts one or two paged chapter viewers, pane 1 and an optional pane 2, keeps them on the same
 * chapter, and pushes display settings to the chapter fragments they show. Pager 1 leads: its
 * listener reports page selections to the host activity, and when scrolling settles, pane 2 is
 * moved to the matching chapter. Pane 2's listener does the reverse mapping through book id and
 * chapter number. Page indexes come from the chapter list, an optional introduction page, a
 * per-book offset when swiping between books, and mirroring for right-to-left collections.
 * mPageChangeListenerDisabled is raised while the code moves pages itself, so the activity is not
 * called back for moves it requested.
 */
package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.List;
import org.renvaren.app.android.common.audio.AudioState;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.audio.AudioPlayers;
import org.renvaren.app.android.scripture.audio.AudioPlaylistItem;
import org.renvaren.app.android.scripture.audio.OnAudioEventListener;
import org.renvaren.app.lib.common.config.PageTransformType;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapterVerse;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * The code treats mPager2 and mAdaptor2 as possibly null, so each use of pane 2 outside the pane 2
 * helpers is guarded by a null check.
 */
public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Cached page count for pane 1's book. -1 means not counted yet; getPageCountForBook fills it
     * on first use.
     */
    private int mPageCount = -1;

    private BookPagerAdaptor mAdaptor1;
    private BookPagerAdaptor mAdaptor2;

    /**
     * Reflected handle to ViewPager's private scroller field. mFsScroller is the replacement
     * scroller that initPager installs so the page scroll duration can be set. Both are
     * overwritten on each initPager call.
     */
    private Field mScroller;
    private FixedSpeedScroller mFsScroller;

    /**
     * When not null, updateColorTheme highlights this timing again so the highlight picks up the
     * new theme colours.
     */
    private Timing mCurrentTiming = null;

    /**
     * These three listeners are the host activity itself, set in onAttach. They stay null if the
     * context is not an Activity.
     */
    private ViewPager.OnPageChangeListener mPageChangeCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;

    /**
     * Set to true by moveToCurrentChapter for the length of its own page moves. The listeners then
     * skip forwarding onPageSelected to the activity but still record mPageIndex.
     */
    private boolean mPageChangeListenerDisabled = false;
    /**
     * Last page index selected in pager 1. Pager 1's listener and the pane 2 to pane 1 sync write
     * it.
     */
    private int mPageIndex = 0;

    // Handle passed in context. Call back method in activity should be implemented
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each of the three casts is tried in turn, and the first interface the activity lacks
        // throws a ClassCastException naming it. The callbacks are used later without null checks.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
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
    public void onResume() {
        super.onResume();
        // Completion listeners are attached again to every playlist player and to the background
        // player. The media observer restarts only if audio is still playing, which pairs with
        // stopMediaObserver in onStop.
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            for (AudioPlaylistItem pli : players.getPlaylist()) {
                updateAudioPlayerCompletionListener(pli.getPlayer());
            }
            updateBackgroundPlayerCompletionListener(getBackgroundPlayer());
        }
        if (isPlaying()) {
            startMediaObserver();
        }
    }

    private boolean isPlaying() {
        // Only the PLAYING state counts; any other state, including a paused one, gives false.
        AudioState audioState = getAudioPlayerState();
        return audioState == AudioState.PLAYING;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the observer that onResume starts, so it does not run while the fragment is
        // stopped.
        stopMediaObserver();
    }

    private void initPager(CustomViewPager pager, BookPagerAdaptor adaptor, Book book) {
        // Pane identity is decided by reference equality with mPager1. Audio setup and tab updates
        // happen only for pane 1.
        boolean isPane1 = (pager == mPager1);
        // Story books in landscape get a black background. Every other case uses the pane's style
        // colour, falling back to white if it does not parse.
        if (Book.isStoryBook(book) && isScreenLandscape()) {
            pager.setBackgroundColor(Color.BLACK);
        }
        else {
            String styleName = getBackgroundStyleName(pager);
            String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
            int backColor = GraphicsUtils.parseColor(backColorStr, Color.WHITE);
            pager.setBackgroundColor(backColor);
        }
        // A new transformer is made on each call. mPageTransformer ends up as the one given to the
        // last pager set up, and updatePageTransformer changes only that one.
        mPageTransformer = getPageChangeTransformer();
        pager.setPageTransformer(false, mPageTransformer);
        if (isPane1) {
            boolean hasAudio = (book != null && book.hasAudio());
            // Audio is switched on automatically only for a book that has audio and is a story
            // book or audio-only, and only if audio is not already on.
            if (hasAudio && !isAudioOn() && (book.isStoryBook() || book.isAudioOnly())) {
                turnAudioOn();
            }
            initAudioControls();
        }
        // The adapter must be in place before setCurrentItem, or the pager has no pages to move
        // to.
        pager.setAdapter(adaptor);
        int pageIndex = getPageIndexForCurrentChapter(book);
        // getPageIndexForCurrentChapter returns -1 only for a null book. The pane's text is then
        // hidden and swiping turned off instead of moving the pager.
        if (pageIndex >= 0) {
            updatePagerSwipeableSetting(pager, book);
            pager.setCurrentItem(pageIndex, false);
        }
        else if (isPane1) {
            hideTextInPane1();
        }
        else if (pager == mPager2) {
            hideTextInPane2();
        }
        if (isPane1) {
            updateTabs();
        }
        // Replace the pager's scroller by reflection so that the page scroll duration can be set
        try {
            // Uses ViewPager's private field named "mScroller". If the field is missing or cannot
            // be set, the exception is caught and the pager keeps its default scroller.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator interpolator = new DecelerateInterpolator();
            mFsScroller = new FixedSpeedScroller(pager.getContext(), interpolator);
            // The duration is reset on the new scroller before it is installed, so the first
            // scroll already uses it.
            resetPageScrollDuration();
            mScroller.set(pager, mFsScroller);
        }
        catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    private void updatePagerSwipeableSetting(CustomViewPager pager, Book book) {
        // Swiping is off for a null book, a book shown through the Bloom player, and a quiz book.
        boolean isSwipeable = (book != null && !book.isUsingBloomPlayer() && !book.isQuizBook());
        pager.setSwipeable(isSwipeable);
    }

    private String getBackgroundStyleName(CustomViewPager pager) {
        String styleName;
        // In two-pane layout each pane takes its own style, "ui.pane1" or "ui.pane2". Any other
        // layout uses "ui.background" for both.
        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            styleName = (pager == mPager1) ? "ui.pane1" : "ui.pane2";
        }
        else {
            styleName = "ui.background";
        }
        return styleName;
    }

    private LayoutMode getLayoutMode() {
        return getConfig().getLayoutMode();
    }

    private void pauseVideos() {
        ChapterFragment chFragment = getCurrentChapterFragmentInPager1();
        if (chFragment != null) {
            chFragment.pauseVideos();
        }
        chFragment = getCurrentChapterFragmentInPager2();
        if (chFragment != null) {
            chFragment.pauseVideos();
        }
    }

    /**
     * Looks up pane 1's current chapter number in the same book of pane 2's collection. If the
     * book or chapter is missing there, or the chapter is empty while "hide-empty-chapters" is on,
     * pane 2 is hidden and made unswipeable.
     */
    private void updatePane2ToMatchPane1Position(boolean smoothScroll) {
        Book book2 = getBookForPane2();
        Chapter chapter = getCurrentChapterOrIntroduction();
        int pageIndex = -1;
        if (chapter != null) {
            pageIndex = getPageIndexForChapterNumber(book2, chapter.getChapterNumber());
        }
        if (pageIndex >= 0) {
            // Swiping and text visibility are restored before the move, because an earlier
            // mismatch may have hidden pane 2.
            mPager2.setSwipeable(true);
            mAdaptor2.setTextHidden(false);
            mPager2.setCurrentItem(pageIndex, smoothScroll);
            ChapterFragment chFragment = mAdaptor2.getCurrentChapterFragment();
            if (chFragment != null) {
                // The web viewer is resumed, and the text is shown again if this fragment still
                // had it hidden.
                chFragment.resumeWebViewer();
                if (chFragment.isTextHidden()) {
                    chFragment.showTextInViewer();
                }
            }
        }
        else {
            hideTextInPane2();
        }
    }

    private void updatePane1ToMatchPane2Position() {
        // Maps pager 2's current page back to pane 1. A result of -1 hides pane 1's text instead.
        int pageIndex2 = mPager2.getCurrentItem();
        int pageIndex1 = getCorrespondingPageInPager1(pageIndex2);
        if (pageIndex1 >= 0) {
            mPager1.setSwipeable(true);
            mAdaptor1.setTextHidden(false);
            // While moveToCurrentChapter is running, only mPageIndex is recorded; pager 1 is not
            // moved and the activity is not called.
            if (!mPageChangeListenerDisabled) {
                mPager1.setCurrentItem(pageIndex1, false);
                ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
                if (chFragment != null) {
                    chFragment.resumeWebViewer();
                    if (chFragment.isTextHidden()) {
                        chFragment.showTextInViewer();
                    }
                }
                // Reports the page to the activity as if the user had selected it in pager 1.
                mPageChangeCallback.onPageSelected(pageIndex1);
            }
            mPageIndex = pageIndex1;
        }
        else {
            hideTextInPane1();
        }
    }

    private void hideTextInPane1() {
        mAdaptor1.setTextHidden(true);
        mPager1.setSwipeable(false);
    }

    private void hideTextInPane2() {
        mAdaptor2.setTextHidden(true);
        mPager2.setSwipeable(false);
    }

    /**
     * Resolves pager 2's page to a book and chapter in pane 2's collection, then finds the book
     * with the same id in pane 1's collection. The book is loaded there if needed. Chapter number
     * 0, or no chapter, maps to the introduction. Returns -1 if no book is found, pane 1 lacks
     * that book, or the chapter does not exist.
     */
    private int getCorrespondingPageInPager1(int pageIndex2) {
        int pageIndex1 = -1;
        BookCollection bc1 = getBookCollectionForPane1();
        BookCollection bc2 = getBookCollectionForPane2();

        BookChapterVerse bcv = getDataManager().getBookAndChapterFromPageIndex(bc2, pageIndex2);
        if (bcv.hasBook()) {
            String bookId = bcv.getBook().getBookId();
            Book book1 = bc1.getBook(bookId);
            if (book1 != null) {
                getDataManager().loadBookIfNotAlready(bc1, book1);
                int chapterNum = bcv.hasChapter() ? bcv.getChapter().getChapterNumber() : 0;
                Chapter chapter = chapterNum > 0 ? book1.getChapter(chapterNum) : book1.getIntroduction();
                if (chapter != null) {
                    pageIndex1 = getPageIndexForChapter(book1, chapter);
                }
            }
        }
        return pageIndex1;
    }

    /**
     * SLIDE is the default. Landscape story books use FADE while audio plays and SLIDE_OVER
     * otherwise. Nothing happens before initPager has made a transformer.
     */
    private void updatePageTransformer(AudioState audioState) {
        if (mPageTransformer != null) {
            PageTransformType transformType = PageTransformType.SLIDE;
            if (isScreenLandscape() && Book.isStoryBook(getBook())) {
                if (audioState == AudioState.PLAYING) {
                    transformType = PageTransformType.FADE;
                }
                else {
                    transformType = PageTransformType.SLIDE_OVER;
                }
            }
            mPageTransformer.setTransformerType(transformType);
        }
    }

    private CustomPageTransformer mPageTransformer;
    private CustomPageTransformer getPageChangeTransformer() {
        return new CustomPageTransformer(PageTransformType.SLIDE);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    private void addPageChangeListenerForPager1() {
        // Pager 1 listener. When a scroll settles, pane 2 jumps to the match without animation.
        // Any scroll movement unhides pane 1's text.
        mPager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (mPager2 != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    updatePane2ToMatchPane1Position(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mAdaptor1.setTextHidden(false);
            }

            @Override
            public void onPageSelected(int position) {
                pauseVideos();
                Log.d("BookFragment", "onPageSelected " + position);
                // The current book is read before and after the activity callback. If the callback
                // changed it, for example when swiping into another book, the tabs are rebuilt.
                Book prevBook = getLibrary().getCurrentBook();
                if (!mPageChangeListenerDisabled) {
                    mPageChangeCallback.onPageSelected(position);
                }
                mPageIndex = position;

                // Update the tabs if the page change has moved to another book
                Book currentBook = getLibrary().getCurrentBook();
                if (prevBook != currentBook) {
                    updateTabs();
                }
            }
        });
    }

    private void addPageChangeListenerForPager2() {
        // Pager 2 listener. A settled scroll syncs pane 1, but selecting a page in pager 2 only
        // pauses videos and is not reported to the activity.
        mPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (mPager1 != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    updatePane1ToMatchPane2Position();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mAdaptor2.setTextHidden(false);
            }

            @Override
            public void onPageSelected(int position) {
                pauseVideos();
            }
        });
    }

    private Book mBook;

    /**
     * When swiping between books, the library's current book is returned on every call. Otherwise
     * the first value is cached in mBook and kept.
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
     * Returned by getBookId when not swiping between books.
     */
    private String mBookId;
    private CustomViewPager mPager1;
    private CustomViewPager mPager2;

    /**
     * Pane 2's book is the book with pane 1's book id in pane 2's collection. It is null if either
     * the book or that collection is missing.
     */
    private Book getBookForPane2() {
        Book book2 = null;
        Book book1 = getBook();
        if (book1 != null) {
            BookCollection bc = getBookCollectionForPane2();
            book2 = (bc != null) ? bc.getBook(book1.getBookId()) : null;
        }
        return book2;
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
            Chapter chapter = book.getChapter(chapterNumber);
            // With the "hide-empty-chapters" feature on, an empty chapter counts as having no
            // page, so the method returns -1.
            if (chapter != null && chapter.isEmpty() && hasFeature("hide-empty-chapters")) {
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

    /**
     * Intro or null chapter starts at 0. Otherwise the base is the chapter's own index when the
     * displayed list has every chapter, or its position in a filtered list; an introduction adds
     * 1. Example: intro plus chapters, third chapter (index 2) gives 3. In a right-to-left book
     * with 6 pages this mirrors to 6 - 3 - 1 = 2.
     */
    private int getPageIndexForChapter(Book book, Chapter chapter) {
        int pageIndex = 0;
        if (chapter != null && !chapter.isIntroduction()) {
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null) {
                if (chapters.size() == book.getChapters().size()) {
                    pageIndex = chapter.getIndex();
                }
                else {
                    pageIndex = chapters.indexOf(chapter);
                }
            }
            if (book.hasIntroduction()) {
                pageIndex++;
            }
        }
        BookCollection bc = getLibrary().getBookCollectionFromBook(book);
        // When swiping between books, indexes span the whole collection. The book's starting page
        // is added first, and mirroring uses the collection's page count rather than the book's.
        if (isSwipeBetweenBooks()) {
            pageIndex += bc.getPageIndexForBook(book);
            if (bc.isTextDirectionRTL()) {
                pageIndex = bc.getPageCount() - pageIndex - 1;
            }
        }
        else {
            if (bc.isTextDirectionRTL()) {
                pageIndex = getPageCountForBook(book) - pageIndex - 1;
            }
        }
        return pageIndex;
    }

    private int getPageCountForBook(Book book) {
        // Books other than pane 1's book are counted on each call. For pane 1's book the count is
        // worked out on the first call and kept in mPageCount.
        if (book != getBook()) {
            int pageCount = getChapterCountForBook(book);
            return book.hasIntroduction() ? pageCount + 1 : pageCount;
        }
        if (mPageCount < 0) {
            mPageCount = getChapterCountForBook(book);
            if (book.hasIntroduction()) {
                mPageCount++;
            }
        }
        return mPageCount;
    }

    public String getBookId() {
        // When swiping between books, the id follows the library's current book. Otherwise the
        // stored mBookId is returned.
        return isSwipeBetweenBooks() ? getCurrentBook().getBookId() : mBookId;
    }

    public BookCollection getBookCollectionInPager1() {
        return mAdaptor1.getBookCollection();
    }

    private ChapterFragment getCurrentChapterFragmentInPager(int paneIndex) {
        // Any paneIndex above 0 selects pane 2; 0 or a negative value selects pane 1.
        return (paneIndex > 0) ? getCurrentChapterFragmentInPager2() : getCurrentChapterFragmentInPager1();
    }

    private ChapterFragment getCurrentChapterFragmentInPager1() {
        return (mAdaptor1 != null) ? mAdaptor1.getCurrentChapterFragment() : null;
    }

    private ChapterFragment getCurrentChapterFragmentInPager2() {
        return (mAdaptor2 != null) ? mAdaptor2.getCurrentChapterFragment() : null;
    }

    public void updateCurrentChapter() {
        // Tabs are updated before the move, and the move is not animated.
        updateTabs();
        moveToCurrentChapter(false);
    }

    private void moveToCurrentChapter(boolean smoothScroll) {
        if (mPager1 != null) {
            if (smoothScroll) {
                // Only animated moves change the scroll duration, passing 1000. Instant moves
                // leave the scroller as it is.
                setPageScrollDuration(1000);
            }
            // Suppresses the activity callback from both pagers' listeners during these
            // programmatic moves. It is cleared before onPageChangedByAudio so later user swipes
            // report normally.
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

    public boolean isPopupShowing() {
        // Pane 2 is checked only when pane 1 reports no popup.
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
     * Both panes are closed independently, so a popup in either one is dismissed.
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

    /**
     * Applies the size to the visible fragments first, then to the neighbouring pages each pager
     * keeps alive, so swiping does not reveal the old size.
     */
    public void updateFontSizeOnFragments() {
        int fontSize = getConfig().getFontSize();
        changeFontSize(fontSize);
        updateFontSizeOnFragments(mPager1, fontSize);
        updateFontSizeOnFragments(mPager2, fontSize);
    }

    /**
     * Only the pages directly before and after the current one are touched. On page 0 only page 1
     * is updated; on the last page only the page before it is updated.
     */
    private void updateFontSizeOnFragments(CustomViewPager pager, int fontSize) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            if (pageIndex > 0) {
                changeFontSizeOnFragment(pager, pageIndex - 1, fontSize);
            }
            if (adaptor != null && pageIndex < adaptor.getCount() - 1) {
                changeFontSizeOnFragment(pager, pageIndex + 1, fontSize);
            }
        }
    }

    private void changeFontSizeOnFragment(CustomViewPager pager, int pos, int fontSize) {
        BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
        if (adaptor != null) {
            ChapterFragment fragment = (ChapterFragment)adaptor.instantiateItem(pager, pos);
            // Fragments that are not resumed are skipped.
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

    /**
     * Follows the same order as updateFontSizeOnFragments: visible fragments first, then the
     * neighbouring pages in each pager.
     */
    public void updateLineHeightOnFragments() {
        int lineHeight = getConfig().getLineHeight();
        changeLineHeight(lineHeight);
        updateLineHeightOnFragments(mPager1, lineHeight);
        updateLineHeightOnFragments(mPager2, lineHeight);
    }

    /**
     * Updates only the neighbours at pageIndex - 1 and pageIndex + 1 that fall inside the
     * adapter's range.
     */
    private void updateLineHeightOnFragments(CustomViewPager pager, int lineHeight) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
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
            ChapterFragment fragment = (ChapterFragment)adaptor.instantiateItem(pager, pos);
            // Fragments that are not resumed are skipped.
            if (fragment.isResumed()) {
                fragment.changeLineHeight(lineHeight);
            }
        }
    }

    public void updateColorTheme() {
        // Both pagers take the viewer background colour, with white as the fallback. This is a
        // different source from the style-based colour that initPager uses.
        int backColor = GraphicsUtils.parseColor(getConfig().getViewerBackgroundColor(), Color.WHITE);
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
        // Highlights the current timing again with 0 as the second argument, so the active
        // highlight is redrawn in the new theme.
        if (mCurrentTiming != null) {
            highlightElement(mCurrentTiming, 0);
        }
        updateColorsForPrevAndNextChapters(mPager1);
        updateColorsForPrevAndNextChapters(mPager2);
        loadBorderImages();
    }

    /**
     * Recolours the next page, then the previous one, if each exists and is resumed, so
     * neighbouring pages match the new theme when swiped into view.
     */
    private void updateColorsForPrevAndNextChapters(CustomViewPager pager) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor)pager.getAdapter();
            if (adaptor != null) {
                int pageIndex = pager.getCurrentItem();
                if (pageIndex < adaptor.getCount() - 1) {
                    ChapterFragment fragment = (ChapterFragment)adaptor.instantiateItem(pager, pageIndex + 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
                if (pageIndex > 0) {
                    ChapterFragment fragment = (ChapterFragment)adaptor.instantiateItem(pager, pageIndex - 1);
                    if (fragment.isResumed()) {
                        fragment.updateColorTheme();
                    }
                }
            }
        }
    }
}
