/*
 * Builds and manages the reading pagers: one pager, or two pagers split by a thin separator line
 * with a draggable handle and two grip views laid over them in a frame. buildPaneViews removes the
 * old pagers and handle, can wrap the pagers in border images, then builds one or two panes
 * depending on the layout mode. In two-pane mode the handle follows pager 1's size, through
 * onSizeChanged and a one-shot global layout listener. Dragging the handle gives pager 1 a fixed
 * size, and each repositioning saves pane 1's percentage under the same config keys
 * buildTwoPaneView reads on the next build.
 */
package org.renvaren.app.android.scripture.fragment;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.List;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment
	implements CustomViewPager.OnSizeChangedListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * Book id that buildPaneViews also passes to loadBookForPane2, so both panes open the same
	 * book id in their own collections.
	 */
	private String mBookId;
	private CustomViewPager mPager1;
	private BookPagerAdaptor mAdaptor1;
	private CustomViewPager mPager2;
	private BookPagerAdaptor mAdaptor2;
	private LinearLayout mPagerContainer;
	/**
	 * Either the same object as mPagerContainer or an inner layout placed between the left and
	 * right border images; isBorderCreated tells the two cases apart by identity.
	 */
	private LinearLayout mPagerContainerInsideBorders;
	private View mPagerSep;
	/**
	 * Gap between the raw touch coordinate and pane 1's edge at ACTION_DOWN, subtracted on every
	 * move so the edge doesn't jump to the finger.
	 */
	private float mPointerOffset;
	/**
	 * Pane 1's size saved at touch down while neither pane is maximized; a tap restores it.
	 */
	private int mLastPrimaryContentSize;
	/**
	 * Time and position of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
	 */
	private long mDraggingStarted;
	private float mDragStartX;
	private float mDragStartY;
	/**
	 * Frame over the panes; the handle and grips sit in it and are placed by their top and left
	 * margins.
	 */
	private FrameLayout mLayoutFrame;
	private View mPaneSepHandle;
	private View mPaneSepHandleGrip1;
	private View mPaneSepHandleGrip2;

	/**
	 * Returns null when pane 1 has no collection or the id isn't in it. The library's current book
	 * is set even when that result is null. Story books also get all their chapters loaded.
	 */
	private Book loadBookForPane1(String bookId) {
		Book book = null;
		BookCollection bc = getBookCollectionForPane1();

		if (bc != null) {
			book = bc.getBook(bookId);
			getLibrary().setCurrentBook(book);
			if (book != null) {
				if (!book.isLoaded())
					getDataManager().loadBook(bc, book);
				if (book.isStoryBook())
					getDataManager().loadAllChaptersIfNotAlready(bc, book);
				getLibrary().updateCurrentChapterList(book);
			}
		}
		return book;
	}

	/**
	 * Same lookup for pane 2, but it leaves the library's current book alone and never loads all
	 * chapters of a story book.
	 */
	private Book loadBookForPane2(String bookId) {
		Book book = null;
		BookCollection bc = getBookCollectionForPane2();

		if (bc != null) {
			book = bc.getBook(bookId);
			if (book != null) {
				if (!book.isLoaded())
					getDataManager().loadBook(bc, book);
				getLibrary().updateCurrentChapterList(book);
			}
		}
		return book;
	}

	private List<Chapter> getChapterListForBook(Book book) {
		return getLibrary().getChapterListForBook(book);
	}

	/**
	 * Uses the first current collection and adaptor index 0, with the pager taking the full
	 * weight.
	 */
	private void buildSinglePaneView(Book book) {
		LinearLayout pagerContainer = mPagerContainerInsideBorders;
		mPager1 = createAndAddPager(pagerContainer, 1f);
		BookCollection bc = getLibrary().getCurrentBookCollections().get(0);
		int chapterCount = getChapterCountForBook(book);
		mAdaptor1 = initAdaptor(bc, chapterCount, 0);
		initPager(mPager1, mAdaptor1, book);

		addPageChangeListenerForPager1();
	}

	/**
	 * Old pagers and the handle are removed first, so rebuilding doesn't stack duplicates in the
	 * containers or the frame.
	 */
	private void buildPaneViews(Book book1) {
		LinearLayout middleLayout = null;

		boolean hasBorder = hasBorder();

		removePagers();
		removeHandleForPaneSeparator();

		// The inner container is added to the middle row only after the panes are built, and is
		// followed by the right border. Adding in this order gives left, inner, right across the
		// row, and top, middle, bottom down the outer container.
		if (hasBorder) {
			addTopBorderImages(mPagerContainer);
			middleLayout = createLayoutForLeftRightBorders();
			mPagerContainer.addView(middleLayout);
			addLeftBorderImage(middleLayout);
			LinearLayout insideContainer = new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			insideContainer.setLayoutParams(layoutParams);
			mPagerContainerInsideBorders = insideContainer;
		} else {
			mPagerContainerInsideBorders = mPagerContainer;
		}

		// Portrait stacks the panes top and bottom; landscape puts them side by side.
		mPagerContainerInsideBorders.setOrientation(isScreenPortrait() ? LinearLayout.VERTICAL
			: LinearLayout.HORIZONTAL);

		switch (getLayoutMode()) {
			case TWO_PANE:
				Book book2 = loadBookForPane2(mBookId);
				buildTwoPaneView(book1, book2);
				break;
			default:
				buildSinglePaneView(book1);
				break;
		}

		if (hasBorder) {
			middleLayout.addView(mPagerContainerInsideBorders);
			addRightBorderImage(middleLayout);
			addBottomBorderImages(mPagerContainer);
		}
		loadBorderImages();
	}

	private void buildTwoPaneView(Book book1, Book book2) {
		LinearLayout pagerContainer = mPagerContainerInsideBorders;

		// The config value is read as pane 2's share. A missing or zero value gives 50. For
		// example, 30 gives pager 1 weight 0.7 and pager 2 weight 0.3.
		String sizeFeature = isScreenPortrait() ? "size-portrait" : "size-landscape";
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
		int sizePercent = lc.getFeatures().getIntegerValue(sizeFeature);
		if (sizePercent == 0)
			sizePercent = 50;
		float sizeRatio = (float)(sizePercent / 100.0);
		mPager1 = createAndAddPager(pagerContainer, 1f - sizeRatio);

		mPagerSep = new View(getActivity());

		int width = getConfig().getStylePropertyIntegerValue(
			"ui.pane-separator-line", "width");
		if (width <= 0)
			width = 2;

		// -1 is MATCH_PARENT, so in portrait the line spans the full width and is `width` dp tall;
		// in landscape it is `width` dp wide and full height.
		int sepWidth = isScreenPortrait() ? -1 : dpToPixels(width);
		int sepHeight = isScreenPortrait() ? dpToPixels(width) : -1;

		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(sepWidth, sepHeight);

		mPagerSep.setLayoutParams(layoutParams);
		pagerContainer.addView(mPagerSep);

		buildHandleForPaneSeparator();

		// Every size change of pager 1 moves the handle to the new split.
		mPager1.setSizeChangedListener(this);

		mPager2 = createAndAddPager(pagerContainer, sizeRatio);

		// Handle placement needs measured sizes, which exist only after layout. The listener
		// removes itself on its first call, so it runs once per build.
		ViewTreeObserver vto = mLayoutFrame.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					removeOnGlobalLayoutListener(mLayoutFrame, this);
					updatePaneSeparatorHandlePosition();
				}
			});

		BookCollection bc1 = getBookCollectionForPane1();
		int chapterCount = getChapterCountForBook(book1);
		mAdaptor1 = initAdaptor(bc1, chapterCount, 0);
		initPager(mPager1, mAdaptor1, book1);

		addPageChangeListenerForPager1();

		BookCollection bc2 = getBookCollectionForPane2();
		chapterCount = getChapterCountForBook(book2);
		// Adaptor index 1 marks the second pane.
		mAdaptor2 = initAdaptor(bc2, chapterCount, 1);
		initPager(mPager2, mAdaptor2, book2);

		addPageChangeListenerForPager2();
	}

	/**
	 * The handle size comes from style config and defaults to 12 by 60 dp. In portrait the two
	 * sizes are swapped so the handle lies along the horizontal separator. The grips are fixed at
	 * 1 by 30 dp and swapped the same way. All three views share one touch listener.
	 */
	private void buildHandleForPaneSeparator() {
		mPaneSepHandle = new View(getActivity());

		String widthStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "width");
		int width = StringUtils.getIntFromString(widthStr);
		if (width <= 0)
			width = 12;

		String heightStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "height");
		int height = StringUtils.getIntFromString(heightStr);
		if (height <= 0)
			height = 60;

		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));

		mPaneSepHandle.setLayoutParams(layoutParams);
		mLayoutFrame.addView(mPaneSepHandle);

		width = 1;
		height = 30;
		mPaneSepHandleGrip1 = new View(getActivity());
		layoutParams =
			new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
		mPaneSepHandleGrip1.setLayoutParams(layoutParams);
		mLayoutFrame.addView(mPaneSepHandleGrip1);

		mPaneSepHandleGrip2 = new View(getActivity());
		layoutParams =
			new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
		mPaneSepHandleGrip2.setLayoutParams(layoutParams);
		mLayoutFrame.addView(mPaneSepHandleGrip2);

		View.OnTouchListener listener = createOnTouchListenerForPaneSeparator();
		mPaneSepHandle.setOnTouchListener(listener);
		mPaneSepHandleGrip1.setOnTouchListener(listener);
		mPaneSepHandleGrip2.setOnTouchListener(listener);

		updatePaneSeparatorColors();
	}

	/**
	 * Nulling each field lets a second call, or a call when the panes were never split, do
	 * nothing.
	 */
	private void removeHandleForPaneSeparator() {
		if (mPaneSepHandle != null) {
			mLayoutFrame.removeView(mPaneSepHandle);
			mPaneSepHandle = null;
		}
		if (mPaneSepHandleGrip1 != null) {
			mLayoutFrame.removeView(mPaneSepHandleGrip1);
			mPaneSepHandleGrip1 = null;
		}
		if (mPaneSepHandleGrip2 != null) {
			mLayoutFrame.removeView(mPaneSepHandleGrip2);
			mPaneSepHandleGrip2 = null;
		}
	}

	private void updatePaneSeparatorColors() {
		updatePaneSeparatorColors(false);
	}

	/**
	 * Does nothing in single-pane mode, where mPagerSep was never created. While selected, the
	 * line and handle share one colour: white in the "Dark" theme, otherwise the action bar's top
	 * colour, falling back to dark gray. When idle, each takes its own style colour, falling back
	 * to light gray for the line and dark gray for the handle. The grips always use their style
	 * colour, with white as the fallback.
	 */
	private void updatePaneSeparatorColors(boolean isSelected) {
		if (mPagerSep != null) {
			int selectedColor = Color.BLACK;
			if (isSelected) {
				String theme = getConfig().getCurrentColorTheme();
				if (theme.equals("Dark"))
					selectedColor = Color.WHITE;
				else {
					String handleColorStr = getConfig().getStylePropertyColorValue(
						"ui.bar.action", "color-top");
					selectedColor = GraphicsUtils.parseColor(handleColorStr, Color.DKGRAY);
				}
			}

			int lineColor = isSelected ? selectedColor : Color.LTGRAY;
			if (!isSelected) {
				String lineColorStr = getConfig().getStylePropertyColorValue(
					"ui.pane-separator-line", "color");
				lineColor = GraphicsUtils.parseColor(lineColorStr, Color.LTGRAY);
			}

			mPagerSep.setBackgroundColor(lineColor);
			int handleColor = isSelected ? selectedColor : Color.DKGRAY;
			if (!isSelected) {
				String handleColorStr = getConfig().getStylePropertyColorValue(
					"ui.pane-separator-handle", "color");
				handleColor = GraphicsUtils.parseColor(handleColorStr, Color.DKGRAY);
			}
			mPaneSepHandle.setBackgroundColor(handleColor);

			String handleGripColorStr = getConfig().getStylePropertyColorValue(
				"ui.pane-separator-handle-grip", "color");
			int handleGripColor = GraphicsUtils.parseColor(handleGripColorStr, Color.WHITE);
			mPaneSepHandleGrip1.setBackgroundColor(handleGripColor);
			mPaneSepHandleGrip2.setBackgroundColor(handleGripColor);
		}
	}

	private int getChapterCountForBook(Book book) {
		return getLibrary().getChapterCountForBook(book);
	}

	/**
	 * Only two-pane mode can have a border here, and only when the library reports one border
	 * around both panes.
	 */
	@Override
	protected boolean hasBorder() {
		boolean result = false;
		if (getLayoutMode() == LayoutMode.TWO_PANE)
			result = getLibrary().hasSingleBorderSurroundingTwoPanes();
		return result;
	}

	private boolean isBorderCreated() {
		return mPagerContainerInsideBorders != mPagerContainer;
	}

	/**
	 * With more than one current collection, the bottom border follows pane 2's chapter, otherwise
	 * pane 1's. Both cases also need border images in config and the runtime flag
	 * "border-enabled", which defaults to true.
	 */
	private boolean isBottomBorderShowing() {
		boolean result = false;
		if (getConfig().hasBorderImages()) {
			BookChapter bookChapter;
			if (getLibrary().getCurrentBookCollections().size() > 1)
				bookChapter = getLibrary().getBookChapterForPane2();
			else
				bookChapter = getLibrary().getBookChapterForPane1();
			result = getLibrary().isBorderDisplayed(bookChapter);
			if (result)
				result = getRuntimeValues().getBoolean("border-enabled", true);
		}
		return result;
	}

	private boolean isTopBorderShowing() {
		boolean result = false;
		if (getConfig().hasBorderImages()) {
			BookChapter bookChapter = getLibrary().getBookChapterForPane1();
			result = getLibrary().isBorderDisplayed(bookChapter);
			if (result)
				result = getRuntimeValues().getBoolean("border-enabled", true);
		}
		return result;
	}

	/**
	 * The left border follows the same rule as the top border: pane 1's chapter.
	 */
	private boolean isLeftBorderShowing() {
		return isTopBorderShowing();
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		updatePaneSeparatorHandlePosition();
	}

	/**
	 * In portrait the top pane is pager 1. In landscape it measures whichever pager is on the
	 * left, which is pager 2 in a right-to-left layout.
	 */
	private void updatePaneSeparatorHandlePosition() {
		if (mPagerSep != null) {
			int size;
			if (isScreenPortrait())
				size = mPager1.getMeasuredHeight();
			else
				size = getLeftPaneContentSize();
			updatePaneSeparatorHandlePosition(size);
		}
	}

	/**
	 * pagerContentSize is the top or left pane's size in px, and the handle is centred on that
	 * edge. Portrait example: frame 1080 wide and handle 180 wide give left 450; pane 800 and
	 * handle 36 tall give top 782, plus any top border height. With 3 px grips the gap is 6, the
	 * centred grip top is 799, and shifting it by (3+6)/2=4 gives 795 for grip 1 and 804 for grip
	 * 2. The percentage is 800*100/1600=50, computed in integer math.
	 */
	private void updatePaneSeparatorHandlePosition(int pagerContentSize) {
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);

		FrameLayout.LayoutParams layoutParams1 =
			(FrameLayout.LayoutParams)mPaneSepHandle.getLayoutParams();
		FrameLayout.LayoutParams layoutParams2 =
			(FrameLayout.LayoutParams)mPaneSepHandleGrip1.getLayoutParams();
		FrameLayout.LayoutParams layoutParams3 =
			(FrameLayout.LayoutParams)mPaneSepHandleGrip2.getLayoutParams();
		int left;
		int top;
		int grip1Left;
		int grip2Left;
		int grip1Top;
		int grip2Top;
		if (isScreenPortrait()) {
			left = mLayoutFrame.getMeasuredWidth() / 2 - mPaneSepHandle.getMeasuredWidth() / 2;
			top = pagerContentSize - mPaneSepHandle.getMeasuredHeight() / 2;
			if (isTopBorderShowing())
				top += getTopBorderImageHeight();

			grip1Left =
				left
				+ mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			grip2Left = grip1Left;
			int gap = mPaneSepHandleGrip1.getMeasuredHeight() * 2;
			grip1Top =
				top
				+ mPaneSepHandle.getMeasuredHeight() / 2
				- mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			grip1Top -= (mPaneSepHandleGrip1.getMeasuredHeight() + gap) / 2;
			grip2Top = grip1Top + mPaneSepHandleGrip1.getMeasuredHeight() + gap;
			int pane1Percent =
				(int)(pagerContentSize * 100 / mPagerContainerInsideBorders.getMeasuredHeight());
			lc.getFeatures().setIntegerValue("size-portrait", pane1Percent);
		} else {
			left = pagerContentSize - mPaneSepHandle.getMeasuredWidth() / 2;

			if (isLeftBorderShowing())
				left += getLeftBorderImageWidth();
			top =
				mLayoutFrame.getMeasuredHeight() / 2 - mPaneSepHandle.getMeasuredHeight() / 2;

			grip1Left =
				left
				+ mPaneSepHandle.getMeasuredWidth() / 2 - mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			int gap = mPaneSepHandleGrip1.getMeasuredWidth() * 2;
			grip1Left -= (mPaneSepHandleGrip1.getMeasuredWidth() + gap) / 2;
			grip2Left = grip1Left + mPaneSepHandleGrip1.getMeasuredWidth() + gap;
			grip1Top =
				top
				+ mPaneSepHandle.getMeasuredHeight() / 2
				- mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			grip2Top = grip1Top;
			int pane1Percent =
				(int)(pagerContentSize * 100 / mPagerContainerInsideBorders.getMeasuredWidth());
			lc.getFeatures().setIntegerValue("size-landscape", pane1Percent);
		}

		// Without gravity, the margins below count from the frame's top-left corner.
		layoutParams1.gravity = Gravity.NO_GRAVITY;
		layoutParams2.gravity = Gravity.NO_GRAVITY;
		layoutParams3.gravity = Gravity.NO_GRAVITY;

		layoutParams1.setMargins(left, top, 0, 0);
		layoutParams2.setMargins(grip1Left, grip1Top, 0, 0);
		layoutParams3.setMargins(grip2Left, grip2Top, 0, 0);

		mPaneSepHandle.requestLayout();
		mPaneSepHandleGrip1.requestLayout();
		mPaneSepHandleGrip2.requestLayout();
	}

	public static void removeOnGlobalLayoutListener(
		View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	/**
	 * Events from any other view are not consumed; for the handle and grips every event is
	 * consumed.
	 */
	private View.OnTouchListener createOnTouchListenerForPaneSeparator() {
		return new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent me) {
				final int TAP_DRIFT_TOLERANCE = 3;
				final int SINGLE_TAP_MAX_TIME = 175;
				if (view != mPaneSepHandle && view != mPaneSepHandleGrip1
					&& view != mPaneSepHandleGrip2)
					return false;

				switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDraggingStarted = SystemClock.elapsedRealtime();
						mDragStartX = me.getX();
						mDragStartY = me.getY();
						// Skipping the save while a pane is maximized keeps the split from before
						// the maximize, so a later tap restores that split.
						if (!isPane1ContentMaximized() && !isPane2ContentMaximized())
							mLastPrimaryContentSize = getPane1ContentSize();

						// Example: a raw Y of 900 with pane 1 at 880 gives offset 20; a move to
						// raw Y 1000 then asks for height 980.
						if (isScreenPortrait())
							mPointerOffset = me.getRawY() - getPane1ContentSize();
						else
							mPointerOffset = me.getRawX() - getLeftPaneContentSize();

						updatePaneSeparatorColors(true);
						break;
					case MotionEvent.ACTION_UP:
						// A short tap without drift toggles between maximized and the last size
						if (mDragStartX < me.getX() + TAP_DRIFT_TOLERANCE
							&& mDragStartX > me.getX() - TAP_DRIFT_TOLERANCE
							&& mDragStartY < me.getY() + TAP_DRIFT_TOLERANCE
							&& mDragStartY > me.getY() - TAP_DRIFT_TOLERANCE
							&& SystemClock.elapsedRealtime() - mDraggingStarted < SINGLE_TAP_MAX_TIME) {
							// The equality tests are strict, so a tap must stay within 2 px on
							// each axis and last under 175 ms. Because isMaximizeAllowed returns
							// false, a tap on a split that isn't maximized changes nothing.
							if (isPane1ContentMaximized() || isPane2ContentMaximized())
								setPane1ContentSize(mLastPrimaryContentSize);
							else if (isMaximizeAllowed())
								maximizePane2Content();
						}
						view.performClick();
						updatePaneSeparatorColors(false);
						break;
					case MotionEvent.ACTION_MOVE:
						if (isScreenPortrait()) {
							int height = (int)(me.getRawY() - mPointerOffset);
							setPane1ContentHeight(height);
						} else {
							int width = (int)(me.getRawX() - mPointerOffset);
							// In a right-to-left layout pane 1 is on the right, so the left-edge
							// position is turned into pane 1's width. For example, a container
							// 1000 wide and a pointer at 400 give 600.
							if (isAppLayoutDirectionRtl())
								width = mPagerContainer.getMeasuredWidth() - width;
							setPane1ContentWidth(width);
						}
						break;
					default:
						break;
				}
				return true;
			}
		};
	}

	private boolean isMaximizeAllowed() {
		return false;
	}

	/**
	 * Pager 1's size along the split axis: height in portrait, width in landscape.
	 */
	private int getPane1ContentSize() {
		return isScreenPortrait() ? mPager1.getMeasuredHeight() : mPager1.getMeasuredWidth();
	}

	private int getLeftPaneContentSize() {
		return isAppLayoutDirectionRtl() ? mPager2.getMeasuredWidth() : mPager1.getMeasuredWidth();
	}

	private boolean setPane1ContentSize(int newSize) {
		if (isScreenPortrait())
			return setPane1ContentHeight(newSize);
		else
			return setPane1ContentWidth(newSize);
	}

	/**
	 * Clamps the height to between 0 and the container height minus the separator; for example,
	 * 2000 in a 1600 container with a 4 px line becomes 1596. Growth is refused, returning false,
	 * once pager 2 has collapsed below 1 px. A fixed height with weight 0 leaves the rest of the
	 * space to pager 2's weight.
	 */
	private boolean setPane1ContentHeight(int newHeight) {
		newHeight = Math.max(0, newHeight);
		int containerHeight = mPagerContainer.getMeasuredHeight();
		newHeight = Math.min(newHeight, containerHeight - mPagerSep.getMeasuredHeight());
		LinearLayout.LayoutParams params =
			(LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentHeight = params.height == LinearLayout.LayoutParams.MATCH_PARENT ? containerHeight :
			params.height;
		if (mPager2.getMeasuredHeight() < 1 && newHeight > currentHeight)
			return false;
		if (newHeight >= 0) {
			params.height = newHeight;
			params.weight = 0.0f;
		}

		unMinimizePane2Content();

		mPager1.setLayoutParams(params);
		updatePaneSeparatorHandlePosition(params.height);
		return true;
	}

	/**
	 * Works the same way as setPane1ContentHeight, but along the width. In a right-to-left layout
	 * the handle is placed at the container width minus pane 1's width, because pane 1 is then on
	 * the right.
	 */
	private boolean setPane1ContentWidth(int newWidth) {
		newWidth = Math.max(0, newWidth);
		int containerWidth = mPagerContainer.getMeasuredWidth();
		newWidth = Math.min(newWidth, containerWidth - mPagerSep.getMeasuredWidth());
		LinearLayout.LayoutParams params =
			(LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentWidth = params.width == LinearLayout.LayoutParams.MATCH_PARENT ? containerWidth :
			params.width;
		if (mPager2.getMeasuredWidth() < 1 && newWidth > currentWidth)
			return false;
		if (newWidth >= 0) {
			params.width = newWidth;
			params.weight = 0.0f;
		}

		unMinimizePane2Content();

		mPager1.setLayoutParams(params);
		int leftPaneWidth = params.width;
		if (isAppLayoutDirectionRtl())
			leftPaneWidth = mPagerContainer.getMeasuredWidth() - params.width;
		updatePaneSeparatorHandlePosition(leftPaneWidth);
		return true;
	}

	/**
	 * Pane 1 counts as maximized once pager 2 is under 30 px along the split axis.
	 */
	private boolean isPane1ContentMaximized() {
		boolean result = false;
		if ((isScreenPortrait() && mPager2.getMeasuredHeight() < 30)
			|| (isScreenLandscape() && mPager2.getMeasuredWidth() < 30))
			result = true;
		return result;
	}

	/**
	 * Pane 2 counts as maximized once pager 1 is under 30 px along the split axis.
	 */
	private boolean isPane2ContentMaximized() {
		boolean result = false;
		if ((isScreenPortrait() && mPager1.getMeasuredHeight() < 30)
			|| (isScreenLandscape() && mPager1.getMeasuredWidth() < 30))
			result = true;
		return result;
	}

	/**
	 * Passes pager 2 first and pager 1 second to maximizeContentPane.
	 */
	private void maximizePane2Content() {
		maximizeContentPane(mPager2, mPager1);
	}
}
