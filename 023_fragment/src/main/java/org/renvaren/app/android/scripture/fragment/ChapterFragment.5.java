package org.renvaren.app.android.scripture.fragment;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.flaviofaria.kenburnsview.KenBurnsView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.android.common.components.CustomImageView;
import org.renvaren.app.android.common.components.CustomKenBurnsView;
import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.config.ImageMotionType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantDisplayWriter;
import org.renvaren.app.lib.scripture.config.TabContentType;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class ChapterFragment extends BaseFragment implements GestureDetector.OnGestureListener,
        KenBurnsView.TransitionListener {
    private Chapter mChapter = null;

    private View mLayout;
    private CustomImageView mTopImage = null;
    private CustomKenBurnsView mKbvImage = null;
    private WebViewer mWebViewer;
    private TextView mLayoutConfigButton = null;

    private DisplayWriter mWriter;
    private int mFontSize = 0;
    private boolean mTextHidden = false;
    private String mYouVersionRequestId = null;
    private String mYouVersionFailedRequestId = null;

    /**
     * Snapshot of what one display pass shows; mPageContent is the chapter, or the introduction
     * when there is no chapter.
     */
    private static class DisplayPageInfo {
        private final Book mBook;
        private final Chapter mChapter;
        private final Chapter mPageContent;
        private final int mTabIndex;
        private final boolean mBlank;
        private final boolean mAssistant;

        DisplayPageInfo(Book book, Chapter chapter, Chapter pageContent, int tabIndex, boolean isBlank,
                        boolean isAssistant) {
            mBook = book;
            mChapter = chapter;
            mPageContent = pageContent;
            mTabIndex = tabIndex;
            mBlank = isBlank;
            mAssistant = isAssistant;
        }
    }

    private DisplayPageInfo getDisplayPageInfo(Book currentBook) {
        Book bookToDisplay = null;
        Chapter chapterToDisplay = null;
        boolean isBlank = false;
        boolean isAssistant = false;

        int tabIndex = getCurrentBookTabIndex(getPaneIndex());
        // Tab index 0 is the main tab and shows the given book and this fragment's chapter
        // directly; other tabs either show the assistant or map to their own copy of the book, and
        // a missing copy gives a blank page.
        if (tabIndex > 0) {
            TabType tabType = getLibrary().getCurrentTabType(tabIndex);
            if (tabType != null && tabType.getContentType() == TabContentType.ASSISTANT) {
                isAssistant = true;
            } else {
                BookChapter bcToDisplay = getBookChapterToDisplay();
                bookToDisplay = bcToDisplay.getBook();
                chapterToDisplay = bcToDisplay.getChapter();
                isBlank = (bookToDisplay == null) || (chapterToDisplay == null);
            }
        } else {
            bookToDisplay = currentBook;
            chapterToDisplay = mChapter;
        }

        Chapter pageContent = getPageContent(bookToDisplay, chapterToDisplay);
        return new DisplayPageInfo(bookToDisplay, chapterToDisplay, pageContent, tabIndex, isBlank, isAssistant);
    }

    private Chapter getPageContent(Book bookToDisplay, Chapter chapterToDisplay) {
        Chapter pageContent = chapterToDisplay;
        // With no chapter, a book's introduction stands in as the page content.
        if (pageContent == null && bookToDisplay != null && bookToDisplay.hasIntroduction()) {
            pageContent = bookToDisplay.getIntroduction();
        }
        return pageContent;
    }

    /**
     * Returns false when rendering has to wait for a Platform download. The main page content is
     * checked first, then the other collections in verse-by-verse layout; only when nothing is
     * pending is the local chapter loaded.
     */
    private boolean prepareDisplayPageContent(BookCollection bc, DisplayPageInfo pageInfo) {
        boolean result = true;
        if (pageInfo.mPageContent != null &&
                requestYouVersionChapterIfNeeded(bc, pageInfo.mBook, pageInfo.mPageContent)) {
            result = false;
        } else if (pageInfo.mChapter != null &&
                requestVerseByVerseYouVersionChaptersIfNeeded(pageInfo.mBook, pageInfo.mChapter, pageInfo.mTabIndex)) {
            result = false;
        } else if (pageInfo.mPageContent != null) {
            getDataManager().loadChapterIfNotAlready(bc, pageInfo.mBook, pageInfo.mPageContent);
        }
        return result;
    }

    private void renderDisplayPage(BookCollection bc, DisplayPageInfo pageInfo) {
        // The assistant chat is only left visible on an assistant page.
        if (!pageInfo.mAssistant) {
            setAssistantChatVisible(false);
        }

        if (pageInfo.mBlank) {
            clearViewerIfPresent();
        } else if (pageInfo.mAssistant) {
            displayAIAssistantInViewer();
        } else if (!isSlideshowMode()) {
            renderHtmlPage(bc, pageInfo);
        } else {
            // In slideshow mode no HTML is written; only the audio timings are loaded.
            loadSlideshowAudioTimings(pageInfo);
        }
    }

    private void renderHtmlPage(BookCollection bc, DisplayPageInfo pageInfo) {
        // Get the HTML for the chapter from the writer, handling quiz and introduction books.
        stopQuizQuestionTimer();
        loadBorderImages();
        String html = getHtmlForDisplayPage(bc, pageInfo);
        // The font size used for this render is kept in the field for later comparison.
        mFontSize = getConfig().getFontSize();
        displayHtmlInViewer(pageInfo.mBook, html);

        // Insets are reapplied after the new page is loaded into the viewer.
        requestBookFragmentInsetsUpdate();

        writeDebugHtml(pageInfo.mChapter, html);
    }

    private void requestBookFragmentInsetsUpdate() {
        Fragment parent = getParentFragment();
        if (parent instanceof BookFragment) {
            ((BookFragment) parent).requestApplyInsetsForCurrentPage();
        }
    }

    private String getHtmlForDisplayPage(BookCollection bc, DisplayPageInfo pageInfo) {
        String html = "";
        // Quiz books come first and ignore the chapter; with no chapter and no introduction the
        // result is an empty string.
        if (pageInfo.mBook.isQuizBook()) {
            // defer to the quiz and get the current HTML page now
            html = getHtmlForCurrentQuizPage(pageInfo.mBook);
        } else if (pageInfo.mBook.hasIntroduction() && pageInfo.mChapter == null) {
            // if no chapter is passed in and the book has an introduction, show it
            html = getHtmlForBookIntroduction(pageInfo.mBook, bc);
        } else if (pageInfo.mChapter != null) {
            html = getHtmlForBookChapter(pageInfo.mBook, pageInfo.mChapter, bc);
        }
        return html;
    }

    private String getHtmlForBookChapter(Book bookToDisplay, Chapter chapterToDisplay, BookCollection bc) {
        boolean isLoadingCurrentChapter = (chapterToDisplay == getLibrary().getCurrentChapter());
        // The progress wheel is only shown for the library's current chapter and never for Bloom
        // books.
        if (isLoadingCurrentChapter && !Book.isBloomBook(bookToDisplay))
            showProgressWheel();
        // Audio timings for the chapter are loaded before the writer produces the HTML.
        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, chapterToDisplay);
        mWriter = getDisplayWriter();
        String html = mWriter.getHtmlForChapter(bc, bookToDisplay, chapterToDisplay);
        return insertAudioOnlyReferenceIntoHtml(html, bc, bookToDisplay, chapterToDisplay);
    }

    private String insertAudioOnlyReferenceIntoHtml(String html, BookCollection bc, Book book, Chapter chapter) {
        String result = html;
        String referenceText = getAudioOnlyReferenceText(bc, book, chapter);
        if (StringUtils.isNotBlank(referenceText)) {
            String referenceHtml = "<div class=\"audio-only-reference\" " +
                    "style=\"text-align:center; font-weight:bold; margin-top:1em; margin-bottom:0.75em;\">" +
                    referenceText + "</div>";
            // The lazy match stops at the first '>' so only the opening body tag is taken, and '.'
            // does not cross line breaks. For example "<body class=x>text" becomes "<body
            // class=x>\n<div ...>Ref</div>text". Without a match the block is placed before all
            // the HTML.
            Pattern pattern = Pattern.compile("<body.*?>", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(html);
            StringBuffer sb = new StringBuffer(html.length() + referenceHtml.length());
            if (matcher.find()) {
                String replacement = matcher.group(0) + "\n" + referenceHtml;
                // quoteReplacement keeps any '$' or '\' in the reference text from being read as
                // group references; only the first body tag is replaced, and appendTail keeps the
                // rest.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                matcher.appendTail(sb);
                result = sb.toString();
            } else {
                result = referenceHtml + html;
            }
        }
        return result;
    }

    private String getAudioOnlyReferenceText(BookCollection bc, Book book, Chapter chapter) {
        String text = "";
        if (Book.isAudioOnly(book) && bc != null && chapter != null) {
            String featureValue = book.getFeatures().getValue("show-reference-under-audio-image");
            // The feature defaults to true, so the reference is shown unless the book turns it
            // off.
            if (StringUtils.getBooleanFromString(featureValue, true)) {
                Reference reference = getAudioOnlyReference(book, chapter, bc);
                text = getLibrary().getReferenceDisplayString(bc, reference, true, true);
            }
        }

        return text;
    }

    private Reference getAudioOnlyReference(Book book, Chapter chapter, BookCollection bc) {
        Reference reference = null;
        // A reference set on the audio section wins; otherwise the whole chapter number is used.
        if (((chapter.hasAudioSection()) && chapter.getAudioSection().hasReference())) {
            reference = chapter.getAudioSection().getReference();
        } else {
            reference = new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber());
        }
        return reference;
    }

    private void loadSlideshowAudioTimings(DisplayPageInfo pageInfo) {
        getMediaFileManager().loadAudioTimingsForChapter(pageInfo.mBook, pageInfo.mPageContent);
    }

    private void writeDebugHtml(Chapter chapterToDisplay, String html) {
    }

    private void clearViewerIfPresent() {
        if (hasViewer()) {
            getViewer().clear();
        }
    }

    /**
     * Returns true when the page must wait for a Platform chapter download. Request ids are
     * compared to avoid duplicate and repeated failed requests; both callbacks switch to the UI
     * thread before touching fields or views.
     */
    private boolean requestYouVersionChapterIfNeeded(BookCollection bc, Book book, Chapter chapter) {
        boolean result = false;

        if ((chapter != null) && (! chapter.isLoaded())) {
            if (getDataManager().shouldLoadChapterFromYouVersion(bc, book, chapter)) {
                String requestId = getDataManager().getYouVersionChapterRequestId(bc, book, chapter);
                boolean isLoadingCurrentChapter = isShowingCurrentChapter() && (chapter == getLibrary().getCurrentChapter());

                // A request that failed last time is skipped once and its mark cleared, so the
                // redisplay after a failure shows the page without re-requesting in a loop; the
                // next call after that retries.
                if (requestId.equals(mYouVersionFailedRequestId)) {
                    // Avoid looping a failed request forever. A later call can retry.
                    mYouVersionFailedRequestId = null;
                } else if (!requestId.equals(mYouVersionRequestId)) {
                    mYouVersionRequestId = requestId;
                    Log.i("AB-Platform", "Requesting chapter from Platform: " + requestId);
                    if (isLoadingCurrentChapter) {
                        showProgressWheel();
                    }
                    result = getDataManager().requestChapterFromYouVersionIfNeeded(bc, book, chapter,
                            new org.renvaren.app.lib.scripture.youversion.ResponseListener() {
                                @Override
                                public void onResponseSuccess(String response) {
                                    Log.i("AB-Platform", "Platform chapter request success: " + requestId);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(() -> {
                                            // Responses for a superseded request are ignored, so
                                            // only the latest request can trigger a redisplay and
                                            // clear the pending state.
                                            if (requestId.equals(mYouVersionRequestId)) {
                                                mYouVersionRequestId = null;
                                                mYouVersionFailedRequestId = null;
                                                displayPageInViewer();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResponseError(String responseString) {
                                    Log.e("AB-Platform", "Platform chapter request error: "
                                            + requestId + ", error=" + responseString);
                                    handleYouVersionChapterLoadFailure(requestId, responseString);
                                }

                                @Override
                                public void onFailure(String message) {
                                    Log.e("AB-Platform", "Platform chapter request failure: "
                                            + requestId + ", message=" + message);
                                    handleYouVersionChapterLoadFailure(requestId, message);
                                }
                            });
                }

                // While a request with this id is still in flight, report true so the caller waits
                // for the callback rather than loading or rendering the unloaded chapter.
                if (!result) {
                    result = requestId.equals(mYouVersionRequestId);
                }
            }
        }

        return result;
    }

    /**
     * In verse-by-verse layout every other current collection shows the same chapter, so each
     * one's copy may need downloading. Stops at the first collection with a pending request; the
     * caller is re-run by that request's callback.
     */
    private boolean requestVerseByVerseYouVersionChaptersIfNeeded(Book mainBook, Chapter mainChapter,
                                                                  int tabIndex) {
        boolean result = false;
        if (getConfig().getLayoutMode() == LayoutMode.VERSE_BY_VERSE &&
                (mainBook != null) && (mainChapter != null)) {
            // A book tab is mapped back to its main-tab book so the book id matches the other
            // collections; if no match exists the book itself is used.
            Book mainTabBook = mainBook.isBookTab() ? getLibrary().getCorrespondingMainTabBook(mainBook) :
                    mainBook;
            int chapterNumber = mainChapter.getChapterNumber();
            if (mainTabBook == null) {
                mainTabBook = mainBook;
            }

            for (BookCollection bc : getLibrary().getCurrentBookCollections()) {
                // The current collection is skipped because its chapter was already checked by the
                // caller.
                if (bc != getBookCollection()) {
                    Book book = bc.getBook(mainTabBook.getBookId());
                    Chapter chapter = (book != null) ? book.getChapter(chapterNumber) : null;
                    if (requestYouVersionChapterIfNeeded(bc, book, chapter)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void handleYouVersionChapterLoadFailure(String requestId, String message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (requestId.equals(mYouVersionRequestId)) {
                    mYouVersionRequestId = null;
                    // Recording the failed id before redisplaying is what stops the redisplay from
                    // issuing the same request again at once.
                    mYouVersionFailedRequestId = requestId;
                    hideProgressWheel();
                    displayPageInViewer();
                    if (StringUtils.isNotBlank(message)) {
                        showSnackbar(message, -1);
                    }
                }
            });
        }
    }

    private String getBookChapterLabelForLog(Book book, Chapter chapter) {
        String bookId = (book != null) ? book.getBookId() : "null";
        // A null chapter is shown as "intro/null", since a null chapter stands for the
        // introduction or nothing.
        String chapterLabel = (chapter != null) ? chapter.getChapterNumberAsString() : "intro/null";
        return bookId + "." + chapterLabel;
    }

    private void displayAIAssistantInViewer() {
        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());

        String html = assistantWriter.getHtmlForAssistantTasksPage(getReferenceForAssistant());
        setAssistantChatVisible(false);
        displayHtmlInViewer(null, html, false);
    }

    private void displayAssistantChatInViewer(String query) {
        AIManager manager = getAIManager();
        if (manager != null) {
            // The chat history is cleared each time so the chat page starts with no earlier
            // conversation.
            manager.clearChatHistory("assistant-chat");
        }

        AssistantDisplayWriter assistantWriter = getDataManager().getAssistantDisplayWriter();
        assistantWriter.setLangCode(getConfig().getCurrentInterfaceLanguage().getCode());

        String conversationHtml = "";

        String html = assistantWriter.getHtmlForAssistantChatPage(getReferenceForAssistant(),
                query, conversationHtml, false);
        setAssistantChatVisible(true);
        displayHtmlInViewer(null, html, false);
    }

    private String buildAssistantChatPrompt(String query, Reference reference) {
        String lang = getConfig().getCurrentInterfaceLanguage().getCode();
        Assistant assistant = getLibrary().getAssistant();
        // Without an assistant the raw query is the prompt; a non-blank English reference is
        // appended when available.
        String prompt = (assistant != null) ? assistant.getPromptForUserQuery(query, lang) : query;
        if (reference != null) {
            String refDisplay = reference.getDisplayStringInEnglish();
            if (StringUtils.isNotBlank(refDisplay)) {
                prompt += " Reference: " + refDisplay + ".";
            }
        }
        return prompt;
    }

    private void setAssistantChatVisible(boolean visible) {
        BookFragment fragment = getParentBookFragment();
        if (fragment != null) {
            fragment.setAssistantChatVisible(visible);
        }
    }

    private boolean isAssistantChatVisible() {
        BookFragment fragment = getParentBookFragment();
        return (fragment != null) && fragment.isAssistantChatVisible();
    }

    private BookFragment getParentBookFragment() {
        return (getParentFragment() instanceof BookFragment) ? (BookFragment) getParentFragment() : null;
    }

    private Reference getReferenceForAssistant() {
        Reference ref = null;
        // Selected text takes precedence; with no collection the reference is null.
        if (hasSelectedTextItems()) {
            ref = getReferenceFromSelectedItems();
        } else {
            Book book = getBook();
            Chapter chapter = getChapter();
            BookCollection bc = getBookCollection();
            if (bc != null) {
                if (Book.isAudioOnly(book) && chapter != null) {
                    ref = getAudioOnlyReference(book, chapter, bc);
                } else {
                    ref = new Reference(bc.getId(), getBookId(), getChapterNumber());
                }
            }
        }
        return ref;
    }

    private void displayHtmlInViewer(Book bookToDisplay, String html) {
        displayHtmlInViewer(bookToDisplay, html, true);
    }

    /**
     * Display the HTML in the appropriate viewer.
     */
    private void displayHtmlInViewer(Book bookToDisplay, String html, boolean showLayoutConfigButton) {
        if (hasViewer()) {
            WebViewer viewer = getViewer();
            viewer.setFullyZoomedOut(false);

            // Bloom Player and HTML5 module books load a URL, so the html argument is not used for
            // them and the progress wheel is hidden here.
            if ((bookToDisplay != null) && bookToDisplay.isUsingBloomPlayer()) {
                if (mLayoutConfigButton != null) {
                    // hide this button when Bloom Player is being used, but
                    // still reserve space for it
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                hideProgressWheel();
                viewer.loadUrl(getUrlForBloomPlayer(bookToDisplay));
            }
            else if ((bookToDisplay != null) && bookToDisplay.isHtml5Module()) {
                if (mLayoutConfigButton != null) {
                    // hide this button when using an HTML module, but
                    // still reserve space for it
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                hideProgressWheel();
                viewer.loadUrl(getBookUrlInAssets(bookToDisplay));
            } else if ((bookToDisplay != null) && bookToDisplay.isPlanNotesBook()) {
                // Plan notes books hide the layout button whatever showLayoutConfigButton says.
                if (mLayoutConfigButton != null) {
                    mLayoutConfigButton.setVisibility(View.INVISIBLE);
                }
                viewer.loadHtml(html);
            } else {
                if (mLayoutConfigButton != null) {
                    // INVISIBLE rather than GONE keeps the button's space so the layout does not
                    // shift between pages.
                    mLayoutConfigButton.setVisibility(showLayoutConfigButton ? View.VISIBLE : View.INVISIBLE);
                }
                viewer.loadHtml(html);
            }
        }
    }

    private String getHtmlForBookIntroduction(Book bookToDisplay, BookCollection bc) {
        getMediaFileManager().loadAudioTimingsForChapter(bookToDisplay, bookToDisplay.getIntroduction());
        mWriter = getDisplayWriter();

        return mWriter.getHtmlForIntroduction(bc, bookToDisplay);
    }

    /**
     * Gets the book and chapter to display based on the current book tab.
     *
     * @return book and chapter to display
     */
    private BookChapter getBookChapterToDisplay() {
        AppLibrary library = getLibrary();
        // Without a library the main tab index 0 is assumed.
        int tabIndex = (library != null) ? getCurrentBookTabIndex(getPaneIndex()) : 0;
        Book book = getBook();
        BookCollection bc = getBookCollection();
        // The chapter set on this fragment takes precedence over the current chapter.
        Chapter chapter = (mChapter != null) ? mChapter : getChapter();
        BookChapter bookChapter = new BookChapter(bc, book, chapter);
        // if no chapter is passed in and the book has an introduction, show it
        if (chapter == null && book != null && book.hasIntroduction()) {
            chapter = book.getIntroduction();
            bookChapter.setChapter(chapter);
        }
        // get the version of the book and chapter in the current book tab
        if ((library != null) && (bc != null) && (book != null)) {
            // The mapping is only made when library, collection and book are all known; otherwise
            // the unmapped book and chapter are returned.
            bookChapter = library.getCorrespondingBookAndChapterInBookTab(bc, book, chapter, tabIndex);
        }
        return bookChapter;
    }

    private DisplayWriter getDisplayWriter() {
        DisplayWriter writer = getDataManager().getDisplayWriter();
        if (isGeckoViewUsed()) {
            writer.setBackgroundColor(getBackgroundColorAsString());
        }
        return writer;
    }

    private boolean hasViewer() {
        return getViewer() != null;
    }

    private WebViewer getViewer() {
        return mWebViewer;
    }

    public void refreshPage() {
        // The scroll position is saved before the page is rebuilt.
        saveCurrentScrollPosition();
        displayPageInViewer();
        hideProgressWheel();
    }

    private boolean isSlideshowMode() {
        // Slideshow mode needs both landscape orientation and a story book.
        return isScreenLandscape() && Book.isStoryBook(getBook());
    }

    private boolean isAudioOnlyLandscapeLayout() {
        return isScreenLandscape() && Book.isAudioOnly(getBook());
    }

    public void showTextInViewer() {
        mTextHidden = false;
        displayPageInViewer();
    }

    public void hideTextInViewer() {
        mTextHidden = true;
        displayPageInViewer();
    }

    public boolean isTextHidden() {
        return mTextHidden;
    }

    /**
     * Unlike showTextInViewer and hideTextInViewer, this does not redisplay the page.
     */
    public void setTextHidden(boolean value) {
        mTextHidden = value;
    }

    @Override
    protected boolean hasBorder() {
        boolean result = false;
        if (getConfig().hasBorderImages()) {
            // When one border surrounds both panes, this fragment draws none of its own.
            boolean hasTwoPaneBorder = getLibrary().hasSingleBorderSurroundingTwoPanes();
            if (!hasTwoPaneBorder) {
                BookChapter bookChapter = getBookChapterToDisplay();
                result = getLibrary().isBorderDisplayed(bookChapter);
            }
        }
        // The runtime "border-enabled" value can only turn a border off; it defaults to true.
        if (result) {
            result = getRuntimeValues().getBoolean("border-enabled", true);
        }

        return result;
    }

    private void loadTopImage() {
        String imageFilename = getTopImageFilename();
        LinearLayout container = mLayout.findViewById(R.id.viewerContainer);

        // Any previous top image is removed first so repeated loads do not stack images in the
        // container.
        removeTopImage(container);

        if (StringUtils.isNotBlank(imageFilename)) {
            try {
                Drawable d = getImageManager().loadImageFromAssets(imageFilename);

                if (d != null) {
                    BookChapter bookChapter = getBookChapterToDisplay();
                    Chapter chapter = bookChapter.getChapter();
                    // store the image dimensions in the chapter so it can be used for image motion
                    if (chapter.hasImageMotion()) {
                        // Dimensions are scaled by display density and truncated, e.g. 400 × 2.0 =
                        // 800; the image motion uses these stored values.
                        float density = getResources().getDisplayMetrics().density;
                        int imgWidth = (int) (d.getIntrinsicWidth() * density);
                        int imgHeight = (int) (d.getIntrinsicHeight() * density);
                        chapter.getImageMotion().setImageWidth(imgWidth);
                        chapter.getImageMotion().setImageHeight(imgHeight);
                    }

                    boolean useKenBurnsImage = false;
                    if (chapter.hasImageMotion()) {
                        useKenBurnsImage = (chapter.getImageMotion().getMotionType() != ImageMotionType.NONE);
                    }

                    if (useKenBurnsImage) {
                        mKbvImage = createKenBurnsTopImage(d);
                        addTopImageToContainer(container, mKbvImage, d);
                        initKenBurnsTransition(chapter);
                    } else {
                        mTopImage = createImageViewTopImage(d);
                        addTopImageToContainer(container, mTopImage, d);
                    }
                }

                // in slideshow mode, set background color to be black; otherwise, use the
                // theme background color
                int backColor = isSlideshowMode() ? 0xFF000000 : getBackgroundColor();
                mLayout.setBackgroundColor(backColor);
                container.setBackgroundColor(backColor);
            } catch (IOException ex) {
                Log.e("Images", "Failed to load top image: " + ex.getMessage());
            } catch (OutOfMemoryError oome) {
                Log.e("Images", "Out of memory error loading image '" + imageFilename + "'");
            }
        }
        else
        {
            removeTopImage(container);
        }
    }

}
