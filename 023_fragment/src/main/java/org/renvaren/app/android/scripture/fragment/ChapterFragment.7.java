package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.Transition;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.OnFontSizeChangedListener;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.android.scripture.layout.LayoutFragment;
import org.renvaren.app.android.scripture.media.OnAudioEventListener;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ElementPositions;
import org.renvaren.app.lib.scripture.misc.ScrollPosition;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * This fragment displays a view for a specific chapter of a Book
 */
public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener,
            KenBurnsView.TransitionListener {
    public interface OnSelectedTextListener {
        void onTextSelectionChanged(int count);
        boolean onShowSelectedTextTools(BookCollection bc, boolean bookmarked);
        void onHideSelectedTextTools();
        void onAddNoteToSelectedText(BookCollection bc, Book book, Chapter chapter, SelectedTextItems items);
        void onHighlightSelectedText(int color);
        void onRemoveHighlightingFromSelectedText();
        void onDrawTextOnImage(Reference ref, String text, String place_marker_id);
        void onSearch(String searchTerm);
    }

    private View mLayout;

    private CustomKenBurnsView mKbvImage = null;

    private float mScale;

    private Chapter mChapter = null;
    private String mBookId = "";
    private String mBookCollectionId = "";
    private int mPageIndex = -1;

    private int mFontSize = 0;
    private int mLineHeight = 0;

    private long mPrevTime = 0;
    private int mScrollType = 0;
    private ElementPositions mSectionHeadingPositions;
    private ElementPositions mVersePositions;
    private boolean mNeedToUpdateSectionPositions = false;
    private boolean mNeedToUpdateVersePositions = false;
    private boolean mUpdatingVersePositions = false;
    private int mAudioControlsHeight = 0;

    private String mPreviousYTop;
    private String mPreviousYBottom;

    private SelectedTextItems mSelectedTextItems;

    private OnScreenTapListener mScreenTapCallback= null;
    private OnPageLoadedListener mPageLoadedCallback = null;
    private OnFontSizeChangedListener mFontSizeChangedCallback = null;
    private OnScrollPositionChangedListener mScrollCallback = null;
    private LinkListener mLinkCallback = null;
    private OnVerseSelectedListener mVerseSelectCallback = null;
    private OnAudioEventListener mAudioEventListener = null;
    private LayoutFragment.OnLayoutListener mLayoutListener = null;
    private OnSelectedTextListener mSelectedTextListener = null;

    public interface OnVerseSelectedListener {
        void onVerseNumberPressed(String verseNumber);
    }

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }
    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition pos, String bookCode);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            long thisTime = System.currentTimeMillis();
            // Pinch events are throttled to one font step per 100 ms, and any zoom amount counts
            // as a single step. The factor is truncated to a percentage, so 1.008 gives 100 and
            // changes nothing, although the listener is still notified.
            if ((thisTime - mPrevTime) > 100) {
                int scale = (int) (detector.getScaleFactor() * 100.0f);
                Config config = getConfig();
                if (scale > 100) {
                    config.incFontSize();
                    changeFontSize(config.getFontSize());
                } else if (scale < 100) {
                    config.decFontSize();
                    changeFontSize(config.getFontSize());
                }

                mFontSizeChangedCallback.onFontSizeChanged();
                mPrevTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    private void updateVersePositions() {
        if (hasViewer()) {
            if (getViewer().isContentLoaded()) {
                mScale = getViewer().getScale();
                // A fresh collection replaces the old one, so positions from a previous layout
                // never mix with new ones.
                mVersePositions = new ElementPositions();
                mUpdatingVersePositions = true;
                mNeedToUpdateVersePositions = false;
                // Positions are page-relative (rect.top plus pageYOffset), so they do not depend
                // on the current scroll. mScale is captured now so later scaling matches this
                // layout. Only divs with a non-empty id are reported.
                String jsCode =
                        "(function getVersePositions() { " +
                                "var nodes = document.getElementsByTagName('div'); " +
                                "var yTop = 0; " +
                                "var yBottom = 0; " +
                                "var jsonData = [];" +
                                "var i; " +
                                "for (i = 0; i < nodes.length; i++) { " +
                                "  var id = nodes[i].id; " +
                                "  if (id != '') { " +
                                "    var rect = nodes[i].getBoundingClientRect(); " +
                                "    if (rect) {" +
                                "      yTop    = rect.top + window.pageYOffset; " +
                                "      yBottom = rect.bottom + window.pageYOffset; ";

                // Both branches end with the bridge marking completion. The per-item path calls
                // finishedUpdatingVersePositions directly, and the JSON path goes through
                // jsiAddVersePositions, which calls it after parsing.
                if (getConfig().getFonts().getFontHandling().isAndroidWebViewUsed()) {
                    jsCode += "       " +
                            "JsInterface.addVersePosition(id, yTop, yBottom);" +
                            "        }" +
                            "     }" +
                            "   }" +
                            "   JsInterface.finishedUpdatingVersePositions();" +
                            " })()";
                } else {
                    jsCode +=
                            "         " +
                                    "var item = {}; " +
                                    "        item[\"id\"] = id; " +
                                    "        item[\"top\"] = yTop; " +
                                    "        item[\"bottom\"] = yBottom; " +
                                    "        jsonData.push(item); " +
                                    "      } " +
                                    "    } " +
                                    "  } " +
                                    "  JsInterface.addVersePositions(JSON.stringify(jsonData)); " +
                                    "})()";
                }

                runJavaScript(jsCode);
            }
        }
    }

    public void changeFontSize(int fontSize) {
        // Changing the font reflows the page, so the stored heading and verse positions are marked
        // stale. Repeating the current size is a no-op.
        if (fontSize != mFontSize) {
            String size = "" + fontSize + "px";
            String js = "(function changeFontSize() { " +
                        "var el = document.getElementsByTagName('body')[0]; " +
                        "el.style.fontSize = '" + size + "'; " +
                        "})()";
            runJavaScript(js);
            mFontSize = fontSize;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    /**
     * The line height is applied as a percentage, for example 150 gives "150%". Positions are
     * marked stale for the same reflow reason.
     */
    public void changeLineHeight(int lineHeight) {
        if (lineHeight != mLineHeight) {
            String lineHeightStr = "" + lineHeight + "%";
            String js = "(function changeLineHeight() { " +
                    "var el = document.getElementsByTagName('body')[0]; " +
                    "el.style.lineHeight = '" + lineHeightStr + "'; " +
                    "})()";
            runJavaScript(js);
            mLineHeight = lineHeight;
            mNeedToUpdateSectionPositions = true;
            mNeedToUpdateVersePositions = true;
        }
    }

    @Override
    public void updateColorTheme() {
        int backColor = getBackgroundColor();
        mLayout.setBackgroundColor(backColor);

        // Set the background color for the viewer container to minimize the area at the left and right of the HTML <body>
        // that takes up the full width of the view.
        updateViewerContainerBackgroundColor(backColor);
        if (hasViewer()) {
            getViewer().setBackgroundColor(backColor);
        }
        
        updateLayoutConfigButtonColorAndFont();
        updateChapterNavigationButtonColors();

        // If possible, apply the colors by just setting the CSS without redrawing, otherwise clear the HTML cache and reload the page.
        Chapter chapter = getChapter();

        // GeckoView or annotated chapters cannot be recoloured by CSS alone, so the cached HTML is
        // dropped and the page rebuilt.
        boolean needToFlushCache = isGeckoViewUsed() || (chapter != null && chapter.hasAnnotations());

        if (! needToFlushCache) {
            boolean showRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
            StringBuilder sbRules = new StringBuilder();
            for (Style style : getConfig().getStyles()) {
                String styleName = style.getName();
                // User-interface styles are never injected. span.wj gets its colour only when both
                // the wj-enabled and show-red-letters features are on.
                if (!StyleName.isUserInterfaceStyle(styleName) && (showRedLetters || !styleName.equals("span.wj"))) {
                    if (style.hasProperty("color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'color:").append(colorStr).append("'); ");
                    }
                    if (style.hasProperty("background-color")) {
                        String colorStr = getConfig().getStylePropertyColorValue(styleName, "background-color");
                        sbRules.append("ss.addRule('").append(styleName).append("', 'background-color:").append(colorStr).append("'); ");
                    }
                }
            }
            // The rules are appended to the page's first style sheet, so they add to the existing
            // colours rather than replacing the sheet.
            String js = "(function changeColors() { ss = document.styleSheets[0]; " +
                        sbRules +
                        " })()";
            runJavaScript(js);
            loadBorderImages();
        } else {
            if (chapter != null) {
                chapter.flushCachedHtml();
            }
            displayPageInViewer();
        }
    }

    private void updateViewerContainerBackgroundColor(int backColor) {
        // The container is optional in the layout, so a missing one is skipped.
        LinearLayout container = (LinearLayout) mLayout.findViewById(R.id.viewerContainer);
        if (container != null) {
            container.setBackgroundColor(backColor);
        }
    }

    public void retrieveSelectedText(int action) {
        // The action code is passed back unchanged to jsiRetrievedSelectedText. The selection is
        // cleared after the text has been sent.
        String js = "(function retrieveSelectedText() { " +
                "    var text = \"\";" +
                "    if (window.getSelection) {" +
                "        text = window.getSelection().toString();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        text = document.selection.createRange().text;" +
                "    }" +
                "    JsInterface.retrievedSelectedText(text, " + action + ");" +
                "    if (window.getSelection) {" +
                "        window.getSelection().removeAllRanges();" +
                "    }" +
                "    else if (document.selection && document.selection.type != \"Control\") {" +
                "        document.selection.empty();" +
                "    }" +
                " })()";
        runJavaScript(js);
    }

    /**
     * Script is silently dropped when no viewer exists, so callers need no check of their own.
     */
    private void runJavaScript(String js) {
        if (hasViewer()) {
            getViewer().runJavaScript(js);
        }
    }

    public void jsiScrollToYPos(String yTop, String yBottom) {
        // The arguments are compared as strings with the last pair handled, so repeating the same
        // reference does nothing. The pair is recorded only when a viewer exists.
        boolean changed = (! yTop.equals(mPreviousYTop)) || (! yBottom.equals(mPreviousYBottom));

        if (hasViewer() && changed) {
            // Determine which screen position to scroll to (yTopScaled, yBottomScaled).
            int yTopInt = StringUtils.getFirstDigitsAsInt(yTop);
            int yBottomInt = StringUtils.getFirstDigitsAsInt(yBottom);
            // Verse and heading positions are stored in page (CSS) coordinates and mScale converts
            // them to viewer pixels. For example, yTop 400 and yBottom 500 at scale 2.0 give 800
            // and 1000, so height is 200.
            int yTopScaled = (int)(yTopInt * mScale);
            int yBottomScaled = (int)(yBottomInt * mScale);
            int height = (yBottomScaled - yTopScaled);
            int screenHeight = getAvailableViewerHeight();
            int currentTopScreenPos = getViewer().getScrollYPosition();
            int currentBottomScreenPos = currentTopScreenPos + screenHeight;

            // Try to determine whether or not the previous section heading is close enough to fit on the screen.  If it is,
            // consider it to be part of what we need to display on the screen.
            int prevSectionHeadingYTop = mSectionHeadingPositions.getPreviousPos(yTopInt);
            int prevSectionHeadingYTopScaled = (int)(prevSectionHeadingYTop * mScale);
            // The previous section heading is pulled in only if the whole span from it to the
            // verse bottom fits on one screen. For example, a heading at 300 scales to 600, and
            // 1000 - 600 = 400 is less than a 1200 screen, so the top becomes 600.
            boolean includeSectionHeading = ((yBottomScaled - prevSectionHeadingYTopScaled) < screenHeight);
            if (includeSectionHeading) {
                yTopScaled = prevSectionHeadingYTopScaled;
            }

            // Figure out if we need to scroll the viewer to fit this reference on the screen.
            if ((yBottomScaled > (currentBottomScreenPos - (screenHeight * 0.10))) || (yTopScaled < currentTopScreenPos)) {
                // See if we need to scroll to a position where we can display more of what follows, so it won't have to be scrolled soon.
                int moveToY = yTopScaled;
                // Short passages, less than half a screen, get a margin of 10% of the screen above
                // them so some preceding text stays visible. The margin is skipped when a heading
                // already provides context, and it is clamped so the target never goes below 0.
                if ((height * 2) < screenHeight) {
                    if (! includeSectionHeading) {
                        moveToY = Math.max(moveToY - (int) (screenHeight * 0.1), 0);
                    }
                }

                // Now scroll so we can see the content of the specified reference
                int distanceToScroll = Math.abs(currentTopScreenPos - moveToY);
                // Long jumps, two screens or more, are made instantly unless mScrollType is 2,
                // which always animates.
                boolean isAnimatedScroll = (mScrollType == 2) || (distanceToScroll < (screenHeight * 2));
                getViewer().scroll(moveToY, isAnimatedScroll);
            }

            mPreviousYTop = yTop;
            mPreviousYBottom = yBottom;
        }
    }

    public void jsiAddSectionHeadingPosition(String id, String yTop, String yBottom) {
        if (mSectionHeadingPositions != null) {
            mSectionHeadingPositions.add(id, StringUtils.getFirstDigitsAsInt(yTop));
        }
    }

    public void jsiAddVersePosition(String id, String yTop, String yBottom) {
        if (mVersePositions != null) {
            // Ids containing "+" are never stored. Ids that start with a digit are reduced to
            // their leading digits, and only the first one is kept. For example, "3a" then "3b"
            // both map to "3" at the position of "3a".
            if (! id.contains("+")) {
                int pos = StringUtils.getFirstDigitsAsInt(yTop);

                if (StringUtils.startsWithDigit(id)) {
                    String verse = StringUtils.getFirstDigits(id);
                    if (!mVersePositions.hasElementId(verse)) {
                        mVersePositions.add(verse, pos);
                    }
                } else {
                    mVersePositions.add(id, pos);
                }
            }
        }
    }

    public void jsiAddVersePositions(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                String yTop = item.getString("top");
                String yBottom = item.getString("bottom");
                jsiAddVersePosition(id, yTop, yBottom);
            }
            // Completion runs only after every item parsed. On a JSONException, items added so far
            // remain, and mUpdatingVersePositions stays true.
            jsiFinishedUpdatingVersePositions();
        } catch (JSONException e) {
            Log.e("ChapterFragment", "Unable to parse JSON array of verse positions");
        }
    }

    public void jsiFinishedUpdatingVersePositions() {
        mUpdatingVersePositions = false;
        restorePendingScrollPosition();
        detectPlanProgressVisibility();
    }

    public void jsiRetrievedSelectedText(final String text, final int action) {
        Log.i("Selected Text", text);

        final Activity activity = getActivity();
        if (activity != null) {
            switch (action) {
                case 1:
                    // Copy
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            copyTextToClipboard(getActivity(), text);
                            String msg = getString("Text_Copied");
                            showSnackbar(msg, -1);
                        }
                    });
                    break;
                case 2:
                    // Share
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String textToShare = addCopyShareMessageToText(text);
                            shareText(textToShare);
                        }
                    });
                    break;
                case 3:
                    // Draw on image
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectedTextListener.onDrawTextOnImage(null, text, "");
                        }
                    });
                    break;
                case 4:
                    // Search
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSelectedTextListener.onSearch(text);
                        }
                    });
                    break;
            }
        }
    }

    public void jsiLogMessage(String message) {
        Log.d("ChapterFragment", message);
    }

    public void jsiShowToast(Context context, String toast) {
        showToast(toast);
    }

    private boolean showSelectedTextTools() {
        boolean bookmarkedAlready = false;
        // Only the first selected item decides whether the selection counts as already bookmarked.
        if (! mSelectedTextItems.isEmpty() && (mChapter != null)) {
            SelectedTextItem item = mSelectedTextItems.get(0);
            Annotations bookmarks = mChapter.getAnnotations().getBookmarks(item.getId());
            bookmarkedAlready = (bookmarks != null) && (! bookmarks.isEmpty());
        }

        return mSelectedTextListener.onShowSelectedTextTools(getBookCollection(), bookmarkedAlready);
    }

    private void hideSelectedTextTools() {
        mSelectedTextListener.onHideSelectedTextTools();
    }

    private int getAvailableViewerHeight() {
        int height = 0;
        if (hasViewer()) {
            // The audio controls overlay the viewer, so their height is removed from the usable
            // scrolling area. Without a viewer the height is 0.
            height = getViewer().getMeasuredHeight() - getAudioControlsHeight();
        }
        return height;
    }

    /**
     * Getter for current Book instance
     *
     * @return current Book instance
     */
    private Book getBook() {
        Book book = null;

        if (isLibraryLoaded()) {
            BookCollection bc = getBookCollection();
            if (bc != null) {
                book = bc.getBook(getBookId());
                // Getting the book loads its content on first access, so callers always receive a
                // loaded book.
                if ((book != null) && !book.isLoaded()) {
                    getDataManager().loadBook(bc, book);
                }
            }
        }

        return book;
    }

    public BookCollection getBookCollection() {
        BookCollection bc = null;
        AppLibrary library = getLibrary();

        if (library != null) {
            bc = library.getBookCollection(mBookCollectionId);
            // An unknown or empty collection id falls back to the library's current collection.
            // The result is null only when no library exists.
            if (bc == null) {
                bc = getLibrary().getCurrentBookCollection();
            }
        }

        return bc;
    }

    /**
     * Getter for current Chapter instance
     *
     * @return Chapter instance
     */
    private Chapter getChapter() {
        Chapter chapter = null;
        Book book = getBook();

        if (book != null) {
            List<Chapter> chapters;
            // Page numbering must use the same chapter list as the pager. With
            // hide-empty-chapters, empty chapters take no page.
            if (hasFeature("hide-empty-chapters")) {
                chapters = book.getNonEmptyChapters();
            } else {
                chapters = book.getChapters();
            }

            if (chapters != null) {
                int index = getPageIndex();

                BookCollection bc = getBookCollection();
                // With right-to-left text the pages run in reverse. For example, with 5 chapters
                // and an introduction there are 6 pages, and page 0 maps to index 5.
                if (bc.isTextDirectionRTL()) {
                    index = getPageCount(book, chapters) - index - 1;
                }

                // The introduction occupies the first page, so chapters start one index later. The
                // introduction page gives -1, and any out-of-range index returns null.
                if (book.hasIntroduction()) {
                    index--;
                }

                if ((index >= 0) && (index < chapters.size())) {
                    chapter = chapters.get(index);
                }
            }
        }

        return chapter;
    }

    private int getChapterNumber() {
        // 0 stands for no chapter, such as the introduction page or an index out of range.
        return getChapter() != null ? getChapter().getChapterNumber() : 0;
    }

    private int getPageCount(Book book, List<Chapter> chapters) {
        int pageCount = chapters.size();
        if (book.hasIntroduction()) {
            pageCount++;
        }

        return pageCount;
    }

    /**
     * Getter for current book id
     *
     * @return current book id string
     */
    public String getBookId() {
        return mBookId;
    }

    public String getBcBookChapterForLog() {
        String chapterNumber = (mChapter != null) ? mChapter.getChapterNumberAsString() : "";
        return getDataManager().getBcBookCodeForLog(getBookCollection(), getBook()) + " " + chapterNumber;
    }

    /**
     * Getter for current page index
     *
     * @return current page index
     */
    private int getPageIndex() {
        return mPageIndex;
    }

    /**
     * This method is called when the associated ViewPager indicates that this
     * page is now the currently visible page.
     *
     * @param isVisibleToUser Whether the current fragment is visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pager pages can stay alive while the font is changed from another page, so the size is
        // checked again when this page becomes visible.
        if (isVisibleToUser) {
            updateFontSizeIfChanged();
        }
    }

    private void updateFontSizeIfChanged() {
        Config config = getConfig();
        if (config != null) {
            int newSize = config.getFontSize();

            if (mFontSize != newSize) {
                changeFontSize(newSize);
            }
        }
    }

    /**
     * This function runs when the fragment is attached to the activity. Some logic has to
     * be in here because Android ensures that this will run before onCreate.
     *
     * @param context Context instance
     */
    @Override
    public void onAttach(@NonNull Context context) {
        // Every listener must be implemented by the host activity. A missing one fails here with a
        // ClassCastException naming the interface, rather than later at first use.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // This makes sure that the host activity has implemented the callback interface
            // If not, it throws an exception
            try {
                mScreenTapCallback = (OnScreenTapListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                mScrollCallback = (OnScrollPositionChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                mPageLoadedCallback = (OnPageLoadedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                mFontSizeChangedCallback = (OnFontSizeChangedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                mLinkCallback = (LinkListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement LinkListener");
            }
            try {
                mVerseSelectCallback = (OnVerseSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                mAudioEventListener = (OnAudioEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                mLayoutListener = (LayoutFragment.OnLayoutListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                mSelectedTextListener = (OnSelectedTextListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    private Links getLinks() {
        Links result = null;

        BookChapter bookAndChapter = getBookChapterToDisplay();
        // Links come from the chapter chosen for display, not from mChapter. The result is null
        // when there is none.
        if (bookAndChapter.hasChapter()) {
            result = bookAndChapter.getChapter().getLinks();
        }

        return result;
    }

    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     * @return whether the event was consumed
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Gesture detection hookup
     *
     * @param e1 Motion event
     * @param e2 Motion event
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @return whether the event was consumed
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     */
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Gesture detection hookup
     *
     * @param e1 Motion event
     * @param e2 Motion event
     * @param distanceX X distance
     * @param distanceY Y distance
     * @return whether the event was consumed
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     */
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Gesture detection hookup
     *
     * @param e Motion event
     * @return whether the event was consumed
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public int getAudioControlsHeight() {
        return mAudioControlsHeight;
    }

    public void setAudioControlsHeight(int value) {
        mAudioControlsHeight = value;
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // This pauses the KenBurnsView slide show, so only one transition to display the image happens.
        if (mKbvImage != null) {
            mKbvImage.pause();
        }
    }

    /**
     * This draws a soft shadow behind an audio-only image. The fill is almost fully transparent
     * (alpha 1), so only the blurred shadow shows.
     */
    private static class AudioOnlyImageShadowLayout extends FrameLayout {
        private final Paint mShadowPaint;
        private final RectF mShadowRect;
        private final int mShadowPadding;
        private final float mCornerRadius;

        public AudioOnlyImageShadowLayout(Context context, int shadowPadding, int shadowRadius) {
            super(context);
            mShadowPadding = shadowPadding;
            // The corner radius is a third of the padding, for example 12 gives 4.
            mCornerRadius = shadowPadding / 3.0f;

            mShadowRect = new RectF();
            mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mShadowPaint.setColor(Color.argb(1, 255, 255, 255));
            mShadowPaint.setStyle(Paint.Style.FILL);
            mShadowPaint.setShadowLayer(shadowRadius, 0, 0, Color.argb(90, 0, 0, 0));

            // FrameLayout skips onDraw by default. The shadow layer on a shape needs software
            // rendering on older Android versions, so the layer type is forced.
            setWillNotDraw(false);
            setClipToPadding(false);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The rectangle is inset by the padding so the blur fits inside the view. It is drawn
            // before super.onDraw, and the children are drawn afterwards on top.
            mShadowRect.set(
                    mShadowPadding,
                    mShadowPadding,
                    getWidth() - mShadowPadding,
                    getHeight() - mShadowPadding
            );
            canvas.drawRoundRect(mShadowRect, mCornerRadius, mCornerRadius, mShadowPaint);
            super.onDraw(canvas);
        }
    }
}
