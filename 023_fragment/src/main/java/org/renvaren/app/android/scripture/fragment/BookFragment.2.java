package org.renvaren.app.android.scripture.fragment;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.adapter.BookPagerAdaptor;
import org.renvaren.app.android.scripture.components.ToolbarInfo;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookFragment extends BaseFragment implements CustomViewPager.OnSizeChangedListener, AudioManager.OnAudioFocusChangeListener {
  private LinearLayout mAudioToolbar;
  private FrameLayout mLayoutFrame;
  private View mPaneSepHandle;
  private View mPaneSepHandleGrip1;
  private View mPaneSepHandleGrip2;
  private ToolbarInfo mSelectedTextToolbar;
  private ToolbarInfo mHighlighterColorToolbar;
  private TabLayout mTabs;
  private LinearLayout mPagerContainer;
  private LinearLayout mPagerContainerInsideBorders;

  private CustomViewPager mPager1;
  private CustomViewPager mPager2;
  private BookPagerAdaptor mAdaptor1;
  private BookPagerAdaptor mAdaptor2;
  private String mBookId;

  private View mPagerSep;
  private boolean mIsCreatingView = false;

  private void updateBookTabColors() {
    // Update TAB style
    int color = getStyleColor("ui.book.tabs", "background-color");
    mTabs.setBackgroundColor(color);

    // Set the color of the selected tab's indicator (underline)
    if (getLibrary().getConfig().isDarkColorTheme()) {
      mTabs.setSelectedTabIndicatorColor(Color.LTGRAY);
    } else {
      color = getStyleColor("ui.book.tabs", "color");
      mTabs.setSelectedTabIndicatorColor(color);
    }

    // Update color of icon and text inside tabs.
    // ColorStateList is used for handling "checked" and "not checked" states
    int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, // not checked
                                 new int[]{android.R.attr.state_checked},
                                 new int[]{}};

    String iconColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.icon", "color");
    int iconColor = GraphicsUtils.parseColor(iconColorStr, Color.BLACK);
    int[] iconColors = new int[]{iconColor, iconColor, iconColor};

    ColorStateList iconColorsStateList = new ColorStateList(states, iconColors);
    // will be applied to imageview setImageTintList
    mTabs.setTabIconTint(iconColorsStateList);

    String textColorStr = getAppConfig().getStylePropertyColorValue("ui.book.tabs.text", "color");
    int textColor = GraphicsUtils.parseColor(textColorStr, Color.BLACK);
    int[] textColors = new int[]{textColor, textColor, textColor};

    ColorStateList textColorsStateList = new ColorStateList(states, textColors);
    // will be applied to textview settextcolor
    mTabs.setTabTextColors(textColorsStateList);

    // Update icon and text in each tab if using custom view
    for (int i = 0; i < mTabs.getTabCount(); i++) {
      TabLayout.Tab tab = mTabs.getTabAt(i);
      if (tab != null) {
        applyColorsToTabCustomView(tab, iconColor, textColor);
      }
    }
  }

  private void applyColorsToTabCustomView(TabLayout.Tab tab, int iconColor, int textColor) {
    View customView = tab.getCustomView();
    // Tabs without a custom view, or without views of these ids, keep the tints set on the
    // TabLayout.
    if (customView != null) {
      // ids assigned to the icon and text views of the tab's custom view
      ImageView icon = customView.findViewById(10);
      if (icon != null) {
        icon.setImageTintList(ColorStateList.valueOf(iconColor));
      }

      TextView textView = customView.findViewById(20);
      if (textView != null) {
        textView.setTextColor(textColor);
      }
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // track that we are creating the view
    mIsCreatingView = true;

    // Story books get their audio controls removed and re-added around the rebuild so they attach
    // to the new layout.
    BookChapter bookChapter = getBookChapterForAudio();
    if (Book.isStoryBook(bookChapter.getBook())) {
      // remove the audio controls, rebuild the pagers for the new
      // layout, and re-add the audio controls afterwards
      removeAudioControls();
      initialisePagersForLayout();
      initAudioControls();
      // if it was playing an overlay was showing and we need to hide it
      slideOffAudioToolbarIfPlaying();
    }
    // Two Pane mode has a different layout for horizontal vs vertical, so
    // just re-init for changes
    else if (getLayoutMode() == LayoutMode.TWO_PANE) {
      initialisePagersForLayout();
    }

    requestApplyInsetsToLayout();

    // The flag is true only while the layout is rebuilt for the new configuration.
    mIsCreatingView = false;
  }

  public int getPageMode() {
    return 50;
  }

  private void initialisePagersForLayout() {
    String bookId = getActiveBookIdForLayout();
    if (StringUtils.isNotBlank(bookId)) {
      mBookId = bookId;
      Book book = loadBookForPane1(mBookId);

      mLayoutFrame = (FrameLayout) getLayout().findViewById(R.id.pagerFrame);
      mPagerContainer = getLayout().findViewById(R.id.pagerContainer);
      LayoutMode layoutMode = getLibrary().getAllowedLayoutMode();
      // remember the layoutMode so the pager creation code knows
      getConfig().setLayoutMode(layoutMode);

      buildPaneViews(book);
    }
  }

  /**
   * Returns a blank id when no source has one, and the caller then skips the rebuild.
   */
  private String getActiveBookIdForLayout() {
    // We get the book ID from the current book first,
    // then from mBookId, then from the argument to screen
    String bookId = "";
    Book currentBook = getCurrentBook();
    if (currentBook != null) {
      bookId = currentBook.getBookId();
    } else if (StringUtils.isNotBlank(mBookId)) {
      bookId = mBookId;
    } else {
      Bundle args = getArguments();
      if (args != null) {
        bookId = args.getString("book-id");
      }
    }
    return bookId;
  }

  /**
   * Web viewers are released before their views are removed. Nulling the adaptors and pagers makes
   * the next build create new ones. This does nothing before the container has been found.
   */
  private void removePagers() {
      if (mPagerContainer != null) {
      if (mAdaptor1 != null) {
        mAdaptor1.releaseWebViewers();
        mAdaptor1 = null;
      }
      if (mAdaptor2 != null) {
        mAdaptor2.releaseWebViewers();
        mAdaptor2 = null;
      }
      mPagerContainer.removeAllViews();
      mPager1 = mPager2 = null;
    }
  }

  private void slideOffAudioToolbarIfPlaying() {
    if (hasAudioToolbar() && isAudioToolbarOverlaid() && isPlaying()) {
      // Posted on the main looper after 1000 ms so it runs after the rebuild has finished, and it
      // passes 2000 to the slide-out.
      Runnable r = new Runnable() {
        @Override
        public void run() {
          slideOutAudioToolbarIfVisible(2000);
        }
      };
      Handler h = new Handler(Looper.getMainLooper());
      h.postDelayed(r, 1000);
    }
  }

  @Override
  protected void resetBottomToolbars() {
    super.resetBottomToolbars();

    // Cleared so the toolbars are created again rather than reused from the old layout.
    mAudioToolbar = null;
    mSelectedTextToolbar = null;
    mHighlighterColorToolbar = null;
  }

  /**
   * Precedence runs from the book's lock-orientation feature, to quiz books, to GeckoView in
   * two-pane mode, with the last match winning. A null value leaves the orientation as it is. Any
   * value other than portrait or landscape unlocks it.
   */
  private void lockOrientationIfRequired() {
    Book book = getBook();
    if (book != null) {
      String lockOrientation = book.getFeatures().getValue("lock-orientation");
      if (book.isQuizBook()) {
        lockOrientation = "portrait";
      }

      // GeckoView in two pane mode is locked to portrait
      if (getConfig().getFonts().getFontHandling().isGeckoViewUsed()){
        LayoutMode mode = getLayoutMode();
        if (mode == LayoutMode.TWO_PANE) {
          lockOrientation = "portrait";
        }
      }

      if (lockOrientation != null) {
        if (lockOrientation.equalsIgnoreCase("portrait")) {
          lockOrientationPortrait();
        } else if (lockOrientation.equalsIgnoreCase("landscape")) {
          lockOrientationLandscape();
        } else {
          unlockOrientation();
        }
      }
    }
  }

  private Book loadBookForPane1(String bookId) {
    Book book = null;
    BookCollection bc = getBookCollectionForPane1();
    if (bc != null) {
      book = bc.getBook(bookId);
      // The current book is set even when the id isn't found, so it can become null.
      getLibrary().setCurrentBook(book);
      if (book != null) {
        if (!book.isLoaded()) {
          getDataManager().loadBook(bc, book);
        }
        if (book.isStoryBook()) {
          // we need to load all the chapters
          getDataManager().loadAllChaptersIfNotAlready(bc, book);
        }
        getLibrary().updateCurrentChapterList(book);
      }
    }
    return book;
  }

  private Book loadBookForPane2(String bookId) {
    Book book = null;
    BookCollection bc = getBookCollectionForPane2();
    if (bc != null) {
      book = bc.getBook(bookId);
      if (book != null) {
        // unlike pane 1, the book is not set as the current book
        // and story book chapters are not all loaded here
        if (!book.isLoaded()) {
          getDataManager().loadBook(bc, book);
        }
        getLibrary().updateCurrentChapterList(book);
      }
    }
    return book;
  }

  private List<Chapter> getChapterListForBook(Book book) {
    return getLibrary().getChapterListForBook(book);
  }

  private void buildSinglePaneView(Book book) {
    LinearLayout pagerContainer = mPagerContainerInsideBorders;
    mPager1 = createAndAddPager(pagerContainer, 1);
    // Single pane always uses the first current collection, so at least one must exist.
    BookCollection bc = getLibrary().getCurrentBookCollections().get(0);
    int chapterCount = getChapterCountForBook(book);
    mAdaptor1 = initAdaptor(bc, book, chapterCount, 0);
    initPager(mPager1, mAdaptor1, book);
    addPageChangeListenerForPager1();
  }

  /**
   * Removes the old pagers and handle first, so repeated calls don't stack views. With a border
   * the nesting is top border, then a frame holding the left border, the inner container and the
   * right border, then the bottom border. The inner container joins the frame only after its
   * pagers are built.
   */
  private void buildPaneViews(Book book1)
  {
    LinearLayout linearLayoutFrame = null;

    boolean hasBorder=hasBorder();
    removePagers();
    removeHandleForPaneSeparator();

    if (hasBorder) {
      //add top border images
      addTopBorderImages(mPagerContainer);

      //layout holding the left and right borders
      linearLayoutFrame = createLayoutForLeftRightBorders();
      mPagerContainer.addView(linearLayoutFrame);
      addLeftBorderImage(linearLayoutFrame);

      //create the container for the pagers inside the borders
      LinearLayout newPagerContainerInsideBorders = new LinearLayout(getActivity());
      // Zero width with weight 1 lets the inner container take all the space left between the left
      // and right borders.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
      newPagerContainerInsideBorders.setLayoutParams(layoutParams);
      mPagerContainerInsideBorders = newPagerContainerInsideBorders;
    } else {
      // Without a border both fields point to the same container, which isBorderCreated relies on.
      mPagerContainerInsideBorders = mPagerContainer;
    }
    // Portrait stacks the panes top to bottom, landscape places them side by side.
    mPagerContainerInsideBorders.setOrientation(isScreenPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

    switch (getLayoutMode()) {
      case TWO_PANE:
        // Pane 2 shows the same book id as pane 1, taken from its own collection.
        Book book2 = loadBookForPane2(mBookId);
        buildTwoPaneView(book1, book2);
        break;
      default:
        buildSinglePaneView(book1);
        break;
    }

    if(hasBorder) {
      linearLayoutFrame.addView(mPagerContainerInsideBorders);
      addRightBorderImage(linearLayoutFrame);
      //add bottom border images
      addBottomBorderImages(mPagerContainer);
    }
    loadBorderImages();
  }

  /**
   * Builds pane 1, the separator line, its handle and pane 2, in that order, so the panes appear
   * with the separator between them. The size feature is pane 2's share in percent, and pane 1
   * gets the rest, e.g. 30 gives 0.7 to pane 1 and 0.3 to pane 2.
   */
  private void buildTwoPaneView(Book book1, Book book2)
  {
    LinearLayout pagerContainer=mPagerContainerInsideBorders;
    String sizeFeature = isScreenPortrait() ? "size-portrait" : "size-landscape";
    LayoutConfig lc = (LayoutConfig) getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.TWO_PANE);
    int sizePercent = lc.getFeatures().getIntegerValue(sizeFeature);
    // An unset or zero percentage would leave pane 2 with no share, so it falls back to an even
    // split.
    if (sizePercent == 0) {
      sizePercent = 50;	// default to 50/50
    }
    float sizeRatio = (float) (sizePercent/100.0);
    mPager1 = createAndAddPager(pagerContainer, 1 - sizeRatio);
    // read line width
    mPagerSep = new View(getActivity());
    int width = getConfig().getStylePropertyIntegerValue("ui.pane-separator-line", "width");
    if (width <= 0) {
      width = 2;
    }
    // In portrait the panes are stacked, so the line spans the full width and is width dp tall. In
    // landscape it is width dp wide and spans the full height.
    int sepWidth = isScreenPortrait() ? LinearLayout.LayoutParams.MATCH_PARENT : dpToPixels(width);
    int sepHeight = isScreenPortrait() ? dpToPixels(width) : LinearLayout.LayoutParams.MATCH_PARENT;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sepWidth, sepHeight);
    mPagerSep.setLayoutParams(layoutParams);
    pagerContainer.addView(mPagerSep);
    // add the handle for the pane separator
    buildHandleForPaneSeparator();

    // Only pane 1 reports size changes, because the handle position is measured from pane 1.
    mPager1.setSizeChangedListener(this);

    mPager2 = createAndAddPager(pagerContainer, sizeRatio);

    // Position the handle once the layout has been done
    ViewTreeObserver vto = mLayoutFrame.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      public void onGlobalLayout() {
        // Removes itself so the handle is placed once per build and not on every later layout
        // pass.
        removeOnGlobalLayoutListener(mLayoutFrame, this);
        updatePaneSeparatorHandlePosition();
      }
    });

    BookCollection bc = getBookCollectionForPane1();
    int chapterCount = getChapterCountForBook(book1);
    mAdaptor1 = initAdaptor(bc, book1, chapterCount, 0);
    initPager(mPager1, mAdaptor1, book1);
    addPageChangeListenerForPager1();

    bc = getBookCollectionForPane2();
    chapterCount = getChapterCountForBook(book2);
    mAdaptor2 = initAdaptor(bc, book2, chapterCount, 1);
    initPager(mPager2, mAdaptor2, book2);
    addPageChangeListenerForPager2();
  }

  /**
   * Defaults are 12 dp by 60 dp. In portrait the two sizes are swapped so the handle lies along
   * the horizontal separator line. The handle and grips go into the frame, not the pager
   * container, so they sit over the separator.
   */
  private void buildHandleForPaneSeparator()
  {
    mPaneSepHandle = new View(getActivity());
    String widthStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "width");
    int width = StringUtils.getIntFromString(widthStr);
    if (width <= 0) {
      width = 12;
    }

    String heightStr = getConfig().getStylePropertyValue("ui.pane-separator-handle", "height");
    int height = StringUtils.getIntFromString(heightStr);
    if (height <= 0) {
      height = 60;
    }

    FrameLayout.LayoutParams handleLayoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandle.setLayoutParams(handleLayoutParams);
    mLayoutFrame.addView(mPaneSepHandle);
    // add grip lines for the handle
    width = 1;  // hardcode thin lines
    height = 30;  // shorter than the handle wrt length
    mPaneSepHandleGrip1 = new View(getActivity());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandleGrip1.setLayoutParams(layoutParams);
    mLayoutFrame.addView(mPaneSepHandleGrip1);
    mPaneSepHandleGrip2 = new View(getActivity());
    layoutParams = new FrameLayout.LayoutParams(isScreenPortrait() ? dpToPixels(height) : dpToPixels(width), isScreenPortrait() ? dpToPixels(width) : dpToPixels(height));
    mPaneSepHandleGrip2.setLayoutParams(layoutParams);
    mLayoutFrame.addView(mPaneSepHandleGrip2);

    // create the listener to handle dragging the handle
    View.OnTouchListener listener = createOnTouchListenerForPaneSeparator();
    mPaneSepHandle.setOnTouchListener(listener);
    mPaneSepHandleGrip1.setOnTouchListener(listener);
    mPaneSepHandleGrip2.setOnTouchListener(listener);

    updatePaneSeparatorColors();
  }

  private void removeHandleForPaneSeparator()
  {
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
   * Selected uses one colour for line and handle: white in the dark theme, otherwise the action
   * bar's top colour, or dark gray if that won't parse. Unselected uses each part's own style
   * colour, light gray for the line and dark gray for the handle if unparsable. The grips keep
   * their own colour, white by default, in both states.
   */
  private void updatePaneSeparatorColors(boolean isSelected)
  {
    // The handle and grips are changed without their own checks, so this expects them to be built
    // together with the separator.
    if (mPagerSep != null) {
      int selectedColor = Color.BLACK;
      if (isSelected) {
        if (getConfig().isDarkColorTheme()) {
          selectedColor = Color.WHITE;
        } else {
          String handleColorStr = getConfig().getStylePropertyColorValue("ui.bar.action", "color-top");
          selectedColor = GraphicsUtils.parseColor(handleColorStr, Color.DKGRAY);
        }
      }

      int lineColor = isSelected ? selectedColor :  GraphicsUtils.parseColor(getConfig().getStylePropertyColorValue("ui.pane-separator-line", "color"), Color.LTGRAY);
      mPagerSep.setBackgroundColor(lineColor);
      int handleColor = isSelected ? selectedColor : GraphicsUtils.parseColor(getConfig().getStylePropertyColorValue("ui.pane-separator-handle", "color"), Color.DKGRAY);
      mPaneSepHandle.setBackgroundColor(handleColor);

      final String handleGripColorStr = getConfig().getStylePropertyColorValue("ui.pane-separator-handle-grip", "color");
      final int handleGripColor = GraphicsUtils.parseColor(handleGripColorStr, Color.WHITE);
      mPaneSepHandleGrip1.setBackgroundColor(handleGripColor);
      mPaneSepHandleGrip2.setBackgroundColor(handleGripColor);
    }
  }

  private int getChapterCountForBook(Book book) {
    return getLibrary().getChapterCountForBook(book);
  }

  @Override
  protected boolean hasBorder() {
    boolean result = false;
    // Borders are only drawn here when two panes share one surrounding border, and never in
    // single-pane mode.
    if (getLayoutMode() == LayoutMode.TWO_PANE) {
      result = getLibrary().hasSingleBorderSurroundingTwoPanes();
    }
    return result;
  }

  //get if borders are created or not
  private boolean isBorderCreated() {
    return mPagerContainerInsideBorders!= mPagerContainer;
  }

  private boolean isBottomBorderShowing() {
    boolean result = false;
    if (getConfig().hasBorderImages()) {
      BookChapter bookChapter;
      // with more than one collection the bottom border follows pane 2
      if (getLibrary().getCurrentBookCollections().size() > 1) {
        bookChapter = getLibrary().getBookChapterForPane2();
      } else {
        bookChapter = getLibrary().getBookChapterForPane1();
      }
      result = getLibrary().isBorderDisplayed(bookChapter);
      if (result) {
        // The runtime setting can switch off a border the library would show, and it is on by
        // default.
        result = getRuntimeValues().getBoolean("border-enabled", true);
      }
    }
    return result;
  }

  private boolean isTopBorderShowing() {
    boolean result = false;
    if (getConfig().hasBorderImages()) {
      BookChapter bookChapter = getLibrary().getBookChapterForPane1();
      result = getLibrary().isBorderDisplayed(bookChapter);
      if (result) {
        result = getRuntimeValues().getBoolean("border-enabled", true);
      }
    }
    return result;
  }

  private boolean isLeftBorderShowing() {
    // The left border always follows the top border.
    return isTopBorderShowing();
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    updatePaneSeparatorHandlePosition();
  }

  /**
   * In portrait the handle follows pane 1's measured height, in landscape the left pane's content
   * size. It does nothing until a separator exists.
   */
  private void updatePaneSeparatorHandlePosition()
  {
    if (mPagerSep != null) {
      int size;
      if (isScreenPortrait()) {
        size = mPager1.getMeasuredHeight();
      } else {
        size = getLeftPaneContentSize();
      }
      updatePaneSeparatorHandlePosition(size);
    }
  }

}
