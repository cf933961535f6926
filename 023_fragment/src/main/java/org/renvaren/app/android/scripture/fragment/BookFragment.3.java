package org.renvaren.app.android.scripture.fragment;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import org.renvaren.app.android.common.components.CustomPageTransformer;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.FixedSpeedScroller;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment implements
	CustomViewPager.OnSizeChangedListener,
	AudioManager.OnAudioFocusChangeListener
{
	private String mBookId;
	private View mLayout;
	private View mPagerSep;
	// Pagers and adaptors for the two panes
	private CustomViewPager mPager1;
	private CustomViewPager mPager2;
	private BookPagerAdaptor mAdaptor1;
	private BookPagerAdaptor mAdaptor2;
	private boolean mPane2UserSwipeInProgress = false;
	private LinearLayout mPagerContainer;
	private LinearLayout mPagerContainerInsideBorders;
	
	private Field mScroller;
	private FixedSpeedScroller mFsScroller;
	// Notified when a page is selected in mPager1
	private ViewPager.OnPageChangeListener mPageChangeCallback = null;
	private boolean mPageChangeListenerDisabled = false;
	private boolean mChapterEndNavigationAnimationInProgress = false;
	private int mPageIndex = 0;
	private CustomPageTransformer mPageTransformer;
	private int mLastPrimaryContentSize;
	private long mDraggingStarted;
	private float mDragStartX;
	private float mDragStartY;
	private FrameLayout mLayoutFrame;
	private View mPaneSepHandle;
	private View mPaneSepHandleGrip1;
	private View mPaneSepHandleGrip2;
	private float mPointerOffset;
	private boolean mIsCreatingView = false;

	// Position the theme sensitive pane separator handles and grip images according
	// to the given size of pane1.
	private void updatePaneSeparatorHandlePosition(int pagerContentSize)
	{
		// Settings saved to application config.
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);

		// Update the settings we'll apply to the frame layout parameters
		FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams)mPaneSepHandle.getLayoutParams();
		FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)mPaneSepHandleGrip1.getLayoutParams();
		FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams)mPaneSepHandleGrip2.getLayoutParams();
		int left;
		int top;
		int leftForGrip1;
		int topForGrip1;
		int leftForGrip2;
		int topForGrip2;
		if (isScreenPortrait())
		{
			left = mLayoutFrame.getMeasuredWidth() / 2 - mPaneSepHandle.getMeasuredWidth() / 2;
			// The handle is centred on the boundary between the panes. The top border is added
			// because pagerContentSize is measured inside the borders.
			top = pagerContentSize - mPaneSepHandle.getMeasuredHeight() / 2;
			if (isTopBorderShowing())
				top = top + getTopBorderImageHeight();
			leftForGrip1 = left + mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			leftForGrip2 = leftForGrip1;
			// The two grips sit on either side of the handle's centre, separated by a gap of twice
			// a grip's height. With a grip 10 px high the fudge is 20, so grip1 covers centre-20
			// to centre-10 and grip2 covers centre+10 to centre+20.
			int fudge = mPaneSepHandleGrip1.getMeasuredHeight() * 2;
			topForGrip1 = top + mPaneSepHandle.getMeasuredHeight() / 2 - mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			topForGrip1 = topForGrip1 - (mPaneSepHandleGrip1.getMeasuredHeight() + fudge) / 2;
			topForGrip2 = topForGrip1 + mPaneSepHandleGrip1.getMeasuredHeight() + fudge;

			// Remember changed setting for later
			int percent = pagerContentSize * 100 / mPagerContainerInsideBorders.getMeasuredHeight();
			lc.getFeatures().setIntegerValue("size-portrait", percent);
		}
		else // Landscape orientation
		{
			left = pagerContentSize - mPaneSepHandle.getMeasuredWidth() / 2;
			if (isLeftBorderShowing())
				left = left + getLeftBorderImageWidth();
			top = mLayoutFrame.getMeasuredHeight() / 2 - mPaneSepHandle.getMeasuredHeight() / 2;
			leftForGrip1 = left + mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			int fudge = mPaneSepHandleGrip1.getMeasuredWidth() * 2;
			leftForGrip1 = leftForGrip1 - (mPaneSepHandleGrip1.getMeasuredWidth() + fudge) / 2;
			leftForGrip2 = leftForGrip1 + mPaneSepHandleGrip1.getMeasuredWidth() + fudge;
			topForGrip1 = top + mPaneSepHandle.getMeasuredHeight() / 2 - mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			topForGrip2 = topForGrip1;

			// Remember changed setting for later
			int percent = pagerContentSize * 100 / mPagerContainerInsideBorders.getMeasuredWidth();
			lc.getFeatures().setIntegerValue("size-landscape", percent);
		}
		// Without gravity, the margins below act as absolute offsets from the frame's top-left
		// corner.
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		layoutParams2.gravity = Gravity.NO_GRAVITY;
		layoutParams3.gravity = Gravity.NO_GRAVITY;

		// Apply the frame layout settings
		layoutParams1.setMargins(left, top, 0, 0);
		layoutParams2.setMargins(leftForGrip1, topForGrip1, 0, 0);
		layoutParams3.setMargins(leftForGrip2, topForGrip2, 0, 0);
		mPaneSepHandle.requestLayout();
		mPaneSepHandleGrip1.requestLayout();
		mPaneSepHandleGrip2.requestLayout();
	}
	
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	// Create listener object for when pane separator is tapped or dragged.
	private View.OnTouchListener createOnTouchListenerForPaneSeparator()
	{
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				final int TAP_DRIFT_TOLERANCE = 3;
				final int SINGLE_TAP_MAX_TIME = 175;
				if (view != mPaneSepHandle && view != mPaneSepHandleGrip1 && view != mPaneSepHandleGrip2)
					return false;
				switch (me.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if (isScreenPortrait())
						{
							// mPointerOffset is the finger's distance from the separator at
							// ACTION_DOWN, so subtracting it keeps the separator from jumping to
							// the finger.
							int height = (int)(me.getRawY() - mPointerOffset);
							setPane1ContentHeight(height);
						}
						else // screen in landscape mode
						{
							int width = (int)(me.getRawX() - mPointerOffset);
							// Raw X is measured from the left, but in RTL pane1 is on the right,
							// so the left-pane width is turned into pane1's width. For example, a
							// container of 1000 with a finger at 300 gives pane1 a width of 700.
							if (isAppLayoutDirectionRtl())
								width = mPagerContainer.getMeasuredWidth() - width;
							setPane1ContentWidth(width);
						}
						break;
					case MotionEvent.ACTION_DOWN:
						mDraggingStarted = SystemClock.elapsedRealtime();
						mDragStartX = me.getX();
						mDragStartY = me.getY();
						if (isScreenPortrait())
							mPointerOffset = me.getRawY() - getPane1ContentSize();
						else
							mPointerOffset = me.getRawX() - getLeftPaneContentSize();
						updatePaneSeparatorColors(true);
						break;
					case MotionEvent.ACTION_UP:
						// Restore normal panes sizes.
						if (mDragStartX < me.getX() + TAP_DRIFT_TOLERANCE &&
							mDragStartX > me.getX() - TAP_DRIFT_TOLERANCE &&
							mDragStartY < me.getY() + TAP_DRIFT_TOLERANCE &&
							mDragStartY > me.getY() - TAP_DRIFT_TOLERANCE &&
							SystemClock.elapsedRealtime() - mDraggingStarted < SINGLE_TAP_MAX_TIME) {
							// A tap restores the size saved by maximizeContentPane when either
							// pane is collapsed under 30 px. Otherwise it maximizes pane2 only if
							// isMaximizeAllowed permits it.
							if (isPane1ContentMaximized() || isPane2ContentMaximized()) {
								setPane1ContentSize(mLastPrimaryContentSize);
							} else {
								if (isMaximizeAllowed())
									maximizePane2Content();
							}
						}
						// Invoke implicit click so that accessibility service will read as button
						view.performClick();
						updatePaneSeparatorColors(false);
						break;
					default:
						break;
				}
				// Every event is consumed so that MOVE and UP keep arriving at this listener after
				// DOWN.
				return true;
			}
		};
	}

	// Returns true if tapping the panes separator may maximize pane2.
	private boolean isMaximizeAllowed()
	{
		// Because this is always false, a tap on the separator can only restore the panes, never
		// collapse one.
		return false;
	}

	private int getPane1ContentSize()
	{
		return isScreenPortrait() ? mPager1.getMeasuredHeight() : mPager1.getMeasuredWidth();
	}
	
	private int getLeftPaneContentSize()
	{
		return isAppLayoutDirectionRtl() ? mPager2.getMeasuredWidth() : mPager1.getMeasuredWidth();
	}

	private boolean setPane1ContentSize(int newSize)
	{
		if (isScreenPortrait())
			return setPane1ContentHeight(newSize);
		else
			return setPane1ContentWidth(newSize);
	}

	private boolean setPane1ContentHeight(int newHeight)
	{
		// The new height is clamped to the range 0 to the container height minus the separator.
		// For example, a container of 1000 with a 10 px separator allows at most 990.
		newHeight = Math.max(0,newHeight);
		int containerHeight = mPagerContainer.getMeasuredHeight();
		newHeight = Math.min(newHeight, containerHeight - mPagerSep.getMeasuredHeight());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		// MATCH_PARENT has no pixel value, so it is treated as the full container height.
		int currentHeight = params.height == LinearLayout.LayoutParams.MATCH_PARENT ? containerHeight : params.height;

		// Protect against situations when pager2 has no use for maximize/un-maximize.
		if (mPager2.getMeasuredHeight() < 1 && newHeight > currentHeight)
			return false;

		if (newHeight >= 0) {
			params.height = newHeight;
			params.weight = 0; // necessary for height to apply!
		}
		// Pane2 gets weight 1 back so that it fills whatever pane1 leaves.
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);
		updatePaneSeparatorHandlePosition(params.height);
		return true;
	}

	private boolean setPane1ContentWidth(int newWidth)
	{
		// The same clamp as the height version, applied to width.
		newWidth = Math.max(0,newWidth);
		int containerWidth = mPagerContainer.getMeasuredWidth();
		newWidth = Math.min(newWidth, containerWidth - mPagerSep.getMeasuredWidth());

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentWidth = params.width == LinearLayout.LayoutParams.MATCH_PARENT ? containerWidth : params.width;

		// Protect against situations when pager2 has no use for maximize/un-maximize.
		if (mPager2.getMeasuredWidth() < 1 && newWidth > currentWidth)
			return false;

		if (newWidth >= 0) {
			params.width = newWidth;
			params.weight = 0; // necessary for width to apply!
		}
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);

		// The handle is positioned from the left edge, so pane1's width is converted to the left
		// pane's width in RTL.
		int leftPaneWidth = params.width;
		if (isAppLayoutDirectionRtl())
			leftPaneWidth = mPagerContainer.getMeasuredWidth() - params.width;
		updatePaneSeparatorHandlePosition(leftPaneWidth);
		return true;
	}

	private boolean isPane1ContentMaximized()
	{
		boolean result = false;
		// Under 30 px counts as collapsed, which also covers the 1 px set by maximizeContentPane.
		if (
				(isScreenPortrait() && mPager2.getMeasuredHeight() < 30) ||
				(isScreenLandscape() && (mPager2.getMeasuredWidth() < 30))
			)
		{
			result = true;
		}
		return result;
	}

	private boolean isPane2ContentMaximized()
	{
		boolean result = false;
		if (
				(isScreenPortrait() && mPager1.getMeasuredHeight() < 30) ||
							(isScreenLandscape() && (mPager1.getMeasuredWidth() < 30))
			)
		{
			result = true;
		}
		return result;
	}

	private void maximizePane2Content()
	{
		maximizeContentPane(mPager2, mPager1);
	}

	private void maximizeContentPane(View toMaximize, View toUnMaximize)
	{
		// Pane1's size is saved before collapsing so that a later tap can restore it.
		mLastPrimaryContentSize = getPane1ContentSize();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)toUnMaximize.getLayoutParams();
		LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams)toMaximize.getLayoutParams();
		params.weight = 0;
		secondaryParams.weight = 1;
		if (isScreenPortrait())
			params.height = 1;
		else
			params.width = 1;
		toUnMaximize.setLayoutParams(params);
		toMaximize.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}

	private void unMinimizePane2Content()
	{
		LinearLayout.LayoutParams secondaryParams = (LinearLayout.LayoutParams)mPager2.getLayoutParams();
		secondaryParams.weight = 1;
		mPager2.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}

	private BookPagerAdaptor initAdaptor(BookCollection bc, Book book, int chapterCount, int paneIndex) {
		return new BookPagerAdaptor(getReaderApplication(), getChildFragmentManager(),
				getLibrary(), bc, book, chapterCount, paneIndex);
	}
	
	private CustomViewPager createAndAddPager(LinearLayout container, float weight) {
		CustomViewPager pager = new CustomViewPager(getActivity());

		// Each pager needs its own id so that its pages can be associated with it
		// within the fragment manager.
		pager.setId(453543 + container.getChildCount());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
	            LinearLayout.LayoutParams.MATCH_PARENT,
	            weight);
		pager.setLayoutParams(layoutParams);
		pager.setPadding(0, 0, 0, 0);
		// Swiping is turned off while the library is in editing mode.
		pager.setSwipeable(!getLibrary().isEditing());
		container.addView(pager);
		
		return pager;
	}
	
	private void initPager(CustomViewPager pager, BookPagerAdaptor adaptor, Book book) {
		boolean isPane1 = (pager == mPager1);
		if (Book.isStoryBook(book) && isScreenLandscape()) {
			// Start with a black background for story books in landscape.
			pager.setBackgroundColor(Color.BLACK);
		} else {
			// Configure the colors and features of our styled user interface.
			String styleName = getBackgroundStyleName(pager);
			String backColorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
			int backColor = GraphicsUtils.parseColor(backColorStr, Color.WHITE);
			pager.setBackgroundColor(backColor);
		}
		mPageTransformer = getPageChangeTransformer();
		pager.setPageTransformer(false, mPageTransformer);

		if (isPane1) {
			boolean hasAudio = (book != null && book.hasAudio());
			if (hasAudio && !isAudioOn())
			{
				// Audio is switched on automatically only for story books and audio-only books.
				if (book.isStoryBook() || book.isAudioOnly())
					turnAudioOn();
			}
			// ensure audio bar is displayed if has audio, or hidden if no audio
			initAudioControls();				
		}

		pager.setAdapter(adaptor);
		int index = getPageIndexForCurrentChapter(book);
		// A negative index means the book has no page for the current chapter, so that pane's text
		// is hidden instead.
		if (index >= 0) {
			updatePagerSwipeableSetting(pager, book);
			pager.setCurrentItem(index, false);
		} else {
			if (isPane1)
				hideTextInPane1();
			else if (pager == mPager2)
				hideTextInPane2();
		}
		
		if (isPane1)
		{
			// ensure the toolbar buttons reflect the new book
			updateTabs();
		}

		// Replace the pager's scroller to adjust the speed of page scrolling.
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			mFsScroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
			resetPageScrollDuration();
			mScroller.set(pager, mFsScroller);
		}
		catch (NoSuchFieldException e) {
		}
		catch (IllegalArgumentException e) {
		}
		catch (IllegalAccessException e) {
		}
	}
	
	private void updatePagerSwipeableSetting(CustomViewPager pager, Book book) {
		// Prevent scroll by user in certain situations.
        boolean isSwipeable = book != null &&
        		!book.isUsingBloomPlayer() &&
        		!book.isQuizBook() &&
        		!book.isHtml5Module() &&
				!book.isPlanNotesBook();
        pager.setSwipeable(isSwipeable);
	}
	
	private String getBackgroundStyleName(CustomViewPager pager) {
		String styleName;
		if (getLayoutMode() == LayoutMode.TWO_PANE)
			styleName = (pager == mPager1) ? "ui.pane1" : "ui.pane2";
		else
			styleName = "ui.background";

		return styleName;
	}
	
	private LayoutMode getLayoutMode() {
		return getConfig().getLayoutMode();
	}

	// Chapter-end navigation is supported only in the single-pane layout.
	public boolean supportsChapterEndNavigation() {
		return getLayoutMode() == LayoutMode.SINGLE_PANE;
	}

	// Bottom inset for chapter navigation, needed only when the visible bottom toolbar is hidden.
	public int getChapterNavigationSystemBottomInset(int navigationBarInset) {
		if (isVisibleBottomToolbarShowing())
			return 0;

		int layoutBottomInset = mLayout != null ? mLayout.getPaddingBottom() : 0;
		// The result is only the part of the navigation bar not already covered by padding, and
		// never negative. For example, a bar of 48 with padding of 20 gives 28.
		return Math.max(0, navigationBarInset - layoutBottomInset);
	}

	public boolean canNavigateToAdjacentChapter(boolean next) {
		return getAdjacentChapterPageIndex(next) >= 0;
	}

	public void navigateToAdjacentChapter(boolean next) {
		int targetPageIndex = getAdjacentChapterPageIndex(next);
		if (targetPageIndex >= 0) {
			// Pause media before the scroll starts so the outgoing chapter does not keep
			// playing while the pager is carrying it off screen.
			ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
			if (chapterFragment != null)
				chapterFragment.pauseVideos();
			// Flag the animated scroll so the web viewer is resumed once it settles.
			mChapterEndNavigationAnimationInProgress = true;
			mPager1.setCurrentItem(targetPageIndex, true);
		}
	}

	private int getAdjacentChapterPageIndex(boolean next) {
		// The adjacent page comes from the same adaptor that backs swipe paging,
		// so navigation is only possible when such a page exists.
		if (mPager1 == null || mAdaptor1 == null)
			return -1;

		int delta = next ? 1 : -1;
		BookCollection bookCollection = getBookCollectionForPane1();
		// In RTL collections, "next" means the lower page index.
		if (bookCollection != null && bookCollection.isTextDirectionRTL())
			delta = -delta;
		int targetPageIndex = mPager1.getCurrentItem() + delta;
		// The result is -1 past either end, so buttons cannot move beyond the adaptor's pages.
		if (targetPageIndex < 0 || targetPageIndex >= mAdaptor1.getCount())
			return -1;

		return targetPageIndex;
	}
	
	private void addPageChangeListenerForPager1() {
		mPager1.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE && mChapterEndNavigationAnimationInProgress) {
					// The button-driven scroll has settled on the adjacent chapter, so the
					// web viewer can resume.
					mChapterEndNavigationAnimationInProgress = false;
					ChapterFragment chapterFragment = getCurrentChapterFragmentInPager1();
					if (chapterFragment != null)
						chapterFragment.resumeWebViewer();
				}
				if (mPager2 != null)
				{
					if (state == ViewPager.SCROLL_STATE_IDLE) // after each pageviewer scroll ends reposition both panes
						updatePane2ToMatchPane1Position(false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mAdaptor1.setTextHidden(false);
			}

			@Override
			public void onPageSelected(int position) {
				// Pause videos on side of book being left behind.
				if (!mChapterEndNavigationAnimationInProgress)
					pauseVideos();
				// The current book is read before the callback, which may switch it, so that a
				// book change can be detected.
				Book prevBook = getLibrary().getCurrentBook();
				if (!mPageChangeListenerDisabled)
					mPageChangeCallback.onPageSelected(position);
						
				mPageIndex = position;
				updateBorderIfChanged();

				Book currentBook = getLibrary().getCurrentBook();
				if (prevBook != currentBook)
				{
					// The previous id is kept if no current book is set.
					mBookId = currentBook != null ? currentBook.getBookId() : mBookId;
					updatePagerSwipeableSetting(mPager1, currentBook);
					updateTabs();
					hideBottomNavigationToolbarIfRequired();
				}
				if (mPager2 != null && !mPageChangeListenerDisabled)
				{
					updatePane2ToMatchPane1Position(false);
				}

				requestApplyInsetsToLayout();
			}
		});
	}

	private void updateBorderIfChanged() {
		if (isBorderCreated() != hasBorder()) {
			// The views are rebuilt only when the border's presence changes, and mIsCreatingView
			// is set for the duration of the rebuild.
			mIsCreatingView = true;
			Book currentBook = getLibrary().getCurrentBook();
			buildPaneViews(currentBook);
			mIsCreatingView = false;
		}
	}

	private void addPageChangeListenerForPager2() {
		mPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Only a real user drag of pane2 moves pane1. Pane2 moves made by
				// updatePane2ToMatchPane1Position never pass through DRAGGING, so the two panes do
				// not keep re-syncing each other.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// set to true when the user starts to drag pager page
					mPane2UserSwipeInProgress = true;
				}
				else if (mPager1 != null && state == ViewPager.SCROLL_STATE_IDLE) {
					if (mPane2UserSwipeInProgress) {
						updatePane1ToMatchPane2Position();			
						mPane2UserSwipeInProgress = false;
					}
				}
				else if (state == ViewPager.SCROLL_STATE_IDLE) {
					mPane2UserSwipeInProgress = false;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mAdaptor2.setTextHidden(false);
			}

			@Override
			public void onPageSelected(int position) {
				pauseVideos();
				requestApplyInsetsToLayout();
			}
		});
	}

	private void pauseVideos()
	{
		ChapterFragment chFragment;
		chFragment = getCurrentChapterFragmentInPager1();
		if (chFragment != null)
			chFragment.pauseVideos();
		chFragment = getCurrentChapterFragmentInPager2();
		if (chFragment != null)
			chFragment.pauseVideos();
	}

	// Update where pane2 is at based on the position found for pane1.
	private void updatePane2ToMatchPane1Position(boolean smoothScroll) {
		// -1 means no matching chapter was found, and that hides pane2's text.
		int index = -1;

		// Determine our correlating chapter for pane 2
		Book book2 =getBookForPane2();
		Chapter pager1Chapter = getCurrentChapterOrIntroduction();
		if (book2 != null && pager1Chapter != null) {
			Chapter pager2Chapter = getCorrespondingChapter(book2, pager1Chapter);
			if (pager2Chapter != null) {
				index = getPageIndexForChapter(book2, pager2Chapter);
			}
		}

		if (index >= 0) {
			updatePagerSwipeableSetting(mPager2, book2);
			mAdaptor2.setTextHidden(false);
			mPager2.setCurrentItem(index, smoothScroll);

			// Resume the web viewer of the chapter now shown in pane 2.
			ChapterFragment chFragment = mAdaptor2.getCurrentChapterFragment();
			// The web viewer of pane2's newly shown chapter is resumed, and its text is revealed
			// if it was hidden.
			if (chFragment != null) {
				chFragment.resumeWebViewer();
				// Show the text if it is still hidden.
				if (chFragment.isTextHidden())
					chFragment.showTextInViewer();
			}
		} else {
			hideTextInPane2();
		}
	}

}
