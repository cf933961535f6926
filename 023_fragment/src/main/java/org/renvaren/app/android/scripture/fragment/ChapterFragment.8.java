package org.renvaren.app.android.scripture.fragment;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.MathUtils;
import com.flaviofaria.kenburnsview.Transition;
import com.flaviofaria.kenburnsview.TransitionGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.android.common.CommonBaseActivity;
import org.renvaren.app.android.common.components.SharingManager;
import org.renvaren.app.android.scripture.AnnotationDataManager;
import org.renvaren.app.android.scripture.components.LinkListener;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.DateUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.AnnotationType;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

public class ChapterFragment
        extends BaseFragment
        implements GestureDetector.OnGestureListener,
            KenBurnsView.TransitionListener {

    private Chapter mChapter = null;
    private DisplayWriter mWriter;
    private Runnable mRunnableHideSelectedTextTools;
    private SelectedTextItems mSelectedTextItems;

    private LinkListener mLinkCallback = null;
    private OnSelectedTextListener mSelectedTextListener = null;

    private void onTextSelected(String destName) {

        if (!isAudioPlaying()) {

            int maxSelections = getFeatures().getIntegerValue("annotation-max-select");

            // Selection is capped by the "annotation-max-select" feature value. Once the cap is
            // reached, further taps are ignored, as are all taps while audio plays.
            if (mSelectedTextItems != null && mSelectedTextItems.size() < maxSelections) {

                mSelectedTextItems.add(destName);
                mSelectedTextListener.onTextSelectionChanged(getPaneIndex());

                // If the tools cannot be shown, the item is taken out again, so the list only
                // holds items the user can act on. The listener has already been notified by this
                // point.
                if (showSelectedTextTools()) {
                    String jsMarkSelected = "modifyClassOfElements('" + destName + "', 'selected', true);";
                    runJavaScript(jsMarkSelected);
                }
                else {
                    mSelectedTextItems.remove(destName);
                }
            }
        }
    }

    private void onTextDeselected(final String selectedText) {

        if (!isAudioPlaying()) {

            mSelectedTextItems.remove(selectedText);
            mSelectedTextListener.onTextSelectionChanged(getPaneIndex());

            // The tools are hidden only when the last selected item is removed.
            if (mSelectedTextItems.isEmpty()) {
                hideSelectedTextTools();
            }

            String jsMarkDeselected = "modifyClassOfElements('" + selectedText + "', 'selected', false);";
            runJavaScript(jsMarkDeselected);
        }
    }

    // ===============================
    // Classes
    // ===============================

    public static class KenBurnsTransitionGenerator implements TransitionGenerator {

        /**
         * In milliseconds, as setTransitionDuration takes it, so the default is 10 seconds per
         * transition.
         */
        static final int DEFAULT_TRANSITION_DURATION = 10000;

        private long mTransitionDuration;
        private Interpolator mTransitionInterpolator;
        private Transition mLastGenTrans;
        private ImageMotion mImageMotion = null;

        /**
         * Constructs a transition with {@value #DEFAULT_TRANSITION_DURATION} duration and an instance of
         * {@link AccelerateDecelerateInterpolator} to use.
         */
        public KenBurnsTransitionGenerator() {
            this(DEFAULT_TRANSITION_DURATION, new AccelerateDecelerateInterpolator());
        }

        /**
         * Uses the same interpolator as the default constructor; only the duration and image
         * motion are supplied.
         */
        public KenBurnsTransitionGenerator(ImageMotion imageMotion, long transDuration) {
            setTransitionDuration(transDuration);
            setTransitionInterpolator(new AccelerateDecelerateInterpolator());
            setImageMotion(imageMotion);
        }

        /**
         * Initializes a {@link KenBurnsTransitionGenerator} with the
         * transition interpolator and transition duration.
         *
         * @param transitionDuration Duration of <strong>each</strong> generated
         * transition.
         * @param transitionInterpolator A time interpolator to be used.
         */
        public KenBurnsTransitionGenerator(long transitionDuration, Interpolator transitionInterpolator) {

            setTransitionDuration(transitionDuration);
            setTransitionInterpolator(transitionInterpolator);
        }

        /**
         * Returns the start rect of the image motion, fitted to the drawable bounds
         * and the viewport aspect ratio.
         *
         * @return first rect
         */
        @Override
        public RectF getInitialRect(RectF drawableBounds, RectF viewportRect) {

            RectF bestCrop = getMaxCrop(drawableBounds, viewportRect);
            // Dereferences mImageMotion, so an image motion must be set before the view asks for
            // the initial rect.
            RectF transformedBestCrop = getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getStartRect());
            return transformedBestCrop;
        }

        /**
         * Generates a transition (Ken Burns effect) from the start rect to the end rect
         * of the image motion.
         *
         * @see #setTransitionInterpolator(Interpolator)
         * @see #setTransitionDuration(long)
         *
         * @param drawableBounds The bounds of the drawable on the screen
         *
         * @param viewportRect Bounds of viewport where the drawable is displayed
         *
         * @return A new generated transition.
         */
        @Override
        public Transition generateNextTransition(RectF drawableBounds, RectF viewportRect) {

            RectF srcRect = null;
            RectF dstRect = null;

            // Without an image motion both rects stay null.

            if (mImageMotion != null) {

                // Both rects share one max crop, so start and end keep the same aspect ratio and
                // the transition only pans and zooms.
                RectF bestCrop = getMaxCrop(drawableBounds, viewportRect);

                RectF transformedSrcRect = getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getStartRect());
                srcRect = transformedSrcRect;

                RectF transformedDstRect = getRectWithCorrectAspectRatio(drawableBounds, viewportRect, bestCrop, mImageMotion.getEndRect());
                dstRect = transformedDstRect;
            }

            // A new Transition is built on every call, even when both rects are null. The last one
            // is kept in mLastGenTrans.
            mLastGenTrans = new Transition(srcRect, dstRect, mTransitionDuration,
                    mTransitionInterpolator);

            return mLastGenTrans;
        }

        private RectF getRectWithCorrectAspectRatio(RectF drawableBounds, RectF viewportRect, RectF bestCrop, ImageRect imgRect) {

            // Each of left, width and top is read as a fraction of the image size when strictly
            // between 0 and 2, and otherwise as a pixel value that is truncated to int. For
            // example, left 0.25 on an 800-pixel-wide image gives 200, and 1.5 gives 1200. Exactly
            // 0 stays 0.
            int left = (int)imgRect.left;

            if (imgRect.left > 0 && imgRect.left < 2.0) {
                left = (int)((double)mImageMotion.getImageWidth() * imgRect.left);
            }

            int width = (int)imgRect.width;

            if (imgRect.width > 0 && imgRect.width < 2.0) {
                width = (int)((double)mImageMotion.getImageWidth() * imgRect.width);
            }

            int top = (int)imgRect.top;

            if (imgRect.top > 0 && imgRect.top < 2.0) {
                top = (int)((double)mImageMotion.getImageHeight() * imgRect.top);
            }

            // These factors map image pixels onto the drawable bounds. For example, an 800-pixel
            // image drawn 400 wide gives 0.5, so a left of 200 becomes 100.
            float bestCropWidthFactor = drawableBounds.width() / (float)mImageMotion.getImageWidth();
            float bestCropHeightFactor  = drawableBounds.height() / (float)mImageMotion.getImageHeight();

            left = (int)(left * bestCropWidthFactor);
            width = (int)(width * bestCropWidthFactor);
            top = (int)(top * bestCropHeightFactor);

            // Only the configured width sets the zoom; imgRect's height is never read. The height
            // comes from bestCrop, so the result keeps the viewport aspect ratio. For example, a
            // width of 300 with a 500x250 bestCrop gives 300x150.
            float zoomedWidth = width;
            float factor2 = zoomedWidth / bestCrop.width();
            float zoomedBestCropWidth = factor2 * bestCrop.width();
            float zoomedBestCropHeight = factor2 * bestCrop.height();

            // Clamp left so the rect does not run past the drawable's right edge. If the zoomed
            // rect is as wide as the drawable or wider, it is pinned to 0.
            int availableLeftSpace = (int)(drawableBounds.width() - zoomedBestCropWidth);

            if (availableLeftSpace <= 0)
                left = 0;
            else
                left = Math.min(left, availableLeftSpace);

            // Same clamp vertically. For example, a drawable 400 high with a rect 150 high allows
            // top up to 250.
            int availableTopSpace = (int)(drawableBounds.height() - zoomedBestCropHeight);

            if (availableTopSpace <= 0)
                top = 0;
            else
                top = Math.min(top, availableTopSpace);

            RectF rectTransformed = new RectF(
                    left,
                    top,
                    left + zoomedBestCropWidth,
                    top + zoomedBestCropHeight);
            return rectTransformed;
        }

        /**
         * Calculates the biggest rectangle possible to fit inside the drawable bounds
         * and respecting the viewport aspect ratio.
         *
         * @param drawableBounds Drawable bounds
         * @param viewportRect Viewport bounds
         * @return biggest rect with the viewport aspect ratio inside the drawable bounds
         */
        private RectF getMaxCrop(RectF drawableBounds, RectF viewportRect) {
            // When the drawable is relatively wider than the viewport, the crop takes the full
            // drawable height and a width scaled to the viewport ratio; otherwise it takes the
            // full width. For example, a 1000x500 drawable in a 400x400 viewport gives a 500x500
            // crop. The crop is always anchored at (0, 0).
            float imageRectRatio = MathUtils.getRectRatio(drawableBounds);
            float viewportRectRatio = MathUtils.getRectRatio(viewportRect);
            RectF maxCrop;

            if (imageRectRatio > viewportRectRatio) {
                float w = drawableBounds.height() / viewportRect.height() * viewportRect.width();
                float h = drawableBounds.height();

                maxCrop = new RectF(0, 0, w, h);
            } else {
                float w = drawableBounds.width();
                float h = drawableBounds.width() / viewportRect.width() * viewportRect.height();

                maxCrop = new RectF(0, 0, w, h);
            }

            return maxCrop;
        }

        /**
         * Sets the transition duration.
         *
         * @param transitionDuration Time, in milliseconds.
         */
        public void setTransitionDuration(long transitionDuration) {
            mTransitionDuration = transitionDuration;
        }

        /**
         * Sets the time interpolator.
         * @param transitionInterpolator Time interpolator.
         */
        public void setTransitionInterpolator(Interpolator transitionInterpolator) {
            mTransitionInterpolator = transitionInterpolator;
        }

        public void setImageMotion(ImageMotion imageMotion) {
            mImageMotion = imageMotion;
        }
    }

    public void highlightSelectedText(int penIndex) {

        if (mChapter != null) {

            // Existing highlights on the selected items are removed first, so the new pen replaces
            // any previous colour rather than stacking on top of it.
            deselectSelectedText();
            removeHighlightStylesFromSelectedText();

            AnnotationsDisplayWriter displayWriter = getDataManager().getAnnotationsDisplayWriter();
            // The selected items get their text filled in before the highlight annotations are
            // created from them.
            displayWriter.addTextToSelectedItems(mChapter, mSelectedTextItems);

            Annotations highlightsAdded = mChapter.addHighlighting(
                    mSelectedTextItems,
                    penIndex,
                    DateUtils.getCurrentDateToNearestSecond());

            for (SelectedTextItem item : mSelectedTextItems) {
                String jsHighlight = "highlightElements('" + item.getId() + "', " + penIndex + ");";
                runJavaScript(jsHighlight);
            }

            // The items are cleared only after the JavaScript loop, which needs their ids. The
            // added annotations are a separate collection, so saving still works after the clear.
            mSelectedTextItems.clear();

            saveAddedAnnotations(highlightsAdded);
        }
    }

    public SelectedTextItems getSelectedTextItems() {
        return mSelectedTextItems;
    }

    public boolean hasSelectedTextItems() {
        return mSelectedTextItems != null && !mSelectedTextItems.isEmpty();
    }

    public Reference getReferenceFromSelectedItems() {
        Reference reference = null;

        // Returns null when nothing is selected.
        if (hasSelectedTextItems()) {
            DisplayWriter dw = getDataManager().getDisplayWriter();
            reference = dw.getSelectedTextReference(getBookCollection(), getCurrentBook(), getCurrentChapterOrIntroduction(), getSelectedTextItems());
        }

        return reference;
    }

    public void removeHighlightingFromSelectedText() {

        if (mChapter != null) {
            deselectSelectedText();
            Annotations annotationsRemoved = removeHighlightStylesFromSelectedText();
            saveDeletedAnnotations(annotationsRemoved);
        }

        // The selection is cleared even when no chapter is loaded.
        mSelectedTextItems.clear();
    }

    private Annotations removeHighlightStylesFromSelectedText() {

        Annotations annotationsRemoved = new Annotations();

        if (mChapter != null) {

            annotationsRemoved = mChapter.removeHighlighting(mSelectedTextItems);

            for (SelectedTextItem item : mSelectedTextItems) {
                String jsDehighlight = "removeHighlightingFromElements('" + item.getId() + "');";
                runJavaScript(jsDehighlight);
            }
        }

        return annotationsRemoved;
    }

    private void deselectSelectedText() {

        // Safe to call before the selection list exists.
        if (mSelectedTextItems != null) {
            for (SelectedTextItem item : mSelectedTextItems) {
                String jsDeselect = "deselectElements('" + item.getId() + "');";
                runJavaScript(jsDeselect);
            }
        }
    }

    private void selectText(String highlightId) {

        // Blank ids are skipped, so no empty selectElements call is sent.
        if (StringUtils.isNotBlank(highlightId)) {
            String jsSelect = "selectElements('" + highlightId + "');";
            runJavaScript(jsSelect);
        }
    }

    public void deselectAllText() {
        String jsDeselect = "deselectAllElements();";
        runJavaScript(jsDeselect);
    }

    public void toggleBookmarkForSelectedText() {

        Links links = getLinks();

        if (!mSelectedTextItems.isEmpty() && mChapter != null && links != null) {

            // Only the first selected item decides whether a bookmark is added or removed.
            SelectedTextItem selItem = mSelectedTextItems.get(0);
            String sectionId = selItem.getId();
            Annotations annotations = mChapter.getAnnotations();
            Annotations bookmarksForSection = annotations.getBookmarks(sectionId);

            if (bookmarksForSection == null) {

                AnnotationsDisplayWriter displayWriter = getDataManager().getAnnotationsDisplayWriter();
                displayWriter.addTextToSelectedItems(mChapter, mSelectedTextItems);

                Annotation bookmarkAdded = mChapter.addBookmark(selItem, null, DateUtils.getCurrentDateToNearestSecond());
                // The index returned by links is what the page uses to identify the bookmark. The
                // remove branch below looks it up again by the same index.
                int index = links.addAnnotation(bookmarkAdded);
                String jsAddBookmark = "addBookmark('" + sectionId + "', " + index + ")";
                runJavaScript(jsAddBookmark);

                saveAddedAnnotation(bookmarkAdded);
            }
            else {
                // NOTE: Assumes only one bookmark per section

                Annotation bookmark = bookmarksForSection.get(0);
                int index = links.getAnnotations().indexOf(bookmark);

                // If the bookmark is not in links, the page is left alone, but the annotation is
                // still removed and deleted from storage.
                if (index >= 0) {
                    String jsRemoveBookmark = "removeBookmark(" + index + ")";
                    runJavaScript(jsRemoveBookmark);
                }

                Annotations annotationsRemoved = annotations.remove(AnnotationType.BOOKMARK, sectionId);

                saveDeletedAnnotations(annotationsRemoved);
            }

            // Flush the cached HTML so the chapter is regenerated with the bookmark change.
            mChapter.flushCachedHtml();
            showSelectedTextTools();
            clearSelectedText();

            // Hide the selected text tools after a short delay

            getHandler().postDelayed(mRunnableHideSelectedTextTools, 200);
        }
    }

    public void clearSelectedText() {
        deselectSelectedText();
        mSelectedTextItems.clear();
    }

    public void copySelectedText() {

        // The text is built before clearSelectedText, because building it reads the selected
        // items.
        String text = getTextToCopyOrShare();
        copyTextToClipboard(getActivity(), text);
        clearSelectedText();
        hideSelectedTextTools();

        String message =  getString("Text_Copied");

        showSnackbar(message, -1);
    }

    public void copyLongPressSelectedText() {
        retrieveSelectedText(1);
    }

    public void searchLongPressSelectedText() {
        retrieveSelectedText(4);
    }

    public void shareLongPressSelectedText() {
        retrieveSelectedText(2);
    }

    public void drawLongPressSelectedTextOnImage() {
        retrieveSelectedText(3);
    }

    public void shareSelectedText() {

        // Both the text and the share reference read the selection, so clearing must come after
        // shareText.
        String text = getTextToCopyOrShare();
        shareText(text);
        clearSelectedText();
        hideSelectedTextTools();
    }

    private void shareText(String text) {

        SharingManager sharingMgr = new SharingManager(getActivity(), getAppDefinition());
        Reference reference = getReferenceFromSelectedItems();

        // Analytics

        trackShareContent("text", reference);

        // Share

        sharingMgr.shareText(getString("Share_Via"), text);
    }

    private String getTextToCopyOrShare() {

        BookChapter bookChapter = getBookChapterForSelectedText();

        // The text comes from the book tab's corresponding chapter, while the reference below
        // always uses the current book and chapter.
        String text = mWriter.getSelectedTextAndReference(getBookCollection(),
                bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);

        text = addCopyShareMessageToText(text);

        Reference reference = getReferenceFromSelectedItems();
        String deepLink = getLibrary().getDeferredDeepLinkForReference(reference);

        // The deep link goes on its own line after the copy-share message, and only if it is
        // non-blank.
        if (StringUtils.isNotBlank(deepLink)) {
            text += "\n" + deepLink;
        }

        return text;
    }

    private BookChapter getBookChapterForSelectedText() {

        Book book = getBook();
        Chapter chapter = mChapter;

        // NOTE: If a book tab other than the first is shown, use the
        // corresponding book and chapter in that book tab.
        
        BookChapter bookChapter;
        int currentBookTabIndex = getCurrentBookTabIndex(getPaneIndex());
        // Tab 0 is the main book; any later tab maps the current book and chapter onto that tab's
        // book.
        if (currentBookTabIndex > 0) {
            bookChapter = getLibrary().getCorrespondingBookAndChapterInBookTab(getBookCollection(),
                    book, chapter, currentBookTabIndex);
        } else {
            bookChapter = new BookChapter(book, chapter);
        }

        return bookChapter;
    }

    private String addCopyShareMessageToText(String text) {

        String result = text;

        String message = getBookCollection().getMetadata().getItemContent("copy-share-message");

        if (StringUtils.isNotBlank(message)) {
            result = text + "\n" + message;
        }

        return result;
    }

    public void addNoteToSelectedText() {
        mSelectedTextListener.onAddNoteToSelectedText(getBookCollection(), getBook(), mChapter, mSelectedTextItems);
        clearSelectedText();
    }

    private void saveAddedAnnotation(Annotation annotation) {

        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotation(annotation);
        planMgr.saveAnnotation(getBookCollection(), getBook(), getChapter(), annotation);
        // Every local save or delete is followed by a server sync request.
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    private void saveAddedAnnotations(Annotations annotations) {

        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        addReferenceToAnnotations(annotations);
        planMgr.saveAnnotations(getBookCollection(), getBook(), getChapter(), annotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    private void addReferenceToAnnotations(Annotations annotations) {
        for (Annotation annotation : annotations) {
            addReferenceToAnnotation(annotation);
        }
    }

    private void addReferenceToAnnotation(Annotation annotation) {

        // An existing reference is kept. Otherwise one is built from the current collection, book
        // and chapter, with the section id as the verse range.
        if (!annotation.hasReference()) {
            Reference ref = new Reference(getBookCollection().getId(), getBook().getBookId(), mChapter.getChapterNumber());
            ref.setVerseRange(annotation.getSectionId());
            annotation.setReference(ref);
        }
    }

    private void saveDeletedAnnotations(Annotations annotations) {
        AnnotationDataManager planMgr = new AnnotationDataManager(getReaderApplication(), getLibrary());
        planMgr.deleteAnnotations(getBookCollection(), getBook(), getChapter(), annotations);
        getDataManager().synchronizeAnnotationsWithServerDatabase();
    }

    public void drawSelectedTextOnImage() {

        BookChapter bookChapter = getBookChapterForSelectedText();

        // As with copying, the text follows the book tab, but the reference uses the current book
        // and chapter.
        String text = mWriter.getSelectedText(getBookCollection(),
                bookChapter.getBook(), bookChapter.getChapter(), mSelectedTextItems);

        Reference reference = mWriter.getSelectedTextReference(getBookCollection(),
                getBook(), mChapter, mSelectedTextItems);

        String refString = getLibrary().getReferenceDisplayString(getBookCollection(), reference);
        mSelectedTextListener.onDrawTextOnImage(reference, text, refString);
        clearSelectedText();
    }

    private String getUrlForBloomPlayer(Book book) {

        String baseUrl = "file:///android_asset/bloom-player/bloomplayer.htm";
        String bookUrl = getBookUrlInAssets(book);
        String options = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true" +
                "&hideFullScreenButton=true&host=readerapp";

        if (getLibrary().hasContentsScreen()) {
            // Show the Bloom Player back button; it sends a "backButtonClicked" message
            options += "&showBackButton=true";
        }

        boolean analyticsEnabled = getLibrary().getAppConfig().getAnalytics().isEnabled();

        // The independent=false option is added only when app analytics are disabled.
        if (!analyticsEnabled) {
            options += "&independent=false";
        }

        // The options string starts with "&", so it must follow the url parameter. That makes url
        // the first query parameter after "?".
        return baseUrl + "?url=" + bookUrl + options;
    }

    @NotNull
    private String getBookUrlInAssets(Book book) {

        String bookUrl = "file:///android_asset/books/" +
                getBookCollection().getId() + "/" +
                book.getBookId() + "/" +
                book.getFilename();

        // Only spaces are encoded. For example, "My Book.htm" becomes "My%20Book.htm".
        bookUrl = bookUrl.replace(" ", "%20");

        return bookUrl;
    }

    public void jsiReceiveMessage(String messageJson) {

        log("Bloom Player Message: " + messageJson);

        JsonParser jsonParser = new JsonParser();
        JsonObject message = jsonParser.parse(messageJson);

        String messageType = message.getValueAsString("messageType");

        // Message types that need no handling here are matched explicitly, so they do not reach
        // the default case and get logged as errors.
        switch (messageType) {

            case "reportBookProperties":
                setDeviceOrientationForBloomPlayer(message);
                break;

            case "logError":
                String errorMsg = message.getValueAsString("message");
                Log.e("Error message received", errorMsg);
                break;

            case "updateBookProgressReport":
                break;

            case "showNavBar":
                break;

            case "hideNavBar":
                break;

            case "sendAnalytics":
                break;

            case "backButtonClicked":
                // Navigation runs on the UI thread through the activity. If the fragment has no
                // activity, the back message is ignored.
                final CommonBaseActivity activity = getCommonBaseActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            pauseBloomPlayerAndNavigateUp();
                        }
                    });
                }
                break;

            default:
                // Shouldn't reach here
                Log.e("receiveMessage", "Unexpected message: " + messageType);
                break;
        }
    }

    private String getBloomBookFilePath(String url) {

        // The URL is returned unchanged when the pattern does not match or no book has that Bloom
        // id.
        String filePath = url;  // default

        // Because the leading ".*" is greedy, group 1 is the rightmost path segment made only of
        // hex digits and dashes, and group 2 is everything after it. For example,
        // ".../abc-123/sub/page.htm" gives "abc-123" and "sub/page.htm".
        String regexPattern = ".*/([0-9a-fA-F-]+)/(.+)";
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            String bloomBookId = matcher.group(1);
            String bloomFilePath = matcher.group(2);

            if (bloomBookId != null && bloomFilePath != null) {
                BookCollection bc = getBookCollection();
                Book book = bc.getBookFromBloomId(bloomBookId);

                if (book != null) {
                    bloomFilePath = decodeUrlPath(bloomFilePath);

                    // A request for index.htm is redirected to the book's own file when that file
                    // has another name. For example, with "story.htm", "index.htm" becomes
                    // "story.htm". String.replace changes every occurrence in the path, not just
                    // the first.
                    if (bloomFilePath.startsWith("index.htm") &&
                            !book.getFilename().equalsIgnoreCase("index.htm")) {
                        bloomFilePath = bloomFilePath.replace("index.htm", book.getFilename());
                    }

                    filePath = "file:///android_asset/books/" +
                            bc.getId() + "/" + book.getBookId() + "/" + bloomFilePath;

                    Log.d("AB-Bloom", "Bloom book path: " + filePath);
                }
            }
        }

        return filePath;
    }

    private void setDeviceOrientationForBloomPlayer(JsonObject message) {

        JsonObject params = message.getValueAsObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean isLandscape = params.getBoolean("landscape");

        // When rotation is allowed, the landscape flag is ignored and the orientation is unlocked.
        if (canRotate) {
            unlockOrientation();
        } else {
            if (isLandscape) {
                lockOrientationLandscape();
            } else {
                lockOrientationPortrait();
            }
        }
    }

    private void postMessageToBloomPlayer(final String json) {

        // The message is dropped silently unless a Bloom Player book is shown, a viewer exists and
        // the fragment is attached to an activity.
        if (isUsingBloomPlayer() && hasViewer() && getActivity() != null) {

            getCommonBaseActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Double quotes are escaped so the JSON can sit inside a double-quoted
                    // JavaScript string. For example, {"a":1} becomes
                    // window.postMessage("{\"a\":1}", "*").
                    String jsonMessage = json.replace("\"", "\\\"");
                    getViewer().runJavaScript("window.postMessage(\"" + jsonMessage + "\", \"*\")");
                }
            });
        }
    }

    public void pauseBloomPlayerPlayback() {
        pauseBloomPlayer();
    }

    private void pauseBloomPlayerAndNavigateUp() {
        pauseBloomPlayerPlayback();

        // Without a handler, navigation happens at once, without waiting for the pause.
        if (getHandler() != null) {
            // NOTE: The pause message is posted asynchronously, so navigate up after a short delay
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLinkCallback != null) {
                        mLinkCallback.onUpArrowPressed();
                    }
                }
            }, 100);
        }
        else if (mLinkCallback!= null) {
            mLinkCallback.onUpArrowPressed();
        }
    }

    private void pauseBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"pause\":true}");
    }

    private void resumeBloomPlayer() {
        postMessageToBloomPlayer("{\"messageType\":\"control\", \"resume\":true}");
    }

    private boolean isUsingBloomPlayer() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();

        // A chapter with no book counts as not using Bloom Player.
        return book != null && book.isUsingBloomPlayer();
    }

    private boolean isHtml5Module() {
        BookChapter bookChapter = getBookChapterToDisplay();
        Book book = bookChapter.getBook();

        return book != null && book.isHtml5Module();
    }
}
