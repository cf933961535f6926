package org.renvaren.app.android.scripture.fragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.List;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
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
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener,
        AudioManager.OnAudioFocusChangeListener {
    private String mBookId;
    private Book mBook;

    private int mPageCount = -1;
    private CustomViewPager mPager1;
    private CustomViewPager mPager2;

    private BookPagerAdaptor mAdaptor2;
    private BookPagerAdaptor mAdaptor1;
    private boolean mPane2UserSwipeInProgress = false;

    private Field mScroller;
    private FixedSpeedScroller mFsScroller;
    private ViewPager.OnPageChangeListener mPageChangeCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private ChapterFragment.OnSelectedTextListener mSelectedTextListener = null;
    private boolean mPageChangeListenerDisabled = false;
    private int mPageIndex = 0;
    private CustomPageTransformer mPageTransformer;

    private int mLastPrimaryContentSize;

    private boolean mIsCreatingView = false;


    /*----------------------------------------------------------------------------------------------
     Creating and Initializing
    ----------------------------------------------------------------------------------------------*/

    private void maximizeContentPane(View toMaximize, View toUnMaximize) {
        // Remembers pane1's size before collapsing so it can be restored later. Panes are stacked
        // by height in portrait and by width in landscape, so only that dimension is reduced, to 1
        // pixel, with weight 0.
        mLastPrimaryContentSize = getPane1ContentSize();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toUnMaximize.getLayoutParams();
        LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams) toMaximize.getLayoutParams();
        params.weight = 0f;
        secondaryParams.weight = 1f;
        if (isScreenPortrait()) {
            params.height = 1;
        } else {
            params.width = 1;
        }
        toUnMaximize.setLayoutParams(params);
        toMaximize.setLayoutParams(secondaryParams);
        updatePaneSeparatorHandlePosition();
    }

    /**
     * Only the weight is restored; any height or width set while minimized is left as is.
     */
    private void unMinimizePane2Content() {
        LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams) mPager2.getLayoutParams();
        secondaryParams.weight = 1f;
        mPager2.setLayoutParams(secondaryParams);
        updatePaneSeparatorHandlePosition();
    }

    private BookPagerAdaptor initAdaptor(BookCollection bc, int chapterCount, int paneIndex) {
        return new BookPagerAdaptor(getReaderApplication(),
                getChildFragmentManager(), getLibrary(), bc, chapterCount, paneIndex);
    }

    /**
     * This is a support method to create a view pager and it is used to create pagers for pane1 and pane2.
     */
    private CustomViewPager createAndAddPager(LinearLayout container, float weight) {
        CustomViewPager pager = new CustomViewPager(getActivity());
        // Note: setId() is assigning an ID based on the child count of the container. This is
        // bad if a view is first removed resulting in a lower count, and then adding it back,
        // we could end up with duplicate view pager IDs.
        pager.setId(453543 + container.getChildCount());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                weight);
        pager.setLayoutParams(layoutParams);
        pager.setPadding(0, 0, 0, 0);
        pager.setSwipeable(!getLibrary().isEditing());
        container.addView(pager);

        return pager;
    }

    /**
     * This is a support method to initialize a view pager. It sets the adapter and sets the
     * current page (chapter) index.
     */
    private void initPager(CustomViewPager pager, BookPagerAdaptor adaptor, Book book) {
        // Compared by identity, so mPager1 must already hold this pager before initPager is called
        // for pane1.
        boolean isPane1 = (pager == mPager1);
        // Story books in landscape get a black background. Everything else uses the style's
        // background color, falling back to white when it can't be parsed.
        if (!Book.isStoryBook(book) || !isScreenLandscape()) {
            String styleName = getBackgroundStyleName(pager);
            String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
            int backColor = GraphicsUtils.parseColor(backColorStr, Color.WHITE);
            pager.setBackgroundColor(backColor);
        } else {
            pager.setBackgroundColor(Color.BLACK);
        }

        mPageTransformer = getPageChangeTransformer();
        pager.setPageTransformer(false, mPageTransformer);
        if (isPane1) {
            // Audio is switched on automatically only for pane1, and only for story or audio-only
            // books that have audio.
            boolean hasAudio = book != null && book.hasAudio();
            if (hasAudio && !isAudioOn() && (book.isStoryBook() || book.isAudioOnly())) {
                turnAudioOn();
            }
            initAudioControls();
        }
        pager.setAdapter(adaptor);

        int pageIndex = getPageIndexForCurrentChapter(book);
        // With no page for the current chapter, the pane's text is hidden and swiping is turned
        // off instead of moving the pager.
        if (pageIndex >= 0) {
            updatePagerSwipeableSetting(pager, book);
            pager.setCurrentItem(pageIndex, false);
        } else {
            if (isPane1) {
                hideTextInPane1();
            } else if (pager == mPager2) {
                hideTextInPane2();
            }
        }

        if (isPane1) {
            updateTabs();
        }

        // Replaces ViewPager's private scroller so page changes can use a set duration. If the
        // field can't be found or set, the exception is swallowed and the pager keeps its default
        // scroller. mScroller and mFsScroller are overwritten on every call, so they refer to the
        // pager initialized last.
        try {
            // add a fixed-speed "mScroller" to the viewpager
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator interpolator = new DecelerateInterpolator();
            mFsScroller = new FixedSpeedScroller(pager.getContext(), interpolator);
            // Sets the duration on the new scroller before it is installed in the pager.
            resetPageScrollDuration();
            mScroller.set(pager, mFsScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    private void updatePagerSwipeableSetting(CustomViewPager pager, Book book) {
        // A null book, or one shown by the Bloom player, a quiz or an HTML5 module, is not
        // swipeable.
        boolean isSwipeable = book != null && !book.isUsingBloomPlayer() && !book.isQuizBook() &&
                !book.isHtml5Module();
        pager.setSwipeable(isSwipeable);
    }

    @NonNull
    private String getBackgroundStyleName(CustomViewPager pager) {
        String styleName;
        // Each pane has its own style only in two-pane layout; otherwise both use the general
        // background style.
        if (getLayoutMode() == LayoutMode.TWO_PANE) {
            styleName = (pager == mPager1) ? "ui.pane1" : "ui.pane2";
        } else {
            styleName = "ui.background";
        }
        return styleName;
    }

    private LayoutMode getLayoutMode() {
        return getConfig().getLayoutMode();
    }

    /*----------------------------------------------------------------------------------------------
     Pager Callbacks
    ----------------------------------------------------------------------------------------------*/
    /**
     * This method is responsible for adding a page change listener to pane1 (pager1). This listener
     * is responsible for changing the pager in pane2 to match the chapter selected in pane1.
     */
    private void addPageChangeListenerForPager1() {
        mPager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // Events go in this order:
                // onPageScrollStateChanged, SCROLL_STATE_IDLE
                if (mPager2 != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    updatePane2ToMatchPane1Position(false);
                }
            }

            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                // Events go in this order:
                // onPageScrolled regularly from 0.-0.9999
                // onPageSelected after it hits the new item
                // onPageScrolled one last time with a 0. offset
                mAdaptor1.setTextHidden(false);
            }

            @Override
            public void onPageSelected(int position) {
                pauseVideos();
                // Read before the activity is notified, so a book change made while handling the
                // page change can be detected below.
                Book prevBook = getLibrary().getCurrentBook();
                if (!mPageChangeListenerDisabled) {
                    // This notifies the activity of the page change and usually saves the new
                    // state when changing pages.
                    mPageChangeCallback.onPageSelected(position);
                }

                // Even though we have disabled page change notifications during some programmatic page
                // changes, we still need to keep track of the current page index.
                mPageIndex = position;
                updateBorderIfChanged();
                Book currentBook = getLibrary().getCurrentBook();
                if (prevBook != currentBook) {
                    // Keeps the previous id when there is no current book.
                    mBookId = (currentBook != null) ? currentBook.getBookId() : mBookId;
                    updateTabs();
                }

                if (mPager2 != null) {
                    // If page change notifications are disabled, it probably means we are programmatically
                    // changing the page. In this case, we will manually update pane2 to match pane1.
                    if (!mPageChangeListenerDisabled) {
                        // When notifications are disabled, moveToCurrentChapter updates pane2
                        // itself after moving pane1.
                        updatePane2ToMatchPane1Position(false);
                    }
                }
            }
        });
    }

    private void updateBorderIfChanged() {
        if (isBorderCreated() != hasBorder()) {
            // The flag stays set only while the pane views are rebuilt for the border change.
            mIsCreatingView = true;
            Book currentBook = getLibrary().getCurrentBook();
            buildPaneViews(currentBook);
            mIsCreatingView = false;
        }
    }

    /**
     * This method is responsible for adding a page change listener to pane2 (pager2). This listener
     * is responsible for tracking if the user initiates a page change (swipe) in pane2. In this
     * case, we do not need to do anything except to remember that the user is initiating the page
     * change. Then, after scrolling stops, we will update pane1 to match the page index of pane2.
     */
    private void addPageChangeListenerForPager2() {
        mPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                // Events go in this order:
                // onPageScrollStateChanged, SCROLL_STATE_DRAGGING
                // ... then either:
                // onPageSelected, onPageScrollStateChanged, SCROLL_STATE_SETTLING
                // ... then at end:
                // onPageScrollStateChanged, SCROLL_STATE_IDLE
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // User is actively scrolling pane2, probably with intent and desire for pane1 to
                    // scroll correspondingly. Remember this when the scrolling stops.
                    mPane2UserSwipeInProgress = true;
                } else if (mPager1 != null && state == ViewPager.SCROLL_STATE_IDLE && mPane2UserSwipeInProgress) {
                    // After the page (chapter) has settled from scrolling, we will update the pager1
                    // chapter to match pager2's chapter, assuming the user was the agent scrolling
                    // pager2.
                    updatePane1ToMatchPane2Position();
                    mPane2UserSwipeInProgress = false;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // We will reset the flag if the state changes to idle but the user is not the
                    // agent initiating scrolling. i.e. pane1 is causing pane2 to scroll to a new
                    // index (chapter).
                    mPane2UserSwipeInProgress = false;
                }
            }

            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                // Events go in this order:
                // onPageScrolled regularly from 0.-0.9999
                // onPageSelected after it hits the new item
                // onPageScrolled one last time with a 0. offset
                mAdaptor2.setTextHidden(false);
            }

            @Override
            public void onPageSelected(int position) {
                pauseVideos();
            }
        });
    }

    private void pauseVideos() {
        ChapterFragment chFragment = getCurrentChapterFragmentInPager1();
        if (chFragment != null) {
            chFragment.pauseVideos();
        }
        chFragment =  getCurrentChapterFragmentInPager2();
        if (chFragment != null) {
            chFragment.pauseVideos();
        }
    }

    /**
     * Finds the same book in pane2's collection and the matching chapter there. With no match,
     * pane2's text is hidden and swiping is turned off. A later match turns both back on.
     */
    private void updatePane2ToMatchPane1Position(boolean smoothScroll) {
        // Calculate the page in pane2 that best corresponds to the currently selected page in pane1.
        Book pane2Book = getBookForPane2();
        Chapter chapter = getCurrentChapterOrIntroduction();
        int pageIndex = -1;
        if (pane2Book != null && chapter != null) {
            Chapter correspChapter = getCorrespondingChapter(pane2Book, chapter);
            if (correspChapter != null) {
                pageIndex = getPageIndexForChapter(pane2Book, correspChapter);
            }
        }

        if (pageIndex >= 0) {

            mPager2.setSwipeable(true);
            mAdaptor2.setTextHidden(false);

            mPager2.setCurrentItem(pageIndex, smoothScroll);

            // Read after setCurrentItem, so this is the fragment of the newly selected page.
            ChapterFragment chFragment = mAdaptor2.getCurrentChapterFragment();
            if (chFragment != null) {
                chFragment.resumeWebViewer();
                if (chFragment.isTextHidden()) {
                    chFragment.showTextInViewer();
                }
            }
        } else {
            hideTextInPane2();
        }
    }

    private void updatePane1ToMatchPane2Position() {
        int pane2PageIndex = mPager2.getCurrentItem();

        // Calculate the page in pane1 that best corresponds to the currently selected page in pane2.
        int pane1PageIndex = getCorrespondingPageInPager1(pane2PageIndex);

        // While notifications are disabled, pager1 is not moved, but mPageIndex still records the
        // matching page.
        if (pane1PageIndex >= 0) {
            mPager1.setSwipeable(true);
            mAdaptor1.setTextHidden(false);
            if (!mPageChangeListenerDisabled) {
                mPager1.setCurrentItem(pane1PageIndex, false);
                ChapterFragment chFragment = mAdaptor1.getCurrentChapterFragment();
                if (chFragment != null) {
                    chFragment.resumeWebViewer();
                    if (chFragment.isTextHidden()) {
                        chFragment.showTextInViewer();
                    }
                }
                mPageChangeCallback.onPageSelected(pane1PageIndex);
            }
            mPageIndex = pane1PageIndex;
        } else {
            hideTextInPane1();
        }
    }

    private void hideTextInPane1() {
        // There is no page in pager1 to show, so we just show the background.
        mAdaptor1.setTextHidden(true);
        mPager1.setSwipeable(false);
    }
    private void hideTextInPane2() {
        mAdaptor2.setTextHidden(true);
        mPager2.setSwipeable(false);
    }

    private int getCurrentPagerItem(CustomViewPager pager) {
        return (pager != null) ? pager.getCurrentItem() : -1;
    }
    private String getBookLabelForLog(Book book) {
        return (book != null) ? book.getBookId() : "null";
    }
    private String getBookChapterForPaneLog(Book book, Chapter chapter) {
        String chapterLabel = (chapter != null) ? chapter.getChapterNumberAsString() : "intro/null";
        return getBookLabelForLog(book) + "." + chapterLabel;
    }

    private String getCurrentChapterFragmentLabel(ChapterFragment fragment) {
        return (fragment != null) ? fragment.getBcBookChapterForLog() : "null";
    }

    /**
     * Chapter numbers past the book's last chapter map to the last chapter. A number of 0 or less,
     * or a missing number within range, gives null.
     */
    private Chapter getCorrespondingChapter(Book book, int chapterNumber) {
        Chapter result = null;
        if (book != null) {
            result = book.getChapter(chapterNumber);
            // If there is no corresponding chapter, we just go to the last chapter.
            // This can happen, for example, if Gen is 50 chapters in pane 1 but Gen is only 30
            // chapters in pane 2. In this case, when they select chapter 31 in pane 1, it makes
            // sense to show chapter 30 of Gen in pane 2.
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
            // An introduction maps only to an introduction; if the other book has none, the result
            // is null.
            if (chapter.isIntroduction()) {
                if (book.hasIntroduction()) {
                    result = book.getIntroduction();
                }
            } else {
                result = getCorrespondingChapter(book, chapter.getChapterNumber());
            }
        }
        return result;
    }

    /**
     * Returns -1 when pane2's page has no book, or that book isn't in pane1's collection, or no
     * chapter matches. A chapter number of 0 stands for the introduction.
     */
    private int getCorrespondingPageInPager1(int pane2PageIndex) {
        int pane1PageIndex = -1;

        BookCollection pane1Collection = getBookCollectionForPane1();
        BookCollection pane2Collection = getBookCollectionForPane2();

        // The book and chapter number selected in pane2 (pager2) should be mirrored in pane1
        // (pager1) if possible. First, we will see if we can find the corresponding book and
        // chapter in pane1.
        BookChapterVerse bcv = getDataManager().getBookAndChapterFromPageIndex(pane2Collection, pane2PageIndex);
        Log.d("AB-BookFragment", "Current reference of page " + pane2PageIndex + " in Pager 2: " + bcv.toString());
        if (bcv.hasBook()) {
            String bookId = bcv.getBook().getBookId();
            Book pane1Book = pane1Collection.getBook(bookId);

            if (pane1Book != null) {
                // The book is loaded before its chapters are looked up.
                getDataManager().loadBookIfNotAlready(pane1Collection, pane1Book);
                int chapterNum = bcv.hasChapter() ? bcv.getChapter().getChapterNumber() : 0;
                Chapter chapter = (chapterNum > 0) ? getCorrespondingChapter(pane1Book, chapterNum) :
                        pane1Book.getIntroduction();
                if (chapter != null) {
                    pane1PageIndex = getPageIndexForChapter(pane1Book, chapter);
                }
            }
        }
        return pane1PageIndex;
    }

    /**
     * Landscape story books fade while audio plays and slide over otherwise; all other cases
     * slide.
     */
    private void updatePageTransformer(AudioState audioState) {
        if (mPageTransformer != null) {
            PageTransformType transformType = PageTransformType.SLIDE;
            // Landscape mode
            if (isScreenLandscape() && Book.isStoryBook(getBook())) {
                if (audioState == AudioState.PLAYING) {
                    transformType = PageTransformType.FADE;
                } else {
                    transformType = PageTransformType.SLIDE_OVER;
                }
            }
            mPageTransformer.setTransformerType(transformType);
        }
    }

    private CustomPageTransformer getPageChangeTransformer() {
        return new CustomPageTransformer(PageTransformType.SLIDE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*----------------------------------------------------------------------------------------------
     Data
    ----------------------------------------------------------------------------------------------*/
    private Book getBook() {
        // When swiping between books, the pager spans several books, so the current book is read
        // each time. Otherwise the first non-null book is cached in mBook and reused.
        if (isSwipeBetweenBooks()) {
            return getCurrentBook();
        }

        if (mBook == null) {
            mBook = getCurrentBook();
        }
        return mBook;
    }

    /**
     * Pane2's book is found by pane1's book id; null if there is no current book, no pane2
     * collection, or no book with that id.
     */
    private Book getBookForPane2() {
        Book book = null;
        Book currentBook = getBook();
        if (currentBook != null) {
            BookCollection bc = getBookCollectionForPane2();
            book = (bc != null) ? bc.getBook(currentBook.getBookId()) : null;
        }
        return book;
    }

    private BookCollection getBookCollectionForPane1() {
        return getLibrary().getBookCollectionForPane1();
    }
    private BookCollection getBookCollectionForPane2() {
        return getLibrary().getBookCollectionForPane2();
    }

    /**
     * This method is responsible for calculating the page index within a pager for a specific
     * book and chapter number. If the chapter number is beyond the book's last chapter, the
     * last chapter is used.
     *
     * @param book         The book for which we want to find the page index for a specific chapter.
     *                     If this is null, -1 is returned.
     * @param chapterNumber The specific chapter number for which we want to find the page index for
     *                     the specified book.
     * @return The page index for the specified book and chapter, or -1 if there is no such page
     * (for example, an empty chapter that is hidden).
     */
    private int getPageIndexForChapterNumber(Book book, int chapterNumber) {
        int result = -1;
        if (book != null) {
            Chapter chapter = getCorrespondingChapter(book, chapterNumber);
            // With the hide-empty-chapters feature on, an empty chapter has no page and -1 is
            // returned. Books for which isFromUserAddedYouVersion() returns true are exempt.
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

    /**
     * This method is responsible for returning the current page index for a book's current chapter.
     *
     * @param book         The book for which we want to find the page index for the current chapter.
     *                     If this is null, -1 is returned.
     * @return The page index for the current chapter in the specified book.
     */
    private int getPageIndexForCurrentChapter(Book book) {
        // A null book gives -1. The introduction, or no current chapter, gives the book's first
        // page.
        int result = -1;
        if (book != null) {
            Chapter chapter = getCurrentChapterOrIntroduction();
            result = getPageIndexForChapter(book, chapter);
        }
        return result;
    }

    /**
     * Converts a chapter to a pager position. The steps are its place in the chapter list, plus
     * one when the book has an introduction, then the book's offset when swiping between books,
     * then mirrored for right-to-left collections. A null chapter or the introduction starts at 0.
     * For example, the chapter at list index 2 of a book with an introduction gives 3. In a
     * right-to-left book of 11 pages without swipe-between-books, that becomes 11 - 3 - 1 = 7.
     */
    private int getPageIndexForChapter(Book book, Chapter chapter) {
        int pageIndex = 0;
        if (chapter != null && !chapter.isIntroduction()) {
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null) {
                // A shorter list means some chapters are left out of the pager, so the chapter's
                // place in that list is used instead of its own index.
                if (chapters.size() == book.getChapters().size()) {
                    pageIndex = chapter.getIndex();
                } else {
                    pageIndex = chapters.indexOf(chapter);
                }
            }
            if (book.hasIntroduction()) {
                pageIndex++;
            }
        }
        BookCollection bc = getLibrary().getBookCollectionFromBook(book);
        if (isSwipeBetweenBooks()) {
            pageIndex += bc.getPageIndexForBook(book);
            if (bc.isTextDirectionRTL()) {
                // Right-to-left collections have their pages in reverse order.
                pageIndex = bc.getPageCount() - pageIndex - 1;
            }
        } else {
            if (bc.isTextDirectionRTL()) {
                pageIndex = getPageCountForBook(book) - pageIndex - 1;
            }
        }
        return pageIndex;
    }

    /**
     * The count is computed from the first book passed and kept in mPageCount. Later calls return
     * the kept value whatever book is given. For example, 50 chapters plus an introduction gives
     * 51.
     */
    private int getPageCountForBook(Book book) {
        if (mPageCount < 0) {
            mPageCount = getChapterCountForBook(book);
            if (book.hasIntroduction()) {
                mPageCount++;
            }
        }

        return mPageCount;
    }

    /*----------------------------------------------------------------------------------------------
     Life Cycle
    ----------------------------------------------------------------------------------------------*/
    @Override
    public void onAttach(@NonNull Context context) {
        // Fails at attach time if the activity lacks any of the three listener interfaces. A
        // context that isn't an Activity leaves all three null.
        super.onAttach(context);
        // Make sure that container activity implements the callback interfaces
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

        // Reattaches completion listeners to every playlist player and the background player each
        // time the fragment resumes.
        AudioPlayers players = getAudioPlayers();
        if (players != null) {
            for (AudioPlaylistItem pli : players.getPlaylist()) {
                updateAudioPlayerCompletionListener(pli.getPlayer());
            }
            updateBackgroundPlayerCompletionListener(getBackgroundPlayer());
        }
        // The media observer runs only while audio is playing, and onStop always stops it.
        if (isPlaying()) {
            startMediaObserver();
        }
    }

    private boolean isPlaying() {
        AudioState audioState = getAudioPlayerState();
        return audioState == AudioState.PLAYING ;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopMediaObserver();
    }

    /*----------------------------------------------------------------------------------------------
     Public
    ----------------------------------------------------------------------------------------------*/
    public String getBookId() {
        return isSwipeBetweenBooks() ? getCurrentBook().getBookId() : mBookId;
    }

    public BookCollection getBookCollectionInPager1() {
        return mAdaptor1.getBookCollection();
    }

    /*----------------------------------------------------------------------------------------------
     Chapter-level public methods
    ----------------------------------------------------------------------------------------------*/
    private ChapterFragment getCurrentChapterFragmentInPager(int paneIndex) {
        // A pane index above 0 means pane2; 0 or below means pane1.
        return (paneIndex > 0) ? getCurrentChapterFragmentInPager2() : getCurrentChapterFragmentInPager1();
    }

    private ChapterFragment getCurrentChapterFragmentInPager1() {
        return (mAdaptor1 != null) ? mAdaptor1.getCurrentChapterFragment() : null;
    }

    private ChapterFragment getCurrentChapterFragmentInPager2() {
         return (mAdaptor2 != null) ? mAdaptor2.getCurrentChapterFragment() : null;
    }

    public void updateCurrentChapter() {
        updateTabs();
        moveToCurrentChapter(false);
    }

    private void moveToCurrentChapter(boolean smoothScroll) {
        if (mPager1 != null) {
            if (smoothScroll) {
                // A smooth move takes 1000 ms; this method doesn't reset the duration afterwards.
                setPageScrollDuration(1000);
            }

            // Prevent this method call from triggering further page changes!
            mPageChangeListenerDisabled = true;

            Book book = getBook();
            int pageIndex = getPageIndexForCurrentChapter(book);

            // The move is made while listener notifications are disabled, so the activity callback
            // and pane2 sync in pane1's listener are skipped. Pane2 is synced explicitly below,
            // and the flag is cleared before audio is notified.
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
     * Pane2 is checked only when pane1 has no popup showing.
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
        // Besides the current fragments, only the pages on either side of each pager's current
        // page are updated.
        updateFontSizeOnFragments(mPager1, fontSize);
        updateFontSizeOnFragments(mPager2, fontSize);
    }

    private void updateFontSizeOnFragments(CustomViewPager pager, int fontSize) {
        if (pager != null) {
            BookPagerAdaptor adaptor = (BookPagerAdaptor) pager.getAdapter();
            int pageIndex = pager.getCurrentItem();
            // This just changes the font size in the fragment before and after this one. Ideally,
            // we would change the font size on every page but it could get slow if we had many
            // pages.
            if (pageIndex > 0) {
                changeFontSizeOnFragment(pager, pageIndex - 1, fontSize);
            }
            // The next page is updated only when it exists. With 5 pages and index 4, only page 3
            // is changed.
            if (adaptor != null && pageIndex < (adaptor.getCount() - 1)) {
                changeFontSizeOnFragment(pager, pageIndex + 1, fontSize);
            }
        }
    }

}
