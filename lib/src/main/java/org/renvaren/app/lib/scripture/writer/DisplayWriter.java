package org.renvaren.app.lib.scripture.writer;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.config.CallerType;
import org.renvaren.app.lib.scripture.config.ChapterNumberPosition;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.phrases.PhraseListWriter;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceItem;

/**
 * Builds the HTML, CSS and script used for displaying scripture, such as
 * chapters, introductions, resources and verse ranges.
 */
public class DisplayWriter extends TextWriter {

    /**
     * Scheme prefix for links that compare a verse; the triple slash leaves an empty authority
     * before the path.
     */
    public static final String COMPARE_VERSE_URL_PREFIX = "compare-verse:///";

    // Class (styles)
    private static final String CLASSNAME_SELECTABLE_TEXT = "seltxt";
    private static final String CLASSNAME_SELECTED_TEXT = "selected";
    private static final String CLASSNAME_TEXT_SECTION = "txs";

    private static final String CLASSNAME_COLLAPSIBLE_BUTTON = "collapsible-button";

    /**
     * Code point of 'a'.
     */
    private static final int LOWERCASE_A = 97;
    private static final int MAX_NON_BREAKING_HEADING_TAIL_LENGTH = 14;

    private static final int EXTRA_MARGIN_BOTTOM_FOR_CHAPTER_NAV_BUTTONS_PX = 60;

    /**
     * Matches a chord in square brackets, such as [G], [F#m7], [Bbsus4], [C/E] or [N.C.]; group 1
     * holds the chord without the brackets.
     */
    private static final Pattern CHORD_TOKEN_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

    private static final Map<String, String> STYLE_MARKER_MAP = createStyleMarkerMap();

    private AppLibrary mLibrary;
    private Book mCurrentBook = null;
    private BookCollection mCurrentBookCollection = null;
    private Config mConfig;
    private Pattern mCrossRefFormatPattern = null;
    private Pattern mFootnoteFormatPattern = null;
    private Pattern mGlossaryEntryPattern = null;
    private Pattern mReferencePattern = null;
    private BookCollection mReferencePatternBc = null; // BC for existing known pattern
    private Pattern mVerseListPattern = null;
    private Pattern mChapterListPattern = null;
    private Pattern mXmlTagPattern = null;
    private String mAudioPath = null;
    private boolean mInTable = false; // Are we inside an HTML <table>?
    private boolean mJavaScriptInHead = true;
    private boolean mShowChapterNumbers = true;
    private boolean mShowVerseNumbers = true;
    private boolean mShowIllustrations = false;
    private boolean mZoomIllustrations = false;
    private boolean mShowFootnotes;
    private boolean mShowCrossRefs;
    private boolean mShowScriptureLinks;
    private boolean mShowRedLetters;
    private boolean mShowGlossaryWords;

    private boolean mStudyBibleExplTextBox;
    private boolean mStudyBibleExplTextCollapse;

    private boolean mReplaceZeroWidthSpaces = false;
    private CallerType mFootnoteCallerType;
    private CallerType mCrossRefCallerType;
    private String mFootnoteCallerSymbol;
    private String mCrossRefCallerSymbol;
    private List<String> mFootnoteCallerSequence;
    private List<String> mCrossRefCallerSequence;
    private List<String> mIllustrationFilenames = null;
    private String mPhraseEndChars;
    private String mClosingSpeechChars;
    private String mClosingSpeechCharsAfterSpace;
    private String mClosingParenthesisChars;
    private String mSepChapterVerse;
    private String mChapterRangeSep;
    private String mVerseRangeSep;
    private String mSepVerseList;
    private String mRefExtraMaterial;
    private int mCallerIndex = 0;
    private String mStylesheetFilename = "stylesheet.css";
    private final String mWordMedialPunctuation;
    private final String mNumberMedialPunctuation;
    private boolean mFootnoteScriptureRefsProcessed;
    private final DecimalFormat mFormatter;
    private String mNavNextBook = "";
    private String mNavNextChapter = "";
    private String mNavPrevBook = "";
    private String mNavPrevChapter = "";
    private List<Book> mEpubBooks = null;
    private int mStartTime;
    private int mStopTime;
    private boolean mIsScriptureText = false;
    private final boolean mUseSuperscriptTags = false;
    private Annotations mAnnotationBookmarks = null;
    private Annotations mAnnotationNotes = null;
    private BookChapter[] mMatchingBooksAndChapters;
    private boolean mLaunchIconDisplayed = false;
    private Links mCurrentLinks;
    private DisplayWriterCallback mCallback;
    private boolean mTopHtmlToolbarDisplayed = true;
    private boolean mBottomHtmlToolbarDisplayed = true;
    private boolean mSelectableTextSections = false;
    private boolean mPwa = false; // Whether to write PWA (progressive web app) data in the HTML
    private String mBackgroundColor = null;
    private Videos mVideosToPlace;
    private boolean mCacheBusting = false;
    private boolean mPageHasCollapsibleBlocks = false; // whether this page contains any collapsible blocks

    public DisplayWriter(AppLibrary library, ExportType exportType) {
        super(library, exportType);
        setLibrary(library);
        readGlobalFeatures();
        // At most two decimal places with trailing zeros dropped, e.g. 1.5 gives "1.5" and 1.256
        // gives "1.26".
        mFormatter = new DecimalFormat("#.##");

        // Characters that are considered word-medial.
        // U+002E (character .), U+002D (character -), U+0027 (character '), U+2019 (character ’)
        mWordMedialPunctuation = ".-'\u2019";

        // U+002E (character .), U+002C (character ,), U+003A (character :), U+002D (-), U+003B (character ;)
        mNumberMedialPunctuation = ".,:-;";
        // Sets the left-to-right defaults so the closing-character fields are never null before a
        // book collection is read.
        updateClosingCharacters(null);
    }

    @Override
    protected void startHtml() {
        // Cleared for every new page so a flag set while writing one page does not carry over to
        // the next.
        mPageHasCollapsibleBlocks = false;
        super.startHtml();
    }

    public void setPwa(boolean value) { mPwa = value; }
    public boolean isPwa() {
        return mPwa;
    }

    public void setCallback(DisplayWriterCallback callback) {
        mCallback = callback;
    }

    private void initAudioPhraseEndChars(BookCollection bc, Book book) {
        String chars = mLibrary.getFeatureValue(bc, book, "audio-phrase-end-chars");
        mPhraseEndChars = PhraseListWriter.prepareAudioPhraseEndChars(chars);
    }

    private void readGlobalFeatures() {
        mShowChapterNumbers = hasFeature("show-chapter-numbers");
        mShowIllustrations = hasFeature("show-illustrations");
        mZoomIllustrations = hasFeature("zoom-illustrations");
        // Red letters need both features; enabling only one leaves them off.
        mShowRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
        mShowGlossaryWords = hasFeature("show-glossary-words");
        // Zero-width spaces are replaced whenever the Android WebView is not used for font
        // handling.
        mReplaceZeroWidthSpaces = !mConfig.getFonts().getFontHandling().isAndroidWebViewUsed();
    }

    /*
     * Call this when first loading BC and or when BC changes.
     */
    private void readBookCollectionFeatures(BookCollection bc, Book book) {
        // Reference patterns are built from the separators read below, so cached patterns would be
        // stale after a book collection change.
        resetScriptureReferencePatterns();
        if (bc != null) {
            Features features = bc.getFeatures();

            // scripture cross-reference formatting preferences
            mShowScriptureLinks = features.hasFeature("show-scripture-refs");
            setSepChapterVerse(features.getValueOrDefault("ref-chapter-verse-separator", ":"));
            setVerseRangeSep(features.getValueOrDefault("ref-verse-range-separator", "-"));

            mChapterRangeSep = features.getValueOrDefault("ref-chapter-range-separator", "—"); // em
            // used only to separate a sequence of Chapter:Verse references:
            mSepVerseList = features.getValueOrDefault("ref-verse-list-separator", ",");
            mRefExtraMaterial = features.getValueOrDefault("ref-extra-material", "");
            mShowFootnotes = features.hasFeature("show-footnotes");
            mFootnoteCallerType = bc.getFootnoteCallerType();
            mFootnoteCallerSymbol = features.getValueOrDefault("footnote-caller-symbol", CallerType.DEFAULT.getText());
            mFootnoteCallerSequence = getCustomCallerSequence(mFootnoteCallerSymbol);
            mShowCrossRefs = features.hasFeature("show-cross-refs");
            mCrossRefCallerType = bc.getCrossRefCallerType();
            mCrossRefCallerSymbol = features.getValueOrDefault("crossref-caller-symbol", CallerType.DEFAULT.getText());
            mCrossRefCallerSequence = getCustomCallerSequence(mCrossRefCallerSymbol);
            mStudyBibleExplTextBox = features.hasFeature("study-bible-explanatory-text-box");
            mStudyBibleExplTextCollapse = features.hasFeature("study-bible-explanatory-text-collapsible");

            // The '|' separators are left unescaped so they still act as regex alternation.
            if (StringUtils.isNotBlank(mRefExtraMaterial)) {
                // Sorting must come before escaping, because escaping adds backslashes and would
                // change the lengths compared.
                sortExtraMaterialMatchesByLength();
                escapeExtraMaterialSpecialCharactersForRegEx();
            }

            // Only updated when a book collection is given; with a null collection the previous
            // value is kept.
            mShowVerseNumbers = isShowVerseNumbers(book);
        }
        // Runs even for a null collection, which resets the closing characters to the
        // left-to-right set.
        updateClosingCharacters(bc);
    }

    private void sortExtraMaterialMatchesByLength() {
        List<String> matches = StringUtils.split(mRefExtraMaterial, '|');
        Comparator<String> stringLengthComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Longest first, because regex alternation takes the first alternative that
                // matches, e.g. "ff|f" rather than "f|ff", so that "ff" is not matched as a single
                // "f".
                return Integer.compare(o2.length(), o1.length()); // sort descending by length
            }
        };
        Collections.sort(matches, stringLengthComparator);
        StringBuilder sb = new StringBuilder();
        for (String match : matches) {
            // Joins without a leading or trailing separator.
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(match);
        }
        mRefExtraMaterial = sb.toString();
    }

    /*
     * Characters like plus and period are used in extra material, but in regular expressions
     * they have special meaning and thus need to be escaped.
     */
    private void escapeExtraMaterialSpecialCharactersForRegEx() {
        // Backslashes must be escaped first, otherwise the backslashes added by the later
        // replacements would be doubled.
        mRefExtraMaterial = mRefExtraMaterial.replace("\\", "\\\\");
        mRefExtraMaterial = mRefExtraMaterial.replace("+", "\\+");
        mRefExtraMaterial = mRefExtraMaterial.replace(".", "\\.");
        mRefExtraMaterial = mRefExtraMaterial.replace("?", "\\?");
        mRefExtraMaterial = mRefExtraMaterial.replace("*", "\\*");
        mRefExtraMaterial = mRefExtraMaterial.replace("^", "\\^");
        mRefExtraMaterial = mRefExtraMaterial.replace("$", "\\$");
        mRefExtraMaterial = mRefExtraMaterial.replace("(", "\\(");
        mRefExtraMaterial = mRefExtraMaterial.replace(")", "\\)");
        mRefExtraMaterial = mRefExtraMaterial.replace("[", "\\[");
        mRefExtraMaterial = mRefExtraMaterial.replace("]", "\\]");
    }

    private void updateClosingCharacters(BookCollection bc) {
        // The default closing speech characters are for left-to-right scripts.
        // For right-to-left scripts we switch to the opening speech marks.
        if (bc != null && bc.isTextDirectionRTL()) {
            // U+2018, U+201C, U+00BB, U+203A, and U+0022
            mClosingSpeechChars = "\u2018\u201C\u00BB\u203A\"";
            // U+2018, U+201C, U+00BB, U+203A
            mClosingSpeechCharsAfterSpace = "\u2018\u201C\u00BB\u203A";
            mClosingParenthesisChars = ")]";
        } else {
            // U+2019, U+201D, U+00BB, U+203A, and U+0022
            mClosingSpeechChars = "\u2019\u201D\u00BB\u203A\"";
            // U+2019, U+201D, U+00BB, U+203A
            mClosingSpeechCharsAfterSpace = "\u2019\u201D\u00BB\u203A";
            mClosingParenthesisChars = ")]";
        }
    }

    /*
     * Books can specifically show or not show chapter numbers.
     * Plan notes and books with a single chapter will not get chapter numbers.
     * We respect both a global feature and a book-specific feature.
     */
    private boolean isShowChapterNumbers(Book book) {
        boolean result = mShowChapterNumbers;
        if (book != null) {
            // Plan notes and single-chapter books never show chapter numbers, whatever the global
            // or book feature says.
            if (book.isPlanNotesBook() || book.hasSingleChapter()) {
                result = false;
            } else {
                String value = book.getFeatures().getValue("show-chapter-numbers");
                // A book-level value overrides the global setting, which is passed as the
                // fallback.
                result = StringUtils.getBooleanFromString(value, result);
            }
        }
        return result;
    }

    private boolean isShowVerseNumbers(Book book) {
        boolean result = hasFeature("show-verse-numbers");
        if (book != null) {
            String value = book.getFeatures().getValue("show-verse-numbers");
            result = StringUtils.getBooleanFromString(value, result);
        }
        return result;
    }

    private ChapterNumberPosition getChapterNumberPosition(Book book) {
        ChapterNumberPosition result = mConfig.getChapterNumberPosition();
        if (book != null) {
            String value = book.getFeatures().getValue("chapter-number-format");
            if (StringUtils.isNotBlank(value)) {
                result = ChapterNumberPosition.fromString(value);
            }
        }
        return result;
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
        mConfig = library.getConfig();
        // Patterns depend on the library configuration, so they are rebuilt lazily after a library
        // change.
        resetScriptureReferencePatterns();
    }

    public String getHtmlForChapter(BookCollection bc, Book book, Chapter chapter) {
        mCurrentBookCollection = bc;
        mCurrentBook = book;
        setHtmlLanguageCode(getDocumentLanguageCode(bc, book));
        // Only a chapter whose elements contain verses counts as scripture text.
        mIsScriptureText = ((chapter != null) && chapter.getElements().hasVerses());
        String result;

        // Pre-built HTML is patched in place; startHtml() and endHtml() are not called on this
        // path.
        if ((chapter != null) && chapter.hasContentHtml()) {
            // existing entire document
            result = prepareHtmlContent(bc, book, chapter, chapter.getContentHtml());
        }
        else {
            // The book must not be null here.
            if (book.isGlossary() && bc.getGlossary().isEmpty()) {
                // we have not loaded this glossary yet
                parseGlossary(bc, book);
            }

            startHtml();

            if (chapter != null) {
                String body = chapter.getBodyHtml();

                if (body == null) {
                    body = getBodyHtmlForChapter(bc, book, chapter);

                    // The body is cached on the chapter only in the app, so a later call reuses
                    // it; exports regenerate it every time.
                    if (isApp()) {
                        // Cache these results
                        chapter.setBodyHtml(body);
                    }
                }

                // The body is built as a string first so it can be cached, but the head is still
                // written ahead of it in the output.
                writeHead(bc, book, chapter);

                addLine(body);
            }

            endHtml();
            result = getHtml();
        }
        return result;
    }

    /*
     * This is useful if we want to use dynamic values -- such as CSS generated
     * when the user changes font size.
     */
    public String getHtmlForBody(String body, BookCollection bc, Book book, Chapter chapter) {
        startHtml();
        writeHead(bc, book, chapter);
        StringBuilder sb = new StringBuilder();
        writeEndJavaScript(sb);
        // The end script goes just before the closing body tag; if the body has no "</body>",
        // nothing is inserted.
        String finalBody = body.replace("</body>", sb + "</body>");
        addLine(finalBody);
        endHtml();
        return getHtml();
    }

    public String prepareHtmlContent(BookCollection bc, Book book, Chapter chapter, String htmlContent) {
        boolean isHtml = (mExportType == ExportType.HTML);
        boolean isEpub = (mExportType == ExportType.EPUB);

        String html = replaceImagePaths(bc, book, htmlContent);
        html = insertCssIntoHtml(html, book);

        StringBuilder sb = new StringBuilder();
        if (isIncludeStylesInHead()) {
            // stylesheet is inserted into HTML
            sb.append("<style>").append(NEWLINE);
            writeCssElements(sb, bc, book);
            sb.append("</style>").append(NEWLINE);
        }
        else {
            // link to a separate stylesheet
            String cssFilename = mStylesheetFilename;
            if (isCacheBusting()) {
                // A timestamp query string makes the browser fetch the stylesheet again instead of
                // using a cached copy.
                cssFilename = cssFilename + "?t=" + System.currentTimeMillis();
            }
            sb.append("<link rel=\"stylesheet\" href=\"").append(cssFilename).append("\" type=\"text/css\" />").append(NEWLINE);
        }

        if (isHtml) writeJavaScriptDependenciesForExportToHtml(sb);

        writeJavaScript(sb, bc, book, chapter);

        sb.append("</head>");
        String head = sb.toString();

        // escape '$' so that replaceFirst() does not treat it as a group reference
        head = head.replace("$", "\\$");
        // Only the first "</head>" is replaced; if the content has none, no styles or scripts are
        // added to the head.
        html = html.replaceFirst("</head>", head);
        html = insertJsIntoHtml(html, book);
        // The book must not be null here; only story book chapters with an image get the top image
        // in HTML or EPUB export.
        if ((isHtml || isEpub) && book.isStoryBook() && (chapter != null) && chapter.hasImage()) {
            String imgFilename = getFullImageFilename(chapter.getImageFilename(), bc, book);
            String imgElement = "<div align=\"center\"><img src=\"" + imgFilename + "\" /></div>";
            html = insertTopImageIntoHtml(html, imgElement);
        }

        if (isHtml) {
            html = insertNavigationToolbarIntoHtml(html, book, chapter);
        }
        return html;
    }

    public String getBookCollectionStylesheetCss(BookCollection bc, Book book, String fontDir, boolean resolveColors) {
        // Clears the shared builder directly without startHtml(), so only the CSS is returned.
        mHtml.setLength(0);
        setFontDir(fontDir);
        writeCssElements(mHtml, bc, book, false, resolveColors);
        return getHtml();
    }

    public String getStylesheetCss(BookCollection bc, Book book, String fontDir) {
        mHtml.setLength(0);
        setFontDir(fontDir);
        writeCssElements(mHtml, bc, book, true, true);
        return getHtml();
    }

    public String getStylesheetCss(BookCollection bc, Book book, String fontDir, boolean resolveColors) {
        mHtml.setLength(0);
        setFontDir(fontDir);
        writeCssElements(mHtml, bc, book, true, resolveColors);
        return getHtml();
    }

    public String getHtmlForIntroduction(BookCollection bc, Book book) {
        mCurrentBookCollection = bc;
        mCurrentBook = book;
        startHtml();
        writeHead(bc, book, book.getIntroduction());

        String body = getBodyHtmlForIntroduction(bc, book);
        addLine(body);
        endHtml();
        return getHtml();
    }

    public String getHtmlForVerseRange(BookCollection bc, Reference reference, Links links) {
        startHtml();
        int fontSize = mConfig.getFontSize();

        // Use a slightly smaller font size for the verse range pop-up:
        mConfig.setFontSize((int) (fontSize * 0.9));
        writeHead(bc);
        // Restored right away so later pages use the user's size; if writeHead throws, the reduced
        // size remains.
        mConfig.setFontSize(fontSize);

        String body = getBodyHtmlForVerseRange(bc, reference, links);
        addLine(body);
        endHtml();
        return getHtml();
    }

    public String getHtmlForResource(ResourceItem resourceItem, Links links) {
        startHtml();
        int fontSize = mConfig.getFontSize();
        mConfig.setFontSize((int) (fontSize * 0.9));
        writeHead();
        mConfig.setFontSize(fontSize);

        startBody();
        if (resourceItem.hasName()) {
            addLine(div("resource-name", resourceItem.getName()));
        }
        writeElements(resourceItem.getElements(), null, null, null, mHtml, links);
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForResourceItems(ResourceCollection resourceCollection, List<ResourceItem> resourceItems) {
        startHtml();
        writeHead();
        startBody();

        Links links = new Links();
        // One setting for the whole collection: either every item is collapsible or none is.
        boolean collapse = mLibrary.getResourceCollections().isCollapsible(resourceCollection);
        String stylePrefix = "resource-" + resourceCollection.getId();

        // padding around the collapsible blocks
        addLine("<div style=\"padding-left: 12px; padding-right: 20px;\">");
        for (ResourceItem resourceItem : resourceItems) {
            // Each item gets its own info, so the start and end of a block stay paired.
            DisplayWriterInfo info = new DisplayWriterInfo();
            String title = getResourceItemTitleForPreview(resourceCollection, resourceItem);
            startCollapsibleBlock(mHtml, info, title, collapse, stylePrefix);
            writeElements(resourceItem.getElements(), null, null, null, mHtml, links);
            endCollapsibleBlock(mHtml, info, collapse);
        }
        addLine("</div>");
        writeEndJavaScript(mHtml);
        endBody();
        endHtml();
        return getHtml();
    }

    private String getResourceItemTitleForPreview(ResourceCollection resourceCollection, ResourceItem resourceItem) {
        // An item without a reference yields an empty string, so a custom title has "%reference%"
        // removed rather than left in.
        String reference = (resourceItem.hasReference() ? resourceItem.getReference().getUsfmReferenceString() : "");
        String title;
        switch (resourceCollection.getTitleDisplayType()) {
            case COLLECTION_TITLE:
                title = resourceCollection.getTitle();
                break;
            case CUSTOM:
                // Every occurrence of "%reference%" is replaced, not just the first.
                title = resourceCollection.getTitleDisplayCustom().replace("%reference%", reference);
                break;
            default:
                title = reference;
                break;
        }
        return title;
    }

    public int getCurrentFontSizeForBookCollection(BookCollection bc) {
        return getCurrentFontSizeForBook(bc, null);
    }

    public int getCurrentFontSizeForBook(BookCollection bc, Book book) {
        // Sizes are scaled relative to the first book collection, since the configured font size
        // is based on it.
        int firstBcTextSize = mLibrary.getFirstBookCollection().getStylesInfo().getDefaultTextSize();

        int textSizeForThisBc = bc.getStylesInfo().getDefaultTextSize();
        int textSizeForThisBook = textSizeForThisBc;
        // A book's own text size is used only when its styles do not use the defaults.
        if (book != null && !book.getStylesInfo().isUseDefaults()) {
            textSizeForThisBook = book.getStylesInfo().getDefaultTextSize();
        }

        // For example, with a first collection size of 20, a book size of 24 and a configured size
        // of 17, the result is (int)(17 * 1.2) = 20.
        double sizeRatio =  ((double) textSizeForThisBook) / firstBcTextSize;
        int currentFontSize = (int) (mConfig.getFontSize() * sizeRatio);
        return currentFontSize;
    }

    private int getCurrentLineHeightForBook(BookCollection bc, Book book) {
        int firstBcLineHeight = mLibrary.getFirstBookCollection().getStylesInfo().getDefaultLineHeight();

        int lineHeightForThisBc = bc.getStylesInfo().getDefaultLineHeight();
        int lineHeightForThisBook = lineHeightForThisBc;
        if (book != null && !book.getStylesInfo().isUseDefaults()) {
            lineHeightForThisBook = book.getStylesInfo().getDefaultLineHeight();
        }

        // Same scaling as the font size, e.g. a first line height of 150, a book value of 180 and
        // a configured 125 give (int)(125 * 1.2) = 150.
        double sizeRatio =  ((double) lineHeightForThisBook) / firstBcLineHeight;
        int currentLineHeight = (int) (mConfig.getLineHeight() * sizeRatio);
        return currentLineHeight;
    }

    /*
     * The global default line-height.
     */
    private int getDefaultLineHeightForBook(BookCollection bc, Book book) {
        return mConfig.getDefaultLineHeight();
    }

    private void writeHead() {
        // Without a book or chapter, the head is styled for the first book collection.
        writeHead(mLibrary.getFirstBookCollection());
    }
    protected void writeHead(BookCollection bc) {
        writeHead(bc, null, null);
    }

    private void writeHead(BookCollection bc, Book book, Chapter chapter) {
        addLine("<head>");
        addMetaCharsetUtf8();
        // Head content differs by export: the app disables zoom, EPUB needs a title, and HTML
        // export adds a viewport, a title, script dependencies and optional PWA links.
        switch (mExportType) {
        case APP:
            addMetaTurnOffZoom();
            break;

        case EPUB:
            addHeadTitle(book, chapter);
            break;

        case HTML:
            // Makes web pages mobile-friendly
            addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

            if (isPwa()) {
                String themeColor = mLibrary.getConfig().getStylePropertyColorValue("ui.pwa", "theme-color");
                addLine("<meta name=\"theme-color\" content=\"" + themeColor + "\">");
            }

            addHeadTitle(book, chapter);

            addLine("");

            // Insert JS library dependencies into <head>
            writeJavaScriptDependenciesForExportToHtml(getHtmlStringBuilder());

            if (isPwa()) {
                writePWALinksForExportToHtml(getHtmlStringBuilder());
            }

            break;

        default:
            break;
        }

        // Styles are either written inline or linked to a separate stylesheet file, never both.
        if (isIncludeStylesInHead()) {
            // Apply CSS <style> to the <head>
            writeStyles(bc, book);
        }
        else {
            // Apply link to CSS stylesheet in the <head>
            String cssFilename = mStylesheetFilename;
            if (isCacheBusting()) {
                cssFilename = cssFilename + "?t=" + System.currentTimeMillis();
            }
            addLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssFilename + "\" />");
        }

        // When scripts are not placed in the head, the caller is responsible for writing them
        // elsewhere.
        if (isIncludeJavaScriptInHead()) {
            writeJavaScript(getHtmlStringBuilder(), bc, book, chapter);
        }

        addLine("</head>");
        addLine("");
    }

    private void addHeadTitle(Book book, Chapter chapter) {
        String title = "";
        if (book != null) {
            title = book.getName();
        }
        if (chapter != null) {
            // An introduction gets "i" in the title in place of a chapter number; with no book the
            // title starts with a space.
            String chapterNum = ((chapter.isIntroduction()) ? "i" : chapter.getChapterNumberOrCharacter());
            title += " " + chapterNum;
        }
        addLine("<title>" + title + "</title>");
    }
}
