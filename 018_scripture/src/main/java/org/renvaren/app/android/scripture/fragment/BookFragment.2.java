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
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
	private CustomViewPager mPager1;
	private CustomViewPager mPager2;
	private BookPagerAdaptor mAdaptor1;
	private BookPagerAdaptor mAdaptor2;
	private LinearLayout mPagerContainer;
	private LinearLayout mPagerContainerInsideBorders;
	private View mPagerSep;
	private View mPaneSepHandle;
	private View mPaneSepHandleGrip1;
	private View mPaneSepHandleGrip2;
	private FrameLayout mLayoutFrame;
	private float mPointerOffset;
	private int mLastPrimaryContentSize;
	private long mDraggingStarted;
	private float mDragStartX;
	private float mDragStartY;

	// Build and set up the Views required for two-pane view mode.
	private void buildTwoPaneView(Book book1, Book book2) {
		LinearLayout parent = mPagerContainerInsideBorders;
		String sizeFeature = isScreenPortrait() ? "size-portrait" : "size-landscape";
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
		int sizePercent = lc.getFeatures().getIntegerValue(sizeFeature);
		// Zero means the feature is unset, and the panes then split evenly.
		if (sizePercent == 0) {
			sizePercent = 50;
		}
		// Divide by 100.0 so the ratio isn't truncated to 0 by integer division.
		float sizeRatio = (float)(sizePercent / 100.0);

		// MATCH_PARENT pagers with weights split space inversely, so giving pane 1 the weight (1 -
		// ratio) leaves it roughly sizeRatio of the container, less the separator. With 70
		// percent, pane 1 gets weight 0.3 and about 70 percent of the space.
		mPager1 = createAndAddPager(parent, 1 - sizeRatio);

		// Create the pane separator and add it to the container.
		mPagerSep = new View(getActivity());
		int width = getConfig().getStylePropertyIntegerValue("ui.pane-separator-line", "width");
		width = width > 0 ? width : 2;
		// In portrait the panes stack, so the separator is a full-width line the configured number
		// of dp thick. In landscape it is a full-height line.
		int sepWidth = isScreenPortrait() ? LinearLayout.LayoutParams.MATCH_PARENT : dpToPixels(width);
		int sepHeight = isScreenPortrait() ? dpToPixels(width) : LinearLayout.LayoutParams.MATCH_PARENT;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sepWidth, sepHeight);
		mPagerSep.setLayoutParams(layoutParams);
		parent.addView(mPagerSep);

		// Create handle for pane separator
		buildHandleForPaneSeparator();

		// Set up detection of size changes of the first pane so we can move the pane separator
		// handle when it changes.
		mPager1.setSizeChangedListener(this);

		// Create the second pager.
		mPager2 = createAndAddPager(parent, sizeRatio);

		// When the layout is complete, figure out where the handle position should be.
		ViewTreeObserver vto = mLayoutFrame.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Run only once, after the first layout. Later moves arrive through onSizeChanged.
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
		// Pane index 1 marks the second pane's adaptor. Pane 1 uses 0.
		mAdaptor2 = initAdaptor(bc2, chapterCount, 1);
		initPager(mPager2, mAdaptor2, book2);
		addPageChangeListenerForPager2();
	}

	// Create a handle for the two-pane separator and grips for the handle and add them to the
	// view.
	private void buildHandleForPaneSeparator() {
		mPaneSepHandle = new View(getActivity());
		String widthStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "width");
		int width = StringUtils.getIntFromString(widthStr);
		width = width > 0 ? width : 12;
		String heightStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "height");
		int height = StringUtils.getIntFromString(heightStr);
		height = height > 0 ? height : 60;
		// Width and height swap in portrait so the handle lies along the separator.
		FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
				isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
		mPaneSepHandle.setLayoutParams(layoutParams2);
		mLayoutFrame.addView(mPaneSepHandle);

		// The grips are a fixed 1 by 30 dp and are not configurable.
		width = 1;
		height = 30;
		mPaneSepHandleGrip1 = new View(getActivity());
		layoutParams2 = new FrameLayout.LayoutParams(
				isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
		mPaneSepHandleGrip1.setLayoutParams(layoutParams2);
		mLayoutFrame.addView(mPaneSepHandleGrip1);

		mPaneSepHandleGrip2 = new View(getActivity());
		layoutParams2 = new FrameLayout.LayoutParams(
				isScreenPortrait() ? dpToPixels(height) : dpToPixels(width),
				isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
		mPaneSepHandleGrip2.setLayoutParams(layoutParams2);
		mLayoutFrame.addView(mPaneSepHandleGrip2);

		View.OnTouchListener listener = createOnTouchListenerForPaneSeparator();
		mPaneSepHandle.setOnTouchListener(listener);
		mPaneSepHandleGrip1.setOnTouchListener(listener);
		mPaneSepHandleGrip2.setOnTouchListener(listener);

		// This must run after the handle and grips are created, since the colour update uses them
		// without null checks.
		updatePaneSeparatorColors();
	}

	// Remove the pane separator handle and grips from the View.
	private void removeHandleForPaneSeparator() {
		// Each view is removed only if present and then cleared, so repeated calls do nothing.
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

	// Update the pane separator and handle colors to be the normal color.
	private void updatePaneSeparatorColors() {
		updatePaneSeparatorColors(false);
	}

	// Update the pane separator and handle colors. Set the colors to be the normal color
	// or set them to be the selected color if isSelected is true.
	private void updatePaneSeparatorColors(boolean isSelected) {
		// Only the separator is checked. The handle and grips are assumed to exist whenever it
		// does.
		if (mPagerSep != null) {
			int selectedColor = Color.BLACK;
			if (isSelected) {
				// In the Dark theme the selected colour is always white.
				if (getConfig().getCurrentColorTheme().equals("Dark")) {
					selectedColor = Color.WHITE;
				} else {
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

	// Get the chapter count given a book.
	private int getChapterCountForBook(Book book) {
		return getLibrary().getChapterCountForBook(book);
	}

	@Override
	protected boolean hasBorder() {
		boolean result = false;
		// Only the two-pane layout can have a single border around both panes.
		if (getLayoutMode() == LayoutMode.TWO_PANE) {
			result = getLibrary().hasSingleBorderSurroundingTwoPanes();
		}
		return result;
	}

	// Called when a CustomViewPager view size changed. Updates the position of the pane
	// separator handle so it remains between the two pagers.
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		updatePaneSeparatorHandlePosition();
	}

	// Update the pane separator handle position to be between the two pagers.
	private void updatePaneSeparatorHandlePosition() {
		if (mPagerSep != null) {
			// In portrait the panes stack vertically, so RTL doesn't change which pane is on top.
			int size = isScreenPortrait() ? mPager1.getMeasuredHeight() : getLeftPaneContentSize();
			updatePaneSeparatorHandlePosition(size);
		}
	}

	// Update the pane separator handle position to be between two panes where pane1 has
	// the specified pane content size.
	private void updatePaneSeparatorHandlePosition(int pagerContentSize) {
		LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
		FrameLayout.LayoutParams layoutParams1 =
				(FrameLayout.LayoutParams)mPaneSepHandle.getLayoutParams();
		FrameLayout.LayoutParams layoutParams2 =
				(FrameLayout.LayoutParams)mPaneSepHandleGrip1.getLayoutParams();
		FrameLayout.LayoutParams layoutParams3 =
				(FrameLayout.LayoutParams)mPaneSepHandleGrip2.getLayoutParams();
		int left, top, grip1Left, grip2Left, grip1Top, grip2Top;
		if (isScreenPortrait()) {
			left = mLayoutFrame.getMeasuredWidth() / 2 - mPaneSepHandle.getMeasuredWidth() / 2;
			// Centre the handle on the boundary. With 500 px of content and a 60 px handle, top is
			// 470 plus the top border image height.
			top = pagerContentSize - mPaneSepHandle.getMeasuredHeight() / 2;
			top += getTopBorderImageHeight();
			grip1Left = left + mPaneSepHandle.getMeasuredWidth() / 2 -
					mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			grip2Left = grip1Left;
			// The two grips sit a gap of twice their thickness apart, centred on the handle. With
			// 2 px grips, grip 1 starts 4 px above centre and grip 2 starts 6 px below that.
			int gap = mPaneSepHandleGrip1.getMeasuredHeight() * 2;
			grip1Top = top + mPaneSepHandle.getMeasuredHeight() / 2 -
					mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			grip1Top -= (mPaneSepHandleGrip1.getMeasuredHeight() + gap) / 2;
			grip2Top = grip1Top + mPaneSepHandleGrip1.getMeasuredHeight() + gap;
			// The handle position is written back as a whole percent into the feature read by
			// buildTwoPaneView. 500 px of a 1000 px frame stores 50.
			int pane1Percent = (pagerContentSize * 100) / mLayoutFrame.getMeasuredHeight();
			lc.getFeatures().setIntegerValue("size-portrait", pane1Percent);
		} else {
			left = pagerContentSize - mPaneSepHandle.getMeasuredWidth() / 2;
			left += getLeftBorderImageWidth();
			top = mLayoutFrame.getMeasuredHeight() / 2 - mPaneSepHandle.getMeasuredHeight() / 2;
			grip1Left = left + mPaneSepHandle.getMeasuredWidth() / 2 -
					mPaneSepHandleGrip1.getMeasuredWidth() / 2;
			int gap = mPaneSepHandleGrip1.getMeasuredWidth() * 2;
			grip1Left -= (mPaneSepHandleGrip1.getMeasuredWidth() + gap) / 2;
			grip2Left = grip1Left + mPaneSepHandleGrip1.getMeasuredWidth() + gap;
			grip1Top = top + mPaneSepHandle.getMeasuredHeight() / 2 -
					mPaneSepHandleGrip1.getMeasuredHeight() / 2;
			grip2Top = grip1Top;
			int pane1Width = isAppLayoutDirectionRtl() ?
					mPagerContainer.getMeasuredWidth() - pagerContentSize : pagerContentSize;
			int pane1Percent = (pane1Width * 100) / mLayoutFrame.getMeasuredWidth();
			lc.getFeatures().setIntegerValue("size-landscape", pane1Percent);
		}
		// Without gravity, the margins act as absolute offsets from the frame's top-left corner.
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

	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	// Create an OnTouchListener to handle the dragging of the pane separator handle when
	// the user is moving it between the two pagers.
	private View.OnTouchListener createOnTouchListenerForPaneSeparator() {
		View.OnTouchListener listen = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				final int TAP_DRIFT_TOLERANCE = 3;
				final int SINGLE_TAP_MAX_TIME = 175;
				// One listener is shared by the handle and both grips.
				if (view != mPaneSepHandle && view != mPaneSepHandleGrip1 &&
						view != mPaneSepHandleGrip2) {
					return false;
				}
				switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDraggingStarted = SystemClock.elapsedRealtime();
						mDragStartX = me.getX();
						mDragStartY = me.getY();
						if (isScreenPortrait()) {
							// Keep the gap between the finger and the pane boundary so the
							// boundary doesn't jump to the finger on the first move. Raw
							// coordinates are used because the handle itself moves while dragging,
							// so its view-local coordinates would shift under the finger.
							mPointerOffset = me.getRawY() - getPane1ContentSize();
						} else {
							mPointerOffset = me.getRawX() - getLeftPaneContentSize();
						}
						updatePaneSeparatorColors(true);
						break;
					case MotionEvent.ACTION_MOVE:
						if (isScreenPortrait()) {
							int height = (int)(me.getRawY() - mPointerOffset);
							setPane1ContentHeight(height);
						} else {
							int width = (int)(me.getRawX() - mPointerOffset);
							// rawX minus the offset is the left pane's width. In RTL the left pane
							// is pane 2, so pane 1's width is the rest of the container.
							if (isAppLayoutDirectionRtl()) {
								// Make width from left side of container.
								width = mPagerContainer.getMeasuredWidth() - width;
							}
							setPane1ContentWidth(width);
						}
						break;
					case MotionEvent.ACTION_UP:
						// It counts as a tap only if the finger moved less than 3 px on each axis
						// and was held under 175 ms. Because the comparisons are strict, a drift
						// of exactly 3 px is a drag.
						if (mDragStartX < me.getX() + TAP_DRIFT_TOLERANCE &&
								mDragStartX > me.getX() - TAP_DRIFT_TOLERANCE &&
								mDragStartY < me.getY() + TAP_DRIFT_TOLERANCE &&
								mDragStartY > me.getY() - TAP_DRIFT_TOLERANCE &&
								SystemClock.elapsedRealtime() - mDraggingStarted < SINGLE_TAP_MAX_TIME) {
							// The pane separator handle was tapped so maximize
							// or unmaximize the active content pane if allowed.
							if (isPane1ContentMaximized() || isPane2ContentMaximized()) {
								// Restore the size pane 1 had before it was collapsed.
								setPane1ContentSize(mLastPrimaryContentSize);
							} else if (isMaximizeAllowed()) {
								maximizePane2Content();
							}
						}
						// Report the click, since this listener consumes the touch.
						view.performClick();
						updatePaneSeparatorColors(false);
						break;
				}
				// Consume every event so the pager underneath doesn't take the gesture, and so
				// MOVE and UP keep arriving after DOWN.
				return true;
			}
		};
		return listen;
	}

	// Maximizing a pane is not allowed.
	private boolean isMaximizeAllowed() {
		return false;
	}

	private int getPane1ContentSize() {
		return isScreenPortrait() ? mPager1.getMeasuredHeight() : mPager1.getMeasuredWidth();
	}

	// Get the size of the left-hand pane content which for left-to-right languages is the
	// size of the content in pane1 and for right-to-left languages is size of the content
	// in pane2.
	private int getLeftPaneContentSize() {
		return isAppLayoutDirectionRtl() ? mPager2.getMeasuredWidth() : mPager1.getMeasuredWidth();
	}

	private boolean setPane1ContentSize(int newSize) {
		if (isScreenPortrait()) {
			return setPane1ContentHeight(newSize);
		} else {
			return setPane1ContentWidth(newSize);
		}
	}

	// Set the pane1 content height to the specified amount.
	private boolean setPane1ContentHeight(int newHeight) {
		// Clamp between 0 and the container minus the separator. With a 1000 px container and a 4
		// px separator, the most is 996.
		newHeight = Math.max(0, newHeight);
		int containerHeight = mPagerContainer.getMeasuredHeight();
		newHeight = Math.min(newHeight, containerHeight - mPagerSep.getMeasuredHeight());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentHeight = params.height == LinearLayout.LayoutParams.MATCH_PARENT ?
				containerHeight : params.height;
		// Below 1 px, pane 2 is collapsed, so only shrinking pane 1 is allowed.
		if (mPager2.getMeasuredHeight() < 1 && newHeight > currentHeight) {
			// The second content pane is minimized so only allow shrinking pane1.
			return false;
		}
		// Give pane1 the new fixed height and let pane2 take the rest.
		if (newHeight >= 0) {
			params.height = newHeight;
			// Zero weight makes the height fixed. Pane 2 keeps weight 1 and fills the remainder.
			params.weight = 0;
		}
		// This repositions the handle from the old measured sizes. The call after setLayoutParams
		// must come last so the new size wins.
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);
		// The height from params is used because measured sizes are stale until the next layout
		// pass.
		updatePaneSeparatorHandlePosition(params.height);
		return true;
	}

	// Set the pane1 content width to the specified amount.
	private boolean setPane1ContentWidth(int newWidth) {
		newWidth = Math.max(0, newWidth);
		int containerWidth = mPagerContainer.getMeasuredWidth();
		newWidth = Math.min(newWidth, containerWidth - mPagerSep.getMeasuredWidth());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mPager1.getLayoutParams();
		int currentWidth = params.width == LinearLayout.LayoutParams.MATCH_PARENT ?
				containerWidth : params.width;
		if (mPager2.getMeasuredWidth() < 1 && newWidth > currentWidth) {
			// The second content pane is minimized so only allow shrinking pane1.
			return false;
		}
		// Give pane1 the new fixed width and let pane2 take the rest.
		if (newWidth >= 0) {
			params.width = newWidth;
			params.weight = 0;
		}
		unMinimizePane2Content();
		mPager1.setLayoutParams(params);
		int leftPaneWidth = params.width;
		// The handle is placed from the left edge, and in RTL pane 1 is on the right.
		if (isAppLayoutDirectionRtl()) {
			// Make width from left side of container.
			leftPaneWidth = mPagerContainer.getMeasuredWidth() - params.width;
		}
		updatePaneSeparatorHandlePosition(leftPaneWidth);
		return true;
	}

	// Return true if content pane1 (as determined by view size) is maximized.
	private boolean isPane1ContentMaximized() {
		boolean result = false;
		// A pane under 30 px is treated as collapsed.
		if ((isScreenPortrait() && mPager2.getMeasuredHeight() < 30) ||
				(isScreenLandscape() && mPager2.getMeasuredWidth() < 30)) {
			// The second pane is nearly collapsed, so the first is maximized.
			result = true;
		}
		return result;
	}

	// Return true if content pane2 (as determined by size) is maximized.
	private boolean isPane2ContentMaximized() {
		boolean result = false;
		if ((isScreenPortrait() && mPager1.getMeasuredHeight() < 30) ||
				(isScreenLandscape() && mPager1.getMeasuredWidth() < 30)) {
			// The first pane is nearly collapsed, so the second is maximized.
			result = true;
		}
		return result;
	}

	// Shrink content pane1 and maximize content pane2.
	private void maximizePane2Content() {
		maximizeContentPane(mPager2, mPager1);
	}

	// Shrink one content pane and maximize the other content pane.
	private void maximizeContentPane(View toMaximize, View toUnMaximize) {
		// Remember pane 1's size so a later tap can restore it.
		mLastPrimaryContentSize = getPane1ContentSize();
		LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams)toUnMaximize.getLayoutParams();
		LinearLayout.LayoutParams secondaryParams =
				(LinearLayout.LayoutParams)toMaximize.getLayoutParams();
		params.weight = 0;
		secondaryParams.weight = 1;
		if (isScreenPortrait()) {
			// 1 px is below both the 1 px and 30 px checks' limits, so the pane counts as
			// collapsed.
			params.height = 1;
		} else {
			params.width = 1;
		}
		toUnMaximize.setLayoutParams(params);
		toMaximize.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}

	// Make the secondary content not minimized.
	private void unMinimizePane2Content() {
		LinearLayout.LayoutParams secondaryParams =
				(LinearLayout.LayoutParams)mPager2.getLayoutParams();
		secondaryParams.weight = 1;
		mPager2.setLayoutParams(secondaryParams);
		updatePaneSeparatorHandlePosition();
	}

	// Create an adaptor for a pager.
	private BookPagerAdaptor initAdaptor(BookCollection bc, int chapterCount, int paneIndex) {
		return new BookPagerAdaptor(getReaderApplication(), getChildFragmentManager(),
				getLibrary(), bc, chapterCount, paneIndex);
	}

	// Create a pager with the given layout weight and add it to the specified container.
	private CustomViewPager createAndAddPager(LinearLayout container, float weight) {
		CustomViewPager pager = new CustomViewPager(getActivity());
		// The id adds the container's current child count, so the two pagers added to one
		// container get different ids.
		pager.setId(453543 + container.getChildCount());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		pager.setLayoutParams(layoutParams);
		pager.setPadding(0, 0, 0, 0);
		// Swiping between chapters is turned off while editing.
		pager.setSwipeable(!getLibrary().isEditing());
		container.addView(pager);
		return pager;
	}
}
