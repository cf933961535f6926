/*
 * Builds and shows the reader's popups: footnote dialogs, a book, chapter and verse reference
 * selector, and icon-and-title menus. Each selector popup resets shared state and adds one
 * scrolling page per step, either as tabs in a ViewPager or alone in a plain layout. It fills each
 * page with rows of buttons while summing the page's used width and height, then sizes the popup
 * from those sums. Touches highlight buttons against cached screen rectangles. Clicks move to the
 * next page or close and report to the activity through OnSelectListener. The chapter page must be
 * built before the verse page.
 */
package org.renvaren.app.android.scripture.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.components.ButtonView;
import org.renvaren.app.android.common.components.ObservableScrollView;
import org.renvaren.app.android.common.components.ScrollViewListener;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.common.components.WebViewerListener;
import org.renvaren.app.android.common.popup.CommonPopupManager;
import org.renvaren.app.android.common.popup.PopupMenuItem;
import org.renvaren.app.android.common.popup.PopupMenuItems;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.android.scripture.adapter.ReferencePopupAdaptor;
import org.renvaren.app.android.scripture.fragment.FootnoteFragment;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.writer.SelectorDisplayWriter;

/**
 * Implementing ScrollViewListener lets every page's ObservableScrollView report scrolls back here,
 * because addPage registers this object as each page's listener.
 */
public class PopupManager extends CommonPopupManager implements ScrollViewListener {

    private final AppLibrary mLibrary;
    private final OnSelectListener mSelectCallback;
    /**
     * Pages in the order addPage created them; this is also the tab and ViewPager adapter order,
     * so a tab position indexes straight into this list.
     */
    private final List<PopupPageInfo> mPageInfoList;

    /**
     * Null until setFragmentManager is called; showPopup for footnotes needs it set, while
     * closePopups skips the back-stack pop when it is null.
     */
    private FragmentManager mFragmentManager = null;
    /**
     * Root view inflated by the latest view-based selector; the chapter builder looks up its
     * insideView to color the page background.
     */
    private View mLayoutView;

    /**
     * The three selector pages; each stays null when the current popup has no such step, and the
     * builders and click handlers test for null to decide which steps exist.
     */
    private PopupPageInfo mBookPageInfo;
    private PopupPageInfo mChapterPageInfo;
    private PopupPageInfo mVersePageInfo;

    /**
     * Cleared after any page is rebuilt; the next global layout or touch then recaches every
     * button's screen rectangle and sets it back to true.
     */
    private boolean mHasCoordinatesPopulated;

    /**
     * Only set when the tabbed layout is inflated; the book and chapter click handlers switch its
     * current item to move on to the next step.
     */
    private ViewPager mPager;
    /**
     * Height of one book button, kept so the delayed scroll can tell whether the selected book's
     * row would fall below the visible area.
     */
    private int mButtonHeight;
    /**
     * Column count of the chapter grid, chosen by buildChapterSelectorPage and reused by the verse
     * grid so both pages have the same columns.
     */
    private int mNumButtonsPerRow;
    /**
     * Null until a book button is tapped; chapter and verse clicks then act on this book instead
     * of the library's current book.
     */
    private Book mSelectedBook = null;
    private int mSelectedChapterNumber = 0;
    /**
     * Margins computed by buildChapterSelectorPage; the verse page starts its height from this
     * value, so it is only meaningful after a chapter page was built.
     */
    private int mOuterMargins;
    private boolean mShowGlossary;
    private WebViewer mWebViewer;
    /**
     * Together these let closePopups tell an abandoned selection from a finished one: the first is
     * set when a selector opens, the second just before a choice closes it.
     */
    private boolean mSelectingReference = false;
    private boolean mReferenceSelected = false;

    /**
     * Top offset of the row holding the current book, measured from the first row; zero means no
     * scroll is done.
     */
    private int mCurrentBookPos = 0;

    // Amounts and DP values for calculating popup view sizes
    private final int LAYOUT_PADDING_DP = 8;
    private final int SCROLLVIEW_MARGIN_DP = 6;
    private final int OUTER_SPACING_DP = 3;
    private final int SCROLLBAR_SPACING_DP = 3;
    private final int DEFAULT_BOOK_BUTTON_WIDTH_DP = 50;
    private final int DEFAULT_BOOK_BUTTON_HEIGHT_DP = 50;
    private final int DEFAULT_BOOK_GROUP_TITLE_HEIGHT_DP = 30;
    private final int BOOK_BUTTON_SPACING_DP = 2;
    private final int BOOK_BUTTON_PADDING_DP = 3;
    private final int DEFAULT_CHAPTER_BUTTON_WIDTH_DP = 50;
    private final int DEFAULT_CHAPTER_BUTTON_HEIGHT_DP = 50;
    private final int DEFAULT_CHAPTER_INTRO_BUTTON_HEIGHT_DP = 35;
    private final int CHAPTER_BUTTON_SPACING_DP = 2;
    private final int CHAPTER_BUTTON_PADDING_DP = 3;

    /**
     * Tag of the chapter-introduction button; the chapter click handler maps it to chapter number
     * 0.
     */
    private static final String CHAPTER_INTRODUCTION_TAG = "intro";

    // Popup menu items
    public static final int MENU_SELECTED_TEXT_SHARE_TEXT = 100;
    public static final int MENU_SELECTED_TEXT_SHARE_AUDIO = 101;
    public static final int MENU_SELECTED_TEXT_SHARE_VIDEO = 102;
    public static final int MENU_TEXT_ON_IMAGE_SHARE_IMAGE = 200;
    public static final int MENU_TEXT_ON_IMAGE_SHARE_VIDEO = 201;
    public static final int MENU_TEXT_ON_IMAGE_SAVE_IMAGE = 202;
    public static final int MENU_TEXT_ON_IMAGE_SAVE_VIDEO = 203;

    /**
     * Back-stack name given only to the first footnote transaction, so closePopups can pop every
     * stacked footnote with one call.
     */
    private static final String FIRST_POPUP_TRANSACTION = "ft-first-popup";

    /**
     * Keeps the library and starts an empty page list; the activity must also implement
     * OnSelectListener, because every selection and menu click is reported to it.
     */
    public PopupManager(CommonBaseActivity activity, AppLibrary library) {
        super(activity, library);
        mLibrary = library;
        mPageInfoList = new ArrayList<>();

        // The cast fails at construction rather than at the first selection, and the rethrown
        // exception names the activity so the missing interface is plain.
        try {
            // Instantiate callback object, verifying interface is implemented
            mSelectCallback = (OnSelectListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity + " must implement OnSelectListener");
        }
    }

    /**
     * Clears page records and selection so a new selector starts empty; mSelectingReference is
     * left alone because each show method sets it right after calling this.
     */
    private void resetPopup() {
        mPageInfoList.clear();
        mBookPageInfo = null;
        mChapterPageInfo = null;
        mVersePageInfo = null;
        mPager = null;
        mSelectedBook = null;
        mSelectedChapterNumber = 0;
        mReferenceSelected = false;
    }

    /**
     * Shows footnote HTML in a FootnoteFragment dialog tagged "popup", removing any dialog with
     * that tag in the same transaction. setFragmentManager must have been called first.
     */
    public void showPopup(String html, Links links, BookCollection bc) {

        String ftName = null;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Dismiss any previous popup by removing it from the fragment manager
        Fragment prev = getFragmentManager().findFragmentByTag("popup");
        // When a footnote is already showing it is removed and this transaction stays unnamed;
        // only the very first one gets the name, so closePopups can pop the whole chain at once.
        if (prev != null) {
            ft.remove(prev);
        } else {
            ftName = FIRST_POPUP_TRANSACTION;
        }

        // Adding to the back stack with a null name leaves only the first transaction findable by
        // name.
        ft.addToBackStack(ftName);

        int bgColor = getBackgroundColor();

        // Create and show the fragment
        FootnoteFragment newFragment = FootnoteFragment.newInstance(html, bgColor);
        newFragment.setLinks(links);
        newFragment.setBookCollection(bc);
        newFragment.show(ft, "popup");
    }

    /**
     * Reads the footnote body background from the style config; Color.parseColor throws
     * IllegalArgumentException if the configured string is not a color it recognizes.
     */
    private int getBackgroundColor() {
        String bgColorStr = getLibrary().getConfig().getStylePropertyColorValue("body.footnote",
                "background-color");
        return Color.parseColor(bgColorStr);
    }

    /**
     * If a selector was opened but closed without a choice, the action bar titles go back to the
     * library's current book and chapter, undoing the titles set by book and chapter clicks while
     * browsing.
     */
    @Override
    public void closePopups() {
        if (mSelectingReference && !mReferenceSelected && mSelectCallback != null) {
            AppLibrary library = getLibrary();
            if (library != null) {
                mSelectCallback.onUpdateActionBarTitles(library.getCurrentBook(),
                        library.getCurrentChapter());
            }
        }
        mSelectingReference = false;

        super.closePopups();

        // Pops back to and including the first footnote transaction, which dismisses all footnote
        // dialogs opened since it.
        FragmentManager mgr = getFragmentManager();
        if (mgr != null) {
            mgr.popBackStack(FIRST_POPUP_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Marks the selection as made before closing, so closePopups does not restore the old action
     * bar titles.
     */
    private void closePopupsAfterSelection() {
        mReferenceSelected = true;
        closePopups();
    }

    /**
     * Opens the book selector, either as HTML in a web viewer or as native button views in list or
     * grid form.
     */
    public void showBookSelectPopup() {

        resetPopup();

        mSelectingReference = true;

        // Determine if we're going to show the popup with HTML or with individual Views
        if (isUseHtmlViewerForPopup())
            showBookSelectPopupUsingHtmlViewer();
        else
            showBookSelectPopupUsingTextViews(isBookList());
    }

    /**
     * The HTML selector is chosen when the application reports that the Android WebView is not in
     * use; otherwise native views are built.
     */
    private boolean isUseHtmlViewerForPopup() {
        return !getReaderApplication().isAndroidWebViewUsed();
    }

    /**
     * With the "show-chapter-selector-after-book" feature it builds tabs for book, chapter and,
     * when allowed, verse; otherwise a single book page. Later tabs are built for the library's
     * current book and chapter so they are ready before the user reaches them.
     */
    @SuppressLint({"RtlHardcoded", "InflateParams"})
    private void showBookSelectPopupUsingTextViews(boolean isList) {

        // Reset so that when the current book is not in the shown list no stale position from an
        // earlier popup is scrolled to.
        mCurrentBookPos = 0;
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getConfig().getFeatures().hasFeature("show-chapter-selector-after-book")) {
            mLayoutView = layoutInflater.inflate(R.layout.popup_select_tabs, null);
            mPager = (ViewPager) mLayoutView.findViewById(R.id.pager);
            mBookPageInfo = addPage("Selector_Book", mPager);
            mChapterPageInfo = addPage("Selector_Chapter", mPager);
            if (hasVerseSelector()) {
                mVersePageInfo = addPage("Selector_Verse", mPager);
            }
            initTabs();
        } else {
            mLayoutView = layoutInflater.inflate(R.layout.popup_select, null);
            ViewGroup insideView = (ViewGroup) mLayoutView.findViewById(R.id.insideView);
            mBookPageInfo = addPage("Selector_Book", insideView);
        }

        // Order matters: the book page first, then the chapter page, which sets mNumButtonsPerRow
        // and mOuterMargins that the verse page reads.
        Book book = getLibrary().getCurrentBook();
        buildBookSelectorPage(book, isList);

        if (mChapterPageInfo != null) {
            buildChapterSelectorPage(book);
        }

        if (mVersePageInfo != null) {
            // Falls back to the first chapter when the library has no current chapter or
            // introduction; a book with no chapters leaves the chapter number at 0.
            Chapter chapter = getLibrary().getCurrentChapterOrIntroduction();
            if (chapter == null)
                chapter = book.getFirstChapter();
            mSelectedChapterNumber = chapter != null ? chapter.getChapterNumber() : 0;
            buildVerseSelectorPage(book, chapter);
        }
        // Popup width is the wider of the book page and the chapter page, the chapter page capped
        // at 97% of screen width, so switching tabs does not need a wider window.
        int width = mBookPageInfo.getUsedWidth();
        if (mChapterPageInfo != null) {
            int chapterPageWidth = Math.min(getMaxWidthForChapterSelector(), mChapterPageInfo.getUsedWidth());
            if (chapterPageWidth > width)
                width = chapterPageWidth;
        }
        // List buttons are trimmed to the text room left after outer margins, both paddings, both
        // spacings and the scroll view margin. At one pixel per dp with a 250 px width that is 250
        // - 40 - 6 - 4 - 6 = 194 px.
        if (isList) {
            int bookButtonWidth = width - getOuterMarginPixels() - (dpToPixels(BOOK_BUTTON_PADDING_DP) * 2)
                    - (dpToPixels(BOOK_BUTTON_SPACING_DP) * 2) - dpToPixels(SCROLLVIEW_MARGIN_DP);
            for (ButtonView bv : mBookPageInfo.getButtons()) {
                GraphicsUtils.truncateTextViewText(bv, bookButtonWidth, true);
            }
        }

        // The app's layout direction, not the book collection's text direction, decides which side
        // the popup is anchored to.
        int gravity = isAppLayoutDirectionRtl() ? Gravity.RIGHT : Gravity.LEFT;
        showPopup(mLayoutView, width, mBookPageInfo.getUsedHeight(), gravity);

        // Scroll to the position of the book, if necessary.
        if (mCurrentBookPos > 0) {
            // Posted 100 ms later so the scroll view has been laid out and has a height to
            // compare; it scrolls only when the selected row's bottom, its top plus one button
            // height, would lie beyond that height.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBookPageInfo.getScrollView().getHeight() < (mCurrentBookPos + mButtonHeight))
                        mBookPageInfo.getScrollView().scrollTo(0, mCurrentBookPos);
                }
            }, 100);
        }
    }

    private void buildBookSelectorPage(Book selectedBook, boolean isList) {
        buildBookSelectorPageWithTextViews(selectedBook, isList);
    }

    /**
     * Fills the book page with rows of book buttons, adding group title rows and coloring grid
     * buttons by subgroup, and stores the page's used width and height. It also sets
     * mCurrentBookPos for the selected book and mButtonHeight.
     */
    private void buildBookSelectorPageWithTextViews(Book selectedBook, boolean isList) {

        // Get parameters from the config
        Config config = getLibrary().getConfig();
        BookCollection bc = getBookCollection();
        int buttonSpacing = dpToPixels(BOOK_BUTTON_SPACING_DP);
        int scrollBarSpacing = dpToPixels(SCROLLBAR_SPACING_DP);
        ViewGroup rowView = null;
        LinearLayout rowsView = mBookPageInfo.getRowsView();
        int maxWidth = getMaxWidthForBookSelector();
        int outerMargins = getOuterMarginPixels();
        int backColor;

        String styleName = isList ? "ui.button.book-list" : "ui.button.book-grid";
        Style buttonStyle = config.getMergedStyle(styleName, bc);
        int buttonHeight, buttonWidth, buttonPadding;
        int buttonWidthPlusSpacing, numButtonsPerRow;
        // In list mode every row holds one button as wide as the page allows; in grid mode the
        // column count comes from how many fixed-width buttons plus spacing fit inside the maximum
        // width.
        if (isList) {
            buttonHeight = getButtonDimensionInPixels(buttonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT_DP);
            buttonPadding = dpToPixels(BOOK_BUTTON_PADDING_DP) * 2;
            // List width fills the maximum width less outer margins; each button has spacing on
            // both sides, so its own width drops by twice the spacing.
            buttonWidthPlusSpacing = maxWidth - outerMargins;
            buttonWidth = buttonWidthPlusSpacing - (buttonSpacing * 2);
            numButtonsPerRow = 1;
        } else {
            buttonHeight = getButtonDimensionInPixels(buttonStyle, "height", DEFAULT_BOOK_BUTTON_HEIGHT_DP);
            buttonWidth = getButtonDimensionInPixels(buttonStyle, "width", DEFAULT_BOOK_BUTTON_WIDTH_DP);
            buttonPadding = dpToPixels(BOOK_BUTTON_PADDING_DP);
            buttonWidthPlusSpacing = buttonWidth + (buttonSpacing * 2);
            // Integer division drops partial columns. At one pixel per dp on a 360 px screen: max
            // width min(340, 400) = 340, minus 40 margins = 300, each button 50 + 4 = 54, so 5 per
            // row and used width 40 + 54 * 5 = 310.
            numButtonsPerRow = (int) Math.floor((maxWidth - outerMargins) / buttonWidthPlusSpacing);
        }
        mButtonHeight = buttonHeight;

        // Text room inside a grid button is its width less three paddings; grid labels are
        // truncated to this.
        int textWidth = buttonWidth - dpToPixels(BOOK_BUTTON_PADDING_DP * 3);

        int usedWidth = outerMargins + (buttonWidthPlusSpacing * numButtonsPerRow);
        // Height starts at the outer margins less the scroll-bar spacing, because addPage puts
        // that spacing only into the rows' horizontal padding.
        int usedHeight = outerMargins - (scrollBarSpacing * 2);

        Style groupTitleStyle = config.getMergedStyle("ui.text.book-group-title", bc);
        int titleHeight = getButtonDimensionInPixels(groupTitleStyle, "height", DEFAULT_BOOK_GROUP_TITLE_HEIGHT_DP);
        // Empty starting values make the first book with a non-empty group open a title row; books
        // whose group is empty never open one.
        String currentBookGroup = "";
        String currentBookSubGroup = "";
        int numButtonsOnCurrentRow = 0;
        // Forces button rectangles to be recached after this rebuild.
        mHasCoordinatesPopulated = false;
        int currentRowTop = 0;
        boolean isGroupTitleBeforeRow = false;
        mShowGlossary = config.hasFeature("book-show-glossary");
        ButtonView prevBtn = null;

        // Get parameters from styles.css
        String colorTheme = config.getCurrentColorTheme();
        // Refreshes the named book colors before subgroup colors are looked up in the loop below.
        getLibrary().updateBookColorDefs();
        String defaultBackColorStr = config.getStylePropertyColorValue(buttonStyle, "background-color");
        // White and black are passed as the fallback colors when the style's background or text
        // color cannot be used.
        int defaultBackColor = GraphicsUtils.parseColor(defaultBackColorStr, Color.WHITE);
        backColor = defaultBackColor;
        String colorStr = config.getStylePropertyColorValue(buttonStyle, "color");
        int fgColor = GraphicsUtils.parseColor(colorStr, Color.BLACK);
        Typeface typeface = getFontManager().loadFontTypeface(getActivity(), getLibrary(), buttonStyle);
        int fontSizeSp = buttonStyle.getPropertyIntegerValue("font-size");
        int fontWeight = getFontManager().getFontWeight(getLibrary(), buttonStyle);

        boolean showBookGroupTitles = config.hasFeature("book-group-titles");

        // Iterate through all the books in this BookCollection, building rows of buttons
        int numBooks = bc.getBooks().size();
        boolean isRtl = bc.isTextDirectionRTL();
        // 1 asks buildButton for a button suited to a RelativeLayout row, whose layout params are
        // cast to RelativeLayout.LayoutParams below; 0 for a LinearLayout row.
        int layoutType = isRtl ? 1 : 0;
        // The index runs over the full book list, hidden books included, so button ids and tags
        // map straight back to getBooks() in the click handler.
        for (int bookIndex = 0; bookIndex < numBooks; bookIndex++) {
            Book book = bc.getBooks().get(bookIndex);

            // Hidden books are skipped without counting toward the row, so the next shown book
            // fills its place.
            if (!isBookShown(book))
                continue;

            // A group change adds a full-width title row and sets rowView to null, so the next
            // book always starts a fresh button row under the title.
            if (showBookGroupTitles && !book.getGroup().equals(currentBookGroup)) {
                currentBookGroup = book.getGroup();
                String displayGroup = getString(book.getBookGroupStringId(currentBookGroup));

                // Add a row for the group title
                rowView = new LinearLayout(getActivity());
                ((LinearLayout) rowView).setOrientation(LinearLayout.HORIZONTAL);
                rowsView.addView(rowView);

                TextView textView = new TextView(getActivity());
                LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight);
                layout.setMargins(buttonSpacing, buttonSpacing, buttonSpacing, buttonSpacing);
                textView.setLayoutParams(layout);
                setFontDetails(textView, groupTitleStyle);
                int gravity = getGravityForBookMenuItem(bc);
                textView.setGravity(gravity);
                // RTL titles get a leading space, as RTL book names do in list mode.
                if (isRtl) {
                    displayGroup = " " + displayGroup;
                }
                textView.setText(displayGroup);
                rowView.addView((View) textView);

                // Each title adds its height plus top and bottom spacing to the page height.
                usedHeight += titleHeight + (2 * buttonSpacing);

                rowView = null;
                isGroupTitleBeforeRow = true;
            }

            // Subgroup colors apply to the grid only; on each change the color resets to the
            // default first, so a blank subgroup or unknown color name does not keep the previous
            // subgroup's color.
            if (!book.getSubGroup().equals(currentBookSubGroup) && !isList) {
                currentBookSubGroup = book.getSubGroup();
                backColor = defaultBackColor; // use as default in case backColor is blank
                if (!StringUtils.isBlank(currentBookSubGroup)) {
                    String backColorStr = config.getBookColorDefs()
                            .getColorStringFromName(book.getSubGroup(), colorTheme);
                    backColor = GraphicsUtils.parseColor(backColorStr, defaultBackColor);
                }
            }

            // Start a new row if necessary
            if (rowView == null || (numButtonsOnCurrentRow == numButtonsPerRow)) {
                // A new row starts after a title row (rowView null) or when the current row is
                // full. RTL rows are RelativeLayouts so buttons can be placed from the right edge.
                if (!isRtl) {
                    rowView = new LinearLayout(getActivity());
                    LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    rowView.setLayoutParams(layout);
                    ((LinearLayout) rowView).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    rowView = new RelativeLayout(getActivity());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    rowView.setLayoutParams(params);
                }
                rowsView.addView(rowView);
                numButtonsOnCurrentRow = 0;
                prevBtn = null;

                // Row top is usedHeight less its starting value, so the first row is at 0. After a
                // group title the title's height is subtracted, so scrolling to this book also
                // shows its title: title 30 + 4 = 34 px and no earlier rows gives 34 - 34 = 0.
                currentRowTop = usedHeight - outerMargins + (scrollBarSpacing * 2);
                if (isGroupTitleBeforeRow)
                    currentRowTop = currentRowTop - (titleHeight + (2 * buttonSpacing));
                usedHeight += buttonHeight + (2 * buttonSpacing);
                isGroupTitleBeforeRow = false;
            }

            // Identity comparison with the book passed in, which is the library's current book.
            if (book == selectedBook)
                mCurrentBookPos = currentRowTop;

            // In the tabbed list the button fills its row; otherwise it uses the computed width.
            int btnWidth = isList && (mChapterPageInfo != null) ? LayoutParams.MATCH_PARENT : buttonWidth;
            ButtonView btn = buildButton(btnWidth, buttonHeight, buttonSpacing, buttonPadding, layoutType);
            // The id offset by 100 gives each button in a row a distinct id for the RTL LEFT_OF
            // rule; the tag holds the book index as text for the click handler.
            btn.setId(bookIndex + 100);
            String bookIndexStr = Integer.toString(bookIndex);
            btn.setTag(bookIndexStr);
            btn.setBackgroundColor(backColor);
            btn.setTextColor(fgColor);
            btn.setTypeface(typeface, fontWeight);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);

            if (isList) {
                int gravity = getGravityForBookMenuItem(bc);
                btn.setGravity(gravity);
                String bookName = book.getName();
                if (StringUtils.isBlank(bookName))
                    bookName = book.getBookId();
                if (bc.isTextDirectionRTL())
                    bookName = " " + bookName;
                btn.setText(bookName);
            } else {
                String bookAbbrev = book.getAbbrevName();
                if (StringUtils.isBlank(bookAbbrev))
                    bookAbbrev = book.getName();
                if (StringUtils.isBlank(bookAbbrev))
                    bookAbbrev = book.getBookId();
                btn.setText(bookAbbrev);

                // In RTL grids the first button is pinned to the right edge and each next one sits
                // left of the previous, so books read right to left.
                if (isRtl) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                    if (prevBtn == null) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        params.addRule(RelativeLayout.LEFT_OF, prevBtn.getId());
                    }
                }
            }

            // Grid labels are truncated here and get touch highlighting; list labels are truncated
            // later by the show method once the final popup width is known.
            if (!isList) {
                GraphicsUtils.truncateTextViewText(btn, textWidth, false);
                addOnTouchListenerToBookButton(btn);
            }
            addListenerToBookButton(btn);
            rowView.addView(btn);
            mBookPageInfo.getButtons().add(btn);
            prevBtn = btn;
            numButtonsOnCurrentRow++;
        }

        // The tab strip adds to the height when the page sits in the pager.
        if (mPager != null) {
            usedHeight += getTabsHeight();
        }

        // All buttons have been added, so set the width and height and background color of the rows view
        mBookPageInfo.setUsedWidth(usedWidth);
        mBookPageInfo.setUsedHeight(usedHeight);
        int bgColor = getPopupBackgroundColor();
        rowsView.setBackgroundColor(bgColor);
        // Button positions can only be read after layout, so the grid listener caches them on the
        // next global layout.
        addListenerToButtonGrid(rowsView);
    }

    /**
     * Sum of layout padding, scroll view margin, outer spacing and scroll-bar spacing on both
     * sides. At one pixel per dp: 2*8 + 2*6 + 2*3 + 2*3 = 40 px.
     */
    private int getOuterMarginPixels() {
        int outerSpacing = dpToPixels(OUTER_SPACING_DP);
        int layoutPadding = dpToPixels(LAYOUT_PADDING_DP);
        int scrollBarSpacing = dpToPixels(SCROLLBAR_SPACING_DP);
        return ((2 * layoutPadding) + (2 * dpToPixels(SCROLLVIEW_MARGIN_DP)) + outerSpacing * 2) + (scrollBarSpacing * 2);
    }

    /**
     * Lists get up to 250 dp and grids up to 400 dp, but never more than the screen content width
     * minus 20 px.
     */
    private int getMaxWidthForBookSelector() {
        int dp = isBookList() ? 250 : 400;
        return Math.min(GraphicsUtils.getScreenContentWidth(getActivity()) - 20, dpToPixels(dp));
    }

    /**
     * Chapter pages may use up to 97% of the screen content width; for example 1080 px gives 1047
     * px after the int cast.
     */
    private int getMaxWidthForChapterSelector() {
        return (int) (GraphicsUtils.getScreenContentWidth(getActivity()) * 0.97);
    }

    /**
     * A blank or missing "book-select" value, or "list" in any case, means list mode; any other
     * value means grid.
     */
    private boolean isBookList() {
        String bookSelect = getConfig().getFeatures().getValue("book-select");
        return StringUtils.isBlank(bookSelect) || bookSelect.equalsIgnoreCase("list");
    }

    /**
     * HTML variant of the book selector: any previous web viewer is released before a new one is
     * made, selector HTML is written for the book collection at the maximum width in dp, and the
     * popup takes the width and height the writer reports.
     */
    private void showBookSelectPopupUsingHtmlViewer() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_select, null);

        // Create the HTML viewer and add it to the view
        if (mWebViewer != null) {
            mWebViewer.release();
            mWebViewer = null;
        }
        LinearLayout insideView = (LinearLayout) view.findViewById(R.id.insideView);
        insideView.removeAllViews();
        mWebViewer = getReaderApplication().createWebViewer(getActivity(), getBackgroundColor());
        // Height 0 with weight 2 lets the viewer take the space left in the vertical insideView.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 2);
        mWebViewer.setLayoutParams(layoutParams);
        insideView.addView((View) mWebViewer, 0);

        // Disable zoom controls
        mWebViewer.disableZoomControls();
        mWebViewer.disableOverScroll();

        // Add a listener so we can respond to user actions on the HTML
        WebViewerListener listener = new WebViewerListener() {
            @Override
            public void onLinkPressed(String url) {
                handleBookSelectedInViewer(url);
            }
        };
        // Link presses in the HTML are the only way a book is chosen in this variant.
        mWebViewer.addListener(listener);

        // Put the HTML into the viewer
        SelectorDisplayWriter writer = new SelectorDisplayWriter(getLibrary());
        int maxWidth = pixelsToDp(getMaxWidthForBookSelector());
        String html = writer.getHtmlForBookSelector(getBookCollection(), maxWidth);
        mWebViewer.loadHtml(html);

        int gravity = isAppLayoutDirectionRtl() ? Gravity.RIGHT : Gravity.LEFT;
        // The writer's dimensions are read after the HTML is generated and converted from dp to
        // pixels.
        showPopup(view, dpToPixels(writer.getUsedWidthDp()), dpToPixels(writer.getUsedHeightDp()), gravity);
    }

    // If user selects a book, perform the action selected
    private void handleBookSelectedInViewer(String url) {
        // If user clicks on book abbrev button, perform the selected action
        String linkText = StringUtils.removePathFromUrl(url);
        // Only links whose last path part starts with "B-" are handled; the rest is the book
        // index, so "B-12" selects index 12. A non-numeric suffix makes Integer.parseInt throw
        // NumberFormatException.
        if (linkText.startsWith("B-")) {
            // Book has been selected, so close the popup and go to selected book
            closePopupsAfterSelection();
            int index = Integer.parseInt(linkText.substring(2));
            onBookSelected(index);
        }
    }

    /**
     * Reads the runtime "layout-direction" value, treating a missing value as LTR.
     */
    private boolean isAppLayoutDirectionRtl() {
        int dir = getConfig().getRuntimeValues().getInteger("layout-direction", View.LAYOUT_DIRECTION_LTR);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * RTL collections align labels right and others left, both centered vertically.
     */
    @SuppressLint("RtlHardcoded")
    private int getGravityForBookMenuItem(BookCollection bc) {
        return bc.isTextDirectionRTL() ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    private BookCollection getBookCollection() {
        return getLibrary().getCurrentBookCollection();
    }

    /**
     * Glossary books follow the "book-show-glossary" feature, which must already be read into
     * mShowGlossary; a book's own "show-in-book-selector" value then decides, with the earlier
     * result passed as the fallback.
     */
    private boolean isBookShown(Book book) {
        boolean isShown = true;
        // special rules for glossary
        if (book.isGlossary())
            isShown = mShowGlossary;

        // Get the value of the "show-in-book-selector" feature
        String value = book.getFeatures().getValue("show-in-book-selector");
        isShown = StringUtils.getBooleanFromString(value, isShown);
        return isShown;
    }

    /**
     * Resets every button of the scrolled page to getBackColor on any vertical scroll, so a button
     * highlighted by the touch handler does not stay highlighted once the touch becomes a scroll.
     * Horizontal-only changes are ignored.
     */
    public void onScrollChanged(org.renvaren.app.android.common.components.ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

        // We only want to handle this if the scroll position has changed
        PopupPageInfo pageInfo = getPageInfoFromScrollView(scrollView);
        if (pageInfo != null && y != oldy) {
            // Reset all the button colors so we don't have selected colors
            for (Map.Entry<ButtonView, Rect> entry : pageInfo.getButtonPositions().entrySet()) {
                ButtonView btn = entry.getKey();
                btn.setBackgroundColor(btn.getBackColor());
            }
        }
    }

    /**
     * Opens the chapter selector for the library's current book, adding a verse tab only if that
     * book supports verse selection; layoutDirection decides which side the popup anchors to.
     */
    @SuppressLint({"RtlHardcoded", "InflateParams"})
    public void showChapterSelectPopup(int layoutDirection) {

        resetPopup();

        mSelectingReference = true;

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean hasVerseSelector = hasVerseSelector(getLibrary().getCurrentBook());
        if (hasVerseSelector) {
            mLayoutView = layoutInflater.inflate(R.layout.popup_select_tabs, null);
            mPager = (ViewPager) mLayoutView.findViewById(R.id.pager);
            mChapterPageInfo = addPage("Selector_Chapter", mPager);
            mVersePageInfo = addPage("Selector_Verse", mPager);
            initTabs();
        } else {
            mLayoutView = layoutInflater.inflate(R.layout.popup_select, null);
            ViewGroup insideView = (ViewGroup) mLayoutView.findViewById(R.id.insideView);
            mChapterPageInfo = addPage("Selector_Chapter", insideView);
        }

        // Build the chapter selector based on the current book stored in the library
        Book book = getLibrary().getCurrentBook();
        // Same fallback as the book selector: current chapter or introduction, else the first
        // chapter, else chapter number 0.
        Chapter selectedChapter = getLibrary().getCurrentChapterOrIntroduction();
        if (selectedChapter == null)
            selectedChapter = book.getFirstChapter();
        mSelectedChapterNumber = selectedChapter != null ? selectedChapter.getChapterNumber() : 0;

        buildChapterSelectorPage(book);

        if (mVersePageInfo != null) {
            buildVerseSelectorPage(book, selectedChapter);
        }

        // Width is the chapter page's used width capped at 97% of screen width; height is the
        // chapter page's used height.
        int width = Math.min(getMaxWidthForChapterSelector(), mChapterPageInfo.getUsedWidth());
        int gravity = layoutDirection == View.LAYOUT_DIRECTION_RTL ? Gravity.RIGHT : Gravity.LEFT;
        showPopup(mLayoutView, width, mChapterPageInfo.getUsedHeight(), gravity);
    }

    /**
     * Clears and rebuilds the chapter page for a book, or the current book when null, so it can
     * run again when a different book is tapped. It picks a column count, adds an optional
     * introduction row and one button per chapter, and stores the used size, also setting
     * mNumButtonsPerRow and mOuterMargins for the verse page.
     */
    private void buildChapterSelectorPage(Book selectedBook) {

        // Get parameters from the config
        Config config = getLibrary().getConfig();
        BookCollection bc = getBookCollection();

        // Find the selected book, add its chapters to the popup
        Book book = selectedBook != null ? selectedBook : getLibrary().getCurrentBook();
        boolean hasIntroduction = book != null && book.hasIntroduction();

        // Get the button sizes
        Style chapterButtonStyle = config.getMergedStyle("ui.button.chapter-number", bc, book);
        Style chapterIntroButtonStyle = config.getMergedStyle("ui.button.chapter-intro", bc, book);
        int buttonWidth = getButtonDimensionInPixels(chapterButtonStyle, "width", DEFAULT_CHAPTER_BUTTON_WIDTH_DP);
        int buttonHeight = getButtonDimensionInPixels(chapterButtonStyle, "height", DEFAULT_CHAPTER_BUTTON_HEIGHT_DP);
        int introButtonHeight = getButtonDimensionInPixels(chapterIntroButtonStyle, "height", DEFAULT_CHAPTER_INTRO_BUTTON_HEIGHT_DP);

        int buttonSpacing = dpToPixels(CHAPTER_BUTTON_SPACING_DP);
        int buttonPadding = dpToPixels(CHAPTER_BUTTON_PADDING_DP);
        int outerSpacing = dpToPixels(OUTER_SPACING_DP);
        int layoutPadding = dpToPixels(LAYOUT_PADDING_DP);
        int scrollBarSpacing = dpToPixels(SCROLLBAR_SPACING_DP);

        // Calculate how many buttons we want to put on one row. We will start with 5 and increase this
        // number until the popup will fit on the screen
        mChapterPageInfo.clearPage();
        LinearLayout chapterRowsView = mChapterPageInfo.getRowsView();
        ViewGroup rowView = null;
        List<Chapter> chapters = getLibrary().getChapterListForBook(book);
        int chapterCount = (chapters != null ? chapters.size() : 0);
        // Same total as getOuterMarginPixels, kept in a field so the verse page can reuse it.
        mOuterMargins = ((2 * layoutPadding)
                + (2 * dpToPixels(SCROLLVIEW_MARGIN_DP)) + outerSpacing * 2) + (scrollBarSpacing * 2);
        int maxWidth = getMaxWidthForChapterSelector();
        // The height budget is 80% of the screen content height.
        int screenHeight = (int) (GraphicsUtils.getScreenContentHeight(getActivity()) * .80);
        int buttonRowHeight = buttonHeight + (2 * buttonSpacing);
        int introRowHeight = introButtonHeight + (2 * buttonSpacing);
        // Starting at 5 columns, one is added while the estimated grid is taller than the budget
        // and one more column still fits. At one pixel per dp, 150 chapters, 54 px rows, 40 px
        // margins, 512 px budget: on a 360 px screen the limit is 349 - 54 = 295, and width 310
        // already exceeds it, so 5 stay.
        mNumButtonsPerRow = 5;

        boolean finished = false;
        // On an 800 px screen with the same numbers the limit is 776 - 54 = 722; at 12 columns
        // width is 688, so it grows, and at 13 the width 742 passes the limit and the loop ends
        // even though the 12 rows still exceed the height budget.
        while (!finished) {
            int numButtonRowsNeeded = (int) Math.ceil((double) chapterCount / (double) mNumButtonsPerRow);
            int estimatedHeight = mOuterMargins + (buttonRowHeight * numButtonRowsNeeded);
            int estimatedWidth = mOuterMargins + ((buttonWidth + (buttonSpacing * 2))
                    * mNumButtonsPerRow);
            // The introduction row counts toward the height estimate.
            if (hasIntroduction)
                estimatedHeight += introRowHeight;
            if (estimatedHeight > screenHeight) {
                if (estimatedWidth < (maxWidth - (buttonWidth + (buttonSpacing * 2)))) {
                    ++mNumButtonsPerRow;
                } else {
                    finished = true;
                }
            } else {
                finished = true;
            }
        }

        // Height starts at the margins without vertical scroll-bar spacing, matching the book
        // page.
        int numButtonsOnCurrentRow = 0;
        mHasCoordinatesPopulated = false;
        int usedHeight = mOuterMargins - (scrollBarSpacing * 2);
        int usedWidth = mOuterMargins + ((buttonWidth + (buttonSpacing * 2))
                * mNumButtonsPerRow);

        // Create the special row for the chapter introduction
        if (hasIntroduction) {
            rowView = new LinearLayout(getActivity());
            ((LinearLayout) rowView).setOrientation(LinearLayout.HORIZONTAL);
            chapterRowsView.addView(rowView);
            // The introduction button spans the row: all button widths plus the spacing between
            // them. With 5 columns of 50 px and 2 px spacing: 250 + 4 * 4 = 266 px.
            int introButtonWidth = (buttonWidth * mNumButtonsPerRow)
                    + ((buttonSpacing * 2) * (mNumButtonsPerRow - 1));

            usedHeight += introRowHeight;
            // Always layout type 0 because the introduction row is a LinearLayout even in RTL
            // collections.
            ButtonView introBtn = buildButton(
                    introButtonWidth, introButtonHeight, buttonSpacing, buttonPadding, 0);
            String introBackColor = config.getStylePropertyColorValue(chapterIntroButtonStyle, "background-color");
            // Color.parseColor throws IllegalArgumentException when the background string is not a
            // color; only the text color has a blank check, falling back to black.
            introBtn.setBackgroundColor(Color.parseColor(introBackColor));
            String colorStr = config.getStylePropertyColorValue(chapterIntroButtonStyle, "color");
            int fgColor = StringUtils.isNotBlank(colorStr) ? Color.parseColor(colorStr) : Color.BLACK;
            introBtn.setTextColor(fgColor);
            setFontDetails(introBtn, chapterIntroButtonStyle);
            String introText = getString("Chapter_Introduction_Title");
            introBtn.setText(introText);
            // The tag, not the displayed text, tells the click handler this is the introduction.
            introBtn.setTag(CHAPTER_INTRODUCTION_TAG);
            addListenerToChapterButton(introBtn);
            rowView.addView(introBtn);
            mChapterPageInfo.getButtons().add(introBtn);

            // Null makes the first chapter start a fresh row below the introduction.
            rowView = null;
        }

        // Get parameters from styles.css
        String backColorStr = config.getStylePropertyColorValue(chapterButtonStyle, "background-color");
        int backColor = Color.parseColor(backColorStr);
        String colorStr = config.getStylePropertyColorValue(chapterButtonStyle, "color");
        int fgColor = StringUtils.isNotBlank(colorStr) ? Color.parseColor(colorStr) : Color.BLACK;
        Typeface typeface = getFontManager().loadFontTypeface(getActivity(), getLibrary(), chapterButtonStyle);
        int fontSizeSp = chapterButtonStyle.getPropertyIntegerValue("font-size");
        int fontWeight = getFontManager().getFontWeight(getLibrary(), chapterButtonStyle);
        ButtonView prevBtn = null;

        boolean isRtl = bc.isTextDirectionRTL();
        int layoutType = isRtl ? 1 : 0;
        for (int chapterIndex = 0; chapterIndex < chapterCount; chapterIndex++) {
            // Show the chapter number, or the published chapter character if there is one
            Chapter chapter = chapters.get(chapterIndex);
            // Display text may be a published chapter character or the number in the collection's
            // numerals; the tag always keeps the plain number so the click handler can parse it.
            String chapterNumberStr = chapter.getChapterNumberAsString();
            String strToDisplay;
            if (chapter.hasPublishedChapterCharacter()) {
                strToDisplay = chapter.getPublishedChapterCharacter();
            } else {
                strToDisplay = bc.convertNumerals(book, chapterNumberStr);
            }

            // Start a new row if necessary
            if (rowView == null || (numButtonsOnCurrentRow == mNumButtonsPerRow)) {
                if (!isRtl) {
                    rowView = new LinearLayout(getActivity());
                    ((LinearLayout) rowView).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    rowView = new RelativeLayout(getActivity());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    rowView.setLayoutParams(params);
                }
                chapterRowsView.addView(rowView);
                numButtonsOnCurrentRow = 0;
                // Height grows by a whole row each time a row starts, so a partly filled last row
                // counts fully.
                usedHeight += buttonRowHeight;
                prevBtn = null;
            }

            ButtonView btn = buildButton(buttonWidth, buttonHeight, buttonSpacing, buttonPadding, layoutType);
            // The id offset by 100 lets RTL buttons name their right-hand neighbor in the LEFT_OF
            // rule.
            btn.setId(chapterIndex + 100);
            btn.setBackgroundColor(backColor);
            btn.setTextColor(fgColor);
            btn.setTypeface(typeface, fontWeight);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            // Show the chapter number using the current script numerals
            btn.setText(strToDisplay);
            btn.setTag(chapterNumberStr);
            addListenerToChapterButton(btn);
            // RTL chapters are pinned from the right edge, each next one left of the previous, as
            // in the book grid.
            if (isRtl) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                if (prevBtn == null) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    params.addRule(RelativeLayout.LEFT_OF, prevBtn.getId());
                }
            }
            rowView.addView(btn);
            mChapterPageInfo.getButtons().add(btn);
            numButtonsOnCurrentRow++;
            prevBtn = btn;
        }

        if (mPager != null) {
            usedHeight += getTabsHeight();
        }

        // All buttons have been added, so set the width and height
        mChapterPageInfo.setUsedWidth(usedWidth);
        mChapterPageInfo.setUsedHeight(usedHeight);
        int bgColor = getPopupBackgroundColor();
        // Colors both the popup's inner container and this page's rows.
        View insideView = mLayoutView.findViewById(R.id.insideView);
        insideView.setBackgroundColor(bgColor);
        chapterRowsView.setBackgroundColor(bgColor);
        addListenerToButtonGrid(chapterRowsView);
    }

    /**
     * Creates one selector page: a scroll view with margins holding a vertical rows layout, added
     * to the pager or plain container and appended to mPageInfoList. Because pages are appended,
     * the call order sets the tab order.
     */
    private PopupPageInfo addPage(String tabTitleId, ViewGroup parentView) {
        ObservableScrollView scrollView = new ObservableScrollView(getActivity());
        LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginSpacing = dpToPixels(SCROLLVIEW_MARGIN_DP);
        layout.setMargins(marginSpacing, marginSpacing, marginSpacing, marginSpacing); // use DP because displayed with elements with DP
        scrollView.setLayoutParams(layout);
        // Lets onScrollChanged clear highlights on this page.
        scrollView.setScrollViewListener(this);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout rowsView = new LinearLayout(getActivity());
        layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowsView.setLayoutParams(layout);
        rowsView.setOrientation(LinearLayout.VERTICAL);
        int outerSpacing = dpToPixels(OUTER_SPACING_DP);
        int scrollBarSpacing = dpToPixels(SCROLLBAR_SPACING_DP);
        // Horizontal padding adds the scroll-bar spacing and vertical padding does not, which is
        // why page height sums subtract that spacing.
        rowsView.setPadding(outerSpacing + scrollBarSpacing, outerSpacing, outerSpacing + scrollBarSpacing, outerSpacing);
        scrollView.addView(rowsView);

        parentView.addView(scrollView);

        PopupPageInfo pageInfo = new PopupPageInfo(tabTitleId, scrollView, rowsView);
        mPageInfoList.add(pageInfo);

        return pageInfo;
    }

    /**
     * Maps a scroll view to its page by identity; returns null when it belongs to none of the
     * three pages.
     */
    private PopupPageInfo getPageInfoFromScrollView(ObservableScrollView scrollView) {
        PopupPageInfo result = null;

        if (mBookPageInfo != null && scrollView == mBookPageInfo.getScrollView()) {
            result = mBookPageInfo;
        }

        if (mChapterPageInfo != null && scrollView == mChapterPageInfo.getScrollView()) {
            result = mChapterPageInfo;
        }

        if (mVersePageInfo != null && scrollView == mVersePageInfo.getScrollView()) {
            result = mVersePageInfo;
        }

        return result;
    }

    /**
     * Styles the tab strip, attaches an adapter over mPageInfoList to the pager and resizes the
     * popup when tabs change. Does nothing when the inflated layout has no tabs view.
     */
    private void initTabs() {
        TabLayout tabs = (TabLayout) mLayoutView.findViewById(R.id.tabs);
        if (tabs != null) {
            // Set the colors and style
            String colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs", "background-color");
            // Colors are applied only when configured; unselected tab text is light gray while
            // selected text and the indicator take the configured color.
            if (StringUtils.isNotBlank(colorDef)) {
                int color = Color.parseColor(colorDef);
                tabs.setBackgroundColor(color);
            }

            colorDef = getConfig().getStylePropertyColorValue("ui.selector.tabs", "color");
            if (StringUtils.isNotBlank(colorDef)) {
                int color = Color.parseColor(colorDef);
                tabs.setSelectedTabIndicatorColor(color);
                tabs.setTabTextColors(Color.LTGRAY, color);
            }

            // Add the pages
            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabs.setSelectedTabIndicatorHeight(dpToPixels(4));
            int dir = getAppLayoutDirectionAsInt();
            tabs.setLayoutDirection(dir);
            // On tab change the popup height follows the selected page's used height; the tab
            // position indexes mPageInfoList, which is also the adapter's order.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Resize the popup to the screen depending on the selected tab
                    int pageIndex = tab.getPosition();
                    PopupPageInfo pageInfo = mPageInfoList.get(pageIndex);
                    int usedHeight = pageInfo.getUsedHeight();
                    changePopupWindowHeight(usedHeight);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            ReferencePopupAdaptor adaptor = new ReferencePopupAdaptor(mPageInfoList);
            mPager.setAdapter(adaptor);
            // A limit of 2 keeps all three pages alive, so pages built ahead of time are not
            // dropped when switching tabs.
            mPager.setOffscreenPageLimit(2);
            // Tabs are created by setupWithViewPager, so the font change must come after it.
            tabs.setupWithViewPager(mPager);
            changeTabsFont(tabs);
        }
    }

    /**
     * Treats the TabLayout's first child as the tab strip and each of its children as a tab,
     * restyling every TextView inside with the interface font for "ui.selector.tabs" and turning
     * off all-caps.
     */
    private void changeTabsFont(TabLayout tabs) {

        Typeface typeface = getFontManager().getTypefaceUsingInterfaceFont(
                getLibrary(), "ui.selector.tabs", getActivity());

        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    TextView tv = (TextView) tabViewChild;
                    getFontManager().setFontDetails(getLibrary(), tv, "ui.selector.tabs", typeface);
                    tv.setAllCaps(false);
                }
            }
        }
    }

    /**
     * Without a book only the config and feature are checked.
     */
    private boolean hasVerseSelector() {
        return hasVerseSelector(null);
    }

    /**
     * Needs an SAB config with "show-verse-selector". Given a book, audio-only books need an audio
     * timing file and others need verse numbers; with null the config check alone decides.
     */
    private boolean hasVerseSelector(Book book) {
        boolean result = false;
        Config config = getLibrary().getConfig();
        if (config.isSab() && config.getFeatures().hasFeature("show-verse-selector")) {

            if (book != null) {
                if (book.isAudioOnly())
                    result = book.hasAudioTimingFilename();
                else
                    result = book.hasVerseNumbers();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Rebuilds the verse page for a chapter, or the first chapter when null, loading chapter data
     * first so the first and last verse numbers are known. Uses mNumButtonsPerRow and
     * mOuterMargins from the last chapter build. Nothing is added when there is no chapter.
     */
    private void buildVerseSelectorPage(Book book, Chapter selectedChapter) {

        mVersePageInfo.clearPage();

        Chapter chapter = selectedChapter;
        if (chapter == null)
            chapter = book.getFirstChapter();
        if (chapter != null) {
            Config config = getLibrary().getConfig();
            BookCollection bc = getBookCollection();
            getDataManager().loadChapterIfNotAlready(bc, book, chapter);
            int firstVerseNum = chapter.getFirstVerseNumber();
            int lastVerseNum = chapter.getLastVerseNumber();

            // Get the button sizes
            Style verseButtonStyle = config.getMergedStyle("ui.button.verse-number", bc, book);
            // Verse buttons fall back to the chapter button default sizes.
            int buttonWidth = getButtonDimensionInPixels(verseButtonStyle, "width", DEFAULT_CHAPTER_BUTTON_WIDTH_DP);
            int buttonHeight = getButtonDimensionInPixels(verseButtonStyle, "height", DEFAULT_CHAPTER_BUTTON_HEIGHT_DP);
            int buttonSpacing = dpToPixels(CHAPTER_BUTTON_SPACING_DP);
            int buttonPadding = dpToPixels(CHAPTER_BUTTON_PADDING_DP);
            int scrollBarSpacing = dpToPixels(SCROLLBAR_SPACING_DP);

            int buttonRowHeight = buttonHeight + (2 * buttonSpacing);

            // Get parameters from styles.css
            String backColorStr = config.getStylePropertyColorValue(verseButtonStyle, "background-color");
            int backColor = Color.parseColor(backColorStr);
            String colorStr = config.getStylePropertyColorValue(verseButtonStyle, "color");
            int fgColor = StringUtils.isNotBlank(colorStr) ? Color.parseColor(colorStr) : Color.BLACK;
            Typeface typeface = getFontManager().loadFontTypeface(getActivity(), getLibrary(), verseButtonStyle);
            int fontSizeSp = verseButtonStyle.getPropertyIntegerValue("font-size");
            int fontWeight = getFontManager().getFontWeight(getLibrary(), verseButtonStyle);

            ButtonView prevBtn = null;
            // The tab height is counted from the start because the verse page exists only inside
            // the pager.
            int usedHeight = mOuterMargins - (scrollBarSpacing * 2) + getTabsHeight();
            int numButtonsOnCurrentRow = 0;
            ViewGroup rowView = null;
            boolean isRtl = bc.isTextDirectionRTL();
            int layoutType = isRtl ? 1 : 0;

            LinearLayout rowsView = mVersePageInfo.getRowsView();
            // Inclusive range, one button per verse number; a last number below the first adds no
            // buttons and leaves the height at its starting value.
            for (int verseNum = firstVerseNum; verseNum <= lastVerseNum; verseNum++) {
                String verseStr = Integer.toString(verseNum);
                String strToDisplay;
                // Verse 0 shows the introduction symbol; its tag "0" later makes the verse click
                // go to the chapter start.
                if (verseNum > 0)
                    strToDisplay = bc.convertNumerals(book, verseStr);
                else
                    strToDisplay = getString("Chapter_Introduction_Symbol");

                // Start a new row if necessary
                if (rowView == null || (numButtonsOnCurrentRow == mNumButtonsPerRow)) {
                    if (!isRtl) {
                        rowView = new LinearLayout(getActivity());
                        ((LinearLayout) rowView).setOrientation(LinearLayout.HORIZONTAL);
                    } else {
                        rowView = new RelativeLayout(getActivity());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        rowView.setLayoutParams(params);
                    }
                    rowsView.addView(rowView);
                    numButtonsOnCurrentRow = 0;
                    usedHeight += buttonRowHeight;
                    prevBtn = null;
                }
                ButtonView btn = buildButton(buttonWidth, buttonHeight, buttonSpacing, buttonPadding, layoutType);
                // The id offset by 1000 gives each verse button a distinct id for the RTL LEFT_OF
                // rule.
                btn.setId(verseNum + 1000);
                btn.setBackgroundColor(backColor);
                btn.setTextColor(fgColor);
                btn.setTypeface(typeface, fontWeight);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
                // Show the verse number using the current script numerals
                btn.setText(strToDisplay);
                btn.setTag(verseStr);
                addListenerToVerseButton(btn);
                if (isRtl) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                    if (prevBtn == null) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        params.addRule(RelativeLayout.LEFT_OF, prevBtn.getId());
                    }
                }
                rowView.addView(btn);
                mVersePageInfo.getButtons().add(btn);
                numButtonsOnCurrentRow++;
                prevBtn = btn;
            }
            // Forces rectangles to be recached for the new buttons; only the height is stored for
            // this page, the popup width comes from the other pages.
            mHasCoordinatesPopulated = false;

            // All buttons have been added, so set the height
            mVersePageInfo.setUsedHeight(usedHeight);
        }
    }

    /**
     * Fixed 48 dp allowance for the tab strip.
     */
    private int getTabsHeight() {
        return dpToPixels(48);
    }

    /**
     * Reads a style size through getFirstDigitsAsInt and treats the number as dp whatever unit
     * follows; zero or negative uses the default, so a parsed 40 gives dpToPixels(40).
     */
    private int getButtonDimensionInPixels(Style style, String property, int defaultValue) {

        String propValue = style.getPropertyValue(property);
        int dp = StringUtils.getFirstDigitsAsInt(propValue);
        dp = (dp > 0) ? dp : defaultValue;
        return dpToPixels(dp);
    }

    /**
     * The listener is never removed, so it fires on every layout; updateCellLists only does work
     * after a rebuild has cleared the flag.
     */
    private void addListenerToButtonGrid(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateCellLists();
                    }
                });
    }

    /**
     * Recomputes rectangles for every existing page at once, then sets the flag so later layouts
     * and touches skip the work.
     */
    private void updateCellLists() {
        if (!mHasCoordinatesPopulated) {
            updateButtonsPositionsForPage(mBookPageInfo);
            updateButtonsPositionsForPage(mChapterPageInfo);
            updateButtonsPositionsForPage(mVersePageInfo);
            mHasCoordinatesPopulated = true;
        }
    }

    /**
     * Clears old rectangles first, then stores one per current button keyed by the button.
     */
    private void updateButtonsPositionsForPage(PopupPageInfo pageInfo) {

        if (pageInfo != null) {
            pageInfo.getButtonPositions().clear();
            for (ButtonView btn : pageInfo.getButtons()) {
                // Passes the scroll view's left offset so x is shifted by it.
                Rect rect = getRawCoordinatesRect(btn, pageInfo.getScrollView().getLeft());
                pageInfo.getButtonPositions().put(btn, rect);
            }
        }
    }

    /**
     * Builds a rectangle from the view's on-screen position and size, with x shifted left by
     * offsetX. A 50×50 button at screen (120, 300) with offset 6 gives left 114, top 300, right
     * 164, bottom 350.
     */
    private Rect getRawCoordinatesRect(View view, int offsetX) {
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);

        Rect rect = new Rect();
        rect.left = coords[0] - offsetX;
        rect.top = coords[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
        return rect;
    }

    /**
     * Book click: the tag's index picks the book from the full list and its data is loaded. When a
     * chapter step exists and suits the book, titles update, the chapter and verse pages are
     * rebuilt and the pager moves to the chapter page; otherwise the popup closes and the book is
     * reported.
     */
    private void addListenerToBookButton(TextView btn) {
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shown book may differ from the library's current book from here on, so
                // mSelectedBook drives later chapter and verse clicks.
                if (v != null) {
                    TextView btn = (TextView) v;

                    // Get the selected book object
                    String bookIndexStr = (String) btn.getTag();
                    int bookIndex = StringUtils.getIntFromString(bookIndexStr);
                    mSelectedBook = getBookCollection().getBooks().get(bookIndex);

                    // Ensure the book is loaded
                    getDataManager().loadBookIfNotAlready(getBookCollection(), mSelectedBook);

                    // If configured, show the Chapter Selector page for the selected book
                    // Otherwise close the popup and display the selected book
                    boolean showChapterPage = false;
                    if (mChapterPageInfo != null && mSelectedBook != null) {
                        // Non-Bible books with one page, song books, and books for which
                        // isUsingBloomPlayer or isHtml5Module is true skip the chapter step.
                        showChapterPage = true;
                        // If it's not Bible and there's 1 page, don't bother showing the chapter selector
                        if (!mSelectedBook.isBibleBook() && (mSelectedBook.getPageCount() == 1))
                            showChapterPage = false;
                        else if (mSelectedBook.isSongBook())
                            showChapterPage = false;
                        else if (mSelectedBook.isUsingBloomPlayer())
                            showChapterPage = false;
                        else if (mSelectedBook.isHtml5Module())
                            showChapterPage = false;
                    }
                    if (showChapterPage) {
                        // Null chapter because none is chosen yet; closePopups restores the real
                        // titles if the user leaves without choosing.
                        mSelectCallback.onUpdateActionBarTitles(mSelectedBook, null);
                        mSelectedChapterNumber = mSelectedBook.getFirstChapterNumber(); // start with first chapter, whether it's 0 or 1

                        // Rebuild the chapter page
                        buildChapterSelectorPage(mSelectedBook);

                        // Change the popup window size if necessary
                        int chapterPageWidth = Math.min(getMaxWidthForChapterSelector(), mChapterPageInfo.getUsedWidth());
                        // The window grows to the chapter page when that is wider; otherwise it
                        // keeps at least the book page's width. With book 310 and chapter 266 on a
                        // 310 window it stays 310; a 742 chapter page widens it to 742.
                        if (chapterPageWidth > getPopupWindow().getWidth()) {
                            changePopupWindowSize(chapterPageWidth, mChapterPageInfo.getUsedHeight());
                        } else {
                            if (mBookPageInfo != null) {
                                chapterPageWidth = Math.max(mBookPageInfo.getUsedWidth(), chapterPageWidth);
                            }
                            changePopupWindowSize(chapterPageWidth, mChapterPageInfo.getUsedHeight());
                        }

                        // Change to the chapter page in the view pager
                        int chapterPageIndex = mPageInfoList.indexOf(mChapterPageInfo);
                        // mPager is set whenever the book selector has a chapter page, since that
                        // page is only added in the tabbed layout.
                        mPager.setCurrentItem(chapterPageIndex, true);

                        // If there's a verse page, rebuild that too
                        if (mVersePageInfo != null) {
                            // The verse page uses the book's first chapter, matching the chapter
                            // number set above.
                            buildVerseSelectorPage(mSelectedBook, mSelectedBook.getFirstChapter());
                        }
                    } else {
                        closePopupsAfterSelection();
                        onBookSelected(bookIndex);
                    }
                }
            }
        });
    }

    /**
     * Chapter click: the tag gives the chapter number, 0 for the introduction. For a real chapter
     * its data is loaded and the verse step is offered when a verse page exists and the chapter
     * has verse numbers, or audio timings for audio-only books; otherwise the popup closes and the
     * choice is reported.
     */
    private void addListenerToChapterButton(TextView btn) {
        addOnTouchListenerToChapterButton(btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null) {
                    TextView btn = (TextView) v;
                    String chapterNumberStr = (String) btn.getTag();
                    int chapterNumber;
                    if (chapterNumberStr.equals(CHAPTER_INTRODUCTION_TAG))
                        chapterNumber = 0;
                    else
                        chapterNumber = Integer.parseInt(chapterNumberStr);
                    boolean showVerseSelector = false;
                    // Uses the book tapped in this popup, else the library's current book.
                    Book book = mSelectedBook != null ? mSelectedBook : getLibrary().getCurrentBook();
                    Chapter chapter = null;
                    if (chapterNumber > 0) {
                        chapter = book.getChapter(chapterNumber);
                        getDataManager().loadChapterIfNotAlready(getBookCollection(), book, chapter);

                        // Audio-only books get their verse timings loaded before hasAudioTimings
                        // is checked.
                        if (book.isAudioOnly()) {
                            // Load verse audio timings
                            getDataManager().getMediaFileManager().loadAudioTimingsForChapter(book, chapter);
                            showVerseSelector = mVersePageInfo != null && chapter.hasAudioTimings();
                        } else {
                            showVerseSelector = mVersePageInfo != null && chapter.hasVerseNumbers();
                        }
                    }
                    if (showVerseSelector) {
                        mSelectCallback.onUpdateActionBarTitles(book, chapter);
                        mSelectedChapterNumber = chapterNumber;
                        buildVerseSelectorPage(book, chapter);
                        changePopupWindowHeight(mVersePageInfo.getUsedHeight());
                        int versePageIndex = mPageInfoList.indexOf(mVersePageInfo);
                        mPager.setCurrentItem(versePageIndex, true);
                    } else {
                        closePopupsAfterSelection();
                        // A chapter of another book is reported as a full reference at verse 0; a
                        // chapter of the current book only as a chapter change.
                        if (book != getLibrary().getCurrentBook()) {
                            onReferenceSelected(book, chapterNumber, 0); // start of chapter
                        } else {
                            onChapterSelected(chapterNumber);
                        }
                    }
                }
            }
        });
    }

    /**
     * Verse click closes first, then reports a full reference when the tapped book differs from
     * the current one, a verse for numbers above 0, or the chapter start for verse 0.
     */
    private void addListenerToVerseButton(TextView btn) {
        addOnTouchListenerToVerseButton(btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null) {
                    TextView btn = (TextView) v;
                    String verseNumberStr = (String) btn.getTag();
                    int verseNumber = StringUtils.getIntFromString(verseNumberStr);
                    closePopupsAfterSelection();
                    if (mSelectedBook != null && mSelectedBook != getLibrary().getCurrentBook()) {
                        // mSelectedChapterNumber matches the chapter the verse page was last built
                        // for.
                        onReferenceSelected(mSelectedBook, mSelectedChapterNumber, verseNumber);
                    } else if (verseNumber > 0) {
                        onVerseSelected(mSelectedChapterNumber, verseNumber);
                    } else {
                        onChapterSelected(mSelectedChapterNumber);
                    }
                }
            }
        });
    }

    /**
     * Touch listeners return false so the click listener still gets the tap after the highlight is
     * updated.
     */
    private void addOnTouchListenerToBookButton(TextView btn) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                handleButtonTouch(event, mBookPageInfo);
                return false;
            }
        });
    }

    private void addOnTouchListenerToChapterButton(TextView btn) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                handleButtonTouch(event, mChapterPageInfo);
                return false;
            }
        });
    }

    private void addOnTouchListenerToVerseButton(TextView btn) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                handleButtonTouch(event, mVersePageInfo);
                return false;
            }
        });
    }

    /**
     * On down, move and up, the raw touch point, with y shifted by the page's scroll offset, is
     * tested against each cached rectangle: the button under the finger gets the selected color,
     * and all others, or all of them on release, get their back color.
     */
    private void handleButtonTouch(MotionEvent event, PopupPageInfo pageInfo) {

        ObservableScrollView scrollView = pageInfo.getScrollView();
        Map<ButtonView, Rect> cells = pageInfo.getButtonPositions();
        // Update the colors of all the cell buttons
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ||
                event.getAction() == MotionEvent.ACTION_UP) {
            // updateCellLists runs before the loop so rectangles exist even if a touch comes
            // before the layout listener ran.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY() + scrollView.getScrollY();
            // Update the cell lists if we haven't already
            updateCellLists();

            // Iterate through the Map of buttons and their coordinates, updating all the cell colors
            for (Map.Entry<ButtonView, Rect> entry : cells.entrySet()) {
                ButtonView btn = entry.getKey();
                Rect rect = entry.getValue();

                // We want to change the selected cell color that we're currently on
                if (rect.contains(x, y) && event.getAction() != MotionEvent.ACTION_UP) {
                    btn.setBackgroundColor(getPopupButtonSelectedColor());
                } else {
                    btn.setBackgroundColor(btn.getBackColor());
                }
            }
        }
    }

    // CALLBACK HANDLERS

    /*
     * Fired when a book has been selected. Calls the local on[X]Selected methods which in
     * turn call the Activity callback.
     */
    private void onBookSelected(int bookIndex) {
        mSelectCallback.onBookSelected(bookIndex);
    }

    /*
     * Fired when a chapter of the current book has been selected.
     */
    private void onChapterSelected(int chapterNumber) {
        mSelectCallback.onChapterSelected(chapterNumber);
    }

    /*
     * Fired when a verse of the current book has been selected.
     */
    private void onVerseSelected(int chapterNumber, int verseNumber) {
        mSelectCallback.onVerseSelected(chapterNumber, verseNumber);
    }

    /**
     * Reports a chapter and verse in a book other than the current one.
     */
    private void onReferenceSelected(Book book, int chapterNumber, int verseNumber) {
        mSelectCallback.onReferenceSelected(book, chapterNumber, verseNumber);
    }

    protected int getTextPopupLayoutResourceId() {
        return R.layout.popup_fontsize;
    }

    // PUBLIC CALLBACK INTERFACE

    /**
     * Callback interface for the activity to handle selections of books, chapters, and references.
     */
    public interface OnSelectListener {
        /**
         * Receives an index into the collection's full book list, hidden books included.
         */
        void onBookSelected(int bookIndex);

        void onChapterSelected(int chapterNumber);

        void onVerseSelected(int chapterNumber, int verseNumber);

        void onReferenceSelected(Book book, int chapterNumber, int verseNumber);

        /**
         * Called with a null chapter after a book tap, and again with the library's current book
         * and chapter when closePopups finds a selection abandoned.
         */
        void onUpdateActionBarTitles(Book book, Chapter chapter);

        /**
         * Receives the id stored in the tapped menu row's tag.
         */
        void onPopupMenuItemClick(int menuItemId);
    }

    // PROPERTIES

    private FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * The cast requires the application object to be a ReaderApplication.
     */
    private ReaderApplication getReaderApplication() {
        return (ReaderApplication) getActivity().getApplicationContext();
    }

    private DataManager getDataManager() {
        return getReaderApplication().getReaderDataManager();
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }

    /**
     * Shows a vertical menu of icon-and-title rows, above aboveView when given, else as a normal
     * popup. RTL layout anchors it left and LTR right.
     */
    @SuppressLint("RtlHardcoded")
    public void showPopupMenu(PopupMenuItems menuItems, int layoutDirection, View aboveView, boolean includeTitles) {

        int itemRowHeight = dpToPixels(56);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(org.renvaren.app.android.common.R.layout.popup_menu, null);
        LinearLayout insideView = (LinearLayout) view.findViewById(R.id.insideView);

        int maxTextWidth = addMenuItemsToView(menuItems, itemRowHeight, insideView, includeTitles);

        int bgColor = getPopupBackgroundColor();
        insideView.setBackgroundColor(bgColor);

        int gravity = layoutDirection == View.LAYOUT_DIRECTION_RTL ? Gravity.LEFT : Gravity.RIGHT;
        int margins = dpToPixels(LAYOUT_PADDING_DP) * 2;
        // Width is both margins plus the 56 dp icon cell, the widest title and 24 dp; height is
        // margins plus one 56 dp row per item. At one pixel per dp, three items with a 120 px
        // widest title give 16 + 56 + 120 + 24 = 216 wide and 16 + 168 = 184 high.
        int width = margins + dpToPixels(56) + maxTextWidth + dpToPixels(24);
        int height = margins + (itemRowHeight * menuItems.size());
        if (aboveView != null) {
            showPopupAboveView(view, aboveView, width, height, gravity);
        } else {
            showPopup(view, width, height, gravity);
        }
    }

    /**
     * Shows the menu at a screen point; without titles the items form one horizontal strip of 56
     * dp icons, so width grows with the item count and height is one row.
     */
    public void showPopupMenuAtLocation(PopupMenuItems menuItems, int screenX, int screenY, boolean includeTitles) {
        int itemRowHeight = dpToPixels(56);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(org.renvaren.app.android.common.R.layout.popup_menu, null);
        LinearLayout insideView = (LinearLayout) view.findViewById(R.id.insideView);
        if (!includeTitles) {
            insideView.setOrientation(LinearLayout.HORIZONTAL);
        }

        int maxTextWidth = addMenuItemsToView(menuItems, itemRowHeight, insideView, includeTitles);

        int bgColor = getPopupBackgroundColor();
        insideView.setBackgroundColor(bgColor);

        int width, height;
        int margins = dpToPixels(LAYOUT_PADDING_DP) * 2;
        if (includeTitles) {
            width = margins + dpToPixels(56) + maxTextWidth + dpToPixels(24);
            height = margins + (itemRowHeight * menuItems.size());
        } else {
            // At one pixel per dp, four icons give 16 + 224 = 240 wide and 16 + 56 = 72 high.
            width = margins + dpToPixels(56) * menuItems.size();
            height = margins + itemRowHeight;
        }
        showPopupAtLocation(view, width, height, screenX, screenY);
    }

    /**
     * Adds all the menu items from the given object into the specified view.
     *
     * @param menuItems       list of menu items to add to the view
     * @param itemRowHeight   the height of each row
     * @param insideView      view to add the menu items to
     * @param includeTitles   if true, show the menu titles
     * @return the width of the maximum menu item text width
     */
    private int addMenuItemsToView(PopupMenuItems menuItems, int itemRowHeight, LinearLayout insideView, boolean includeTitles) {

        // Get RTL
        int maxTextWidth = 0;
        // The interface language, not the book text, decides whether title or icon comes first.
        WritingSystem lang = getLibrary().getAppConfig().getCurrentInterfaceLanguage();
        boolean isRTL = (lang != null && lang.getTextDirection().isRTL());

        // Build a row for each menu item
        for (PopupMenuItem menuItem : menuItems) {
            LinearLayout itemRow = new LinearLayout(getActivity());
            LayoutParams layoutParams1;
            // Titled items are full-width rows of the given height; icon-only items are 56 dp
            // cells in the horizontal strip.
            if (includeTitles)
                layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, itemRowHeight);
            else
                layoutParams1 = new LayoutParams(dpToPixels(56), LayoutParams.MATCH_PARENT);
            layoutParams1.setMargins(0, 0, 0, 0);
            itemRow.setLayoutParams(layoutParams1);
            itemRow.setOrientation(LinearLayout.HORIZONTAL);
            insideView.addView(itemRow);

            // Build the child views of the menu item row
            ImageView imgView = createImageView(menuItem.getImageResId());
            // Icons are padded 16 dp on left, top and right, with none below.
            imgView.setPadding(dpToPixels(16), dpToPixels(16), dpToPixels(16), 0);

            if (includeTitles) {
                TextView textView = new TextView(getActivity());
                LayoutParams layoutParams3 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                textView.setLayoutParams(layoutParams3);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setText(menuItem.getTitle());
                textView.setTextColor(Color.DKGRAY);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // Since all the text views have the same gravity, we can find the text width for our maximum width
                maxTextWidth = Math.max(maxTextWidth, (int) textView.getPaint().measureText(menuItem.getTitle()));

                // RTL rows add the title first, so it ends up before the icon.
                if (isRTL) {
                    itemRow.addView(textView);
                    itemRow.addView(imgView);
                } else {
                    itemRow.addView(imgView);
                    itemRow.addView(textView);
                }
            } else {
                itemRow.addView(imgView);
            }

            // Show a ripple when the row is pressed
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so rows show the standard pressed
            // feedback.
            getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            itemRow.setBackgroundResource(outValue.resourceId);
            itemRow.setTag(menuItem.getId());
            itemRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close this popup and send the menu item that was clicked to the activity
                    closePopups();
                    // The tag holds the menu item id as an Integer, set above; the popup is
                    // already closed when the activity gets the id.
                    int itemId = (Integer) v.getTag();
                    mSelectCallback.onPopupMenuItemClick(itemId);
                    Log.d("AB-PopupManager", "Popup menu item clicked: " + itemId);
                }
            });
        }

        return maxTextWidth;
    }

    /**
     * Builds a fit-center image for a menu icon from a drawable resource, loaded without a theme
     * and tinted dark gray.
     */
    @NonNull
    private ImageView createImageView(int resId) {
        ImageView imgView = new ImageView(getActivity());
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Make sure image is grey
        Drawable btnImage = ResourcesCompat.getDrawable(getActivity().getResources(), resId, null);
        Drawable coloredImage = GraphicsUtils.setTint(btnImage, Color.DKGRAY);
        imgView.setImageDrawable(coloredImage);

        return imgView;
    }
}
