/*
 * Turns parsed scripture elements, plus book, collection and config settings, into HTML pages,
 * stylesheets and inline script for three targets chosen by the export type: the app's web view,
 * exported HTML pages and EPUB. Public entry points such as getHtmlForChapter start a page, build
 * the body, write the head (styles and script) and close the page. The body comes from
 * writeElements, which reads each element's marker types and hands it to a process method; those
 * methods open and close paragraphs, verses, text sections, lists, tables and collapsible blocks
 * through state kept in a DisplayWriterInfo. Inline text passes through
 * processContentForLinksAndFormatting, which turns note, reference, glossary, link, ruby and
 * quotation markers into HTML and records link targets in a Links object. Separator settings and
 * cached regex patterns are instance state: readBookCollectionFeatures must run for a collection
 * before its references are parsed, and changing a separator drops the cached patterns.
 */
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
import java.util.ArrayList;
import java.util.regex.Matcher;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.CrossRef;
import org.renvaren.app.lib.scripture.library.Footnote;
import org.renvaren.app.lib.scripture.library.GlossaryEntry;
import org.renvaren.app.lib.scripture.library.Note;
import java.util.EnumSet;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Footer;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.TimingLevel;
import org.renvaren.app.lib.scripture.library.Timings;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.video.Placement;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.library.Sidebar;
import java.util.HashMap;
import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.scripture.config.MediaDisplayStyle;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.config.VerseNumberStyle;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.plans.PlanDay;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.PlanItem;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceItems;
import org.renvaren.app.lib.scripture.resources.ResourceTitleDisplayType;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.scripture.misc.ProcessRefLinkInfo;
import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.Glossary;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ImageZoomType;
import org.renvaren.app.lib.common.xml.XmlUtils;
import org.renvaren.app.lib.common.config.FileInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItem;
import org.renvaren.app.lib.scripture.misc.SelectedTextItems;

/**
 * Builds the HTML, CSS and script used for displaying scripture, such as
 * chapters, introductions, resources and verse ranges.
 */
public class DisplayWriter extends TextWriter {

    /**
     * URL scheme of the verse cards on the compare-versions page. getComparisonVerseUrl writes
     * this same text, followed by collection id, book id, chapter and verse range, so the two must
     * stay equal.
     */
    public static final String COMPARE_VERSE_URL_PREFIX = "compare-verse:///";

    // Class (styles)
    private static final String CLASSNAME_SELECTABLE_TEXT = "seltxt";
    /**
     * These class names also appear as literal text in the generated HTML, CSS and injected script
     * ('txs', 'seltxt', 'selected', 'collapsible-button'), and all of those places must agree.
     */
    private static final String CLASSNAME_SELECTED_TEXT = "selected";
    private static final String CLASSNAME_TEXT_SECTION = "txs";

    private static final String CLASSNAME_COLLAPSIBLE_BUTTON = "collapsible-button";

    private static final int LOWERCASE_A = 97;
    /**
     * Visible-character limit for the words at a heading's end that keepSmallWordsWithHeadingEnd
     * joins with non-breaking spaces. That method compares against the literal 14.
     */
    private static final int MAX_NON_BREAKING_HEADING_TAIL_LENGTH = 14;

    /**
     * Pixels added to the body's bottom margin when next/previous chapter buttons are shown.
     * writeCssElements adds the literal 60.
     */
    private static final int EXTRA_MARGIN_BOTTOM_FOR_CHAPTER_NAV_BUTTONS_PX = 60;

    /**
     * Matches one chord in square brackets and captures it without the brackets. A chord is either
     * N.C. (dots optional) or a root A–G with optional # or b, followed by any run of maj, min,
     * dim, aug, sus, add or m with optional numbers and alterations, and an optional slash bass
     * note. For example "[Am7]", "[C#sus4]", "[D/F#]" and "[NC]" match, while "[H]" and "[hello]"
     * do not.
     */
    private static final Pattern CHORD_TOKEN_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

    /**
     * Maps level-1 markers to their base style name, e.g. "q1" to "q" and "s1" to "s", and maps
     * "st" to "mt2". getStyleFromMarker uses a marker unchanged when it is not in this map.
     */
    private static final Map<String, String> STYLE_MARKER_MAP = createStyleMarkerMap();

    /**
     * Library and config, both set by setLibrary. mConfig is the library's config object, so style
     * changes made while writing CSS act on that shared object.
     */
    private AppLibrary mLibrary;
    /**
     * Book and collection of the page being written. Footnote, illustration and markdown-link
     * handling read these when no book is passed in, so they hold the last page's values between
     * calls.
     */
    private Book mCurrentBook = null;
    private BookCollection mCurrentBookCollection = null;
    private Config mConfig;
    /**
     * Compiled patterns built on first use. The reference, verse-list and chapter-list patterns
     * embed the current separators, so resetScriptureReferencePatterns sets them to null whenever
     * a separator changes.
     */
    private Pattern mCrossRefFormatPattern = null;
    private Pattern mFootnoteFormatPattern = null;
    private Pattern mGlossaryEntryPattern = null;
    /**
     * getScriptureReferencePattern rebuilds this pattern when it is null or when it was built for
     * a different collection object (compared by identity).
     */
    private Pattern mReferencePattern = null;
    private BookCollection mReferencePatternBc = null; // BC for existing known pattern
    private Pattern mVerseListPattern = null;
    private Pattern mChapterListPattern = null;
    private Pattern mXmlTagPattern = null;
    private String mAudioPath = null;
    /**
     * processTableRow opens a table when this is false and closes it once the next element is not
     * another tr row. The flag belongs to the writer, not to one DisplayWriterInfo.
     */
    private boolean mInTable = false; // Are we inside an HTML <table>?
    private boolean mJavaScriptInHead = true;
    private boolean mShowChapterNumbers = true;
    private boolean mShowVerseNumbers = true;
    private boolean mShowIllustrations = false;
    private boolean mZoomIllustrations = false;
    /**
     * Display switches for each collection, set by readBookCollectionFeatures. They keep their
     * Java defaults (false or null) until that has run once.
     */
    private boolean mShowFootnotes;
    private boolean mShowCrossRefs;
    private boolean mShowScriptureLinks;
    private boolean mShowRedLetters;
    private boolean mShowGlossaryWords;

    /**
     * Study-bible options: wrap \ip and \im explanatory paragraphs in a block, and make that block
     * collapsible with a button.
     */
    private boolean mStudyBibleExplTextBox;
    private boolean mStudyBibleExplTextCollapse;

    /**
     * Set when the Android web view is not in use; formatSpecialText then turns zero-width spaces
     * into <wbr> so lines can break there.
     */
    private boolean mReplaceZeroWidthSpaces = false;
    /**
     * Caller settings for footnotes and cross references. The symbol is a single custom caller,
     * and the sequence is that same symbol split at commas for the custom-sequence caller type.
     */
    private CallerType mFootnoteCallerType;
    private CallerType mCrossRefCallerType;
    private String mFootnoteCallerSymbol;
    private String mCrossRefCallerSymbol;
    private List<String> mFootnoteCallerSequence;
    private List<String> mCrossRefCallerSequence;
    /**
     * Full list of available illustration file names. It is null until setIllustrationFilenames or
     * updateAvailableIllustrations runs, and while null every illustration lookup returns nothing.
     */
    private List<String> mIllustrationFilenames = null;
    /**
     * Characters that end an audio phrase for this book, prepared by PhraseListWriter. While null,
     * isPhraseEndChar never reports a phrase end.
     */
    private String mPhraseEndChars;
    /**
     * Punctuation that stays with the phrase just ended when phrase-level highlighting splits
     * text. updateClosingCharacters sets it by text direction.
     */
    private String mClosingSpeechChars;
    private String mClosingSpeechCharsAfterSpace;
    private String mClosingParenthesisChars;
    /**
     * Reference separators for the current collection. Reference parsing may replace them for a
     * while, based on the text being parsed, and then restores them.
     */
    private String mSepChapterVerse;
    private String mChapterRangeSep;
    private String mVerseRangeSep;
    private String mSepVerseList;
    private String mRefExtraMaterial;
    /**
     * Shared counter for generated a–z and custom-sequence callers. clearLinks and createLinks
     * reset it, so each page or note list starts again at the first caller.
     */
    private int mCallerIndex = 0;
    private String mStylesheetFilename = "stylesheet.css";
    /**
     * Punctuation treated as part of a word or number when phrase highlighting counts words, so
     * "don't" or "3.14" count as one word.
     */
    private final String mWordMedialPunctuation;
    private final String mNumberMedialPunctuation;
    /**
     * Set by formatNote once it has linked the references inside a cross-reference target.
     */
    private boolean mFootnoteScriptureRefsProcessed;
    /**
     * "#.##" keeps at most two decimals, so formatSeconds(1234) gives "1.23" and
     * formatSeconds(1000) gives "1".
     */
    private final DecimalFormat mFormatter;
    /**
     * Neighbour page file names used as hrefs by the HTML toolbar arrows. The empty defaults hide
     * the arrows.
     */
    private String mNavNextBook = "";
    private String mNavNextChapter = "";
    private String mNavPrevBook = "";
    private String mNavPrevChapter = "";
    /**
     * Books included in the EPUB being built. A reference gets an EPUB link only when its book is
     * in this list.
     */
    private List<Book> mEpubBooks = null;
    /**
     * Millisecond bounds of the timings used on a single-file story-book page.
     * writeJavaScriptForAudioHighlighting fills them and writeJavaScriptForAudioStart reads them
     * afterwards, so the two must run in that order.
     */
    private int mStartTime;
    private int mStopTime;
    /**
     * True while writing a chapter that contains verses. getHtmlForIllustrationInText then places
     * every illustration in its own block.
     */
    private boolean mIsScriptureText = false;
    private final boolean mUseSuperscriptTags = false;
    /**
     * Annotations of the verse being written. processVerseNumberElement sets them, and
     * addAnnotationNotes / addAnnotationBookmarks write them and set them back to null, so each is
     * written once.
     */
    private Annotations mAnnotationBookmarks = null;
    private Annotations mAnnotationNotes = null;
    /**
     * Same book and chapter in each other collection shown in verse-by-verse layout, one slot per
     * collection after the first. It is null in any other layout.
     */
    private BookChapter[] mMatchingBooksAndChapters;
    private boolean mLaunchIconDisplayed = false;
    /**
     * Links target for markdown link conversion. processMarkdownLinks sets it just before calling
     * the inherited two-argument version, which ends up in getLinkHtmlFromMarkdownLink.
     */
    private Links mCurrentLinks;
    private DisplayWriterCallback mCallback;
    private boolean mTopHtmlToolbarDisplayed = true;
    private boolean mBottomHtmlToolbarDisplayed = true;
    private boolean mSelectableTextSections = false;
    private boolean mPwa = false; // Whether to write PWA (progressive web app) data in the HTML
    /**
     * Body background that writeCssElements writes in place of the configured one. The configured
     * value is put back afterwards.
     */
    private String mBackgroundColor = null;
    /**
     * Videos placed in the chapter written last. writeJavaScript reads it to decide whether to
     * load the HLS player script.
     */
    private Videos mVideosToPlace;
    private boolean mCacheBusting = false;
    /**
     * Reset by startHtml and set by startCollapsibleBlock. writeEndJavaScript adds the toggle
     * script only when it is set.
     */
    private boolean mPageHasCollapsibleBlocks = false; // whether this page contains any collapsible blocks

    public DisplayWriter(AppLibrary library, ExportType exportType) {
        super(library, exportType);
        // setLibrary must come first because readGlobalFeatures reads mConfig, which setLibrary
        // assigns.
        setLibrary(library);
        readGlobalFeatures();
        mFormatter = new DecimalFormat("#.##");

        // Characters that are considered word-medial.
        // U+002E (character .), U+002D (character -), U+0027 (character '), U+2019 (character ’)
        mWordMedialPunctuation = ".-'\u2019";

        // U+002E (character .), U+002C (character ,), U+003A (character :), U+002D (-), U+003B (character ;)
        mNumberMedialPunctuation = ".,:-;";
        // A null collection selects the left-to-right closing characters until a collection is
        // read.
        updateClosingCharacters(null);
    }

    /**
     * Clears the collapsible flag for every new page, so a page gets the toggle script only if it
     * opened a collapsible block itself.
     */
    @Override
    protected void startHtml() {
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
        // The feature value may differ per collection and book, so this runs again for each
        // chapter body and each verse-range pop-up.
        String chars = mLibrary.getFeatureValue(bc, book, "audio-phrase-end-chars");
        mPhraseEndChars = PhraseListWriter.prepareAudioPhraseEndChars(chars);
    }

    private void readGlobalFeatures() {
        // Settings that do not depend on a collection, read once at construction.
        mShowChapterNumbers = hasFeature("show-chapter-numbers");
        mShowIllustrations = hasFeature("show-illustrations");
        mZoomIllustrations = hasFeature("zoom-illustrations");
        // Red letters need both the words-of-Jesus feature and the display switch.
        mShowRedLetters = hasFeature("wj-enabled") && hasFeature("show-red-letters");
        mShowGlossaryWords = hasFeature("show-glossary-words");
        mReplaceZeroWidthSpaces = !mConfig.getFonts().getFontHandling().isAndroidWebViewUsed();
    }

    /*
     * Call this when first loading BC and or when BC changes.
     */
    private void readBookCollectionFeatures(BookCollection bc, Book book) {
        // Cached reference patterns are dropped first because the separators set below may differ
        // for this collection.
        resetScriptureReferencePatterns();
        // With a null collection the earlier collection's settings stay in place, and only the
        // closing characters go back to the left-to-right set.
        if (bc != null) {
            Features features = bc.getFeatures();

            // scripture cross-reference formatting preferences
            mShowScriptureLinks = features.hasFeature("show-scripture-refs");
            // These setters drop the cached patterns only when the value actually changes.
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

            // Extra material is a |-separated list placed into the reference regex as an
            // alternation. Regex alternation takes the first alternative that fits, so the list is
            // sorted longest first, then escaped.
            if (StringUtils.isNotBlank(mRefExtraMaterial)) {
                sortExtraMaterialMatchesByLength();
                escapeExtraMaterialSpecialCharactersForRegEx();
            }

            // The book's own setting can override the global one. Notes pass a null book and so
            // get the global value.
            mShowVerseNumbers = isShowVerseNumbers(book);
        }
        updateClosingCharacters(bc);
    }

    private void sortExtraMaterialMatchesByLength() {
        // Example: "ff|f|ff." becomes "ff.|ff|f", so the longer entries are tried before their
        // prefixes. Entries of equal length keep their order because the sort is stable.
        List<String> matches = StringUtils.split(mRefExtraMaterial, '|');
        Comparator<String> stringLengthComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Integer.compare(o2.length(), o1.length()); // sort descending by length
            }
        };
        Collections.sort(matches, stringLengthComparator);
        StringBuilder sb = new StringBuilder();
        for (String match : matches) {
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
        // The backslash is escaped first so that the backslashes added by the later replacements
        // are not doubled again. The | separator is left alone because it separates the
        // alternatives. Example: "f.|ff." becomes "f\.|ff\.".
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

    /**
     * The sets are used by phrase highlighting to keep closing quotes and brackets with the phrase
     * that ends before them. For right-to-left text, the left single and double quotes (U+2018,
     * U+201C) take the place of the right ones. The guillemet, single angle quote, straight quote
     * and brackets are the same in both directions.
     */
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
        // The global feature is passed as the fallback to getBooleanFromString, so a book
        // overrides it only through its own "show-chapter-numbers" value. A null book uses the
        // global setting.
        boolean result = mShowChapterNumbers;
        if (book != null) {
            if (book.isPlanNotesBook() || book.hasSingleChapter()) {
                result = false;
            } else {
                String value = book.getFeatures().getValue("show-chapter-numbers");
                result = StringUtils.getBooleanFromString(value, result);
            }
        }
        return result;
    }

    private boolean isShowVerseNumbers(Book book) {
        // The book's "show-verse-numbers" value overrides the global feature in the same way as
        // for chapter numbers.
        boolean result = hasFeature("show-verse-numbers");
        if (book != null) {
            String value = book.getFeatures().getValue("show-verse-numbers");
            result = StringUtils.getBooleanFromString(value, result);
        }
        return result;
    }

    private ChapterNumberPosition getChapterNumberPosition(Book book) {
        // A non-blank "chapter-number-format" on the book replaces the config position, e.g. to
        // switch one book to drop caps.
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
        // A new library can bring different separators, so the cached reference patterns are
        // dropped.
        mLibrary = library;
        mConfig = library.getConfig();
        resetScriptureReferencePatterns();
    }

    /**
     * Three paths: a chapter that holds a whole HTML document is rewritten by prepareHtmlContent;
     * otherwise a page is built from the cached or newly written body; a null chapter gives an
     * empty html page with no head or body.
     */
    public String getHtmlForChapter(BookCollection bc, Book book, Chapter chapter) {
        mCurrentBookCollection = bc;
        mCurrentBook = book;
        setHtmlLanguageCode(getDocumentLanguageCode(bc, book));
        // A chapter counts as scripture only if its elements contain verses, which makes every
        // illustration in it a block.
        mIsScriptureText = ((chapter != null) && chapter.getElements().hasVerses());
        String result;

        if ((chapter != null) && chapter.hasContentHtml()) {
            // existing entire document
            result = prepareHtmlContent(bc, book, chapter, chapter.getContentHtml());
        }
        else {
            // Glossary entries are collected as a side effect of writing the glossary book, so an
            // empty glossary is filled first to give this page's glossary content something to
            // list.
            if (book.isGlossary() && bc.getGlossary().isEmpty()) {
                // we have not loaded this glossary yet
                parseGlossary(bc, book);
            }

            startHtml();

            if (chapter != null) {
                String body = chapter.getBodyHtml();

                if (body == null) {
                    body = getBodyHtmlForChapter(bc, book, chapter);

                    // Only the app keeps the body on the chapter. Exports write it again each
                    // time.
                    if (isApp()) {
                        // Cache these results
                        chapter.setBodyHtml(body);
                    }
                }

                // The head is written after the body because the head's script reads the chapter's
                // links and mVideosToPlace, both of which the body sets.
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
        // startHtml clears the collapsible flag, so the toggle script is not added here; only the
        // PWA loader and plan-button script can be. The script goes in front of every "</body>" in
        // the given body, and a body without one gets none.
        startHtml();
        writeHead(bc, book, chapter);
        StringBuilder sb = new StringBuilder();
        writeEndJavaScript(sb);
        String finalBody = body.replace("</body>", sb + "</body>");
        addLine(finalBody);
        endHtml();
        return getHtml();
    }

    public String prepareHtmlContent(BookCollection bc, Book book, Chapter chapter, String htmlContent) {
        // Rewrites a stored HTML document: image sources get full paths, linked CSS and script
        // files that belong to the book are inlined or relinked, and the generated styles, script
        // dependencies and script are put in front of the first </head>.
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
            // A millisecond timestamp query makes the browser fetch the stylesheet again each time
            // the page is built.
            if (isCacheBusting()) {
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
        // Only the first </head> is replaced, and a document without one gets no generated head
        // content.
        html = html.replaceFirst("</head>", head);
        html = insertJsIntoHtml(html, book);
        // Story-book pages with an image get it centred right after <body> in HTML and EPUB
        // output.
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
        // Each stylesheet getter clears the shared page buffer mHtml first, so any page being
        // built in it is lost. Call them between pages, not while one is being written.
        mHtml.setLength(0);
        setFontDir(fontDir);
        // useBaseStyle false: only styles that the collection or book define, plus the body style,
        // with no fonts and none of the fixed extra rules.
        writeCssElements(mHtml, bc, book, false, resolveColors);
        return getHtml();
    }

    public String getStylesheetCss(BookCollection bc, Book book, String fontDir) {
        mHtml.setLength(0);
        setFontDir(fontDir);
        // Base styles, fonts and the fixed rules, with colours resolved into each rule.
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
        // Unlike getHtmlForChapter, this writes the head before building the body and never reuses
        // a cached body.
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
        // The config font size is cut to 90% only while the head CSS is written, then restored
        // before the body. Example: 20 becomes (int)(20*0.9) = 18 for the pop-up stylesheet.
        startHtml();
        int fontSize = mConfig.getFontSize();

        // Use a slightly smaller font size for the verse range pop-up:
        mConfig.setFontSize((int) (fontSize * 0.9));
        writeHead(bc);
        mConfig.setFontSize(fontSize);

        String body = getBodyHtmlForVerseRange(bc, reference, links);
        addLine(body);
        endHtml();
        return getHtml();
    }

    public String getHtmlForResource(ResourceItem resourceItem, Links links) {
        // Uses the same 90% font size step as the verse-range pop-up, and the first collection's
        // styles.
        startHtml();
        int fontSize = mConfig.getFontSize();
        mConfig.setFontSize((int) (fontSize * 0.9));
        writeHead();
        mConfig.setFontSize(fontSize);

        startBody();
        if (resourceItem.hasName()) {
            addLine(div("resource-name", resourceItem.getName()));
        }
        // Resource elements are written with no collection, book or chapter, so writeElements
        // places no media and parses no references for them.
        writeElements(resourceItem.getElements(), null, null, null, mHtml, links);
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForResourceItems(ResourceCollection resourceCollection, List<ResourceItem> resourceItems) {
        // Every item gets its own DisplayWriterInfo, so each one opens and closes its own
        // collapsible block. The end-of-body script is added so the buttons work.
        startHtml();
        writeHead();
        startBody();

        Links links = new Links();
        boolean collapse = mLibrary.getResourceCollections().isCollapsible(resourceCollection);
        String stylePrefix = "resource-" + resourceCollection.getId();

        // padding around the collapsible blocks
        addLine("<div style=\"padding-left: 12px; padding-right: 20px;\">");
        for (ResourceItem resourceItem : resourceItems) {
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
        // Items without a reference use an empty string, so a CUSTOM title "Notes on %reference%"
        // becomes "Notes on ".
        String reference = (resourceItem.hasReference() ? resourceItem.getReference().getUsfmReferenceString() : "");
        String title;
        switch (resourceCollection.getTitleDisplayType()) {
            case COLLECTION_TITLE:
                title = resourceCollection.getTitle();
                break;
            case CUSTOM:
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
        // Scales the user's font size by this book's default text size relative to the first
        // collection's. Example: config 20px, first collection 100, this collection 120 gives
        // (int)(20 * 1.2) = 24. A book replaces the collection size only when its styles do not
        // use the defaults.
        int firstBcTextSize = mLibrary.getFirstBookCollection().getStylesInfo().getDefaultTextSize();

        int textSizeForThisBc = bc.getStylesInfo().getDefaultTextSize();
        int textSizeForThisBook = textSizeForThisBc;
        if (book != null && !book.getStylesInfo().isUseDefaults()) {
            textSizeForThisBook = book.getStylesInfo().getDefaultTextSize();
        }

        double sizeRatio =  ((double) textSizeForThisBook) / firstBcTextSize;
        return (int) (mConfig.getFontSize() * sizeRatio);
    }

    private int getCurrentLineHeightForBook(BookCollection bc, Book book) {
        // Same scaling as the font size, applied to the config line height. Example: config 150,
        // first collection 120, this book 144 gives (int)(150 * 1.2) = 180.
        int firstBcLineHeight = mLibrary.getFirstBookCollection().getStylesInfo().getDefaultLineHeight();

        int lineHeightForThisBc = bc.getStylesInfo().getDefaultLineHeight();
        int lineHeightForThisBook = lineHeightForThisBc;
        if (book != null && !book.getStylesInfo().isUseDefaults()) {
            lineHeightForThisBook = book.getStylesInfo().getDefaultLineHeight();
        }

        double sizeRatio =  ((double) lineHeightForThisBook) / firstBcLineHeight;
        return (int) (mConfig.getLineHeight() * sizeRatio);
    }

    /*
     * The global default line-height.
     */
    private int getDefaultLineHeightForBook(BookCollection bc, Book book) {
        // Ignores its arguments and returns the config default. writeCssElements adds a
        // line-height rule only when the scaled value differs from this.
        return mConfig.getDefaultLineHeight();
    }

    private void writeHead() {
        // Pages that belong to no collection (resources, about box, images) are styled with the
        // first collection.
        writeHead(mLibrary.getFirstBookCollection());
    }
    protected void writeHead(BookCollection bc) {
        writeHead(bc, null, null);
    }

    /**
     * Writes the whole <head>: charset, export-specific meta, title and HTML-export scripts, then
     * styles inline or as a link, then script when setJavaScriptInHead allows it.
     */
    private void writeHead(BookCollection bc, Book book, Chapter chapter) {
        addLine("<head>");
        addMetaCharsetUtf8();
        switch (mExportType) {
        case APP:
            // The app turns zooming off; EPUB and HTML get a title.
            addMetaTurnOffZoom();
            break;

        case EPUB:
            addHeadTitle(book, chapter);
            break;

        case HTML:
            // Makes web pages mobile-friendly
            addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

            if (isPwa()) {
                // The PWA theme colour is read from the ui.pwa style's theme-color property.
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

        // Inline styles are needed when the page cannot fetch a separate stylesheet; otherwise the
        // page links to mStylesheetFilename.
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

        // When false, this method writes no inline script.
        if (isIncludeJavaScriptInHead()) {
            writeJavaScript(getHtmlStringBuilder(), bc, book, chapter);
        }

        addLine("</head>");
        addLine("");
    }

    private void addHeadTitle(Book book, Chapter chapter) {
        // Example: book "John", chapter 3 gives "John 3", and the introduction gives "John i".
        // Without a book the title starts with a space.
        String title = "";
        if (book != null) {
            title = book.getName();
        }
        if (chapter != null) {
            String chapterNum = ((chapter.isIntroduction()) ? "i" : chapter.getChapterNumberOrCharacter());
            title += " " + chapterNum;
        }
        addLine("<title>" + title + "</title>");
    }


    private void writeEndJavaScript(StringBuilder sb) {
        // PWA exports load their main script before any inline end-of-body script.
        if (mExportType == ExportType.HTML && isPwa()) {
            addLine(sb, "<script type='text/javascript' src='./pwa-main.js'></script>");
        }

        StringBuilder js = new StringBuilder();

        writeJavaScriptCollapsible(js);
        writeJavaScriptForPlanButtons(js);

        // The block is written only if collapsible or plan code was produced, so other pages get
        // no empty <script> element.
        if (js.length() > 0) {
            addLine(sb, "");
            startJavaScript(sb);
            sb.append(js);
            endJavaScript(sb);
        }
    }

    private void writeJavaScriptDependenciesForExportToHtml(StringBuilder sb) {
        // Relative paths: the exported site must supply these files under js/ and css/.
        addLine(sb, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/book-names.js'></script>");
        addLine(sb, "");
        addLine(sb, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }

    private void writePWALinksForExportToHtml(StringBuilder sb) {
        // The manifest and icon paths are relative to the page.
        addLine(sb, "");
        addLine(sb, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        addLine(sb, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        addLine(sb, "");
    }

    private boolean isIncludeJavaScriptInHead() {
        return mJavaScriptInHead;
    }

    /**
     * Controls whether JavaScript goes near the top of the file (inside the
     * head tag) or near the bottom (at the end of the body tag).
     */
    public void setJavaScriptInHead(boolean value) {
        mJavaScriptInHead = value;
    }

    public String getHtmlForFootnote(BookCollection bc, Footnote footnote, Links links) {
        // Uses mCurrentBook, the book of the last chapter or introduction written, as the context
        // for formatting.
        DisplayWriterInfo info = new DisplayWriterInfo(bc, mCurrentBook, null);
        String formatted = formatFootnote(footnote, links, bc, info);
        return getHtmlForFootnoteOrCrossRef(bc, footnote, formatted, "footnote", links, info);
    }

    public String getFootnoteHtmlBlock(BookCollection bc, Footnote footnote, Links links, DisplayWriterInfo info) {
        String formatted = formatFootnote(footnote, links, bc, info);
        return getFootnoteOrCrossRefHtmlBlock(bc, footnote, links, formatted, info);
    }

    public String getHtmlForCrossRef(BookCollection bc, CrossRef crossRef, Links links) {
        DisplayWriterInfo info = new DisplayWriterInfo(bc, mCurrentBook, null);
        String formatted = formatCrossRef(crossRef, links, bc, info);
        return getHtmlForFootnoteOrCrossRef(bc, crossRef, formatted, "crossref", links, info);
    }

    private String getHtmlForFootnoteOrCrossRef(BookCollection bc, Note note,
            String formatContent, String style, Links links, DisplayWriterInfo info) {
        startHtml();
        writeHead(bc);
        addLine("<body class='" + style + "'>");
        addLine("<div>");
        String divBlock = getFootnoteOrCrossRefHtmlBlock(bc, note, links, formatContent, info);
        addLine(divBlock);
        addLine("</div>");
        endBody();
        endHtml();
        return getHtml();
    }

    private String getFootnoteOrCrossRefHtmlBlock(BookCollection bc, Note note,
            Links links, String formatted, DisplayWriterInfo info) {
        // Glossary words are linked before formatSpecialText so its marker-to-span pass does not
        // turn them into plain spans. mCurrentBookCollection is set because markdown links and
        // illustrations inside the note are looked up in it.
        StringBuilder html = new StringBuilder();

        html.setLength(0);
        formatted = processGlossary(bc, formatted, links);
        mCurrentBookCollection = bc;
        formatted = formatSpecialText(formatted, links, info);
        if (!mFootnoteScriptureRefsProcessed) {
        }
        html.append(formatted);
        return html.toString();
    }

    public String getHtmlForGlossaryEntry(BookCollection bc, GlossaryEntry entry, Links links) {
        // clearLinks empties links and resets the caller counter, so this pop-up's links and
        // callers start from zero.
        startHtml();
        writeHead(bc);
        addLine("<body class=\"glossary\">");
        clearLinks(links);
        Book glossaryBook = (bc != null) ? bc.getGlossaryBook() : null;
        writeElements(entry.getElements(), bc, glossaryBook, null, mHtml, links);
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForAboutBox(String aboutText) {
        return getHtmlForAboutBox(aboutText, null);
    }

    public String getHtmlForAboutBox(String aboutText, Links links) {
        // Markdown links get the "about-" style prefix and image file names become available
        // illustration paths. Each line then becomes a half-height spacer when blank, an <hr/>
        // when it is a rule, and a div otherwise. With PARTIAL_HTML the html, head and body
        // wrappers are left out.
        DisplayWriterInfo info = new DisplayWriterInfo();

        String about = this.processMarkdownLinks(aboutText, "about-", links);        
        
        about = processImagesInAboutOrFooterText(about);
        
        // Splits at each newline together with any carriage returns before it.
        String[] lines = about.split("[\r]*\n");

        if (getExportType() != ExportType.PARTIAL_HTML) {
            startHtml();
            writeHead();
            addLine("<body class=\"about\">");
        }

        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                addLine("<div style='line-height:50%'>" + mNbsp + "</div>");
            } else if (this.isHorizontalLine(line)) {
                addLine("<hr/>");
            } else {
                addLine(div("", line));
            }
        }

        if (getExportType() != ExportType.PARTIAL_HTML) {
            endBody();
            endHtml();
        }
        
        return this.getHtml();
    }

    private boolean isHorizontalLine(String line) {
        // Example: "---" and "  ***  " are rules; "--" is too short and "-*-" mixes characters.
        boolean result = false;
        
        if (StringUtils.isNotBlank(line)) {
            String trimLine = line.trim();
            if (trimLine.length() <= 2) {
                // too short to be a horizontal line
            } else if (StringUtils.isRepeatedChar(trimLine, '-')
                    || StringUtils.isRepeatedChar(trimLine, '*')
                    || StringUtils.isRepeatedChar(trimLine, '_')) {
                result = true;
            }
        }
        return result;
    }
    
    private String processImagesInAboutOrFooterText(String text) {
        // Matches text that starts with a word character and ends in a jpg, jpeg, png or gif
        // extension (lower or upper case). A match that is already the exact target of an href is
        // left as it is. Other matches are replaced by the available illustration path for the
        // bare file name, or removed when none exists.
        Pattern pattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
        StringBuffer sb = new StringBuffer(text.length());
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            String imgFilename = m.group(0);
            // filenames already used as a link target are left unchanged
            if (!text.contains("href=\"" + imgFilename + "\"")) {
                String filenameToUse = getIllustrationFilenameIgnoringExt(StringUtils.filenameWithoutPath(imgFilename));
                String replace = (StringUtils.isNotBlank(filenameToUse)) ? filenameToUse : "";
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }   
    
    public String getHtmlForImage(int index, Links links) {
        // The image is looked up by its index in links, as recorded by
        // getHtmlForIllustrationInText, so links must be the object filled when the page was
        // written.
        DisplayWriterInfo info = new DisplayWriterInfo();

        startHtml();
        writeHead();
        startBody();
        String imageFilename = links.getImage(index);
        String imageHtml = "<img src=\"" + imageFilename + "\" style=\"width: 100%; object-fit: contain\" />";
        addLine(div("image", imageHtml));
        endBody();
        endHtml();
        return this.getHtml();
    }

    private String getBodyHtmlForChapter(BookCollection bc, Book book, Chapter chapter) {
        // Builds the body: the opening tag with class, dir and lang; the HTML toolbar and content
        // wrapper; the story-book image; book titles on the first chapter; the chapter or
        // introduction elements; EPUB footnote asides; footers; then script.
        boolean isHtml = (mExportType == ExportType.HTML);
        boolean isEpub = (mExportType == ExportType.EPUB);
        StringBuilder html = new StringBuilder();

        html.setLength(0);
        // Phrase-end characters depend on the book, so they are read before any element is
        // written.
        initAudioPhraseEndChars(bc, book);
        chapter.getLinks().clear();
        String bodyStyleName = this.getBodyStyle(book);
        Style bodyStyle = mConfig.getStyles().getStyle("body");
        // The dir attribute comes from the config body style. writeCssElements sets that style's
        // direction from the collection or book.
        String direction = bodyStyle.getPropertyValue("direction");
        String dirAttr = " dir=\"" + direction + "\"";
        String langAttr = getLangAttribute(bc, book);
        html.append("<body class=\"").append(bodyStyleName).append("\"").append(dirAttr).append(langAttr).append(">");
        html.append(NEWLINE).append(NEWLINE);
        if (isHtml) {
            writeTopToolbar(html, book, chapter);
            html.append("<div id=\"content\">").append(NEWLINE);
        }
        if ((isHtml || isEpub) && book.isStoryBook() && chapter.hasImage()) {
            String imgFilename = getFullImageFilename(chapter.getImageFilename(), bc, book);
            html.append("<img src=\"").append(imgFilename).append("\" />").append(NEWLINE);
        }
        // clearLinks also resets the caller counter, so generated callers start at "a" on every
        // chapter.
        clearLinks(chapter.getLinks());
        // Book titles appear on chapters numbered 1 or lower.
        if (chapter.getChapterNumber() <= 1) {
            DisplayWriterInfo info = new DisplayWriterInfo();
            writeBookTitles(bc, book, html, chapter.getLinks(), info);
        }

        if (chapter.isIntroduction()) {
            writeIntroduction(bc, book, html);
        } else {
            writeChapter(bc, book, chapter, html);
        }

        // EPUB asides follow the chapter text so the noterefs written by processFootnotes point to
        // ids later in the same document.
        if (isEpub()) {
            writeFootnotesForEpub(bc, chapter, html);
        }
        writeFooter(bc, book, html);
        html.append(NEWLINE);
        if (isHtml) {
            html.append("</div>").append(NEWLINE);
            writeBottomToolbar(html, book, chapter);
        }
        // Tap-to-select listeners are only for the app.
        if (this.isIncludeClickTextListeners()) {
            startJavaScript(html);
            writeJavaScriptToAddClickTextListeners(html);
            endJavaScript(html);
        }
        writeEndJavaScript(html);
        html.append("</body>");
        return html.toString();
    }

    private boolean isIncludeClickTextListeners() {
        return this.isApp();
    }

    private String getLangAttribute(BookCollection bc, Book book) {
        // An empty language code gives no lang attribute at all.
        String result = "";
        String code = this.getDocumentLanguageCode(bc, book);
        if (StringUtils.isNotBlank(code)) {
            result = " lang=\"" + code + "\"";
        }
        return result;
    }

    private String getDocumentLanguageCode(BookCollection bc, Book book) {
        // Order: the book's own language code, then the collection's, then the writing-system code
        // when it has a language tag. Empty when none applies.
        String code = "";
        if (book != null && book.getStylesInfo().hasLanguageCode()) {
            code = book.getStylesInfo().getLanguageCode();
        } else if (bc != null && bc.getStylesInfo().hasLanguageCode()) {
            code = bc.getStylesInfo().getLanguageCode();
        } else if (bc != null && bc.getWritingSystem().hasLanguageTag()) {
            code = bc.getWritingSystem().getCode();
        }
        return code;
    }

    private String getBodyStyle(Book book) {
        // HTML export always uses the "browser" body class; the app picks one by layout.
        return (mExportType == ExportType.HTML ? "browser" : this.getAppBodyStyle(book));
    }

    public String getAppBodyStyle(Book book) {
        // Verse-by-verse layout wins over the story style.
        String bodyStyle = "single";
        if (mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
            bodyStyle = "verse-by-verse";
        } else if (Book.isStoryBook(book)) {
            bodyStyle = "story";
        }
        return bodyStyle;
    }

    private String getBodyHtmlForIntroduction(BookCollection bc, Book book) {
        return getBodyHtmlForChapter(bc, book, book.getIntroduction());
    }

    private void writeTopToolbar(StringBuilder html, Book book, Chapter chapter) {
        // The empty book-menu and chapter-menu divs are placeholders for menus filled by the
        // page's script.
        if (this.isTopHtmlToolbarDisplayed()) {
            html.append("<div id=\"book-menu\"></div>").append(NEWLINE);
            html.append("<div id=\"chapter-menu\"></div>").append(NEWLINE);
            html.append(NEWLINE);
            html.append("<div id=\"toolbar-top\">").append(NEWLINE);
            writeNavigationBar(html, book, chapter, "navigation-top");
            html.append("</div>").append(NEWLINE).append(NEWLINE);
        }
    }

    private void writeBottomToolbar(StringBuilder html, Book book, Chapter chapter) {
        // The bottom bar exists only when the chapter has an audio file.
        if (this.isBottomHtmlToolbarDisplayed()) {
            String audioFilename = getAudioFilename(book, chapter);
            if (StringUtils.isNotBlank(audioFilename)) {
                html.append(NEWLINE);
                html.append("<div id=\"toolbar-bottom\">").append(NEWLINE);
                writeAudioPlayer(html, audioFilename);
                html.append("</div>").append(NEWLINE).append(NEWLINE);
            }
        }
    }

    private boolean isTopHtmlToolbarDisplayed() {
        return mTopHtmlToolbarDisplayed;
    }

    public void setTopHtmlToolbarDisplayed(boolean value) {
        mTopHtmlToolbarDisplayed = value;
    }

    private boolean isBottomHtmlToolbarDisplayed() {
        return mBottomHtmlToolbarDisplayed;
    }

    public void setBottomHtmlToolbarDisplayed(boolean value) {
        mBottomHtmlToolbarDisplayed = value;
    }

    /**
     * Controls whether to wrap each major section in a selectable span tag. The
     * default is not to do this.
     */
    public void setSelectableTextSections(boolean value) {
        // Only HTML export reads this flag (in startTextSection), which adds seltxt divs with a
        // data-section attribute inside verses.
        mSelectableTextSections = value;
    }

    private void writeNavigationBar(StringBuilder html, Book book, Chapter chapter, String style) {
        writeNavigationBar(html, book, chapter, style, this.getNavPrevBook(), this.getNavPrevChapter(),
                this.getNavNextBook(), this.getNavNextChapter());
    }

    public static void writeNavigationBar(StringBuilder html, Book book, Chapter chapter, String style,
            String prevBook, String prevChapter, String nextBook, String nextChapter) {
        // Always true here, so two spaces of indentation are used.
        boolean isHtml = true; // control some spacing in the output to the useful space in the browser.

        String bookTitle = book.getName();
        String sp = (isHtml ? "  " : "    ");
        boolean showBookNavigation = StringUtils.isNotBlank(prevBook) || StringUtils.isNotBlank(nextBook);
        boolean showChapter = !Book.isPlanNotesBook(book);
        boolean showChapterNavigation = showChapter && (StringUtils.isNotBlank(prevChapter) || StringUtils.isNotBlank(nextChapter));
        html.append("<div class=\"").append(style).append("\">").append(NEWLINE);

        if (showBookNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + prevBook + "' title='" + getString("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
            html.append(NEWLINE);
        }
        if (showChapterNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + prevChapter + "' title='" + getString("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
            html.append(NEWLINE);
        }

        html.append(sp);

        String bookTitleWithPadding = "&nbsp;&nbsp;" + bookTitle + "&nbsp;&nbsp;";
        if (showBookNavigation) {
            html.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">" + bookTitleWithPadding + "</a></span>");
        } else {
            html.append("<span id=\"book-selector\">" + bookTitleWithPadding + "</span>");
        }
        html.append(NEWLINE);

        if (chapter == null || !showChapter) {
            // do nothing
        } else {
            String chapterNumber = (chapter.isIntroduction() ? "i" : chapter.getChapterNumberOrCharacter());
            String chapterWithPadding = "&nbsp;&nbsp;" + chapterNumber + "&nbsp;&nbsp;";
            if (showChapterNavigation) {
                // The onclick handler uses the page globals chapters, hasIntro and baseRef, which
                // writeJavaScriptForChapters declares.
                html.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">" + chapterWithPadding + "</a></span>");
            } else {
                html.append("<span id=\"chapter-selector\">" + chapterWithPadding + "</span>");
            }
            html.append(NEWLINE);
        }

        if (showChapterNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + nextChapter + "' title='" + getString("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
            html.append(NEWLINE);
        }
        if (showBookNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + nextBook + "' title='" + getString("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
            html.append(NEWLINE);
        }
        html.append("</div>").append(NEWLINE);
    }

    private void writeAudioPlayer(StringBuilder html, String audioFilename) {
        // For webm or 3gp files the player also offers .caf and .mp3 files with the same base
        // name, and the browser plays the first it supports. Any other file gets one source. Only
        // spaces are percent-encoded.
        html.append("<div class=\"audio-player\">").append(NEWLINE);
        html.append("  <audio id=\"audio\" controls>").append(NEWLINE);
        String audioExt = StringUtils.getFilenameExt(audioFilename);
        if (audioExt.equalsIgnoreCase("webm") || audioExt.equalsIgnoreCase("3gp")) {
            String baseFilename = StringUtils.filenameWithoutExt(audioFilename);
            baseFilename = baseFilename.replace(" ", "%20"); // percent-encode spaces in the file name
            html.append("    <source id=\"audio1\" src=\"" + baseFilename + "." + audioExt + "\" type=\"audio/" + audioExt + "\" />").append(NEWLINE);
            html.append("    <source id=\"audio2\" src=\"" + baseFilename + "." + "caf\" type=\"audio/x-caf\" />").append(NEWLINE);
            html.append("    <source id=\"audio3\" src=\"" + baseFilename + "." + "mp3\" type=\"audio/mp3\" />").append(NEWLINE);
        } else {
            String mp3Filename = audioFilename.replace(" ", "%20"); // percent-encode spaces in the file name
            html.append("    <source id=\"audio1\" src=\"" + mp3Filename + "\" />").append(NEWLINE);
        }
        html.append("  </audio>").append(NEWLINE);
        html.append("</div>").append(NEWLINE);
    }

    private String getAudioFilename(Book book, Chapter chapter) {
        String audioFilename = "";
        AudioInfo audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
        if (audioInfo != null && audioInfo.hasAudioFilename()) {
            String filename;
            if (audioInfo.hasAudioFiles()) {
                // only the first audio file is used
                filename = audioInfo.getAudioFiles().get(0).getFilename();
            } else {
                filename = audioInfo.getAudioFile().getFilename();
            }
            Features features = mLibrary.getAppConfig().getFeatures();
            String audioPathType = features.getValue("export-html-audio-path-type");
            if (audioPathType.equals("path")) {
                String audioPath = features.getValue("export-html-audio-path");
                audioFilename = audioPath + "/" + StringUtils.filenameWithoutPath(filename);
            } else {
                boolean hasPathSep = filename.contains("\\") || filename.contains("/");
                if (!hasPathSep && StringUtils.isNotBlank(this.getAudioPath())) {
                    filename = this.getAudioPath() + "/" + filename;
                }
                // must convert backslash to forward slash for html link outside of html/browser
                audioFilename = filename.replace('\\', '/');
                // must add file:// for html link outside of html/browser
                audioFilename = "file://" + audioFilename;
            }
        }
        return audioFilename;
    }

    // Writes each footnote of the chapter as an EPUB footnote aside.
    private void writeFootnotesForEpub(BookCollection bc, Chapter chapter, StringBuilder html) {
        html.append(NEWLINE);
        html.append("<div>&#160;</div>");
        html.append(NEWLINE);
        // Aside ids are the prefix plus the list position (f0, f1, … and e0, … for extended
        // notes). processFootnotes writes hrefs "#f" or "#e" plus the index Links returned, so the
        // two match when those indexes count from 0 in list order.
        writeFootnoteAsidesForEpub(chapter.getLinks().getFootnotes(), "f", bc, chapter, html);
        if (chapter.getLinks().hasExtendedFootnotes()) {
            writeFootnoteAsidesForEpub(chapter.getLinks().getExtendedFootnotes(), "e", bc, chapter, html);
        }
    }

    private void writeFootnoteAsidesForEpub(List<Footnote> footnotes, String prefix,
            BookCollection bc, Chapter chapter, StringBuilder html) {
        String footnoteHtml;
        DisplayWriterInfo info = new DisplayWriterInfo();

        int i = 0;
        for (Footnote footnote : footnotes) {
            String id = prefix + i;
            html.append(NEWLINE);
            html.append("<aside epub:type=\"footnote\" id=\"" + id + "\">");
            html.append("<div>");
            html.append("<sup>" + footnote.getCaller() + "</sup>").append(getNarrowSpace());
            // Null links leave references inside an aside unlinked, since processScriptureRefLinks
            // does nothing without links.
            footnoteHtml = getFootnoteHtmlBlock(bc, footnote, null, info);
            html.append(footnoteHtml);
            html.append("</div>");
            html.append("</aside>");
            i++;
        }
    }

    private void writeFooter(BookCollection bc, Book book, StringBuilder html) {
        // Writes this collection's footer, then, in verse-by-verse layout, the footers of the
        // other collections shown. Each distinct footer text is written once, and footers after
        // the first are separated by <hr/>. One wrapping div is closed at the end if anything was
        // written.
        List<String> footersUsed = new ArrayList<String>();

        String footerStr = getFooterString(bc, book);
        if (StringUtils.isNotBlank(footerStr)) {
            // The footer-pane2 class marks a collection other than the current one.
            String blockStyle = (bc == mLibrary.getCurrentBookCollection()) ? "footer" : "footer footer-pane2";
            html.append("<div class=\"" + blockStyle + "\">");

            this.addFooterLines(html, footerStr);
            footersUsed.add(footerStr);
        }

        if (mMatchingBooksAndChapters != null) {
            for (BookChapter matchingItem : mMatchingBooksAndChapters) {
                if (matchingItem == null) {
                    continue;
                }
                String bcFooterStr = getFooterString(matchingItem.getBookCollection(), matchingItem.getBook());
                if (StringUtils.isNotBlank(bcFooterStr) && !footersUsed.contains(bcFooterStr)) {
                    if (!footersUsed.isEmpty()) {
                        html.append("<hr/>");
                    } else {
                        html.append("<div class=\"footer\">");
                    }
                    this.addFooterLines(html, bcFooterStr);
                    footersUsed.add(bcFooterStr);
                }
            }
        }
        if (!footersUsed.isEmpty()) {
            html.append("</div>");
        }
    }

    private String getFooterString(BookCollection bc, Book book)
    {
        // Only the footer's first text is used. Variables are replaced, image names resolved and
        // markdown links converted with the "footer" style prefix.
        String result = "";
        if (bc != null)
        {
            // A book's own footer takes precedence over the collection footer
            Footer footer = (book != null && book.hasFooter()) ? book.getFooter() : bc.getFooter();
            if (footer != null && !footer.isEmpty())
            {
                String footerStr = mLibrary.processVariablesInText(footer.getFirstText());
                footerStr = processImagesInAboutOrFooterText(footerStr);
                result = processMarkdownLinks(footerStr, "footer");
            }
        }
        return result;
    }

    private void addFooterLines(StringBuilder html, String footerStr)
    {
        // Each line of the footer becomes its own footer-line div.
        List<String> footerLines = StringUtils.splitByNewLine(footerStr);
        for (String footerLine : footerLines)
        {
            html.append("<div class=\"footer-line\">");
            html.append("<span class=\"footer\">" + footerLine + "</span>");
            html.append("</div>");
        }
    }

	private String getBodyHtmlForVerseRange(BookCollection bc, Reference reference, Links links)
	{
        // Gathers the elements of the reference, at most three chapters for a range across
        // chapters, trims trailing headings and empty elements, and writes a scrpopup body headed
        // by the display reference. Example: 3:16–5:2 takes 3:16 to the end of chapter 3, all of
        // chapter 4 and 5:1–2, while 3:16–6:2 stops after all of chapter 5.
        StringBuilder html = new StringBuilder();
		html.setLength(0);
		clearLinks(links);

		Book book = bc.getBook(reference.getBookId());
		Chapter fromChapter = (book != null ? book.getChapter(reference.getChapterNumber()) : null);

        Elements elements = new Elements();
        if (fromChapter != null)
        {
            if (reference.isMultipleChapters())
            {
                int chapterCount = 0;
                Chapter chapter = fromChapter;
                // First chapter
                int toVerse = StringUtils.getIntFromString(fromChapter.getLastVerse());
                addElementsFromChapter(chapter, elements, reference.getFromVerse(), toVerse);
                chapterCount++;
                // Chapter(s) in between first and last
                boolean finished = false;
                while (!finished && chapterCount < getMaxNumberOfChaptersToDisplay())
                {
                    Chapter nextChapter = book.getNextChapter(chapter);
                    if (nextChapter != null)
                    {
                        chapter = nextChapter;
                        if (chapter.getChapterNumber() == reference.getToChapter())
                        {
                            // Last chapter is partial
                            addElementsFromChapter(chapter, elements, 0, reference.getToVerse());
                            finished = true;
                        }
                        else
                            // Middle chapter is whole
                            addElementsFromChapter(chapter, elements, 0, 0);
                        chapterCount++;
                    }
                }
            }
            else
            {
                // Single chapter - partial
                int toVerse = reference.getToVerse();
                // A missing end verse means a single verse, so 3:16 becomes 16 to 16.
                if (toVerse <= 0)
                    toVerse = reference.getFromVerse();
                addElementsFromChapter(fromChapter, elements, reference.getFromVerse(), toVerse);
            }
            removeTrailingSubHeadings(elements);
        }

        String bodyStyle = "scrpopup";
        html.append("<body class=\"" + bodyStyle + "\">");

		if (isLaunchIconDisplayed())
		{
			// The launch icon links to L-<index>, where index is the position of this reference in
			// the scripture references of links.
			int index = links.getScriptureRefs().addReference(reference);

			// Icon display
			addLine(startDiv("icon-launch " + getLaunchIconFloatPositionStyle(), null));
            String img = "<img src=\"" + getLaunchIconFilename() + "\" />";
			addLine("<a href=\"L-" + index + "\">" + img + "</a>");
			addLine(endDiv());
		}

		// The title is the library's display string for the reference, e.g. with the collection's
		// book name and separators.
		String refTitle = mLibrary.getReferenceDisplayString(bc, reference);
		html.append(div("ref", null, span("ref", refTitle)));

		// A null book (reference to a book the collection lacks) still gets the collection's
		// phrase-end characters.
		initAudioPhraseEndChars(bc, book);
		if (!elements.isEmpty())
			writeElements(elements, bc, book, fromChapter, html, links);
        html.append("</body>");
        return html.toString();
	}

    private String getLaunchIconFilename()
    {
        // Dark colour themes use the white icon variant.
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_launch_24_white.png" : "ic_launch_24_black.png";
        return addBaseUrl(filename);
    }

    private String getCloseIconFilename()
    {
        String filename = mLibrary.getConfig().isDarkColorTheme() ? "ic_close_white_18.png" : "ic_close_black_18.png";
        return addBaseUrl(filename);
    }

    private String getLaunchIconFloatPositionStyle()
    {
        // The icon floats to the side away from the reading start: left in a right-to-left layout,
        // right otherwise.
        return (isLayoutRtl() ? "float-left" : "float-right");
    }

    private String getCloseIconPositionStyle()
    {
        return (isLayoutRtl() ? "icon-left" : "icon-right");
    }

    private int getMaxNumberOfChaptersToDisplay()
    {
        // Upper bound on chapters collected for a pop-up, which keeps a long range such as
        // 1:1–50:26 from rendering whole books.
        return 3;
    }

    private void addElementsFromChapter(Chapter chapter, Elements elements, int fromVerse, int toVerse)
    {
        chapter.addElementsForVerseRange(elements, getMarkers(), fromVerse, toVerse);
    }

    private void removeTrailingSubHeadings(Elements elements)
    {
        if (!elements.isEmpty())
        {
            Element finalElement = elements.get(elements.size() - 1);
            EnumSet<SfmMarkerType> types = getMarkers().getMarkerTypes(finalElement.getMarker());
            while (types.contains(SfmMarkerType.SECTION_HEADING) || !finalElement.hasContent())
            {
                elements.remove(elements.size() - 1);
                if (!elements.isEmpty())
                {
                    finalElement = elements.get(elements.size() - 1);
                    types = getMarkers().getMarkerTypes(finalElement.getMarker());
                }
                else
                    break;
            }
        }
    }

    private void writeBookTitles(BookCollection bc, Book book, StringBuilder html, Links links, DisplayWriterInfo info)
    {
		// Titles are formatted like any other content, with links recorded in the chapter's links.
		// Two empty "b" divs follow as spacing.
		for (Element element : book.getTitles())
		{
			String marker = element.getMarker();
			String style = getStyleFromMarker(marker);
			String content = processContentForLinksAndFormatting(bc, book, element.getContent(), links, info);
			html.append(div(style, span(style, content)));
		}
		html.append(div("b", ""));
		html.append(div("b", ""));
	}

    private void writeChapter(BookCollection bc, Book book, Chapter chapter, StringBuilder html)
	{
		writeElements(chapter.getElements(), bc, book, chapter, html, chapter.getLinks());
	}

    private void writeIntroduction(BookCollection bc, Book book, StringBuilder html)
    {
        Chapter introChapter = book.getIntroduction();
        writeElements(introChapter.getElements(), bc, book, introChapter, html, introChapter.getLinks());
    }

	private void clearLinks(Links links)
	{
		// Resetting the caller counter together with the links keeps callers and link indexes in
		// step from zero.
		resetCallerIndex();
		if (links != null)
			links.clear();
	}

	private Links createLinks()
	{
		// Fresh Links for a note list; the caller counter starts at zero again.
		resetCallerIndex();
		return (new Links());
	}

	private void writeElements(Elements elements, BookCollection bc, Book book, Chapter chapter, StringBuilder html, Links links)
	{
		// A fresh info for each call holds paragraph, verse, list, timing, block and media state.
		// Nested calls for sidebars and resources get their own and leave the outer state alone.
		DisplayWriterInfo info = new DisplayWriterInfo(bc, book, chapter);
		boolean isIntroduction = (chapter != null ? chapter.isIntroduction() : false);

		// Collection features are read again for each element list since lists may come from
		// different collections; this also drops the cached reference patterns.
		readBookCollectionFeatures(bc, book);
		boolean hideEmptyVerses = hasFeature("hide-empty-verses");
		boolean hideVerseNumber1 = hasFeature("hide-verse-number-1");
		info.setVerseByVerseLayout(mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
		// Any "verse-layout" value containing "one" puts each verse in its own block.
		info.setOneVersePerLine(mConfig.getFeatures().getValue("verse-layout").contains("one"));

		// Sidebar element lists skip media placement; mVideosToPlace then keeps the value of the
		// enclosing chapter.
		if (!elements.isType("Sidebar"))
		{
			Images imagesToPlace = getImagesToPlaceInChapter(bc, book, chapter);
			info.setImagesToPlace(imagesToPlace);

			mVideosToPlace = getVideosToPlaceInChapter(bc, book, chapter);
			info.setVideosToPlace(mVideosToPlace);
		}
		info.setChapterNumPos(getChapterNumberPosition(book));

		// Elements without a chapter have no annotations, so an empty set is used.
		Annotations annotations = (chapter != null ? chapter.getAnnotations() : new Annotations());
		updateMatchingBooksAndChapters(book, chapter);

		// Decides whether text is split for phrase-level audio before any element is written.
		prepareTimingsForWritingElements(elements, info);

		// TOP and BOTTOM placements are only made for whole chapters.
		if (elements.isType("Chapter"))
			insertContent(PlacementPosition.TOP, html, links, info);

		for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++)
		{
			Element element = elements.get(elementIndex);
			String marker = element.getMarker();
			info.setContent(element.getContent());
			EnumSet<SfmMarkerType> markerTypes = getMarkerTypes(marker);
			// Each element goes to the first branch its marker types fit. Handlers that write
			// their own output clear info's content; whatever content is left is written by the
			// generic step after the chain.
			if (markerTypes.contains(SfmMarkerType.PARAGRAPH) || markerTypes.contains(SfmMarkerType.LIST) || markerTypes.contains(SfmMarkerType.POETRY))
			{
				processParagraphElement(elements, html, links, info, elementIndex, marker, markerTypes, isIntroduction, annotations);
			}
			else if (markerTypes.contains(SfmMarkerType.VERSE_NUMBER))
				processVerseNumberElement(elements, html, links, info, elementIndex, hideEmptyVerses, element, annotations, hideVerseNumber1);
			else if ((markerTypes.contains(SfmMarkerType.SECTION_HEADING) || markerTypes.contains(SfmMarkerType.MAJOR_TITLE)) && info.hasContent())
				processHeadingElement(html, links, info, marker, markerTypes);
			else if (marker.equals("c"))
			{
				// \c closes any open paragraph. When \cl follows, that element writes the chapter
				// label, so the number is skipped here.
				endParagraph(html, info);
				// A following \cl handles the chapter number itself
				String nextMarker = getMarker(elements, elementIndex + 1);
				if (!nextMarker.equals("cl"))
					processChapterNumberElement(bc, book, chapter, html, info, element);
				info.clearContent();
			}
			else if (marker.equals("cl") && !book.hasChapterLabel())
				processChapterLabelElement(html, links, info);
			else if (markerTypes.contains(SfmMarkerType.HORIZONTAL_LINE))
				processHorizontalLineElement(html, info);
			else if (markerTypes.contains(SfmMarkerType.INVISIBLE)) // avoid write fall-through as content
			{
				endParagraph(html, info);
				info.clearContent();
			}
			else if (markerTypes.contains(SfmMarkerType.SIDEBAR))
				processSidebarElement(html, links, info, element);
			else if (markerTypes.contains(SfmMarkerType.TABLE))
				processTableRow(elements, html, links, elementIndex, info);
			else if (markerTypes.contains(SfmMarkerType.VIDEO))
				processVideoElement(html, links, info);
			else if (markerTypes.contains(SfmMarkerType.BLANK_LINE))
				processBlankLineElement(html, info, marker);
			else if (markerTypes.contains(SfmMarkerType.LIST_ITEM_SETTINGS) && info.hasContent()) // "lis #"
				processListItemSettingsElement(marker, info);
			else if (markerTypes.contains(SfmMarkerType.LIST_ITEM))
				processListItemElement(html, info, marker);
            else if (markerTypes.contains((SfmMarkerType.BLOCK)))
                processBlock(html, info, marker);

			// Generic step for content left by the handlers: it is formatted, split for phrase or
			// word-level audio, reference-parsed in introductions and glossaries, and wrapped in a
			// span when the last paragraph style is "d".
			if (info.hasContent())
			{
				String content = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), info.getContent(), links, info);
				if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL || info.hasWordLevelTimings())
				{
					Annotation highlighting = annotations.getHighlighting(info.getCurrentVerseNumber());
					// Story books prefix the page number to the verse, so timing labels look up
					// page plus verse.
					content = processContentForPhraseLevelAudioHighlighting(content, info.getPageNumber() + info.getCurrentVerseNumber(), highlighting, info);
				}
				boolean parseForRefs = isParseForScriptureReferences(info);
				if (parseForRefs)
					content = processScriptureRefLinks(content, links, bc, book);

				boolean needsSpan = mPreviousDivStyle.equals("d");
				if (needsSpan)
					html.append("<span class=\"" + mPreviousDivStyle + "\">");
                html.append(content);
                info.setContentWrittenAlreadyAfterChapterNumber(true);
				if (needsSpan)
					html.append("</span>");

				if (!elements.isType("Sidebar"))
				{
					String nextMarker = getMarker(elements, elementIndex + 1);
					// A study-bible collapsible block stays open while the next element is another
					// \ip or \im and closes otherwise. Sidebar lists skip this check.
					if (info.isInCollapsibleBlock())
					{
						if (!nextMarker.equals("ip") && !nextMarker.equals("im"))
							endCollapsibleBlock(html, info, mStudyBibleExplTextCollapse);
					}
				}
			}

			// List items are closed after their content has been written.
			if (markerTypes.contains(SfmMarkerType.LIST_ITEM))
				closeListItemElement(elements, html, elementIndex, info);
		}

		// Close the open structures innermost first: text section, then verse (which writes
		// annotation icons and AFTER placements), then paragraph.
		endTextSection(html, info);
		endVerse(html, links, info);
		endParagraph(html, info);
		if (elements.isType("Chapter"))
			insertContent(PlacementPosition.BOTTOM, html, links, info);
	}

    private void processBlock(StringBuilder html, DisplayWriterInfo info, String marker)
    {
        endTextSection(html, info);
        endParagraph(html, info);
        if (info.isInBlock())
        {
            info.setInBlock(false);
            endDiv(html);
        }

        if (!marker.equals("zblocke"))
        {
            int num = StringUtils.getIntFromString(marker);
            if (num == 0)
                num = 1;
            startDiv(html, "block" + num);
            info.setInBlock(true);
        }
    }

    private void closeListItemElement(Elements elements, StringBuilder html, int elementIndex, DisplayWriterInfo info)
	{
		endTextSection(html, info);
		html.append("</li>");

		// Check if we need to close list
		String nextMarker = getMarker(elements, elementIndex + 1);
		if (StringUtils.isNotBlank(nextMarker))
		{
			Marker nextMarkerDef = getMarkers().getFromName(nextMarker);
			EnumSet<SfmMarkerType> nextMarkerTypes = Marker.getMarkerTypes(nextMarkerDef);
			if (!nextMarkerTypes.contains(SfmMarkerType.LIST_ITEM))
			{
				List<String> listLevels = info.getListLevels();
				while (!listLevels.isEmpty())
				{
					html.append(NEWLINE + "</" + listLevels.get(listLevels.size() - 1) + ">");
					listLevels.remove(listLevels.size() - 1);
				}
				info.getListNumbering().clear();
			}
		}
	}

	private void prepareTimingsForWritingElements(Elements elements, DisplayWriterInfo info)
	{
		Timings timings = getTimings(info.getBook(), info.getChapter());
		info.setTimings(timings);
		info.setHasWordLevelTimings(false); // may or may not determine word-level later
		if (info.hasTimings())
		{
			if (Book.isSingleAudioFileStoryBook(info.getBook()))
			{
				// The chapter number serves as the page timing label
				info.setPageNumber(info.getChapter().getChapterNumberAsString());
				Timing pageTiming = timings.getTimingFromLabel(info.getPageNumber());
				if (pageTiming != null)
				{
					info.setExtraPhraseEndChars(pageTiming.getExtraPhraseEndChars());
					info.setCurrentTimingLevel(timings.hasPhraseLevelTimings() ? TimingLevel.PHRASE_LEVEL : TimingLevel.NONE);
				}
			}
			else if (!elements.hasVerses())
				info.setCurrentTimingLevel(TimingLevel.PHRASE_LEVEL);
		}
	}

	private void processListItemSettingsElement(String marker, DisplayWriterInfo info)
	{
        // set list number
        int level = StringUtils.getIntFromString(marker);
        int start = StringUtils.getIntFromString(info.getContent());

        List<Integer> listNumbering = info.getListNumbering();
        if (listNumbering.size() >= level)
            listNumbering.set(level - 1, start);
        info.clearContent();
	}

	private void processParagraphElement(Elements elements, StringBuilder html, Links links, DisplayWriterInfo info,
        int elementIndex, String marker, EnumSet<SfmMarkerType> markerTypes, boolean isIntroduction, Annotations annotations)
	{
		String divElement = "";
		// A paragraph ends the current text section before anything else.
		endTextSection(html, info);

		// When this paragraph and everything up to the next verse is empty, the previous verse's
		// annotation icons are written now, before its paragraph closes.
		if (isNoMoreContentBeforeVerseNumber(elements, elementIndex))
			addAnnotationLinks(html, links, info);

		endParagraph(html, info);

		String style = getStyleFromMarker(marker);
		if (markerTypes.contains(SfmMarkerType.POETRY) || markerTypes.contains(SfmMarkerType.LIST))
		{
			// Poetry or list lines followed directly by a verse get a suffix based on the verse
			// number's length: q1 before verse 7 gives "q-v", before verse 12 or "3-4" gives
			// "q-vv".
			if (mShowVerseNumbers && info.hasContent())
			{
				String nextMarker = getMarker(elements, elementIndex + 1);
				if (nextMarker.equals("v"))
				{
					String verseNumber = elements.get(elementIndex + 1).getIndex();
					if (verseNumber.length() > 1)
						style += "-vv";
					else
						style += "-v";
				}
			}
			// Right after a chapter number the paragraph is styled "m"; for poetry and lists this
			// also replaces any suffix.
			if (info.hasChapterNumberStr())
				style = "m";
			// Poetry and list lines get top-spacing once after a prose paragraph or heading; each
			// prose paragraph sets the flag again.
			if (info.needsTopSpacing())
			{
				style += " top-spacing";
				info.setNeedsTopSpacing(false);
			}
		}
		else
		{
			if (info.hasChapterNumberStr() && style.equals("p"))
				style = "m";
			info.setNeedsTopSpacing(true);
		}

		if (isGuitarChordLine(info))
			style = style + " chord-line";

		divElement += NEWLINE + startDiv(style);

		// An earlier empty paragraph was buffered as an open div; it is closed here so it still
		// appears, empty, in front of this one.
		if (info.hasBufferedParagraphMarkers())
			info.addToBufferedParagraphMarkers("</div>"); // Previous empty paragraph ends here

		String startPara = info.getBufferedParagraphMarkers() + divElement;
		// Later steps read this style: the generic content step wraps text when it is "d", and
		// headings add a newline unless it is "s".
		mPreviousDivStyle = style;

		// A paragraph without content is buffered in info and written by the next verse element or
		// in front of the next paragraph.
		if (info.hasContent() )
		{
			// Study-bible \ip and \im paragraphs outside introductions open a box, collapsible
			// when the feature is on, titled with the localised notes label.
			boolean isCollapsible = mStudyBibleExplTextBox && !isIntroduction && (marker.equals("im") || marker.equals("ip"));
			if (isCollapsible && !info.isInCollapsibleBlock())
			{
				endTextSection(html, info);
				String title = mStudyBibleExplTextCollapse ? getString("Annotation_Notes") : "";
				startCollapsibleBlock(html, info, title, mStudyBibleExplTextCollapse, "study-bible");
			}

			html.append(startPara);
			info.clearBufferedParagraphMarkers();

			// A drop-cap chapter number goes into the first paragraph that has content, except in
			// a collapsible note paragraph.
			if (info.getChapterNumPos() == ChapterNumberPosition.DROP_CAP && !isCollapsible && info.hasChapterNumberStr())
			{
				writeDropCapChapterNumber(html, info);
				info.setChapterNumberStr("");
			}

			// Start a text section unless the paragraph holds only illustrations
			String contentWithoutIllustrations = removeIllustrations(info.getContent());
			boolean isImageOnly = StringUtils.isBlank(contentWithoutIllustrations);
			// Text sections open only where a verse is current or the element list has no verses
			// at all.
			if (!isImageOnly && (info.hasCurrentVerseNumber() || !elements.hasVerses()))
			{
				String currentVerseNumber = info.getCurrentVerseNumber();
				String pageNumber = info.getPageNumber();
				Annotation highlighting = annotations.getHighlighting(currentVerseNumber);
				// Phrase-level ids are page plus verse plus the next phrase letter. Otherwise ids
				// count paragraphs within the verse: the first paragraph break in verse 5 gives
				// "5+1", the next "5+2", which the tap script walks when selecting a verse.
				if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL)
				{
					String sectionId = Timing.buildLabel(pageNumber + currentVerseNumber, info.getNextPhraseTimingChar());
					startTextSection(html, sectionId, highlighting, info);
				}
				else
				{
					info.incParasWithinVerseCount();
					String sectionId = pageNumber  + currentVerseNumber + "+" + info.getParasWithinVerseCount();
					startTextSection(html, sectionId, highlighting, info);
				}
			}

			info.setInParagraph(true);

			// Glossary entries are gathered while their paragraphs are written, starting at each
			// paragraph that contains \k.
			if (isGlossaryBook(info.getBook()) && info.getContent().contains("\\k"))
				addGlossaryEntry(info.getBookCollection(), info.getContent(), elements, elementIndex);
		}
		else
			info.setBufferedParagraphMarkers(startPara);
	}

	private void processVerseNumberElement(Elements elements, StringBuilder html, Links links, DisplayWriterInfo info, int i, boolean hideEmptyVerses, Element el, Annotations annotations, boolean hideVerseNumber1) {
		// Ends the previous verse (annotation icons, verse-by-verse columns and AFTER placements),
		// then starts this one unless it is empty and hide-empty-verses is on. A hidden verse
		// still flushes buffered paragraphs and BEFORE placements.
		endTextSection(html, info);
		endVerse(html, links, info);

		boolean hasContent = verseHasContent(elements, info.getContent(), i);
        boolean showVerse = (!hideEmptyVerses || hasContent);

		if (showVerse) {
			info.setCurrentVerseNumber(el.getIndex());

			// Timing level and extra phrase-end characters are set per verse. Word-level timings
			// only count inside a verse-level timing.
			if (info.hasChapter() && info.getChapter().hasAudio()) {
				Timing currentTiming = info.hasTimings() ? info.getTimings().getTimingFromLabel(info.getCurrentVerseNumber()) : null; 
				info.setCurrentTimingLevel(currentTiming != null ? currentTiming.getLevel() : TimingLevel.NONE);
				info.setExtraPhraseEndChars(currentTiming != null ? currentTiming.getExtraPhraseEndChars() : "");
				info.setNextPhraseTimingIndex(0);
				if (info.getCurrentTimingLevel() == TimingLevel.VERSE_LEVEL) {
					info.setHasWordLevelTimings(info.getTimings().hasWordLevelTimings(info.getCurrentVerseNumber(), ""));
				}
				else {
					info.setHasWordLevelTimings(false);
				}
			}
			
			// Verse-by-verse layout opens a verse block, alternating between two styles;
			// one-verse-per-line opens a plain block; inside a paragraph a space separates verses.
			if (info.isVerseByVerseLayout()) {
			    String styleName = "verse-block-" + info.getAlternatingStyle();
				html.append(NEWLINE).append("<div class=\"").append(styleName).append("\" id=\"verseblock-").append(info.getCurrentVerseNumber()).append("\" >");
			}
			else if (info.isOneVersePerLine()) {
				startDiv(html, "verse-block");
			}
			else if (info.isInParagraph())
				html.append(" ");
			
			switch (mExportType) {				
	    	case EPUB:
	    	case HTML:
				// EPUB and HTML anchors use the leading digits, so verse "3-4" gets anchor "v3",
				// which the "#v" links built from references point to.
				String verseNumber = StringUtils.getFirstDigits(info.getCurrentVerseNumber());
				html.append("<a id=\"").append("v").append(verseNumber).append("\"></a>");
	    		break;
			default:
				// no-op
				break;  	    		
    		}
			
            info.setInVerse(true);
        }

		if (info.hasBufferedParagraphMarkers()) {
			html.append(info.getBufferedParagraphMarkers());
			info.clearBufferedParagraphMarkers();
			info.setInParagraph(true);
		}
        insertContent(PlacementPosition.BEFORE, html, links, info);

        // A drop-cap chapter number still waiting is written before the verse number, and the flag
        // records that nothing has followed it yet.
        if (info.getChapterNumPos() == ChapterNumberPosition.DROP_CAP && info.hasChapterNumberStr()) {
        	writeDropCapChapterNumber(html, info);
        	info.setChapterNumberStr("");
        	info.setContentWrittenAlreadyAfterChapterNumber(false);
        }
        
        if (showVerse) {
        	String currentVerseNumber = info.getCurrentVerseNumber();
	        Annotation highlighting = annotations.getHighlighting(currentVerseNumber);
	        // The verse's bookmarks and notes are kept until the verse ends, when endVerse writes
	        // their icons.
	        mAnnotationBookmarks = annotations.getBookmarks(currentVerseNumber);
			mAnnotationNotes = annotations.getNotes(currentVerseNumber);

        	// if the timing is at the phrase level, the text section
			// for the verse begins with the first phrase. Otherwise,
			// start the verse normally.

        	if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL) {
        		String sectionId = Timing.buildLabel(currentVerseNumber, info.getNextPhraseTimingChar());
        		startTextSection(html, sectionId, highlighting, info);
        	}
        	else {
				startTextSection(html, currentVerseNumber, highlighting, info);
        	}
						
			info.setParasWithinVerseCount(0);

	     // check for override label for verse, which corresponds to "vp" markers in the data.
			String publishedVerseNumber = currentVerseNumber;
			String content = info.getContent();
			// Example: content "\vp 3a\vp* In the beginning" shows 3a as the verse number and
			// leaves "In the beginning". Index 4 is just past "\vp ", and the marker "\vp*" is
			// also 4 characters long.
			if (content.startsWith("\\vp")) {
				int pos = content.indexOf("\\vp*");
				if (pos > 0) {
					publishedVerseNumber = content.substring(4,  pos).trim();
					content = content.substring(pos + 4).trim();
				}
			}
			info.setContent(content);
			// The number of verse 1 is left out only when all of these hold: drop-cap chapter
			// numbers, hide-verse-number-1 on, and nothing written since the chapter number.
			if (!currentVerseNumber.equals("1") || info.isContentWrittenAlreadyAfterChapterNumber() ||
				   info.getChapterNumPos() != ChapterNumberPosition.DROP_CAP || !hideVerseNumber1) {
						writeVerseNumber(publishedVerseNumber, html, info);
			}
		}		
	}
	
	private void processVideoElement(StringBuilder html, Links links, DisplayWriterInfo info) {
		// The element content is the video's name; writeVideo finds and writes the matching video.
		endParagraph(html, info);
		String videoName = info.getContent().trim();
		writeVideo(html, links, videoName);
		info.setContentWrittenAlreadyAfterChapterNumber(true);
    	info.clearContent();
	}

	private void processListItemElement(StringBuilder html, DisplayWriterInfo info, String marker) {
        // A digit in the marker gives the level (default 1), and an "o" anywhere in it makes an
        // ordered list. Deeper open lists are closed and missing levels opened, each with this
        // item's kind. Example: a first "zoli2" opens an ol1 and an ol2 list, both starting at 1,
        // and an "oli2" item.
        endTextSection(html, info);
		endParagraph(html, info);
		int level = StringUtils.getIntFromString(marker);
		if (level == 0)
			level = 1;
		List<String> listLevels = info.getListLevels();
		List<Integer> listNumbering = info.getListNumbering();
		
		boolean isOrderedList = marker.contains("o");
		
		while (listLevels.size() > level) {
			int lastIndex = listLevels.size() - 1;
			String lastTag = listLevels.get(lastIndex);
			html.append("</").append(lastTag).append(">");
			listLevels.remove(lastIndex);
		}
		while (listNumbering.size() > level) {
			int lastIndex = listNumbering.size() - 1;
			listNumbering.remove(lastIndex);			
		}
			
		while (listNumbering.size() < level) {
			listNumbering.add(1);			
		}
		
        String styleName;
        String classAttr;
		while (listLevels.size() < level) {
			if (isOrderedList) {
				listLevels.add("ol");
				styleName = "ol" + listLevels.size();
				classAttr = " class=\"" + styleName + "\"";
				int startNum = listNumbering.get(listLevels.size() - 1);
				html.append(NEWLINE).append("<ol start=\"").append(startNum).append("\"").append(classAttr).append(">");
			}
			else {
				listLevels.add("ul");
				styleName = "ul" + listLevels.size();
				classAttr = " class=\"" + styleName + "\"";
				html.append(NEWLINE).append("<ul").append(classAttr).append(">");
			}
		}
		
		String listItemStyle = isOrderedList ? "oli" : "uli";
		listItemStyle = listItemStyle + level;
		classAttr = " class=\"" + listItemStyle + "\""; 
		html.append(NEWLINE).append("  <li").append(classAttr).append(">");
        if (info.getCurrentTimingLevel() == TimingLevel.PHRASE_LEVEL) {
    		String sectionId = Timing.buildLabel(info.getCurrentVerseNumber(), info.getNextPhraseTimingChar());
    		startTextSection(html, sectionId, null, info);
        }

		// Advances this level's counter after the item.
		listNumbering.set(level - 1, listNumbering.get(level - 1) + 1);
		mPreviousDivStyle = marker;
		info.setNeedsTopSpacing(false);
	}
	
	private void processBlankLineElement(StringBuilder html, DisplayWriterInfo info, String marker) {
        // Blank-line markers become a div of their own style holding a non-breaking space.
        endTextSection(html, info);
  		endParagraph(html, info);
		html.append(div(marker, mNbsp));
		info.setNeedsTopSpacing(false);
	}
	
	private void processHorizontalLineElement(StringBuilder html, DisplayWriterInfo info) {
		endParagraph(html, info);
		html.append("<hr/>");
		info.setNeedsTopSpacing(false);
    	info.clearContent();
	}
	
	private void processHeadingElement(StringBuilder html, Links links, DisplayWriterInfo info, String marker, EnumSet<SfmMarkerType> markerTypes) {
		// Headings end the text section, verse and paragraph, then write a style div holding an
		// inner div or text section with an id made from the marker letters and a running count.
		String heading = info.getContent();
		Book book = info.getBook();
		boolean hasHeadingTimings = info.hasTimings() && info.getTimings().hasHeadingLevelTimings();
        endTextSection(html, info);
		endVerse(html, links, info);
		endParagraph(html, info);
		// In Psalms, markdown links are removed from "mr" headings.
		if (marker.equals("mr") && containsMarkdownLinks(heading) && book != null && book.getBookId().equals("PSA")) {
			heading = removeMarkdownLinks(heading);
		}			
		heading = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), heading, links, info);
		// heading can both be a reference and contain a reference
		if (markerTypes.contains(SfmMarkerType.REFERENCE) && !marker.equals("mr")) {
			heading = processScriptureRefLinks(heading, links, info.getBookCollection(), book);
		}

		// Reference headings keep their normal word breaks; the rest get their last words joined.
		if (!markerTypes.contains(SfmMarkerType.REFERENCE)) {
			heading = keepSmallWordsWithHeadingEnd(heading);
		}

		String style = getStyleFromMarker(marker);
		// The first of a run of "s" headings starts on a new source line.
		if (style.equals("s") && !mPreviousDivStyle.equals("s")) {
			html.append(NEWLINE);
		}
		startDiv(html, style);
		
		boolean isLabelledForAudio = hasHeadingTimings && !markerTypes.contains(SfmMarkerType.REFERENCE);

		// create the identifier for marking the heading in the text. The format depends on whether the id will be written for audio or not.
		String labelPrefix = marker.replaceAll("\\d", "");
		// Example: the second "s1" heading on a page has prefix "s" and count 2, giving id "s2";
		// on page 4 of a single-file story book it becomes "4s2".
		info.getSubHeadings().add(labelPrefix);
		int prefixIndex = countSubHeadingPrefixes(info.getSubHeadings(), labelPrefix);
		String divId = labelPrefix + prefixIndex;
		// headings labelled for audio get a text section; others get a plain div with the id
		if (isLabelledForAudio) {
 	        if (Book.isSingleAudioFileStoryBook(book))
 	        	divId = info.getChapter().getChapterNumberAsString() + divId;
 	        startTextSection(html, divId, info);
		}
		else {
			html.append(String.format("<div id=\"%s\">", divId));
		}
		
		html.append(heading);

		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
		// the inner section or div must be closed before the outer div
		if (isLabelledForAudio)
			endTextSection(html, info);
		else {
			html.append(endDiv());
		}
		endDiv(html); 		
		
		mPreviousDivStyle = marker;
		info.setNeedsTopSpacing(true);
	}
	
	/**
	 * Keeps the short words at the end of a heading together by replacing the spaces between them
	 * with non-breaking spaces, to avoid awkward breaks in the heading
	 */
	private String keepSmallWordsWithHeadingEnd(String heading) {
		// Starts with the last two words and adds earlier ones while the protected run stays
		// within 14 visible characters, then replaces the whitespace between them, outside tags,
		// with mNbsp. Example: "The Lord is my shepherd": "my shepherd" is 11, "is my shepherd" is
		// 14 and allowed, adding "Lord" gives 19, so "is my shepherd" is joined. Single-word
		// headings, and headings whose last two words exceed 14, are unchanged.
		boolean modifiedHeading = false;
		String result = heading;
		List<HeadingWordInfo> words = getHeadingWords(heading);
		if (words.size() > 1) {
			int firstProtectedWordIndex = words.size() - 2;
			HeadingWordInfo lastWord = words.get(words.size() - 1);
			int protectedLength = getVisibleHeadingTextLength(heading, words.get(firstProtectedWordIndex).getStartIndex(), lastWord.getEndIndex() + 1);
			// only protect the ending words while their visible text stays short
			if (protectedLength <= 14) {
				while (firstProtectedWordIndex > 0) {
					HeadingWordInfo previousWord = words.get(firstProtectedWordIndex - 1);
					int extendedLength = getVisibleHeadingTextLength(heading, previousWord.getStartIndex(), lastWord.getEndIndex() + 1);
					if (extendedLength > 14)
						break;
					firstProtectedWordIndex--;
				}

				StringBuilder sb = new StringBuilder(heading);
				// Replacing right to left keeps the indexes of earlier words valid while mNbsp
				// lengthens the text.
				for (int i = words.size() - 1; i > firstProtectedWordIndex; i--) {
					HeadingWordInfo word = words.get(i - 1);
					HeadingWordInfo nextWord = words.get(i);
					for (int j = nextWord.getStartIndex() - 1; j > word.getEndIndex(); j--) {
						char ch = sb.charAt(j);
						if (Character.isWhitespace(ch) && !isInsideHtmlTag(sb, j)) {
							sb.replace(j, j + 1, mNbsp);
							modifiedHeading = true;
						}
					}
				}
				if (modifiedHeading)
					result = sb.toString();				
			}
		}
		return result;
	}
	
	private boolean isInsideHtmlTag(CharSequence text, int position) {
		// Scans from the start: a position is inside a tag when the last "<" before it comes after
		// the last ">".
		boolean result = false;
		int lastOpenTagPos = -1;
		int lastCloseTagPos = -1;
		for (int i = 0; i < position; i++) {
			char ch = text.charAt(i);
			if (ch == '<')
				lastOpenTagPos = i;
			else if (ch == '>')
				lastCloseTagPos = i;
		}
		if (lastOpenTagPos > lastCloseTagPos)
			result = true;
		return result;
	}

	/**
	 * Tags count as zero characters and an entity counts as one. For example, "a&amp;b" has a
	 * visible length of 3.
	 */
	private int getVisibleHeadingTextLength(String heading, int startIndex, int endIndexExclusive) {
		// Entities count once at their "&", and everything up to ";" is skipped; a tag counts from
		// its "<" through its ">".
		int result = 0;
		boolean inTag = false;
		boolean inEntity = false;
		for (int i = startIndex; i < endIndexExclusive; i++) {
			char ch = heading.charAt(i);
			if (inTag) {
				if (ch == '>')
					inTag = false;
				continue;
			}
			if (inEntity) {
				if (ch == ';')
					inEntity = false;
				continue;
			}
			if (ch == '<') {
				inTag = true;
				continue;
			}
			if (ch == '&') {
				inEntity = true;
				result++;
				continue;
			}
			result++;
		}
		return result;
	}

	private List<HeadingWordInfo> getHeadingWords(String heading) {
		// Returns the start and inclusive end index of each run of word characters, skipping tag
		// text; a tag also ends the current word. The letters of an entity such as "&nbsp;" form a
		// word of their own.
		List<HeadingWordInfo> result = new ArrayList<>();
		StringBuilder currentWord = new StringBuilder();
		int wordStart = -1;
		boolean inTag = false;
		for (int i = 0; i < heading.length(); i++) {
			char ch = heading.charAt(i);
			if (inTag) {
				if (ch == '>')
					inTag = false;
				continue;
			}
			if (ch == '<') {
				if (wordStart >= 0) {
					result.add(new HeadingWordInfo(wordStart, i - 1));
					currentWord.setLength(0);
					wordStart = -1;
				}
				inTag = true;
				continue;
			}
			if (isHeadingWordChar(ch)) {
				if (wordStart < 0) {
					wordStart = i;
					currentWord.setLength(0);
				}
				currentWord.append(ch);
				continue;
			}
			if (wordStart >= 0) {
				result.add(new HeadingWordInfo(wordStart, i - 1));
				currentWord.setLength(0);
				wordStart = -1;
			}
		}
		if (wordStart >= 0)
			result.add(new HeadingWordInfo(wordStart, heading.length() - 1));
		return result;
	}

	private boolean isHeadingWordChar(char ch) {
		// Letters, digits, combining marks, straight and curly apostrophes and the hyphen count as
		// word characters, so "don't" and "well-known" stay single words.
		int type = Character.getType(ch);
		return Character.isLetterOrDigit(ch) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK ||
				ch == '\'' || ch == '\u2019' || ch == '-';
	}

	/**
	 * Start and inclusive end index of one word in a heading string.
	 */
	private static class HeadingWordInfo {
		private final int mStartIndex;
		private final int mEndIndex;

		HeadingWordInfo(int startIndex, int endIndex) {
			mStartIndex = startIndex;
			mEndIndex = endIndex;
		}

		public int getStartIndex() {
			return mStartIndex;
		}

		public int getEndIndex() {
			return mEndIndex;
		}
	}

	private void processSidebarElement(StringBuilder html, Links links, DisplayWriterInfo info, Element el) {
        // Without the study-bible-sidebars-collapsible feature the block has no button and no
        // title. The sidebar's elements go through a nested writeElements with no chapter, so no
        // media is placed inside it.
        endTextSection(html, info);
        endParagraph(html, info);

		if (el instanceof Sidebar) {
			Sidebar sidebar = (Sidebar)el;
			boolean collapse = info.getBookCollection().getFeatures().hasFeature("study-bible-sidebars-collapsible");
			String title = (sidebar.hasTitle() ? sidebar.getTitle() : "...");
			if (!collapse)
				title = "";
			startCollapsibleBlock(html, info, title, collapse, "study-bible");
			writeElements(sidebar.getElements(), info.getBookCollection(), info.getBook(), null, html, links);
			endCollapsibleBlock(html, info, collapse);
		}
		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
	}
	
	private void processChapterNumberElement(BookCollection bc, Book book, Chapter chapter, StringBuilder html, DisplayWriterInfo info, Element el) {
		// A published chapter character takes precedence; otherwise the index is converted to the
		// collection's numerals. With a book chapter label, the label and number are written at
		// once; with TOP_OF_PAGE the number is written now; otherwise it stays in info for the
		// first paragraph or verse and is blanked when chapter numbers are hidden.
		String chapterNumberStr = chapter.getPublishedChapterCharacter();
		if (StringUtils.isBlank(chapterNumberStr))
			chapterNumberStr = bc.convertNumerals(book, el.getIndex()); 

		if (book.hasChapterLabel()) {
        	String chapterLabel = book.getChapterLabel() + " " + chapterNumberStr;
        	writeChapterNumber(html, book, chapterLabel, "cl", info);
        	chapterNumberStr = "";
		}
        else {
        	switch (info.getChapterNumPos()) {
	        	case TOP_OF_PAGE:
	        		writeChapterNumber(html, book, chapterNumberStr, "c", info);
	        		chapterNumberStr = "";
	        		break;
	        	default:
	        		if (!isShowChapterNumbers(book)) {
					// setting chapterNumberStr to "" removes the chapter number text completely
	        			chapterNumberStr = "";
	        		}	            		
        	}
        }
        info.setChapterNumberStr(chapterNumberStr);
        info.setContentWrittenAlreadyAfterChapterNumber(false);		
	}
	
	private void processChapterLabelElement(StringBuilder html, Links links, DisplayWriterInfo info) {
		// From \cl on, the position is TOP_OF_PAGE for the rest of this element list, so the label
		// is not also written as a drop cap.
		String chapterLabel = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), info.getContent(), links, info);
		writeChapterNumber(html, info.getBook(), chapterLabel, "cl", info);
		info.setChapterNumPos(ChapterNumberPosition.TOP_OF_PAGE);
		info.setContentWrittenAlreadyAfterChapterNumber(false);
    	info.clearContent();
	}

	private static boolean isParseForScriptureReferences(DisplayWriterInfo info) {
   		// Running text is parsed for references only in introductions (ref-parse-introductions)
   		// and in glossary or chapterless content (ref-parse-glossary); ordinary chapters are not
   		// parsed here.
   		boolean parseForRefs = false;
   		if (info.hasBookCollection()) {
   			if (info.isIntroduction() && info.getBookCollection().getFeatures().hasFeature("ref-parse-introductions"))
   				parseForRefs = true;
   			if ((!info.hasChapter() || (info.getBook() != null && info.getBook().isGlossary())) &&
   					info.getBookCollection().getFeatures().hasFeature("ref-parse-glossary"))
   				parseForRefs = true;
   		}
		return parseForRefs;
	}

	private void startCollapsibleBlock(StringBuilder html, DisplayWriterInfo info, String title, boolean collapse, String stylePrefix) {
		// Structure: div.resource-block, then, when collapsible, a button and
		// div.collapsible-element, then div.resource-content. Does nothing if this info already
		// has a block open. The toggle script expects the button and the collapsible element to be
		// adjacent.
		if (!info.isInCollapsibleBlock()) {
			html.append(NEWLINE).append(NEWLINE);
			String style = "resource-block " + stylePrefix + "-block";
			html.append(startDiv(style));
			if (collapse) {
				// add button and start div for the collapsible element
				style = "resource-collapsible-button " + stylePrefix + "-collapsible-button";

				html.append("<button class=\"").append("collapsible-button").append(" ").append(style).append("\">").append(title).append("</button>");
				html.append(startDiv("collapsible-element"));
				mPageHasCollapsibleBlocks = true;
			}
			html.append(NEWLINE);

			// start div for the sidebar content
			style = "resource-content " + stylePrefix + "-content";
			html.append(startDiv(style));
			info.setInCollapsibleBlock(true);	
			
			// A block that does not collapse shows its title as a title div inside the content.
			if (!collapse && StringUtils.isNotBlank(title)) {
				style = "resource-title " + stylePrefix + "-title";
				html.append(div(style, title));
			}
		}
	}
	
	private void endCollapsibleBlock(StringBuilder html, DisplayWriterInfo info, boolean collapse) {
		// collapse must match the value given to startCollapsibleBlock, or the collapsible-element
		// div is left open or one div too many is closed.
		if (info.isInCollapsibleBlock()) {
			// end the content div and block div
			html.append(NEWLINE).append(endDiv()).append(endDiv());
			// end the collapse element div if collapse is used
			if (collapse)
				html.append(endDiv());
			info.setInCollapsibleBlock(false);
		}
	}
		
	private EnumSet<SfmMarkerType> getMarkerTypes(String marker) {
		EnumSet<SfmMarkerType>markerTypes = EnumSet.noneOf(SfmMarkerType.class); 
		Marker markerDef = getMarkers().getFromName(marker); 
		// Unknown markers starting "p_" count as paragraphs; any other unknown marker gets
		// whatever Marker.getMarkerTypes returns for null.
		if (markerDef == null && marker.startsWith("p_"))
			markerTypes.add(SfmMarkerType.PARAGRAPH);
		else				
			markerTypes = Marker.getMarkerTypes(markerDef);		
		return markerTypes;
	}

	private boolean isNoMoreContentBeforeVerseNumber(Elements elements, int elementIndex) {
		// True when every element from here up to the next \v (or the end) has no content.
		boolean result = true;
		int i = elementIndex;
		Element el = elements.get(i);
		while (i < elements.size() && !el.getMarker().equals("v")) {
			if (el.hasContent()) {
				result = false;
				break;
			}
			i++;
			if (i < elements.size())
				el = elements.get(i);
		}
		return result;
	}

	private void writeChapterNumber(StringBuilder html, Book book, String chapterNumberStr, String style, DisplayWriterInfo info) {
		// The number is written only when chapter numbers are shown for the book; a trailing space
		// separates it from the text.
		if (isShowChapterNumbers(book)) {
			html.append(div(style, chapterNumberStr)).append(" ");
		}			
	}
	
	private void writeDropCapChapterNumber(StringBuilder html, DisplayWriterInfo info) {
		if (isShowChapterNumbers(info.getBook())) {
			String chapterNum = info.getChapterNumberStr();
			html.append(div("c-drop", chapterNum)).append(" ");
		}
	}
	
	private Images getImagesToPlaceInChapter(BookCollection bc, Book book, Chapter chapter) {
		// Gathers illustrations with a placement in this chapter; a null book or chapter gives an
		// empty set.
		Images images = new Images("illustration");
		if ((book != null) && (chapter != null)) {
			Images illustrations = mLibrary.getAppConfig().getIllustrations();
			for (Image image : illustrations) {
				if (image.hasPlacements()) {
					for (Placement placement : image.getPlacements()) {
						boolean placedInChapter = isPlacedInChapter(bc, book, chapter, placement);
						if (placedInChapter) {
							images.add(image);
						}
					}			
				}
			}
		}
		return images;
	}

	private Videos getVideosToPlaceInChapter(BookCollection bc, Book book, Chapter chapter) {
		Videos videos = new Videos();
		if ((book != null) && (chapter != null)) {
			for (Video video : mLibrary.getVideos()) {
				if (video.hasPlacements()) {
					for (Placement placement : video.getPlacements()) {
						boolean placedInChapter = isPlacedInChapter(bc, book, chapter, placement);
						if (placedInChapter) {
							videos.add(video);
						}
					}			
				}
			}
		}
		return videos;
	}
	
	private boolean isPlacedInChapter(BookCollection bc, Book book, Chapter chapter, Placement placement) {
		// The placement's reference is parsed once and stored on the placement as its object;
		// insertImage and insertVideo read that stored object, so this must have run for each
		// placement first. A reference without a collection id fits any collection.
		boolean result = false;
		if (placement.hasReference()) {
			Reference ref;
			if (placement.hasObject())
				ref = (Reference)placement.getObject();
			else {
				ref = new Reference(placement.getReference());
				placement.setObject(ref);
			}
			boolean isMatchingBookCollection = !ref.hasBookCollectionId() || ref.getBookCollectionId().equals(bc.getId()); 
			if (isMatchingBookCollection &&
					ref.getBookId().equals(book.getBookId()) &&
				    ref.getChapterNumber() == chapter.getChapterNumber())
				result = true;
		}	
		return result;
	}

	private boolean insertContent(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		// Resources, videos, images and plan progress are all tried, with no short cut, in that
		// order; the result tells whether anything was written.
		info.getCurrentVerseNumber();
		boolean resourceInserted = insertResource(pos, html, links, info);
		boolean videoInserted = insertVideo(pos, html, links, info);
		boolean imageInserted = insertImage(pos, html, links, info);
		boolean planInserted = insertPlanProgress(pos, html, links, info);
		return resourceInserted || videoInserted || imageInserted || planInserted;
	}

	private boolean insertImage(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		if (info.hasImagesToPlace()) {
			// Bible books can hide images through a feature; the check is made before any
			// placement is looked at.
			if (!isImageDisplayedInBook(info.getBook())) {
				return result;
			}
			VerseRange verseRange = new VerseRange(info.getCurrentVerseNumber());
			for (Image image : info.getImagesToPlace()) {
				for (Placement placement : image.getPlacements()) {
					if (placement.getPosition() == pos) {
						Reference ref = (Reference)placement.getObject();
						if (isPlacedInChapter(info.getBookCollection(), info.getBook(), info.getChapter(), placement)
								&& isInsertedHere( pos, verseRange, ref)) {
							endParagraph(html, info);
							String caption = placement.hasCaption() ? placement.getCaption() : "";
							String imageHtml = getHtmlForIllustrationInText(links, "", image.getFilename(), caption, "", info);
							html.append(imageHtml);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	private boolean insertVideo(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		boolean result = false;
		if (info.hasVideosToPlace()) {
			if (!isVideoDisplayedInBook(info.getBook())) {
				return result;
			}
			VerseRange verseRange = new VerseRange(info.getCurrentVerseNumber());
			for (Video video : info.getVideosToPlace()) {
				for (Placement placement : video.getPlacements()) {
					if (placement.getPosition() == pos) {
						Reference ref = (Reference)placement.getObject();
						if (isPlacedInChapter(info.getBookCollection(), info.getBook(), info.getChapter(), placement)
								&& isInsertedHere( pos, verseRange, ref)) {
							endParagraph(html, info);
							writeVideo(html, video, links);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	private boolean isImageDisplayedInBook(Book book) {
		// The HIDDEN style applies only to Bible books; other books always show images.
		String value = getFeatureValueOrDefault("display-images-in-bible-text", MediaDisplayStyle.NORMAL.getText());
		MediaDisplayStyle style = MediaDisplayStyle.fromString(value);
		return !Book.isBibleBook(book) || style != MediaDisplayStyle.HIDDEN;
	}
	
	private boolean isVideoDisplayedInBook(Book book) {
		String value = getFeatureValueOrDefault("display-videos-in-bible-text", MediaDisplayStyle.NORMAL.getText());
		MediaDisplayStyle style = MediaDisplayStyle.fromString(value);
		return !Book.isBibleBook(book) || style != MediaDisplayStyle.HIDDEN;
	}

	private boolean isInsertedHere(PlacementPosition pos, VerseRange verseRange, Reference ref) {
		// BEFORE and AFTER fit when the placement's from verse lies in the current verse or range
		// (verse "3-4" accepts a placement at 4); TOP and BOTTOM always fit.
		boolean insertHere = false;
		switch (pos) {
		case BEFORE:
		case AFTER:
			int fromVerse = ref.getFromVerse();
			insertHere = verseRange.containsVerseNumber(fromVerse);
			break;
		case TOP:
		case BOTTOM:
			insertHere = true;
			break;
		default:
			break;
		}
		return insertHere;
	}

	private boolean insertPlanProgress(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		// Writes the plan progress box once per element list, at the end of the current plan
		// item's reading: at the bottom of a chapter the reading continues past, at the bottom for
		// items with no end verse, or after the verse equal to the item's end verse.
		boolean result = false;
		if ((pos == PlacementPosition.AFTER || pos == PlacementPosition.BOTTOM) && mLibrary.isInPlan() &&
				!info.isPlanProgressAlreadyWritten()) {
			PlanInfo planInfo = mLibrary.getCurrentPlanInfo();
			PlanItem planItem = planInfo.getPlanItem();
			if (!planItem.isCompleted() && planItem.hasReference()) {
				Reference ref = planItem.getReference();
				int chapterNumber = info.getChapter().getChapterNumber();
				if (ref.hasBookId() && ref.getBookId().equalsIgnoreCase(info.getBook().getBookId()) &&
						ref.containsChapter(chapterNumber)) {
					boolean insertHere = false;
					boolean continueReading = false;
					if (ref.hasChapterRange() && chapterNumber < ref.getToChapter()) {
						// The reading continues into a later chapter of the range.
						if (pos == PlacementPosition.BOTTOM) {
							insertHere = true;
							continueReading = true;
						}
					} else if (pos == PlacementPosition.BOTTOM && !ref.hasToVerse()) {
						// For chapter-only references, if at the bottom then just insert here.
						insertHere = true;
					} else {
						// Verse ranges compare by their last number, so after "5-6" an item ending
						// at verse 6 gets its box.
						int currentVerse = StringUtils.getLastDigitsAsInt(info.getCurrentVerseNumber());
						if (currentVerse == ref.getToVerse()) {
							insertHere = true;
						}
					}
					if (insertHere) {
						// End any current paragraph.
						endParagraph(html, info);
						// Display the appropriate Completed block
						html.append(startDiv("plan-progress-block", "plan-progress"));
						String style = "plan-close-icon " + getCloseIconPositionStyle();
						html.append(startDiv(style));
						String img = "<img src=\"" + getCloseIconFilename() + "\" />";
						// The close icon links to "PLAN-close"; the buttons below carry
						// PLAN-continue, PLAN-view or PLAN-next, which the plan-button script
						// follows.
						html.append("<a href=\"PLAN-close\">").append(img).append("</a>");
						html.append(endDiv());
						String refDisplay = mLibrary.getReferenceDisplayString(mLibrary.getCurrentBookCollection(), planItem.getReference());
						boolean isLastItemInPlan = (planInfo.getPlan().isLastUncompletedItem(planItem));
						if (continueReading) {
							String message = getString("Plans_Progress_Item_Reading");
							html.append(div("plan-progress-info", message));
							html.append(div("plan-progress-reference", refDisplay));
							String caption = getString("Plans_Button_Continue_Reading");
							html.append(div(getStyleForPlanProgressButton(), "PLAN-continue", caption));
						} else if (isLastItemInPlan) {
							String message = getString("Plans_Progress_Congratulations");
							html.append(div("plan-progress-title", message));
							message = getString("Plans_Progress_Plan_Completed");
							html.append(div("plan-progress-info", message));
							String lang = mLibrary.getConfig().getCurrentInterfaceLanguage().getCode();
							String planTitle = planInfo.getPlan().getTitle().getStringForLanguageOrDefaultOrFirst(lang);
							html.append(div("plan-progress-info", planTitle));
							String caption = getString("Plans_Button_View_Plans");
							html.append(div(getStyleForPlanProgressButton(), "PLAN-view", caption));
						} else {
							String message = getString("Plans_Progress_Item_Completed");
							html.append(div("plan-progress-info", message));
							html.append(div("plan-progress-reference", refDisplay));
							// Look for the next uncompleted item in the day's plan
							PlanDay planDay = planInfo.getPlanDay();
							PlanItem nextItem = planDay.getNextUncompletedItem(planItem);
							if (nextItem != null) {
								// Show item info.
								refDisplay = mLibrary.getReferenceDisplayString(mLibrary.getCurrentBookCollection(), nextItem.getReference());
								html.append("<hr/>");
								message = getString("Plans_Progress_Next_Reading");
								html.append(div("plan-progress-info", message));
								html.append(div("plan-progress-reference", refDisplay));
								String caption = getString("Plans_Button_Next_Reading");
								html.append(div(getStyleForPlanProgressButton(), "PLAN-next", caption));
							} else {
								// Plan day is completed.
								String caption = getString("Plans_Button_View_Plan");
								html.append(div(getStyleForPlanProgressButton(), "PLAN-view", caption));
							}
						}
						html.append(endDiv());
						info.setPlanProgressAlreadyWritten(true);
						result = true;
					}
				}
			}
		}
		return result;
	}

	private String getStyleForPlanProgressButton() {
		return "plan-progress-button";
	}

	private boolean insertResource(PlacementPosition pos, StringBuilder html, Links links, DisplayWriterInfo info) {
		// Resources go only AFTER a verse, and only in a chapter that has resource items.
		boolean result = false;
		if (pos == PlacementPosition.AFTER) {
			Chapter chapter = info.getChapter();
			if (chapter != null && chapter.hasResourceItems()) {
				int currentVerse = StringUtils.getLastDigitsAsInt(info.getCurrentVerseNumber());
				for (ResourceItems resourceItems : chapter.getResourceItemsList()) {
					boolean itemsInserted = insertResourceItems(resourceItems, html, links, info, currentVerse);
					if (itemsInserted) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	private boolean insertResourceItems(ResourceItems resourceItems, StringBuilder html, Links links, DisplayWriterInfo info, int currentVerse) {
		// An item is placed after the verse equal to its reference's end verse. At most one item
		// from each resource list is placed per verse, since the loop stops at the first match.
		boolean result = false;
		for (ResourceItem resourceItem : resourceItems) {
			Reference ref = resourceItem.getReference();
			if (currentVerse != ref.getToVerse()) {
				continue;
			}
			ResourceCollections resourceCollections = mLibrary.getResourceCollections();
			ResourceCollection resourceCollection = resourceCollections.getFromId(resourceItems.getResourceCollectionId());
			Elements elements = resourceItem.getElements();
			// End any current text section.
			endTextSection(html, info);
			// End any current paragraph.
			endParagraph(html, info);
			boolean collapse = resourceCollections.isCollapsible(resourceCollection);
			String title = getResourceItemTitle(info, resourceCollection, ref);
			String stylePrefix = "resource-" + resourceCollection.getId();
			startCollapsibleBlock(html, info, title, collapse, stylePrefix);
			writeElements(elements, info.getBookCollection(), info.getBook(), info.getChapter(), html, links);
			endCollapsibleBlock(html, info, collapse);
			result = true;
			break;
		}
		return result;
	}

	private String getResourceItemTitle(DisplayWriterInfo info, ResourceCollection resourceCollection, Reference ref) {
		// CUSTOM titles replace %reference% with the display reference; REFERENCE shows only that
		// reference.
		String title = "";
		ResourceTitleDisplayType titleDisplayType = resourceCollection.getTitleDisplayType();
		switch (titleDisplayType) {
		case COLLECTION_TITLE:
			title = resourceCollection.getTitle();
			break;
		case CUSTOM:
			title = resourceCollection.getTitleDisplayCustom();
			if (title.contains("%reference%")) {
				String refStr = mLibrary.getReferenceDisplayString(info.getBookCollection(), ref, false, true);
				title = title.replace("%reference%", refStr);
			}
			break;
		case REFERENCE:
			title = mLibrary.getReferenceDisplayString(info.getBookCollection(), ref, false, true);
			break;
		default:
			break;
		}
		return title;
	}

	private Timings getTimings(Book book, Chapter chapter) {
		// No book or no audio info gives null timings, and no text is then split for audio.
		AudioInfo audioInfo = null;
		if (book != null) {
			audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
		}
		return audioInfo != null ? audioInfo.getTimings() : null;
	}

	private void processTableRow(Elements elements, StringBuilder html, Links links, int elementIndex, DisplayWriterInfo info)
	{
		// End any current text section.
		endTextSection(html, info);
		// End any current paragraph.
		endParagraph(html, info);

		if (!mInTable) {
			html.append(NEWLINE).append(NEWLINE).append("<table cellpadding=\"5\">").append(NEWLINE);
			mInTable = true;
		}
		html.append("<tr>");

		Pattern pattern = createPattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
		Matcher m = pattern.matcher(info.getContent());
		StringBuffer sb = new StringBuffer(info.getContent().length());
		while (m.find()) {
			String cellMarker = m.group(1);
			int columnStart = StringUtils.isNotBlank(m.group(2)) ? StringUtils.getIntFromString(m.group(2)) : 1;
			int columnEnd = StringUtils.isNotBlank(m.group(3)) ? StringUtils.getIntFromString(m.group(3)) : columnStart;
			String cellContents = m.group(4);
			cellContents = cellContents.trim();
			cellContents = processContentForLinksAndFormatting(info.getBookCollection(), info.getBook(), cellContents, links, info);
			// Need to handle verse number char style
			cellContents = processTableCellContentForVerseNumbers(cellContents, info);
			if (isParseForScriptureReferences(info)) {
				cellContents = processScriptureRefLinks(cellContents, links, info.getBookCollection(), info.getBook());
			}
			String colSpan = "";
			String styleName = cellMarker;
			if (columnEnd > columnStart) {
				int numColumnsToSpan = columnEnd - columnStart + 1;
				colSpan = " colspan=\"" + numColumnsToSpan + "\"";
				styleName = cellMarker.substring(0, cellMarker.indexOf('-')); // e.g. if tc2-3, use tc2
			}
			String replace = "<td class=\"" + styleName + "\"" + colSpan + ">" + cellContents + "</td>";
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		html.append(sb);
		html.append("</tr>").append(NEWLINE);

		// The table is closed when the next element is not another tr row, so consecutive rows
		// share one table.
		Element nextElement = (elementIndex < elements.size() - 1 ? elements.get(elementIndex + 1) : null);
		if (nextElement == null || !(nextElement.getMarker().equals("tr"))) {
			// There will be no more rows in the current table, so end it now.
			html.append("</table>").append(NEWLINE);
			mInTable = false;
		}
		// Since a table is a section of contents, after we write it,
		// we don't need to write any when we get to the usual writing place.
		info.setContentWrittenAlreadyAfterChapterNumber(true);
		info.clearContent();
	}

	private String processTableCellContentForVerseNumbers(String input, DisplayWriterInfo info) {
		// Example: "\v 12" or "\v 3-4" inside a cell becomes the same verse number span used in
		// running text.
		String result = input;
		if (input.contains("\\v")) {
			Pattern pattern = createPattern("\\\\v (\\d+(-\\d+)?)");
			Matcher m = pattern.matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find()) {
				String verseNum = m.group(1);
				StringBuilder sb2 = new StringBuilder();
				writeVerseNumber(verseNum, sb2, info);
				String replace = sb2.toString();
				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	private boolean verseHasContent(Elements elements, String content, int i) {
		// A verse with no text of its own counts as having content if a later element before the
		// next verse does; section headings are skipped, so empty verses after several headings
		// are still detected.
		boolean verseHasContent = StringUtils.isNotBlank(content);
		if (!verseHasContent) {
			// Look ahead for any markers that are not the verse number.
			for (int index = i + 1; !verseHasContent && index < elements.size(); index++) {
				Element nextElement = elements.get(index);
				if (nextElement.getMarker().equals("v")) {
					break;
				}
				// Ignore subheadings, to allow for two (or more) subheadings and then empty verses.
				EnumSet<SfmMarkerType> markerTypes = getMarkers().getMarkerTypes(nextElement.getMarker());
				if (!markerTypes.contains(SfmMarkerType.SECTION_HEADING)) {
					verseHasContent = StringUtils.isNotBlank(nextElement.getContent());
				}
			}
		}
		return verseHasContent;
	}

	private int countSubHeadingPrefixes(List<String> subHeadings, String labelPrefix) {
		// Counts earlier headings with the same letter prefix, which numbers the heading ids.
		int result = 0;
		for (String prefix : subHeadings) {
			if (prefix.equals(labelPrefix)) {
				++result;
			}
		}
		return result;
	}

	private boolean isGlossaryBook(Book book)
	{
		return book != null && book.isGlossary();
	}

	private String getMarker(Elements elements, int index)
	{
		String nextMarker = "";
		if (elements != null && index < elements.size()) {
			nextMarker = elements.get(index).getMarker();
		}
		return nextMarker;
	}

	private static Map<String, String> createStyleMarkerMap()
	{
		Map<String, String> map = new HashMap<>();
		map.put("s1", "s");
		map.put("sd1", "sd");
		map.put("li1", "li");
		map.put("pi1", "pi");
		map.put("q1", "q");
		map.put("qm1", "qm");
		map.put("m1", "m");
		map.put("ms1", "ms");
		map.put("mt1", "mt");
		map.put("mte1", "mte");
		map.put("ili1", "ili");
		map.put("im1", "im");
		map.put("imt1", "imt");
		map.put("imte1", "imte");
		map.put("io1", "io");
		map.put("is1", "is");
		map.put("zoli1", "zoli");
		map.put("zuli1", "zuli");
		map.put("st", "mt2");
		return Collections.unmodifiableMap(map);
	}

	private String getStyleFromMarker(String marker)
	{
		// Markers not in the map serve as their own style name.
		String result = STYLE_MARKER_MAP.get(marker);
		if (result == null) {
			result = marker;
		}
		return result;
	}

	private void writeVerseNumber(String verseNumber, StringBuilder html, DisplayWriterInfo info) {
		// For right-to-left text with default digits, a right-to-left mark goes before the number
		// and before the hyphen of a range so the range reads in the right order. The app wraps
		// the number in a V-<number> link, and a narrow non-breaking space follows.
		if (mShowVerseNumbers) {
			BookCollection bc = info.getBookCollection();
			Book book = info.getBook();
			String verseStr = bc.convertNumerals(book, verseNumber);
			StylesInfo stylesInfo = bc.getStylesInfo(book);
			boolean isVerseRange = verseStr.contains("-");
			String spanStyle = "v";
			if (stylesInfo.getVerseNumberStyle() == VerseNumberStyle.END_OF_AYAH) {
				// End-of-ayah style puts a right-to-left mark and an Arabic end-of-ayah sign
				// before the number. In a range, the number after the hyphen also gets the sign,
				// e.g. "3-4" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;4". A right-to-left mark
				// is only added before the hyphen if the converted numerals lack one.
				verseStr = "&#x200f;&#x06dd;" + verseStr;
				if (isVerseRange) {
					if (verseStr.contains("&#x200f;-")) {
						verseStr = verseStr.replace("-", "-&#x06dd;");
					} else {
						verseStr = verseStr.replace("-", "&#x200f;-&#x06dd;");
					}
				}
				spanStyle += " ayah";
			} else if (stylesInfo.isTextDirectionRTL() && stylesInfo.getNumeralSystem() == NumeralSystem.DEFAULT) {
				verseStr = "&#x200f;" + verseStr;
				if (isVerseRange && !verseStr.contains("&#x200f;-")) {
					verseStr = verseStr.replace("-", "&#x200f;-");
				}
			}

			// Only the app links verse numbers.
			boolean isLinked = (mExportType == ExportType.APP);
			if (isLinked) {
				html.append("<a href=\"V-").append(verseNumber).append("\" class=\"verse-link\">");
			}
			html.append(verseNumberSpan(spanStyle, verseStr));
			if (isLinked) {
				html.append("</a>");
			}
			html.append(getNarrowSpace());
		}
	}

	private String verseNumberSpan(String style, String content) {
		// EPUB hides verse numbers from screen readers.
		StringBuilder sb = getStringBuilder();
		sb.append("<span class=\"").append(style).append("\"");
		if (isEpub()) {
			sb.append(" aria-hidden=\"true\"");
		}
		sb.append(">").append(content).append("</span>");
		return sb.toString();
	}

	private String getNarrowSpace() {
		// Narrow spacing between a verse number and its text.
		return span("vsp", mNbsp);
	}

	private void updateMatchingBooksAndChapters(Book book, Chapter chapter) {
		// In verse-by-verse layout with several collections shown, finds the same book and chapter
		// in each collection after the first; slot i-1 holds collection i or null. The collection
		// being written is skipped, compared by identity.
		mMatchingBooksAndChapters = null;
		if (book != null && mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
			List<BookCollection> bcs = mLibrary.getCurrentBookCollections();
			if (bcs.size() > 1) {
				BookChapter[] matching = new BookChapter[bcs.size() - 1];
				int chapterNumber = chapter != null ? chapter.getChapterNumber() : 0;
				int index = 1;
				while (index < bcs.size()) {
					BookCollection bc = bcs.get(index);
					Book matchingBook = bc.getBook(book.getBookId());
					matching[index - 1] = null;
					if (matchingBook != null && bc != mCurrentBookCollection) {
						Chapter matchingChapter = matchingBook.getChapter(chapterNumber);
						if (matchingChapter != null) {
							BookChapter matchingItem = new BookChapter(bc, matchingBook, matchingChapter);
							matching[index - 1] = matchingItem;
						}
					}
					++index;
				}
				mMatchingBooksAndChapters = matching;
			}
		}
	}

	private void writeVerseByVerseContentForVerse(StringBuilder html, Links links, DisplayWriterInfo info) {
		// Collection numbers start at 1 to match the verse-by-verse-N styles from
		// addVerseByVerseStylesToCss.
		if (mMatchingBooksAndChapters != null && mMatchingBooksAndChapters.length > 0) {
			startDiv(html, "verse-by-verse-block");
			int index = 1;
			for (BookChapter matchingItem : mMatchingBooksAndChapters) {
				if (matchingItem != null && matchingItem.hasChapter()) {
					writeMatchingVerse(index, matchingItem, html, links, info);
				}
				++index;
			}
			endDiv(html);
		}
	}

    private void writeMatchingVerse(int bcIndex, BookChapter matchingItem, StringBuilder html, Links links,
            DisplayWriterInfo info) {
        // Maps the current verse through both versifications, then scans the other chapter from
        // the item's saved index. Elements are copied from the first verse marker that equals or
        // overlaps the mapped verse, and the scan stops at the next verse marker that does not,
        // saving that index for the next verse.
        boolean inVerse = false;
        String styleName = "verse-by-verse-verse verse-by-verse-" + bcIndex;
        VerseRange verseRange1 = null;
        String verseNum1 = info.getCurrentVerseNumber();
        Reference matchingRef = getMatchingReference(info.getBook(), info.getChapter(), matchingItem, verseNum1);

        // Skip when verses 1 and 2 both map to verse 0 in the matching book.
        if (matchingRef != null && verseNum1 != null && verseNum1.equals("1") && matchingRef.getFromVerse() == 0) {
            Reference matchingRef2 = getMatchingReference(info.getBook(), info.getChapter(), matchingItem, "2");
            if (matchingRef2 != null && matchingRef2.getFromVerse() == 0) {
                return;
            }
        }

        Chapter matchingChapter = matchingItem.getChapter();
        // When the mapping lands in another chapter, that chapter is loaded through the callback
        // and scanned instead.
        if (matchingRef != null && matchingRef.getChapterNumber() != matchingChapter.getChapterNumber()) {
            matchingChapter = matchingItem.getBook().getChapter(matchingRef.getChapterNumber());
            loadChapter(matchingItem.getBookCollection(), matchingItem.getBook(), matchingChapter);
        }

        // Without a mapping the verse number is used as it is.
        String verseNumber1 = (matchingRef != null) ? matchingRef.getVerseRange() : verseNum1;
        if (VerseRange.isVerseRange(verseNumber1)) {
            verseRange1 = new VerseRange(verseNumber1);
        }

        startDiv(html, styleName);
        boolean isBeforeVerse1 = (matchingItem.getIndex() <= 0);
        for (int index = matchingItem.getIndex(); index < matchingChapter.getElements().size(); index++) {
            Element el = matchingChapter.getElements().get(index);
            String marker = el.getMarker();
            Marker markerDef = getMarkers().getFromName(marker);
            EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
            // Once inside the verse, elements without an index (non-verse markers) are copied.
            boolean includeElement = inVerse && !el.hasIndex();

            if (!includeElement && markerTypes.contains(SfmMarkerType.VERSE_NUMBER)) {
                isBeforeVerse1 = false;
                String verseNumber2 = el.getIndex();
                if (verseNumber2.equals(verseNumber1)) {
                    includeElement = true;
                } else if (verseNumber2.contains("-")) {
                    VerseRange verseRange2 = new VerseRange(verseNumber2);
                    if (verseRange1 == null) {
                        verseRange1 = new VerseRange(verseNumber1);
                        includeElement = verseRange1.isInsideOfRange(verseRange2);
                    } else {
                        includeElement = verseRange2.isOverlappingWithRange(verseRange1);
                    }
                } else if (verseRange1 != null) {
                    VerseRange verseRange2 = new VerseRange(verseNumber2);
                    includeElement = verseRange2.isInsideOfRange(verseRange1);
                }
            } else if (verseNumber1 != null && (verseNumber1.equals("0") || verseNumber1.equals("1")) && isBeforeVerse1
                    && (markerTypes.contains(SfmMarkerType.PARAGRAPH) || marker.equals("d"))) {
                // Include content that comes before the first verse.
                includeElement = true;
            }

            if (includeElement) {
                inVerse = true;
                if ((!markerTypes.contains(SfmMarkerType.SECTION_HEADING) || marker.equals("d"))
                        && !markerTypes.contains(SfmMarkerType.BLANK_LINE)) {
                    // A paragraph, poetry or list marker closes and reopens the column div, so its
                    // text starts on a new line.
                    if (markerTypes.contains(SfmMarkerType.PARAGRAPH) || markerTypes.contains(SfmMarkerType.POETRY)
                            || markerTypes.contains(SfmMarkerType.LIST)) {
                        html.append("</div><div class=\"").append(styleName).append("\">");
                    }
                    String content = el.getContent();
                    if (StringUtils.isNotBlank(content)) {
                        content = processContentForLinksAndFormatting(matchingItem.getBookCollection(),
                                matchingItem.getBook(), content, links, info);
                        html.append(content);
                    }
                }
            } else if (inVerse) {
                // Remember where to continue for the next verse.
                matchingItem.setIndex(index);
                break;
            }
        }
        endDiv(html);
    }

    private Reference getMatchingReference(Book book, Chapter chapter, BookChapter matchingItem, String verseNum) {
        // The result is null when neither book has a versification; with only the source's, it is
        // the reference in the original versification. The caller then uses the verse number as it
        // is.
        Reference result = null;
        Reference origRef = null;
        Reference thisRef = new Reference(book.getBookId(), chapter.getChapterNumber(), verseNum);
        if (book.hasVersification()) {
            origRef = book.getVersification().getReferenceInOriginalVersification(thisRef);
            result = origRef;
        }
        if (origRef == null) {
            origRef = thisRef;
        }
        if (matchingItem.getBook().hasVersification()) {
            result = matchingItem.getBook().getVersification().getReferenceInThisVersification(origRef);
        }
        return result;
    }

    private Markers getMarkers() {
        return mLibrary.getConfig().getMarkers();
    }

    public String processContentForLinksAndFormatting(BookCollection bc, Book book, String content, Links links,
            DisplayWriterInfo info) {
        String result = content;
        result = result.replace("<", "&lt;");
        if (result.contains("\\")) {
            if (result.contains("\\f ") || result.contains("\\ef ")) {
                result = processFootnotes(result, book, links);
            }
            if (result.contains("\\x ") || result.contains("\\ex ")) {
                result = processCrossRefs(result, book, links);
            }
            if (result.contains("\\xt") || result.contains("\\+xt")) {
                result = processReferences(result, links, bc, book);
            }
            if (result.contains("\\w") || result.contains("\\+w")) {
                result = processGlossary(bc, result, links);
            }
            if (result.contains("\\jmp") || result.contains("\\+jmp")) {
                result = processJmpLinks(bc, result, links);
            }
            if (result.contains("\\rb") || result.contains("\\+rb")) {
                result = processRubyGloss(result);
            }
            if (result.contains("\\rq") || result.contains("\\+rq")) {
                result = processInlineQuotations(bc, book, result, links);
            }
        }
        result = formatSpecialText(result, links, info);
        if (isGuitarChordBook(book) && result.contains("[") && result.contains("]")) {
            result = processGuitarChordsAsRuby(result);
        }
        return result;
    }

    private boolean isGuitarChordBook(Book book) {
        // ChordPro books and song books both get chord handling.
        return Book.isSongBook(book) || (book != null && book.getBookSourceType() == BookSourceType.CHORDPRO);
    }

    private boolean isGuitarChordLine(DisplayWriterInfo info) {
        String content = info.getContent();
        return isGuitarChordBook(info.getBook()) && content.contains("[") && content.contains("]");
    }

    /**
     * Replaces chords in square brackets by ruby elements placed above the following word.
     */
    private String processGuitarChordsAsRuby(String input) {
        // Example: "[G]Amazing [D]grace" gives G above "Amazing", a space, then D above "grace".
        // Whitespace between a chord and its word stays outside the ruby, and a word ends at
        // whitespace or the next chord, so "[C]wo[G]rd" puts C over "wo" and G over "rd". A chord
        // with nothing after it sits above a non-breaking space.
        Matcher matcher = CHORD_TOKEN_PATTERN.matcher(input);
        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (matcher.find(index)) {
            String chord = matcher.group(1);
            int chordEnd = matcher.end();
            int wordStart = chordEnd;
            sb.append(input, index, matcher.start());
            for (; wordStart < input.length() && Character.isWhitespace(input.charAt(wordStart)); wordStart++) {
                sb.append(input.charAt(wordStart));
            }
            int wordEnd = getChordBaseTextEnd(input, wordStart);
            if (wordEnd > wordStart) {
                sb.append(getGuitarChordRubyHtml(input.substring(wordStart, wordEnd), chord));
                index = wordEnd;
                continue;
            }
            // No word follows the chord.
            sb.append(getGuitarChordRubyHtml(mNbsp, chord));
            index = wordStart;
        }
        sb.append(input.substring(index));
        return sb.toString();
    }

    private int getChordBaseTextEnd(String input, int wordStart) {
        // The word ends at the first whitespace or where the next chord starts, whichever comes
        // first.
        int wordEnd = wordStart;
        int nextChordStart = getNextChordStart(input, wordStart);
        int limit = (nextChordStart >= 0) ? nextChordStart : input.length();
        for (; wordEnd < limit && !Character.isWhitespace(input.charAt(wordEnd)); wordEnd++) {}
        return wordEnd;
    }

    private int getNextChordStart(String input, int start) {
        // -1 when no chord follows.
        int result = -1;
        Matcher matcher = CHORD_TOKEN_PATTERN.matcher(input);
        if (matcher.find(start)) {
            result = matcher.start();
        }
        return result;
    }

    private String getGuitarChordRubyHtml(String baseText, String chord) {
        // Ruby base text carries the chord as its annotation; the chord style in the CSS places it
        // above with extra line height.
        return "<ruby class=\"chord\">" + baseText + "<rt>" + chord + "</rt></ruby>";
    }

    private void endParagraph(StringBuilder html, DisplayWriterInfo info) {
        // Closes the paragraph div only if one is open, so handlers can call this freely.
        if (info.isInParagraph()) {
            endDiv(html);
            info.setInParagraph(false);
        }
    }

    private void endVerse(StringBuilder html, Links links, DisplayWriterInfo info) {
        // A closing verse writes its annotation icons. In verse-by-verse layout it then writes the
        // other collections' text and closes the verse block, switching the style between 1 and 2.
        // AFTER placements follow, and if one was placed while a paragraph was open a plain "p"
        // div resumes the text.
        if (info.isInVerse()) {
            info.setInVerse(false);
            addAnnotationLinks(html, links, info);

            if (info.isVerseByVerseLayout()) {
                endParagraph(html, info);
                writeVerseByVerseContentForVerse(html, links, info);
                endDiv(html);
                info.setAlternatingStyle((info.getAlternatingStyle() % 2) + 1);
            } else if (info.isOneVersePerLine()) {
                endParagraph(html, info);
            }

            boolean isInParagraph = info.isInParagraph();
            boolean contentPlaced = insertContent(PlacementPosition.AFTER, html, links, info);
            if (contentPlaced && isInParagraph) {
                // Resume the paragraph if content was placed after the end of a verse.
                startDiv(html, "p");
                info.setInParagraph(true);
            }
        }
    }

    private void startTextSection(StringBuilder html, String sectionId, Annotation highlighting, DisplayWriterInfo info) {
        // App: every section is a div with the id and class txs, plus seltxt inside verses so taps
        // select it, and hlp<colour> for a highlight. EPUB: a plain txs div. HTML: a div only when
        // the id has a timing (id "T" plus the label) or sections are selectable; otherwise no div
        // is written and the flag is cleared, so endTextSection writes nothing.
        String className = "txs";
        switch (mExportType) {
            case APP:
                if (info.isInVerse()) {
                    className += " seltxt";
                }
                if (highlighting != null) {
                    className += " hlp" + highlighting.getColorAsInt();
                }
                html.append("<div id=\"").append(sectionId).append("\" class=\"").append(className).append("\">");
                info.setInTextSection(true);
                break;
            case EPUB:
                html.append("<div id=\"").append(sectionId).append("\" class=\"").append(className).append("\">");
                info.setInTextSection(true);
                break;
            case HTML:
                Timing timing = info.hasTimings() ? info.getTimings().getTimingFromLabel(sectionId) : null;
                boolean isSelectable = mSelectableTextSections && info.isInVerse();
                String selectableClass = (isSelectable ? " seltxt" : "");
                String selectableAttribute = (isSelectable ? " data-section=\"" + sectionId.replace("\"", "&quot;") + "\"" : "");
                if (timing != null) {
                    // Exported ids cannot keep "=", so the label has its "=" replaced as in the
                    // audio script.
                    String id = "T" + prepareTimingLabelForHtmlExport(sectionId);
                    html.append("<div id=\"").append(id).append("\" class=\"").append(className).append(selectableClass).append("\"").append(selectableAttribute).append(">");
                    info.setInTextSection(true);
                } else if (isSelectable) {
                    html.append("<div class=\"").append("seltxt").append("\"").append(selectableAttribute).append(">");
                    info.setInTextSection(true);
                } else {
                    info.setInTextSection(false);
                }
                break;
            default:
                break;
        }
    }

    private void startTextSection(StringBuilder html, String sectionId, DisplayWriterInfo info) {
        startTextSection(html, sectionId, null, info);
    }

    private void endTextSection(StringBuilder html, DisplayWriterInfo info) {
        // Closes the section div only when one was opened, which matters for HTML sections that
        // were not written.
        if (info.isInTextSection()) {
            endDiv(html);
            info.setInTextSection(false);
        }
    }

    private void addAnnotationLinks(StringBuilder html, Links links, DisplayWriterInfo info) {
        String currentVerseNumber = info.getCurrentVerseNumber();
        // Icons are written once per verse, however many paragraph or verse ends call this.
        if (!info.getAnnotationLinksWrittenForVerse().equals(currentVerseNumber)) {
            addAnnotationNotes(html, links);
            addAnnotationBookmarks(html, links, currentVerseNumber);
            info.setAnnotationLinksWrittenForVerse(currentVerseNumber);
        }
    }

    private void addAnnotationNotes(StringBuilder html, Links links) {
        // Each note icon links to N-<index>, the annotation's position in links.
        if (mAnnotationNotes != null) {
            for (Annotation note : mAnnotationNotes) {
                int index = links.addAnnotation(note);
                String img = "<img src=\"" + getNoteIconFilename() + "\" class=\"annotation-note\"/>";
                String link = "<a href=\"N-" + index + "\">" + img + "</a>";
                html.append(span("note", link));
            }
            mAnnotationNotes = null;
        }
    }

    private String getNoteIconFilename() {
        final String iconFilename = mLibrary.getConfig().isDarkColorTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png";
        return addBaseUrl(iconFilename);
    }

    private void addAnnotationBookmarks(StringBuilder html, Links links, String currentVerseNumber) {
        // The wrapper span "bookmarks<verse>" is written for every verse, even without bookmarks,
        // so the page's addBookmark script can add icons to it later.
        boolean hasVerseNumber = StringUtils.isNotBlank(currentVerseNumber);
        if (hasVerseNumber) {
            html.append("<span id=\"bookmarks").append(currentVerseNumber).append("\">");
        }
        if (mAnnotationBookmarks != null) {
            for (Annotation bookmark : mAnnotationBookmarks) {
                int index = links.addAnnotation(bookmark);
                String img = "<img src=\"" + getBookmarkIconFilename() + "\" class=\"annotation-bookmark\"/>";
                String link = "<a href=\"B-" + index + "\">" + img + "</a>";
                html.append("<span id=\"bookmark").append(index).append("\">").append(link).append("</span>");
            }
            mAnnotationBookmarks = null;
        }
        if (hasVerseNumber) {
            html.append("</span>");
        }

    }

    private String getBookmarkIconFilename() {
        return addBaseUrl("ic_bookmark_24_red.png");
    }

    private String prepareTimingLabelForHtmlExport(String tag) {
        // Replaces every "=" in a timing label with "-".
        return tag.replace("=", "-");
    }

    private String formatSpecialText(String text, Links links, DisplayWriterInfo info) {
        // Steps in order: markdown links, illustrations, remaining \x ... \x* spans, "~" and
        // no-break spaces to mNbsp, zero-width spaces to <wbr>, then non-breaking spaces inside
        // guillemets and before ? and ! so the mark stays on the line. " // " optional breaks
        // become spaces and \zbr becomes <br/>.
        String result = text;

        // Markdown links.
        if (result.contains("[")) {
            result = processMarkdownLinks(result, "text", links);
        }

        // Illustrations.
        if (result.contains("\\fig")) {
            result = processIllustrations(result, links, info);
        }

        // Formatting via \x*
        if (result.contains("\\")) {
            result = replaceAllSfmFormattingByHtmlSpans(result);
        }

        // Replace nbsp
        result = result.replace("~", mNbsp);
        result = result.replace("\u00A0", mNbsp);

        if (mReplaceZeroWidthSpaces && result.contains("\u200B")) {
            // Allow line breaking at zero-width spaces.
            result = result.replace("\u200B", "<wbr>");
        }

        result = result.replace("\u00ab ", "\u00ab" + mNbsp);
        result = result.replace(" \u00bb", mNbsp + "\u00bb");
        result = result.replace(" ?", mNbsp + "?");
        result = result.replace(" !", mNbsp + "!");

        // Optional line break
        if (result.contains("//")) {
            result = processOptionalLineBreaks(result);
        }
        if (result.contains("\\zbr")) {
            result = processLineBreaks(result);
        }
        return result;
    }

    /**
     * Process Markdown links.
     * Example: [link text](link URL)
     * @param input The input string to process.
     * @param stylePrefix The prefix for style names to use when replacing links.
     * @param links The Links instance to add links to.
     * @return The processed input string.
     */
    private String processMarkdownLinks(String input, String stylePrefix, Links links) {
        // Stores links for getLinkHtmlFromMarkdownLink, which the inherited two-argument version
        // reaches.
        mCurrentLinks = links;
        return processMarkdownLinks(input, stylePrefix);
    }

    /**
     * Replaces formatting indicated by backlashed-style marker by an HTML span.
     * @param in The input string.
     * @param style The style name whose text to replace.
     * @return The modified string.
     */
    public String replaceSfmFormattingByHtmlSpan(String in, String style) {
        // Example: style "bd" turns "\bd word\bd*" into <span class="bd">word</span>.
        String result = in;
        result = result.replace("\\" + style + " ", "<span class=\"" + style + "\">");
        result = result.replace("\\" + style + "*", "</span>");
        return result;
    }

    public String replaceAllSfmFormattingByHtmlSpans(String input) {
        // Overlapping markers are first rewritten by TextWriter, then the formatting matcher runs
        // again and again until a pass makes no replacement, so markers that only match after an
        // inner one is replaced are also handled. vp becomes a "v" span, va is put in parentheses,
        // sup becomes <sup>, and every other tag becomes a span of its own name.
        String result = TextWriter.resolveOverlappingMarkers(input);
        Matcher m = getFormattingMatcher();
        boolean changed;
        do {
            changed = false;
            m.reset(result);
            StringBuffer sb = new StringBuffer(result.length());
            while (m.find()) {
                changed = true;
                String tag = m.group(2);
                String replace;
                if (tag.equals("vp")) {
                    replace = span("v", m.group(3));
                } else if (tag.equals("fv")) {
                    replace = span("fv", m.group(3));
                } else if (tag.equals("va")) {
                    replace = span("va", "(" + m.group(3) + ")");
                } else if (tag.equals("sup")) {
                    replace = "<sup>" + m.group(3) + "</sup>";
                } else {
                    replace = span(tag, m.group(3));
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
            m.appendTail(sb);
            result = sb.toString();
        } while (changed);
        return result;
    }

    /**
     * Writes the CSS styles in a &lt;style> element.
     */
    private void writeStyles(BookCollection bc, Book book) {

        // Styles are written into the page buffer, between <style> tags.
        addLine("<style type=\"text/css\">");
        writeCssElements(mHtml, bc, book);
        addLine("</style>");
    }

    /**
     * Writes the CSS styles into the given StringBuilder.
     */
    private void writeCssElements(StringBuilder sbCss, BookCollection bc, Book book) {
        // Full stylesheet: base styles, fonts and the fixed rules, with colours resolved.
        writeCssElements(sbCss, bc, book, true, true);
    }

    /**
     * Write the Css for the app to display or for export.
     * @param sbCss - StringBuilder to receive the generated Css
     * @param bc - currently selected Book Collection.
     *             Causes collection styles to be applied; otherwise only the styles in Config are generated.
     * @param book - Currently selected Book.
     *             Causes book styles to be applied; otherwise only the styles in Config are generated.
     * @param useBaseStyle - If true, uses base style and applies Book and BookCollection styles, and writes fonts.
     *                       Otherwise only uses Book and BookCollection styles (if any) and the body style.
     * @param resolveColors - If true, colors are resolved into the CSS rules (multi-line rules for HTML export,
     *                        single-line rules otherwise). If false, CSS variables are used and the themes are written.
     */
    private void writeCssElements(StringBuilder sbCss, BookCollection bc, Book book, boolean useBaseStyle,
                                  boolean resolveColors)
    {
        // The body style modified below is the config's own object (unless a swapped copy was
        // made), so direction, font, size and EPUB changes stay on it; only the background colour
        // is put back at the end.
        String savedBackgroundColor = null;
        if (useBaseStyle) {
            // Write fonts for Export
            writeFontsToCss(mConfig.getFonts(), getFontDir(), sbCss);
        }

        StylesInfo bcStylesInfo = (bc != null) ? bc.getStylesInfo() : null;
        StylesInfo bookStylesInfo = (book != null && !book.getStylesInfo().isUseDefaults()) ? book.getStylesInfo() : null;
        // Book styles take precedence over collection styles when the book does not use the
        // defaults.
        StylesInfo stylesInfo = (bookStylesInfo != null) ? bookStylesInfo : bcStylesInfo;

        // Swap body styles if layout (and stylesInfo direction) differs from the direction in the styles
        Styles styles = mConfig.getStyles();
        {
            Style bodyStyle = styles.getStyle("body");
            if (bodyStyle != null && stylesInfo != null) {
                String dir =  bodyStyle.getPropertyValue("direction");
                TextDirection stylesDir = TextDirection.fromString(dir);
                // When the config body direction differs from the target text direction, a copy of
                // the styles is made with left and right styles swapped, leaving the config styles
                // as they are.
                if (stylesDir != stylesInfo.getTextDirection()) {
                    // Swap Left and Right styles
                    styles = new Styles(mConfig.getStyles()); // make a copy to avoid changing main styles
                    styles.swapLeftAndRightStyles();
                }
            }
        }

        // Override text direction from bc or book
        Style bodyStyle = styles.getStyle("body");
        if (bodyStyle != null) {
            if (stylesInfo != null) {
                bodyStyle.addOrModifyDeclaration("direction", stylesInfo.getTextDirection().getText());
                // set the selected font
                String fontChosen = bc.getSelectedTextFontFamily(book);
                if (StringUtils.isNotBlank(fontChosen))
                    bodyStyle.addOrModifyDeclaration("font-family", fontChosen);
            }

            if (mBackgroundColor != null) {
                savedBackgroundColor = bodyStyle.getPropertyValue("background-color");
                bodyStyle.addOrModifyDeclaration("background-color", mBackgroundColor);
            }
            if (isEpub()) {
                // Remove font-size
                bodyStyle.removeDeclaration("font-size");
            }
            else if (bc != null) {
                // Get text size and line-spacing
                int currentFontSize = getCurrentFontSizeForBook(bc, book);
                // Font size and line height are scaled for the collection and book; EPUB leaves
                // the font size out so readers control it.
                bodyStyle.addOrModifyDeclaration("font-size", currentFontSize + "px");
                int lineHeight = getCurrentLineHeightForBook(bc, book);
                // Line height is written only when it differs from the global default.
                if (lineHeight != getDefaultLineHeightForBook(bc, book)) {
                    bodyStyle.addOrModifyDeclaration("line-height", lineHeight + "%");
                }
            }
        }

        // resolveColors writes colour values into the rules (multi-line for HTML export,
        // single-line otherwise); without it CSS variables are used and the themes are written at
        // the end.
        ColorDefs colorDefs = (resolveColors) ? mConfig.getColorDefs() : null;
        String colorTheme = mConfig.getCurrentColorTheme();
        CssRuleStyle cssStyle = (resolveColors)
                ? ((mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE)
                : CssRuleStyle.CSS_VARS;

        Styles stylesToUse = new Styles();

        // Use the config styles as the base, merged with the bc styles and the book styles.
        // Style order in the base styles determines the order they will be written.

        Styles bcStyles = (bcStylesInfo != null) ? bcStylesInfo.getStyles() : null;
        Styles bookStyles = (bookStylesInfo != null) ? bookStylesInfo.getStyles() : null;
        // The base styles set the order of output. A style that the collection or book also
        // defines is written as a merge of all three, or of only theirs when the base is not used.
        for (Style style : styles)
        {
            String styleName = style.getName();
            if (style.isUserInterfaceStyle()) {
                // Skip UI styles
            }
            // don't add styles without a name
            else if (StringUtils.isNotBlank(styleName)) {
                Style bcStyle = (bcStyles != null) ? bcStyles.getStyle(styleName) : null;
                Style bookStyle = (bookStyles != null) ? bookStyles.getStyle(styleName) : null;
                // Without a collection or book version, a base style is kept only when the base is
                // in use, or when it is the body style.
                if (bookStyle == null && bcStyle == null) {
                    // without the base style, only the body style is added
                    if (useBaseStyle || styleName.equals("body")) {
                        stylesToUse.add(style);
                    }
                }
                else {
                    if (useBaseStyle) {
                        Style mergedStyle = Styles.mergeStyles(style, bcStyle, bookStyle);
                        stylesToUse.add(mergedStyle);
                    }
                    else {
                        Style mergedStyle = Styles.mergeStyles(bcStyle, bookStyle);
                        stylesToUse.add(mergedStyle);
                    }
                }
            }
        }

        // Only the app uses "div.selected"
        if (mExportType != ExportType.APP) {
            stylesToUse.removeStyle("div.selected");
        }

        // Words of Jesus style only if red letters are shown (always kept for PWA)
        if (!mShowRedLetters && !isPwa()) {
            stylesToUse.removeStyle("span.wj");
        }

        // Highlighting style is only needed for audio phrase highlighting
        if (!hasFeature("audio-highlight-phrase")) {
            stylesToUse.removeStyle("highlighting");
        }

        // Make video use the full width of the screen for some apps
        if (hasFeature("video-full-screen-width"))
        {
            // Get the margins from body
            String bookID = getBodyStyle(book);
            // Example: body margins of 16px give the video block margins of -16px, cancelling them
            // so videos span the full width.
            String bodyStyleName = "body." + bookID;
            Style style = stylesToUse.getStyle(bodyStyleName);
            if (style != null) {
                String marginLeft = style.getPropertyValue("margin-left");
                String marginRight = style.getPropertyValue("margin-right");

                // Transfer them to video-block so they cancel them out
                Style videoStyle = stylesToUse.getStyle("div.video-block");
                if (videoStyle != null) {
                    if (StringUtils.isNotBlank(marginLeft))
                        videoStyle.addOrModifyDeclaration("margin-left", "-" + marginLeft);
                    if (StringUtils.isNotBlank(marginRight))
                        videoStyle.addOrModifyDeclaration("margin-right", "-" + marginRight);
                }
            }
        }

        // Modify the body class style to give room for "chapter left/right" buttons at the bottom
        if (hasFeature("show-chapter-next-previous-buttons") && mConfig.getLayoutMode() == LayoutMode.SINGLE_PANE && Book.isBibleBook(book) && !Book.isQuizBook(book))
        {
            // The body style is copied before the change so the config's own style stays as it is.
            // Example: margin-bottom 20px becomes 80px.
            String bodyStyleName = "body." + getBodyStyle(book);
            Style style = stylesToUse.getStyle(bodyStyleName);
            if (style != null) {
                Style styleWithExtraMargin = new Style(style);
                int marginBottom = StringUtils.getFirstDigitsAsInt(styleWithExtraMargin.getPropertyValue("margin-bottom"));
                styleWithExtraMargin.addOrModifyDeclaration("margin-bottom", (marginBottom + 60) + "px");
                // Replace original style with the modified one when rendered below
                stylesToUse.removeStyle(bodyStyleName);
                stylesToUse.add(styleWithExtraMargin);
            }
        }

        //----------------------
        // Set language and font features for each style
        //----------------------
        for (Style style : styles)
        {
            String fontFamily = style.getPropertyValue("font-family");
            if (StringUtils.isNotBlank(fontFamily)) {
                Font font = mConfig.getFonts().getFirstFontVariantForFamily(fontFamily);
                if (font != null) {
                    if (font.hasLanguage())
                        style.addOrModifyDeclaration("font-language-override", font.getLanguage());
                    if (font.hasGraphiteFeatures())
                        style.addOrModifyDeclaration("font-feature-settings", font.getFeaturesInCssFormat());
                }
            }
        }

        //----------------------
        // Now generate the style sheet
        //----------------------
        for (Style style : stylesToUse) {
            String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());

            // EPUB output drops direction declarations from every rule.
            if (isEpub()) {
                cssRule = cssRule.replaceAll("direction:\\s*\\w*;", "");
            }

            // don't write empty styles
            if (StringUtils.isNotBlank(cssRule))
                addLine(sbCss, cssRule);
        }

        //----------------------
        // Generate other CSS
        //----------------------
        if (useBaseStyle) {
            // Fixed rules added only with the base stylesheet.
            addLine(sbCss, "img { max-width: 100%; }");
            // All .txs should display inline
            addLine(sbCss, ".txs { display: inline; }");

            switch (mExportType) {
                case APP:
                    addLine(sbCss, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
                    break;
                case EPUB:
                    addLine(sbCss, ".-epub-media-overlay-active { background-color: #FFFF99; }");
                    break;
                case HTML:
                    addStylesForHtmlExport(sbCss, bc);
                    break;
                default:
                    break;
            }

            // class for icons that launch external apps
            addLine(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");

            // Positioning for floating layout definitions
            addLine(".float-left { float: left; overflow:hidden; }");
            addLine(".float-right { float: right; overflow:hidden; }");

            // Positioning for plan icons
            addLine(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
            addLine(".icon-left { position: absolute; left:6px; }");
            addLine(".icon-right { position: absolute; right:6px; }");

            // Generate Styles for VIDEO
            addVideoStylesToCss(sbCss);

            // Don't underline footnote links
            addLine(sbCss, "span.footnote > a:link { text-decoration: none; }");

            // Chord styles
            addLine(sbCss, "ruby.chord { ruby-align: start; line-height: 2.2; }");
            addLine(sbCss, "div.chord-line.top-spacing { padding-top: 24px; }");

            addCollapsibleStylesToCss(sbCss);

            // Write Styles for each resource
            addResourceCollectionStylesToCss(sbCss, styles);

            // write out styles for VERSE BY VERSE - column styles for each other Bible
            addVerseByVerseStylesToCss(sbCss, bc, book, colorDefs, colorTheme, cssStyle);
        }

        //--
        //-- Now generate the style sheet variables
        //--
        if (!resolveColors && useBaseStyle) {
            // Colour variables need the theme definitions, which are written only when colours are
            // not resolved.
            writeThemesToCss(mConfig, sbCss);
        }

        // Restore saved css styles
        if (savedBackgroundColor != null && bodyStyle != null) {
            bodyStyle.addOrModifyDeclaration("background-color", savedBackgroundColor);
        }
    }

    private void addCollapsibleStylesToCss(StringBuilder sbCss)
    {
        // Collapsible Element Styles for Resource Collections
        addLine(sbCss, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
        addLine(sbCss, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
        addLine(sbCss, ".active:after { content: '\\2212'; }");
        addLine(sbCss, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
    }

    private void addResourceCollectionStylesToCss(StringBuilder sbCss, Styles styles)
    {
        // Each resource collection gets title, collapsible-button and content rules under the
        // prefix resource-<id>.
        ColorDefs colorDefs = mLibrary.getConfig().getColorDefs();
        String colorTheme = mLibrary.getConfig().getCurrentColorTheme();

        for (ResourceCollection resourceCollection : mLibrary.getResourceCollections()) {
            String id = resourceCollection.getId();
            Styles rcStyles = resourceCollection.getStyles();

            String fontFamily = "";
            Style titleStyle = rcStyles.getOrAddStyle(".title");
            if (titleStyle != null) {
                fontFamily = titleStyle.getPropertyValue("font-family");
            }

            // --- RESOURCE-id-TITLE ---
            {
                // The title font falls back to the body font; when neither exists no title or
                // button rule is written.
                if (StringUtils.isBlank(fontFamily)) {
                    Style bodyStyle = styles.getStyle("body");
                    if (bodyStyle != null) {
                        fontFamily = bodyStyle.getPropertyValue("font-family");
                    }
                }
                if (StringUtils.isNotBlank(fontFamily)) {
                    String titleDecl = "font-family: " + fontFamily;
                    addLine(sbCss, ".resource-" + id + "-title { " + titleDecl + " }");

                    // --- RESOURCE-id-COLLAPSIBLE-BUTTON ---
                    addLine(sbCss, ".resource-" + id + "-collapsible-button { " + titleDecl + " }");
                }
            }

            // --- RESOURCE-id-CONTENT ---
            // the entire content rule on a single line
            Style contentStyle = rcStyles.getOrAddStyle(".content");
            {
                // The content rule holds all of the collection's content declarations on one line.
                String contentDecl = contentStyle.getDeclarationsString(colorDefs, colorTheme, CssRuleStyle.SINGLE_LINE);
                addLine(sbCss, ".resource-" + id + "-content { " + contentDecl + " }");
            }
        }
    }

    private void addVideoStylesToCss(StringBuilder sbCss)
    {
        addLine(sbCss, "");
        // Videos keep their aspect ratio through padding: 56.25% of the width is 9/16, giving a
        // 16:9 box in which the player is placed absolutely.
        addLine(sbCss, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
        addLine(sbCss, ".video-16-9 { padding-bottom:56.25%; }");
        addLine(sbCss, ".video-youtube { padding-top:0px; }");
        addLine(sbCss, ".video-vimeo { padding-top:0px; }");
        addLine(sbCss, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
        addLine(sbCss, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
        addLine(sbCss, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
        addLine(sbCss, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
        addLine(sbCss, "");

        // Screens 500px wide or wider centre videos at no more than 480px.
        addLine(sbCss, "@media (min-width: 500px) {");
        addLine(sbCss, "    div.video-block {");
        addLine(sbCss, "        max-width: 480px;");
        addLine(sbCss, "        margin-left: auto;");
        addLine(sbCss, "        margin-right: auto;");
        addLine(sbCss, "    }");
        addLine(sbCss, "}");
    }

    private void addVerseByVerseStylesToCss(StringBuilder sbCss, BookCollection bc, Book book,
                                            ColorDefs colorDefs, String colorTheme, CssRuleStyle cssStyle)
    {
        // One rule per additional collection, verse-by-verse-1 onward. Each gets that collection's
        // font (or the first configured font), a font size relative to the current collection, and
        // its text direction. Example: sizes 100 and 80 give font-size 80%. The rules are added to
        // the config's styles.
        if (mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE && bc != null) {
            List<BookCollection> bcs = mLibrary.getCurrentBookCollections();
            for (int i=1; i<bcs.size(); i++) // skip the first collection
            {
                BookCollection bkc = bcs.get(i);
                String styleName = "div.verse-by-verse-" + i;
                Style style = mConfig.getStyles().getOrAddStyle(styleName);
                String bookId = (book != null) ? book.getBookId() : null;
                Book bookInBc = bkc.getBook(bookId);
                String fontFamily = bkc.getSelectedTextFontFamily(bookInBc);
                if (StringUtils.isBlank(fontFamily) && mConfig.hasFonts())
                    fontFamily = mConfig.getFonts().getFirst().getFamily(); // make sure we have at least one font
                if (StringUtils.isNotBlank(fontFamily))
                    style.addOrModifyDeclaration("font-family", fontFamily);
                int bcCurrentBcTextSize = bc.getStylesInfo().getDefaultTextSize();
                int bcTextSizeForThisBc = bkc.getStylesInfo().getDefaultTextSize();
                int relativePercent = (int)(bcTextSizeForThisBc * 100.0 / bcCurrentBcTextSize);
                style.addOrModifyDeclaration("font-size", relativePercent + "%");
                TextDirection dir = bkc.getStylesInfo().getTextDirection();
                style.addOrModifyDeclaration("direction", dir.getText());

                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(sbCss, cssRule);
            }
        }
    }

    private void addStylesForHtmlExport(StringBuilder html, BookCollection bc) {
        // Fixed styles for exported HTML pages: top and bottom bars, content column, buttons,
        // tooltips, selectable sections and the book and chapter selectors. PWA pages take their
        // bar colours and background from the ui styles and use tighter spacing.
        boolean isRtl = (bc != null) && bc.isTextDirectionRTL();
        String statusBarColor = "#FAFAFA";
        String audioBarColor = "#FAFAFA";
        String buttonMargin = "2px";
        String buttonPadding = "2px";
        String selectorOutsideMargin = "12px";
        if (isPwa()) {
            statusBarColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.bar.action", "background-color");
            audioBarColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.bar.audio", "background-color");
            String backgroundColor = mLibrary.getConfig().
                    getStylePropertyColorValue("ui.background", "background-color");
            buttonMargin = "0px";
            buttonPadding = "0px";
            selectorOutsideMargin = "4px";
            addLine(html, "");
            addLine(html, "@media(max-width: 368px) {");
            addLine(html, "    .navigation-top span {");
            addLine(html, "        font-size: 14px;");
            addLine(html, "    }");
            addLine(html, "}");
            addLine(html, "body {");
            addLine(html, "    background-color: " + backgroundColor + ";");
            addLine(html, "}");
        }
        addLine(html, "");
        addLine(html, "body {");
        addLine(html, "    margin-left: 0;");
        addLine(html, "    margin-right: 0;");
        addLine(html, "}");
        addLine(html, "#toolbar-top {");
        addLine(html, String.format("    background: %s;", statusBarColor));
        addLine(html, "    border-bottom: 1px solid #DDD;");
        addLine(html, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    box-shadow: 0 5px 5px -5px #CCC;");
        addLine(html, "    top: 0px;");
        addLine(html, "    width: 100%;");
        addLine(html, "    position: fixed;");
        addLine(html, "    z-index: 2000;");
        addLine(html, "    text-align: center;");
        addLine(html, "}");
        addLine(html, "#content {");
        addLine(html, "    max-width: 800px;");
        addLine(html, "    height: auto;");
        addLine(html, "    padding-left: 5%;");
        addLine(html, "    padding-right: 5%;");
        // The content column starts below the fixed top toolbar when it is shown.
        if (isTopHtmlToolbarDisplayed()) {
            addLine(html, "    margin: 80px auto 150px;");
        } else {
            addLine(html, "    margin: 20px auto 150px;");
        }
        addLine(html, "}");
        addLine(html, "#toolbar-bottom {");
        addLine(html, "    background: " + audioBarColor + ";");
        addLine(html, "    border-top: 1px solid #DDD;");
        addLine(html, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    box-shadow: 0 -5px 5px -5px #CCC;");
        addLine(html, "    bottom: 0px;");
        addLine(html, "    width: 100%;");
        addLine(html, "    position: fixed;");
        addLine(html, "    text-align: center;");
        addLine(html, "}");
        addLine(html, ".audio-player {");
        addLine(html, "    padding-top: 20px;");
        addLine(html, "    padding-bottom: 12px;");
        addLine(html, "}");
        addLine(html, ".navigation-top {");
        addLine(html, "    text-align: center;");
        addLine(html, "    padding-top: 16px;");
        addLine(html, "    padding-bottom: 10px;");
        addLine(html, "}");
        addLine(html, ".button {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: " + buttonPadding + ";");
        addLine(html, "    margin-left: " + buttonMargin + ";");
        addLine(html, "    margin-right: " + buttonMargin + ";");
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-family: Arial, Helvetica, sans-serif;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".button:hover {");
        addLine(html, "    background: #DDDDDD;");
        addLine(html, "}");
        addLine(html, ".button a:link, .button a:visited {");
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "\t   font-weight: bold;");
        addLine(html, "}");
        addLine(html, ".selectable {");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".txs.selected:hover {");
        addLine(html, "    background-color: #FFFF20;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".txs.selected {");
        addLine(html, "    background-color: #FFFF99;");
        addLine(html, "}");
        addLine(html, ".txs:hover {");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".tooltipster-theme {");
        addLine(html, "    border-radius: 5px;");
        addLine(html, "    background: #fff;");
        addLine(html, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
        addLine(html, "    color: #2c2c2c;");
        addLine(html, "}");
        addLine(html, ".tooltipster-theme .tooltipster-content {");
        addLine(html, "    font-family: font1, 'Arial', sans-serif;");
        addLine(html, "    font-size: 15px;");
        addLine(html, "    line-height: 16px;");
        addLine(html, "    padding: 8px 10px;");
        addLine(html, "}");
        addLine(html, "#book-selector {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: 2px;");
        // Right-to-left pages put the wider outer margin on the other side of each selector.
        if (isRtl) {
            addLine(html, "    margin-left: 2px;");
            addLine(html, "    margin-right: " + selectorOutsideMargin + ";");
        } else {
            addLine(html, "    margin-left: " + selectorOutsideMargin + ";");
            addLine(html, "    margin-right: 2px;");
        }
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;\t");
        addLine(html, "}");
        addLine(html, "#book-selector a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "}");
        addLine(html, "#book-selector:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, "#chapter-selector {");
        addLine(html, "    -webkit-border-radius: 4px;");
        addLine(html, "    -moz-border-radius: 4px;");
        addLine(html, "    border-radius: 4px;");
        addLine(html, "    border: solid 1px #CCCCCC;");
        addLine(html, "    background: #F0F0F0;");
        addLine(html, "    padding: 2px;");
        if (isRtl) {
            addLine(html, "    margin-left: " + selectorOutsideMargin + ";");
            addLine(html, "    margin-right: 2px;");
        } else {
            addLine(html, "    margin-left: 2px;");
            addLine(html, "    margin-right: " + selectorOutsideMargin + ";");
        }
        addLine(html, "    text-decoration: none;");
        addLine(html, "    color: #808080;");
        addLine(html, "    font-weight: bold;");
        addLine(html, "    cursor: pointer;\t");
        addLine(html, "}");
        addLine(html, "#chapter-selector a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "}");
        addLine(html, "#chapter-selector:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addCssForHtmlBookAndChapterMenus(html);
    }

    public void addCssForHtmlBookAndChapterMenus(StringBuilder html) {
        // Both menus start hidden and are shown by the page's menu script; items fill their cells
        // so the whole cell can be clicked.
        addLine(html, "#book-menu {");
        addLine(html, "    position: absolute;");
        addLine(html, "    visibility: hidden;");
        addLine(html, "    overflow: auto;");
        addLine(html, "    border: 1px solid #D0D0D0;");
        addLine(html, "    background-color: #F9F9F9;");
        addLine(html, "    padding: 5px;");
        addLine(html, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    z-index: 999;");
        addLine(html, "}");
        addLine(html, "#chapter-menu {");
        addLine(html, "    position: absolute;");
        addLine(html, "    visibility: hidden;");
        addLine(html, "    overflow: auto;");
        addLine(html, "    border: 1px solid #D0D0D0;");
        addLine(html, "    background-color: #F9F9F9;");
        addLine(html, "    padding: 5px;");
        addLine(html, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        addLine(html, "    z-index: 999;");
        addLine(html, "}");
        addLine(html, ".book-menu-item {");
        addLine(html, "    color: black;");
        addLine(html, "    padding-left: 6px;");
        addLine(html, "    padding-right: 6px;");
        addLine(html, "    padding-top: 4px;");
        addLine(html, "    padding-bottom: 4px;");
        addLine(html, "}");
        addLine(html, ".book-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".book-menu-item:hover {");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".chapter-table {");
        addLine(html, "    table-layout: fixed;");
        addLine(html, "    width: 100%;");
        addLine(html, "    border: none;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-cell {");
        addLine(html, "    padding-left: 2px;");
        addLine(html, "    padding-right: 2px;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-item {");
        addLine(html, "    text-align: center;");
        addLine(html, "    color: black;");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "    border: 1px solid #E0E0E0;");
        addLine(html, "    padding: 6px 0px 6px 0px;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".chapter-menu-item:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item {");
        addLine(html, "    color: black;");
        addLine(html, "    background-color: #EEEEEE;");
        addLine(html, "    text-align: center;");
        addLine(html, "    border: 1px solid #E0E0E0;");
        addLine(html, "    padding: 4px 6px 4px 6px;");
        addLine(html, "    margin: 2px 2px 2px 4px;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item a {");
        addLine(html, "    text-decoration:none;");
        addLine(html, "    color: inherit;");
        addLine(html, "    width: 100%;");
        addLine(html, "    display: block;");
        addLine(html, "}");
        addLine(html, ".intro-menu-item:hover {");
        addLine(html, "    background-color: #DDDDDD;");
        addLine(html, "    cursor: pointer;");
        addLine(html, "}");
    }

    private void writeJavaScript(StringBuilder sb, BookCollection bc, Book book,
            Chapter chapter) {

        addLine(sb, "");
        boolean videoLinksHasHls = false;
        if (chapter != null && chapter.getLinks() != null && chapter.getLinks().getVideos() != null) {
            videoLinksHasHls = chapter.getLinks().getVideos().hasHlsVideo();
        }
        if ((mVideosToPlace != null && mVideosToPlace.hasHlsVideo()) || videoLinksHasHls) {
            addLine(sb, "<script type=\"text/javascript\" " +
                    "src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }
        startJavaScript(sb);
        addLine(sb, "");

        switch (mExportType) {
            case APP:
                writeJavaScriptForApp(sb);
                break;
            case HTML:
                if (book != null && chapter != null) {
                    writeJavaScriptForAudioHighlighting(sb, book, chapter);
                    addLine(sb, "$(document).ready(function() {");
                    writeJavaScriptForAudioStart(sb, book);
                    if (chapter != null) {
                        writeJavaScriptForFootnotes(sb, bc, chapter.getLinks());
                    }
                    addLine(sb, "});");
                    int bookIndex = getBookIndex(bc, book.getBookId());
                    String prefix = bc.getAbbrev().getFirstText();
                    writeJavaScriptForChapters(sb, bc, book, bookIndex, prefix);
                }
                break;
        }

        addLine(sb, "");
        endJavaScript(sb);
    }

    private int getBookIndex(BookCollection bc, String bookId) {
        // One-based book index; 0 when the book is not in the canon
        int bookIndex;
        // Example: position 42 in the canon gives 43; a book outside the canon gives 0. Without a
        // canon, the collection's own order is used.
        if (bc.hasCanon()) {
            int bookIndexInCanon = bc.getCanon().getBookIndex(bookId);
            bookIndex = (bookIndexInCanon >= 0 ? bookIndexInCanon + 1 : 0);
        } else {
            bookIndex = bc.getBookIndex(bookId) + 1;
        }
        return bookIndex;
    }

    protected void writeJavaScriptForApp(StringBuilder sb) {
        // The video functions are written only when the library has videos.
        writeJavaScriptFadeFunction(sb);
        if (!mLibrary.getVideos().isEmpty()) {
            addLine(sb, "");
            writeJavaScriptVideoFunctions(sb);
        }
    }

    private void writeJavaScriptCollapsible(StringBuilder sb) {
        // Each button toggles "active" and sets its next sibling's max-height to either the
        // content height or nothing, opening or closing the element.
        if (mPageHasCollapsibleBlocks) {
            addLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
            addLine(sb, "var i;");
            addLine(sb, "");
            addLine(sb, "for (i = 0; i < coll.length; i++) {");
            addLine(sb, "    coll[i].addEventListener(\"click\", function() {");
            addLine(sb, "        this.classList.toggle(\"active\");");
            addLine(sb, "        var content = this.nextElementSibling;");
            addLine(sb, "        if (content.style.maxHeight) {");
            addLine(sb, "            content.style.maxHeight = null;");
            addLine(sb, "        } else {");
            addLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
            addLine(sb, "        }");
            addLine(sb, "    });");
            addLine(sb, "}");
        }
    }

    private void writeJavaScriptForPlanButtons(StringBuilder sb) {
        // A click walks up from the target to the nearest ancestor with an id, such as PLAN-next,
        // and goes to that id as a URL.
        if (mLibrary.hasPlan()) {
            addLine(sb, "var els = document.getElementsByClassName(\"plan-progress-button\");");
            addLine(sb, "var i;");
            addLine(sb, "");
            addLine(sb, "for (i = 0; i < els.length; i++) {");
            addLine(sb, "    els[i].addEventListener(\"click\", function(e) {");
            addLine(sb, "        var target = e.target;");
            addLine(sb, "        while (target.id == '') { target = target.parentNode; }");
            addLine(sb, "        window.location.href = target.id;");
            addLine(sb, "    });");
            addLine(sb, "}");
            addLine(sb, "");
            addLine(sb, "function hidePlanProgressBlock() {");
            addLine(sb, "    var el = document.getElementById(\"plan-progress\");");
            addLine(sb, "    el.style.display = \"none\";");
            addLine(sb, "}");
        }
    }

    private void writeJavaScriptFadeFunction(StringBuilder sb) {
        // Changes the background every 50 ms from startcolor toward endcolor over time_elapsed ms,
        // then sets finalcolor. Example: 500 ms gives 10 steps. The startcolor array is changed as
        // it goes.
        addLine(sb, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        addLine(sb, "");
        addLine(sb,
                "    var steps = time_elapsed / 50;");
        addLine(sb, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        addLine(sb, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        addLine(sb, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        addLine(sb, "");
        addLine(sb, "    var currentcolor = startcolor;");
        addLine(sb, "    var displaycolor = [0,0,0];");
        addLine(sb, "    var stepcount = 0;");
        addLine(sb, "");
        addLine(sb, "    var timer = setInterval(function(){");
        addLine(sb, "\t    currentcolor[0] -= red_change;");
        addLine(sb, "\t    currentcolor[1] -= green_change;");
        addLine(sb, "\t    currentcolor[2] -= blue_change;");
        addLine(sb, "");
        addLine(sb, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        addLine(sb, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        addLine(sb, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        addLine(sb, "");
        addLine(sb, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        addLine(sb, "\t    stepcount += 1;");
        addLine(sb, "\t    if (stepcount >= steps) {");
        addLine(sb, "\t        element.style.backgroundColor = finalcolor;");
        addLine(sb, "\t        clearInterval(timer);");
        addLine(sb, "\t    }");
        addLine(sb, "\t}, 50);");
        addLine(sb, "}");
    }

    private void writeJavaScriptVideoFunctions(StringBuilder sb) {
        // m3u8 URLs play in a <video> through hls.js, or natively where the browser plays that
        // type; other URLs open in an iframe. Local files play as mp4, and resetVideo empties the
        // container.
        addLine(sb, "function playOnlineVideo(id, url) {");
        addLine(sb, "    var el = document.getElementById(id);");
        addLine(sb, "    var htmlVideo = \"\";");
        addLine(sb, "    if (url.includes(\".m3u8\")) {");
        addLine(sb, "        var videoId = \"video-\" + Date.now();");
        addLine(sb, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
        addLine(sb, "        el.innerHTML = htmlVideo;");
        addLine(sb, "        var video = document.getElementById(videoId);");
        addLine(sb, "        if (Hls.isSupported()) {");
        addLine(sb, "            var hls = new Hls();");
        addLine(sb, "            hls.loadSource(url);");
        addLine(sb, "            hls.attachMedia(video);");
        addLine(sb, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
        addLine(sb, "        }");
        addLine(sb, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
        addLine(sb, "            video.src = url;");
        addLine(sb, "            video.addEventListener(\"canplay\", function() { video.play(); });");
        addLine(sb, "        }");
        addLine(sb, "    } else {");
        addLine(sb, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
        addLine(sb, "            \"frameborder=\\\"0\\\" \" +");
        addLine(sb, "            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
        addLine(sb, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
        addLine(sb, "        el.innerHTML = htmlVideo;");
        addLine(sb, "    }");
        addLine(sb, "}");
        addLine(sb, "");
        addLine(sb, "function playVideoFile(id, filename) {");
        addLine(sb, "    var el = document.getElementById(id);");
        addLine(sb, "    var htmlVideo = \"<video controls autoplay>\";");
        addLine(sb,
                "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
        addLine(sb, "    htmlVideo = htmlVideo + \"</video>\";");
        addLine(sb, "    el.innerHTML = htmlVideo;");
        addLine(sb, "}");
        addLine(sb, "");
        addLine(sb, "function resetVideo(id, url) {");
        addLine(sb, "    var el = document.getElementById(id);");
        addLine(sb, "    el.innerHTML = \"\";");
        addLine(sb, "}");
    }

	public static class BookNameLengthCompare implements Comparator<String>
	{
		@Override
		public int compare(String name1, String name2)
		{
			if (name1.length() > name2.length())
				return -1;
			if (name1.length() < name2.length())
				return 1;

			return 0;
		}
	}

	private void addGlossaryEntry(BookCollection bc, String input, List<Element> elements, int startElementIndex)
	{
		if (mGlossaryEntryPattern == null)
		{
			mGlossaryEntryPattern = createPattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
		}
		Matcher m = mGlossaryEntryPattern.matcher(input);
		if (m.find())
		{
			String keyword = m.group(1);
			GlossaryEntry entry = bc.getGlossary().addEntry(keyword.trim());
			Element element = new Element("m", "", elements.get(startElementIndex).getContent());
			entry.getElements().add(element);
			for (int i = startElementIndex + 1; i < elements.size(); i++)
			{
				String content = elements.get(i).getContent();
				if (content.contains("\\k"))
					break;
				element = new Element(elements.get(i));
				entry.getElements().add(element);
			}
			// Remove a trailing section heading from the entry
			Element el = entry.getElements().getLastElement();
			if (el != null)
			{
				Marker markerDef = getMarkers().getFromName(el.getMarker());
				EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
				if (types.contains(SfmMarkerType.SECTION_HEADING))
					entry.getElements().remove(el);
			}
		}
	}

	public void parseGlossary(BookCollection bc, Book glossaryBook)
	{
		if (glossaryBook != null && bc.getGlossary().isEmpty())
		{
			if (glossaryBook.hasIntroduction())
				getHtmlForIntroduction(bc, glossaryBook);
			for (Chapter chapter : glossaryBook.getChapters())
			{
				getBodyHtmlForChapter(bc, glossaryBook, chapter);
			}
		}
	}

	private String processLineBreaks(String input)
	{
		// Example: "line one\zbrline two" becomes "line one<br/>line two".
		return input.replaceAll("\\\\zbr", "<br/>");
	}

	private String processOptionalLineBreaks(String input)
	{
		String result;
		result = input.replace(" // ", " ");
		result = result.replace(" //", " ");

		return result;
	}

	private String processFootnotes(String input, Book book, Links links)
	{
		String result;
		if (!mShowFootnotes)
		{
			result = removeFootnotes(input);
		}
		else
		{
			String keyword, footnoteCaller, text, replace, category;
			String before, marker, callerStyle;

			boolean isKeywordLink;
			boolean isExtended;
			boolean isKeyword;
			int footnoteIndex;

			Pattern p;
			Matcher m2;

			int startIndex;

			Features features;

			Matcher m = getFootnotesPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			while (m.find())
			{
				before = StringUtils.nullToEmpty(m.group(1));
				isKeyword = StringUtils.isNotBlank(before);
				keyword = StringUtils.nullToEmpty(m.group(2));
				marker = m.group(3);
				isExtended = marker.contains("ef");
				callerStyle = (m.group(5) != null ? m.group(5).trim() : "");

				// A "-" caller normally hides the note; with footnote-caller-no-caller-to-auto it
				// becomes "+", a generated letter.
				if (callerStyle.equals("-") && (mCurrentBookCollection != null) && (mCurrentBookCollection.getFeatures().hasFeature("footnote-caller-no-caller-to-auto")))
					callerStyle = "+";

				// A "-" caller with the default caller type and no keyword removes the note
				// completely, and it is not added to links.
				if (callerStyle.equals("-") && (mFootnoteCallerType == CallerType.DEFAULT) && !isKeyword)
				{
					replace = "";
				}
				else
				{
					text = m.group(6);

					footnoteCaller = getFootnoteCaller(callerStyle);

					category = "";
					// A \cat ... \cat* category is taken out of the text and stored on extended
					// footnotes.
					p = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
					m2 = p.matcher(text);
					if (m2.find())
					{
						category = m2.group(1);
						text = text.replace(m2.group(0), "");
					}

					String linkPrefix;
					String epubPrefix;
					if (isExtended)
					{
						// Keyword extended notes keep their text from \fk onward, dropping what
						// comes before it.
						if (isKeyword)
						{
							startIndex = text.indexOf("\\fk");
							text = text.substring(startIndex);
						}

						footnoteIndex = links.addExtendedFootnote(footnoteCaller, text, book);
						Footnote footnote = links.getExtendedFootnote(footnoteIndex);
						footnote.setCategory(category);
						linkPrefix = "E-";
						epubPrefix = "#e";
					}
					else
					{
						footnoteIndex = links.addFootnote(footnoteCaller, text, book);
						linkPrefix = "F-";
						epubPrefix = "#f";
					}

					// App links use F-/E- plus the index. EPUB uses noterefs to #f/#e asides. HTML
					// uses selectable spans whose ids the footnote script looks up.
					switch (mExportType)
					{
					case APP:
						features = (mCurrentBookCollection != null ? mCurrentBookCollection.getFeatures() : null);
						isKeywordLink = ((features != null) && features.getBooleanValue("study-bible-footnote-keyword-links"));
						if (isKeyword && isKeywordLink)
						{
							String link = "<a href=\"" + linkPrefix + footnoteIndex + "\">" + keyword + "</a>";
							replace = span("k footnote", link);
						}
						else
						{
							String link = "<a href=\"" + linkPrefix + footnoteIndex + "\"><sup>" + footnoteCaller + "</sup></a>";
							replace = span("footnote", link);
						}
						break;
					case EPUB:
						if (isKeyword)
						{
							String link = "<a epub:type=\"noteref\" href=\"" + epubPrefix + footnoteIndex + "\">" + keyword
									+ "</a>";
							replace = span("k footnote", link);
						}
						else
						{
							String link = "<sup><a epub:type=\"noteref\" href=\"" + epubPrefix + footnoteIndex + "\">"
									+ footnoteCaller + "</a></sup>";
							replace = span("footnote", link);
						}
						break;
					case HTML:
						if (isKeyword)
						{
							replace = "<span class=\"k footnote selectable\" id=\"" + linkPrefix + footnoteIndex + "\">"
									+ keyword + "</span>";
						}
						else
							replace = "<span class=\"footnote selectable\" id=\"" + linkPrefix + footnoteIndex + "\"><sup>"
									+ footnoteCaller + "</sup></span>";
						break;
					default:
						replace = "";
						break;
					}
				}

				m.appendReplacement(sb, Matcher.quoteReplacement(replace));
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	private String getFootnoteCaller(String callerStyle)
	{
		// Footnotes and cross references each use their own caller settings but share one counter.
		return getCaller(callerStyle, mFootnoteCallerType, mFootnoteCallerSymbol, mFootnoteCallerSequence);
	}

	private String getCrossRefCaller(String callerStyle)
	{
		return getCaller(callerStyle, mCrossRefCallerType, mCrossRefCallerSymbol, mCrossRefCallerSequence);
	}

	private String getCaller(String callerStyle, CallerType callerType, String callerSymbol, List<String> callerSequence)
	{
		String caller;

		CallerType type = (callerType != null ? callerType : CallerType.DEFAULT);
		switch (type)
		{
		case ABC:
			caller = Character.toString((char) ('a' + (mCallerIndex % 26)));
			mCallerIndex++;
			break;
		case CUSTOM_SYMBOL:
			caller = callerSymbol;
			break;
		case CUSTOM_SEQUENCE:
			caller = getCustomSequenceCaller(callerSequence);
			break;
		default:
			caller = callerStyle;
			if (callerStyle.equals("+"))
			{
				caller = Character.toString((char) ('a' + (mCallerIndex % 26)));
				mCallerIndex++;
			}
			break;
		}

		return caller;
	}

	private String getCustomSequenceCaller(List<String> callerSequence)
	{
		String caller = "";

		if ((callerSequence != null) && !callerSequence.isEmpty())
		{
			caller = callerSequence.get(mCallerIndex % callerSequence.size());
			mCallerIndex++;
		}

		return caller;
	}

	private List<String> getCustomCallerSequence(String callerSymbol)
	{
		List<String> callerSequence = new ArrayList<String>();

		for (String caller : StringUtils.split(callerSymbol, ',', true))
		{
			if (StringUtils.isNotBlank(caller))
				callerSequence.add(caller);
		}

		return callerSequence;
	}

	private void resetCallerIndex()
	{
		mCallerIndex = 0;
	}

	private Pattern getFootnoteFormatPattern()
	{
		if (mFootnoteFormatPattern == null)
		{
			mFootnoteFormatPattern = createPattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
		}
		return mFootnoteFormatPattern;
	}

	private Pattern getCrossRefFormatPattern()
	{
		if (mCrossRefFormatPattern == null)
		{
			mCrossRefFormatPattern = createPattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}
		return mCrossRefFormatPattern;
	}

	private Pattern getScriptureReferencePattern(BookCollection bc)
	{
		// A book name is an optional "1 ", "2 " or "3 ", a letter, then letters, marks, spaces and
		// the collection's non-word book-name characters. The dash is escaped because it would
		// form a range inside the character class.
		if ((mReferencePattern == null) || (mReferencePatternBc != bc))
		{
			// match on a mixture of character types as long as the string starts with a letter
			// after an optional book number
			String nonWordCharsInBookName = mLibrary.getNonWordCharactersInBookNames(bc);
			nonWordCharsInBookName = nonWordCharsInBookName.replace("-", "\\-");	// escape dash for use in the character class
			String bookName = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s" + nonWordCharsInBookName + "]*";

			mReferencePattern = getScriptureReferencePatternForBook(bookName, bc);
			mReferencePatternBc = bc;
		}

		return mReferencePattern;
	}

	private Pattern getScriptureReferencePatternForBook(String bookName, BookCollection bc)
	{
		String extraMaterial = (StringUtils.isNotBlank(mRefExtraMaterial) ? "(" + mRefExtraMaterial + ")?" : "()");
		String sepChapterVs = (mSepChapterVerse.equals(".") ? "\\." : mSepChapterVerse);
		String sepVerseList = (mSepVerseList.equals(".") ? "\\." : mSepVerseList);
		String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
		String chapterNumberGroup = "(\\d{1,3})";
		String verseNumber = "\\d{1,3}";
		String verseNumberGroup = "(\\d{1,3})";

		// Model 1: chapter and verse to chapter and verse, e.g. 2:1-4:3
		String chapterRangeSep = mChapterRangeSep;
		// A hyphen chapter-range separator also accepts the non-breaking hyphen.
		if (chapterRangeSep.equals("-"))
			chapterRangeSep = chapterRangeSep + "|\\u2011";	// add non-breaking hyphen
		String model1 = chapterNumberGroup + sepChapterVs + verseNumberGroup + "(" + chapterRangeSep + ")" +
					chapterNumberGroup + sepChapterVs + verseNumberGroup;
		String rangeSepChars = mChapterRangeSep;	// the range separator characters
		if (!mChapterRangeSep.equals(mVerseRangeSep))
		{
			// add verse range sep
			String sepVerseRange = (mVerseRangeSep.equals("-") ? "\\-" : mVerseRangeSep);
			rangeSepChars = rangeSepChars + "|" + sepVerseRange;
		}
		if (mChapterRangeSep.equals("-") || mVerseRangeSep.equals("-"))
			rangeSepChars = rangeSepChars + "|\\u2011";	// add non-breaking hyphen
		String negLookaheadForChapterVerseSep = "(?!(?:\\d*" + sepChapterVs + "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";	// not followed by a chapterVerse sep and a digit, a single capital, or a digit and a single capital
		// Each verse may be followed by an optional right-to-left mark, a range separator and
		// another verse.
		String verseRange = verseNumber + negLookaheadForChapterVerseSep + "(?:" + optionalRtlMark + "(?:" + rangeSepChars + ")" + verseNumber + ")?";
		String verses = "(" + verseRange + "(?:" + sepVerseList + "\\s?" + verseRange + ")*)"; // separate ranges with optional space
		String separator = "([" + rangeSepChars + sepChapterVs + "])";	// chapter range separator, verse range separator, chapter verse separator

		// Model 2: chapter with optional verses or ranges
		String model2 = chapterNumberGroup + "(?:" + optionalRtlMark + separator + verses + ")?";

		String models = "(" + model1 + ")|(" + model2 + ")";
		// Follow the reference with a negative lookahead to avoid anything inside a "<...>" or before a closing tag
		String regex = extraMaterial + "(?:(" + bookName + ")\\s)?(?:" + models + ")" + extraMaterial;
		String negLookahead = "(?![^<]*>|[^<>]*</)";
		regex = regex + negLookahead;
		return createPattern(regex);
	}

	private Pattern getScriptureReferencePatternForVerseList()
	{
		if (mVerseListPattern == null)
		{
			String verseNumber = "\\d{1,3}";
			String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
			String rangeSepChars = mVerseRangeSep;
			if (mVerseRangeSep.equals("-"))
				rangeSepChars = rangeSepChars + "\\u2011";	// add non-breaking hyphen
			String regex = "(" + verseNumber + ")(?:" + optionalRtlMark + "[" + rangeSepChars + "](" + verseNumber + "))?";
			mVerseListPattern = createPattern(regex);
		}

		return mVerseListPattern;
	}

	private Pattern getScriptureReferencePatternForChapterList()
	{
		if (mChapterListPattern == null)
		{
			String chapterNumber = "\\d{1,3}";
			String optionalRtlMark = "[\\u200f]?";	// allows for right to left mark
			String rangeSepChars = mChapterRangeSep;
			if (mChapterRangeSep.equals("-"))
				rangeSepChars = rangeSepChars + "\\u2011";	// add non-breaking hyphen
			String regex = "(" + chapterNumber + ")(?:" + optionalRtlMark + "[" + rangeSepChars + "](" + chapterNumber + "))?";
			mChapterListPattern = createPattern(regex);
		}

		return mChapterListPattern;
	}

	private boolean containsRtlMark(String input)
	{
		if (input.contains("\u200f"))
			return true;

		return false;
	}

	public List<Reference> getReferences(String input, BookCollection bc, boolean isSearch)
	{
		readBookCollectionFeatures(bc, null);
		Links links = new Links();
		String savedSepChapterVerse = mSepChapterVerse;
		// The chapter:verse separator is guessed from the text for this call, and the saved one is
		// restored before returning.
		String detectedSepChapterVerse = getChapterVerseSeparatorFromReferenceText(input, savedSepChapterVerse);
		setSepChapterVerse(detectedSepChapterVerse);

		Pattern pattern = getScriptureReferencePattern(bc);
		ProcessRefLinkInfo processInfo = new ProcessRefLinkInfo();
		processInfo.setAllowRefWithoutBookName(true);

		String resultStr = processScriptureRefLinks(pattern, input, links, processInfo, bc, null, null);
		List<Reference> result = processInfo.getReferences();
		if (processInfo.hasUnmatchedBookNames())
		{
			if (isSearch)
			{
				// Replace book name with book ID and insert Reference
				StringUtils.removeDuplicatesFromStringList(processInfo.getUnmatchedBookNames());

				for (String name : processInfo.getUnmatchedBookNames())
				{
					// for each possible book id, create the reference
					List<String> bookIds = bc.getBookIdsFromBookNameContainingString(name);
					for (String bookId : bookIds)
					{
						String newInput = input.replace(name, bookId);
						Reference ref = new Reference(newInput);
						result.add(ref);
					}
				}
			}
			else
			{
				resultStr = processUnmatchedBookNames(links, bc, null, null, resultStr, processInfo);

				result.clear();	// we have to get the references from the result string
	    		Pattern linksPattern = Pattern.compile("<a href=\"R-(\\d+)\">");
				Matcher matcher = linksPattern.matcher(resultStr);
				while (matcher.find())
				{
					int linkIndex = StringUtils.getIntFromString(matcher.group(1));
					Reference reference = links.getScriptureReference(linkIndex);
					if (reference != null)
						result.add(reference);
				}
			}
		}

		setSepChapterVerse(savedSepChapterVerse);

		return result;
	}

	private String processScriptureRefLinks(String input, Links links, BookCollection bc, Book book)
	{
		return processScriptureRefLinks(input, links, bc, book, null);
	}

	private String processScriptureRefLinks(String input, Links links, BookCollection bc, Book book, String displayText)
	{
		String result;
		// Nothing is done when reference links are off, links is null, or the text already
		// contains markdown links.
		if (mShowScriptureLinks && (links != null) && !containsMarkdownLinks(input))
		{
			// Use the separator detected in the input, then restore the saved one
			String savedSepChapterVerse = mSepChapterVerse;
			String detectedSepChapterVerse = getChapterVerseSeparatorFromReferenceText(input, savedSepChapterVerse);
			setSepChapterVerse(detectedSepChapterVerse);
			Pattern pattern = getScriptureReferencePattern(bc);
			ProcessRefLinkInfo processInfo = new ProcessRefLinkInfo();
			processInfo.setAllowRefWithoutBookName(true);
			result = processScriptureRefLinks(pattern, input, links, processInfo, bc, book, displayText);
			if (processInfo.hasUnmatchedBookNames())
				result = processUnmatchedBookNames(links, bc, book, displayText, result, processInfo);
			setSepChapterVerse(savedSepChapterVerse);
		}
		else
			result = input;

		return result;
	}

	private String processUnmatchedBookNames(Links links, BookCollection bc, Book book, String displayText, String result,
			ProcessRefLinkInfo processInfo)
	{
		StringUtils.removeDuplicatesFromStringList(processInfo.getUnmatchedBookNames());

		processInfo.setProcessingUnmatchedNames(true);
		BookNameLengthCompare comparator = new BookNameLengthCompare();	// sort longest names first

		for (String name : processInfo.getUnmatchedBookNames())
		{
			// try each book name that ends with the unmatched name
			List<String> bookNames = bc.getBookNamesEndingWith(name);
			Collections.sort(bookNames, comparator);

			int bkNameIndex = 0;
			for (String bkName : bookNames)
			{
				String bookNameForRegEx = bkName.replace(".", "\\.");	// "." is not a wild card character in our book name
				Pattern bkPattern = getScriptureReferencePatternForBook(bookNameForRegEx + "|\\w", bc);

				boolean isLastBookNameToCheck = (bkNameIndex == bookNames.size() - 1);
				processInfo.setAllowRefWithoutBookName(isLastBookNameToCheck);
				result = processScriptureRefLinks(bkPattern, result, links, processInfo, bc, book, displayText);

				bkNameIndex++;
			}
		}
		return result;
	}

    private String processScriptureRefLinks(Pattern pattern, String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, Book book, String displayText) {
        // Walks the reference matches with prevBookId, the book of the last reference (the page's
        // book at first), so later references without a name inherit it. Matches without a usable
        // book stay as they are, or are replaced by displayText when given.
        String result;
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        String prevBookId = book != null ? book.getBookId() : "";
        while (m.find()) {
            // A match of digits only is a bare chapter number, handled further down with the
            // previous book.
            boolean isNumberOnly = StringUtils.isPositiveInteger(m.group(0));
            String bookName = m.group(2);
            String bookId = null;
            if (!isNumberOnly) {
                if (StringUtils.isNotBlank(bookName)) {
                    bookId = bc.getBookIdFromBookName(bookName);
                    prevBookId = null;
                    // when display text is given, the matched name may be a book id
                    if (bookId == null && StringUtils.isNotBlank(displayText) && bc.hasBook(bookName)) {
                        bookId = bookName;
                    }
                    // A name that more than one book name ends with, e.g. "John" when "1 John"
                    // also exists, is treated as unmatched and retried later with full names.
                    if (!processInfo.isProcessingUnmatchedNames()) {
                        int bkCount = bc.getBookNamesEndingWithCount(bookName);
                        if (bkCount > 1) {
                            bookId = null; // it is ambiguous
                        }
                        if (bookId == null) {
                            processInfo.getUnmatchedBookNames().add(bookName);
                        }
                    }
                }
                else if (processInfo.isAllowRefWithoutBookName()) {
                    // No name in the text: the book is inherited and no name is shown.
                    bookId = prevBookId;
                    bookName = ""; // no book name if the book id is inferred from the previous one.
                }
            }
            if (bookId != null) {
                String replace = "";
                String bookNameWithSp = StringUtils.isBlank(bookName) ? "" : bookName + " ";
                String extraBefore = StringUtils.nullToEmpty(m.group(1));
                String extraAfter = StringUtils.nullToEmpty(m.group(13));
                if (m.group(3) != null) {
                    // ch.v[val]-[ch.v[val]]
                    String fromChapter = m.group(4);
                    String fromVerse = m.group(5);
                    String sep = m.group(6);
                    String toChapter = m.group(7);
                    String toVerse = m.group(8);
                    int fromChapterNum = StringUtils.getFirstDigitsAsInt(fromChapter);
                    int toChapterNum = StringUtils.getFirstDigitsAsInt(toChapter);
                    Reference reference = new Reference(bookId, fromChapterNum, fromVerse);
                    reference.setToChapter(toChapterNum);
                    reference.setToVerse(toVerse);
                    processInfo.addReference(reference);
                    // output the matched string.
                    String refText = extraBefore + bookNameWithSp + fromChapter + mSepChapterVerse + fromVerse + sep + toChapter + mSepChapterVerse + toVerse + extraAfter;
                    String ref = getReferenceLink(bc, reference, links);
                    replace = getReferenceLinkSpan(ref, refText, displayText);
                }
                else if (m.group(9) != null) {
                    // ch[ch2vs2 | vs | ch2:vs | chX-chY | (possibly repeated)]...[OTHER_TEXT]
                    String chapter = m.group(10);
                    int chapterNum = NumeralUtils.getIntFromNumberString(chapter);
                    String sep = StringUtils.nullToEmpty(m.group(11));
                    if (sep.equals("\u2011") && mVerseRangeSep.equals("-") )
                        sep = "-"; // heuristic to convert a non-breaking hyphen (thought to be the verse range separator) to a regular hyphen
                    String verses = m.group(12);
                    // in a single-chapter book the number matched as the chapter is a verse number
                    int maxChapters = BookCodes.getNumChaptersFromBookCode(bookId);
                    if (maxChapters == 1) {
                        chapterNum = 1;
                        if (verses == null) {
                            verses = chapter;
                        } else if (sep.equals(mVerseRangeSep)) {
                            verses = chapter + sep + verses;
                        }
                        chapter = "";
                    }
                    if (verses == null) {
                        // chapter only
                        Reference reference = new Reference(bookId, chapterNum, "");
                        processInfo.addReference(reference);
                        // output the matched string.
                        String refText = extraBefore + bookNameWithSp + chapter + extraAfter;
                        String ref = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(ref, refText, displayText);
                    }
                    else if (sep.equals(mChapterRangeSep) && maxChapters > 1) {
                        // ch(..ch). (Usually the separator is a hyphen.) Only multi-chapter books.
                        String chapterList = chapter + mChapterRangeSep + verses;
                        replace = parseChapterList(input, links, processInfo, bc, displayText, bookId, bookNameWithSp, extraBefore, extraAfter, chapterList);
                    }
                    else if (!sep.equals(mSepChapterVerse) && maxChapters != 1) {
                        // Any other separator in a book with several chapters writes back only the
                        // chapter-and-verses text, without a link.
                        replace = m.group(9);
                    }
                    else {
                        replace = parseVerseList(input, links, processInfo, bc, displayText, bookId, bookNameWithSp, extraBefore, extraAfter, chapter, chapterNum, verses);
                    }
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                prevBookId = bookId;
                continue;
            }
            // A bare number links to that chapter of the previous book when the book has that many
            // chapters: after "John 3:16; 4" the "4" links to John 4.
            if (isNumberOnly && StringUtils.isNotBlank(prevBookId)) {
                bookId = prevBookId;
                int chapterNum = StringUtils.getIntFromString(m.group(0));
                int maxChapters = BookCodes.getNumChaptersFromBookCode(bookId);
                String replace;
                if (chapterNum <= maxChapters) {
                    Reference reference = new Reference(bookId, chapterNum, "");
                    processInfo.addReference(reference);
                    String refText = Integer.toString(chapterNum);
                    String ref = getReferenceLink(bc, reference, links);
                    replace = getReferenceLinkSpan(ref, refText, displayText);
                } else {
                    replace = StringUtils.isNotBlank(displayText) ? displayText : m.group(0);
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                continue;
            }
            String replace = StringUtils.isNotBlank(displayText) ? displayText : m.group(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        result = sb.toString();
        return result;
    }

    private String parseChapterList(String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, String displayText, String bookId, String bookNameWithSp, String extraBefore, String extraAfter, String chapterList) {
        // Example: "2—4" gives one link to chapters 2 to 4. Several ranges are joined by the
        // verse-list separator and a space; the book name and the extra material before go on the
        // first link and the extra material after on the last.
        String replace = "";
        Pattern pattern = getScriptureReferencePatternForChapterList();
        Matcher mv = pattern.matcher(chapterList);
        boolean isFirstChapterRange = true;
        int numChapterRanges = 0;
        while (mv.find()) {
            numChapterRanges++;
        }
        mv.reset();
        int rangeIndex = 0;
        while (mv.find()) {
            String chapterFrom = mv.group(1);
            String chapterTo = mv.group(2);
            // Text that holds a right-to-left mark gets one before each range separator in the
            // link text.
            boolean hasRtl = containsRtlMark(input);
            String chapterRange = chapterFrom;
            if (chapterTo != null) {
                if (hasRtl) {
                    chapterRange = chapterFrom + "\u200f" + mChapterRangeSep + chapterTo;
                } else {
                    chapterRange += mChapterRangeSep + chapterTo;
                }
            }
            Reference reference = new Reference(bookId, chapterFrom, "");
            reference.setToChapter(chapterTo);
            String ref = getReferenceLink(bc, reference, links);
            processInfo.addReference(reference);
            // output the matched string.
            if (isFirstChapterRange) {
                String refText = bookNameWithSp + chapterRange;
                refText = extraBefore + refText;
                if (rangeIndex == numChapterRanges -1)
                    refText += extraAfter;
                replace = getReferenceLinkSpan(ref, refText, displayText);
                isFirstChapterRange = false;
            } else {
                String refText = chapterRange;
                if (rangeIndex == numChapterRanges - 1)
                    refText += extraAfter;
                replace += mSepVerseList + " " + getReferenceLinkSpan(ref, refText, displayText);
            }
            rangeIndex++;
        }
        return replace;
    }

    private String parseVerseList(String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, String displayText, String bookId, String bookNameWithSp, String extraBefore, String extraAfter, String chapter, int chapterNum, String verses) {
        // Example: "John 3:16-18,20" gives two links, "John 3:16-18" and "20", written as "John
        // 3:16-18, 20" with the default separators. A right-to-left mark goes after the chapter
        // when the input has one.
        String replace = "";
        Pattern vp = getScriptureReferencePatternForVerseList();
        Matcher mv = vp.matcher(verses);
        boolean isFirstVerseRange = true;
        // Get the number of verse ranges.
        int numVerseRanges = 0;
        while (mv.find()){
            numVerseRanges++;
        }
        mv.reset();
        int rangeIndex = 0;
        while (mv.find()) {
            String verseFrom = mv.group(1);
            String verseTo = mv.group(2);
            boolean hasRtl = containsRtlMark(input);
            String verseRange = verseFrom;
            if (verseTo != null) {
                if (hasRtl) {
                    verseRange = verseFrom + "\u200f" + mVerseRangeSep + verseTo;
                } else {
                    verseRange += mVerseRangeSep + verseTo;
                }
            }
            Reference reference = new Reference(bookId, chapterNum, verseRange);
            String ref = getReferenceLink(bc, reference, links);
            processInfo.addReference(reference);
            // output the matched string.
            if (isFirstVerseRange) {
                String refText = bookNameWithSp + chapter;
                refText = refText.trim();
                // Add an RTL mark if the input contains one.
                if (StringUtils.isNotBlank(verseRange)) {
                    if (containsRtlMark(input))
                        refText += "\u200f";
                    // Without a chapter (single-chapter books) the verses follow the book name
                    // after a space.
                    if (StringUtils.isBlank(chapter)) {
                        refText += " " + verseRange;
                        refText = refText.trim();
                    }
                    else {
                        refText += mSepChapterVerse + verseRange;
                    }
                }
                refText = extraBefore + refText;
                if (rangeIndex == numVerseRanges -1)
                    refText += extraAfter;
                replace = getReferenceLinkSpan(ref, refText, displayText);
                isFirstVerseRange = false;
            } else {
                String refText = verseRange;
                if (rangeIndex == numVerseRanges - 1)
                    refText += extraAfter;
                replace += mSepVerseList + " " + getReferenceLinkSpan(ref, refText, displayText);
            }
            rangeIndex++;
        }
        return replace;
    }

    @Override
    protected String getLinkHtmlFromMarkdownLink(String text, String link) {
        // Targets starting "r-" are already reference links and are used as hrefs. Other targets
        // are parsed as references. If the current collection cannot take them and no collection
        // is named, the first collection that has the book is used. The result is null when no
        // link can be made.
        String result = null;
        if (link.startsWith("r-")) {
            result = getReferenceLinkSpan(link, text);
        }
        else {
            // we have a reference string of some kind.
            Reference reference = new Reference(link);
            BookCollection bc = mCurrentBookCollection != null ? mCurrentBookCollection : mLibrary.getCurrentBookCollection();
            // If the reference is invalid for this book collection,
            // we should search other book collections.
            if (isValidReference(reference, bc)) {
                String ref = getReferenceLink(bc, reference, mCurrentLinks);
                if (StringUtils.isNotBlank(ref))
                    result = getReferenceLinkSpan(ref, text);
            }
            else if (!reference.hasBookCollectionId()) {
                // search for a book collection that has this reference.
                for (BookCollection bc2 : mLibrary.getBookCollections()) {
                    if (isValidReference(reference, bc2)) {
                        String ref = getReferenceLink(bc2, reference, mCurrentLinks);
                        if (StringUtils.isNotBlank(ref))
                            result = getReferenceLinkSpan(ref, text);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private boolean isValidReference (Reference reference, BookCollection bookCollection) {
        // Valid unless it names an unknown collection, or names a book missing from its collection
        // (the named one, else the given one). A reference with neither is valid.
        boolean result = true; // unless proven invalid
        if (reference.hasBookCollectionId()) {
            result = mLibrary.hasBookCollectionWithId(reference.getBookCollectionId());
        }
        if (result && reference.hasBookId()) {
            BookCollection bc;
            if (reference.hasBookCollectionId()) {
                bc = mLibrary.getBookCollectionFromId(reference.getBookCollectionId());
            }
            else {
                bc = bookCollection;
            }
            if (bc != null) {
                result = bc.hasBook(reference.getBookId());
            }
            else {
                result = false;
            }
        }
        return result;
    }

    private String getHrefFromHtml(String html) {
        // First href value in the HTML, or an empty string.
        String result = "";
        Pattern pattern = Pattern.compile("href=\"(.*?)\"");
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }

    public boolean isLayoutRtl() {
        // Runtime value 1 means a right-to-left layout.
        int layoutDirection = mLibrary.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
        return (layoutDirection == 1);
    }

    public boolean isLaunchIconDisplayed() {
        return mLaunchIconDisplayed;
    }

    public void setLaunchIconDisplayed(boolean value) {
        mLaunchIconDisplayed = value;
    }

    private String getReferenceLinkSpan(String refLink, String refText) {
        return getReferenceLinkSpan(refLink, refText, null);
    }

    private String getReferenceLinkSpan(String refLink, String refText, String displayText) {
        // Without an href, e.g. an EPUB reference to a book outside the export, the text is
        // returned with no link.
        String display = StringUtils.isNotBlank(displayText) ? displayText : refText;
        return StringUtils.isNotBlank(refLink) ? span("reflink", "<a href=\"" + refLink + "\">" + display + "</a>") : display;
    }

    private String getReferenceLink(BookCollection bc, Reference reference, Links links) {
        // App: R-<index> into the scripture references of links (nothing without links). EPUB: a
        // file path only for books in this EPUB. HTML: the exported page path.
        String ref = "";
        switch (mExportType) {
            case APP:
                if (links != null) {
                    int refIndex = links.getScriptureRefs().addReference(reference);
                    ref = "R-" + refIndex;
                }
                break;
            case EPUB:
                if (isReferenceInThisEpubDocument(reference)) {
                    ref = getEpubPathFromReference(bc, reference);
                }
                break;
            case HTML:
                ref = getHtmlPathFromReference(bc, reference);
                break;
            default:
                break;
        }
        return ref;
    }

    private boolean isReferenceInThisEpubDocument(Reference reference) {
        boolean result = false;
        if (getEpubBooks() != null) {
            for (Book book : getEpubBooks()) {
                if (book.getBookId().equals(reference.getBookId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private String getEpubPathFromReference(BookCollection bc, Reference reference) {
        // Example: book at position 42 (counting from 0), JHN 3:16 gives "43-JHN-003.xhtml#v16".
        int bookIndex = bc.getBookIndex(reference.getBookId()) + 1;
        String textFilename = StringUtils.padWithInitialZeros(bookIndex, 2) + "-" +
                reference.getBookId() + "-" +
                StringUtils.padWithInitialZeros(reference.getChapterNumber(), 3) +
                ".xhtml";
        if (reference.hasFromVerse()) {
            textFilename += "#v" + reference.getFromVerse();
        }
        return textFilename;
    }

    private String getHtmlPathFromReference(BookCollection bookCollection, Reference reference) {
        // Example: abbreviation "ABC", canon position 43, JHN 3:16 gives
        // "ABC-43-JHN-003.html#v16". The name must match the exported page files and the baseRef
        // that writeJavaScriptForChapters writes, and #v16 matches the verse anchors.
        BookCollection bc = bookCollection != null ? bookCollection : mLibrary.getFirstBookCollection();
        String prefix = bc.getAbbrev().getFirstText();
        prefix = StringUtils.isNotBlank(prefix) ? prefix + "-" : "";
        int bookIndex = getBookIndex(bc, reference.getBookId());
        String textFilename = prefix +
                StringUtils.padWithInitialZeros(bookIndex, 2) + "-" +
                reference.getBookId() + "-" +
                StringUtils.padWithInitialZeros(reference.getChapterNumber(), 3) +
                ".html";
        if (reference.hasFromVerse()) {
            textFilename += "#v" + reference.getFromVerse();
        }
        return textFilename;
    }

    private String processColoredAccents(String input) {
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i  = 0; i < len; i++) {
            char c = input.charAt(i);
            int codePoint = input.codePointAt(i);
            if (codePoint >= 1611 && codePoint <= 1621) {
                sb.append("&zwj;<span class=\"accent\">&zwj;").append(c).append("&zwj;</span>&zwj;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String processGlossary(BookCollection bc, String input, Links links) {
        // Marked words use their lemma attribute as the key, or else their text. Found entries
        // become a G-<collection>-<entry> link in the app, a selectable span with id G-<entry> in
        // HTML (also recorded for the glossary script), and plain text in EPUB; unknown words
        // become plain text. Example: collection 0, entry 5 gives href "G-0-5".
        if (!input.contains("\\w") && !input.contains("\\+w")) {
            return input;
        }
        Glossary glossary = bc != null ? bc.getGlossary() : null;
        Matcher m = getGlossaryPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String text = m.group(3) != null ? m.group(3) : "";
            int glossaryIndex = -1;
            if (mShowGlossaryWords && glossary != null) {
                SfmAttributes attrs = new SfmAttributes(m.group(5), "lemma");
                String keyword = attrs.hasAttribute("lemma") ? attrs.getAttributeValue("lemma") : text;
                glossaryIndex = glossary != null ? glossary.getEntryIndex(keyword) : -1;
            }

            String replace;
            if (glossaryIndex >= 0) {
                switch (mExportType) {
                    case APP:
                        int bcIndex = mLibrary.getBookCollections().indexOf(bc);
                        String ref = "G-" + bcIndex + "-" + glossaryIndex;
                        String link = "<a href=\"" + ref + "\">" + text + "</a>";
                        replace = span("glossary", link);
                        break;
                    case EPUB:
                        replace = text;
                        break;
                    case HTML:
                        if (links != null) {
                            links.addGlossaryEntryIdIfNotAlready(glossaryIndex);
                        }
                        replace = "<span class=\"footnote selectable\" id=\"G-" + glossaryIndex + "\">" + text + "</span>";
                        break;
                    default: replace = text;
                }
            }
            else {
                replace = text;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));

        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String processInlineQuotations(BookCollection bc, Book book, String input, Links links) {
        // The quoted reference text is parsed for references and wrapped in an "rq" span.
        if (!input.contains("\\rq") && !input.contains("\\+rq")) {
            return input;
        }
        Matcher m = getInlineQuotationPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String refText = m.group(3) != null ? m.group(3) : "";
            String replace = processScriptureRefLinks(refText, links, bc, book);
            replace = "<span class=\"rq\">" + replace + "</span>";
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String processJmpLinks(BookCollection bc, String input, Links links) {
        // Links with a link-href attribute become reference links. Targets starting "#" and image
        // files show only the text. "prj:<id> <reference>" points into another collection, and
        // anything else is a reference in this collection. Without attributes the text is shown as
        // it is.
        if (!input.contains("\\jmp") && !input.contains("\\+jmp")) {
            return input;
        }
        Matcher m = getJmpLinkPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String text = m.group(3) != null ? m.group(3) : "";
            String replace = text;
            SfmAttributes attrs = new SfmAttributes(m.group(5), "link-href");
            if (!attrs.isEmpty()) {
                String linkRef = attrs.getAttributeValue("link-href");
                String linkId = attrs.getAttributeValue("link-id");
                String linkTitle = attrs.getAttributeValue("link-title");

                if (StringUtils.isNotBlank(linkRef)) {
                    // links starting with '#' just display the text
                    if (linkRef.startsWith("#")) {
                        replace = text;    // just display the text
                    }
                    // display the text for media links (images)
                    else if (isMediaLink(linkRef)) {
                        replace = text;
                    }
                    // the link refers to another project
                    else if (linkRef.startsWith("prj:")) {
                        int spPos = linkRef.indexOf(' ');
                        String projectId = linkRef.substring(0, spPos);
                        BookCollection linkToBc = mLibrary.getBookCollectionFromId(projectId);
                        String ref = linkRef.substring(spPos + 1);
                        Reference reference = new Reference(ref);
                        if (linkToBc != null) {
                            reference.setBookCollectionId(linkToBc.getId());
                        }
                        String refLink = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(refLink, text);
                    }
                    // within this project
                    else {
                        Reference reference = new Reference(linkRef);
                        String refLink = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(refLink, text);
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean isMediaLink(String linkRef) {
        // Only png, jpg and jpeg count as media here.
        String ext = StringUtils.getFilenameExt(linkRef);
        return (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"));
    }

    private String processRubyGloss(String input) {
        // With a gloss containing ":", each character of the base gets the gloss at its position:
        // base "ab" with gloss "x:y" puts x over a and y over b, and extra characters get none. A
        // gloss without ":" goes over the whole base. Without a gloss attribute the base text is
        // shown plainly.
        if (!input.contains("\\rb") && !input.contains("\\+rb")) {
            return input;
        }

        Matcher m = getRubyPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String baseText = m.group(3) != null ? m.group(3) : "";
            SfmAttributes attrs = new SfmAttributes(m.group(5), "gloss");
            String replace;
            if (attrs.hasAttribute("gloss")) {
                String gloss = attrs.getAttributeValue("gloss");
                StringBuilder sbRuby = new StringBuilder();
                sbRuby.append("<ruby>");
                if (gloss.contains(":")) {
                    List<String> glosses = StringUtils.split(gloss, ':');
                    for (int i = 0; i < baseText.length(); i++) {
                        sbRuby.append(baseText.charAt(i));
                        if (i < glosses.size()) {
                            String charGloss = glosses.get(i);
                            sbRuby.append("<rp>(</rp>");
                            sbRuby.append("<rt>");
                            sbRuby.append(charGloss);
                            sbRuby.append("</rt>");
                            sbRuby.append("<rp>)</rp>");
                        }
                    }
                }
                else {
                    sbRuby.append(baseText);
                    sbRuby.append("<rp>(</rp>");
                    sbRuby.append("<rt>");
                    sbRuby.append(gloss);
                    sbRuby.append("</rt>");
                    sbRuby.append("<rp>)</rp>");
                }
                sbRuby.append("</ruby>");
                replace = sbRuby.toString();
            }
            else {
                replace = baseText;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

	private String processCrossRefs(String input, Book book, Links links) {
		// With cross references off, their markup is removed. Otherwise each is stored in links
		// and replaced by a caller link in the app or a selectable span in HTML; EPUB output has
		// no cross references.
		if (!mShowCrossRefs)
			return removeCrossRefs(input);

		// first, find all the xref text
		Matcher m = getCrossRefPattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());
		while (m.find()) {
			String callerStyle = (m.group(3) != null) ? m.group(3).trim() :	"";
			// if we are in "no-caller-to-auto" mode, then set the callerStyle
			// to be auto-generated
			if (callerStyle.equals("-") &&
					mCurrentBookCollection != null &&
					mCurrentBookCollection.getFeatures().hasFeature(
					"crossref-caller-no-caller-to-auto")) {
				// With crossref-caller-no-caller-to-auto, a "-" caller becomes a generated letter.
				callerStyle = "+";
			}
			String replace;
			// cross references with callerStyle "-" are not shown
			// when the caller type is the default one
			if (callerStyle.equals("-") &&
					mCrossRefCallerType == CallerType.DEFAULT) {
				replace = "";
			} else {
				String text = m.group(4);
				// The reference is stored before the caller is chosen, so the caller counter and
				// link indexes move on together.
				int crossRefIndex = links.addCrossReference(text, book);
				String caller = getCrossRefCaller(callerStyle);
				switch (mExportType) {
					case APP:
						String link = "<a href=\"X-" + crossRefIndex +
								"\"><sup>" + caller +
								"</sup></a>";
						replace = span("footnote", link);
						break;
					case HTML:
						replace = "<span class=\"footnote selectable\" id=\"X-" + crossRefIndex +
								"\"><sup>" + caller + "</sup></span>";
						break;
					case EPUB:
					default:
						// no cross references in an epub
						replace = "";
						break;
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String processReferences(String input, Links links,
			BookCollection bc, Book book) {

		// With reference links off, the \xt markup is removed and the text left unlinked.
		if (!mShowScriptureLinks) {
			// remove formatting for scripture links, but don't make links
			return removeReferences(input);
		}

		// Note: We keep the original vs. the adjusted chapterVerseSeparator
		// so that we can tell what was in the original text, in case it differs
		// from the adjusted one.
		String originalSepChapterVerse = mSepChapterVerse;
		setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(input,
			originalSepChapterVerse));

		Matcher m = getReferencePattern().matcher(input);
		StringBuffer sb = new StringBuffer(input.length());

		// Process each reference
		while (m.find()) {
			String ref = m.group(2);
			String attrStr = m.group(3);

			// Process the attribute part of the reference
			SfmAttributes sfmAttributes = new SfmAttributes(attrStr, "link-href");

			// if the reference has a link-href attribute, then
			// the text of the reference should be displayed
			// as the link text, and the "link-href" attribute value is the
			// reference that will be looked up to create the link.
			String linkRef = sfmAttributes.getAttributeValue("link-href");

			// If there was a link-href, then use that as target reference.
			// Otherwise, use the reference string found in the text.
			String targetRef = (StringUtils.isNotBlank(linkRef)) ? linkRef : ref;

			// If there was a link-href, we'll want to keep the original reference string
			// as the display text.
			String displayText = (StringUtils.isNotBlank(linkRef)) ? ref : null;

			// Save off the existing chapterVerse and verseRange separators,
			// since we want to substitute in the new ones before we process the reference,
			// but then we want to set back to the original ones afterwards.
			String savedSepChapterVerse = mSepChapterVerse;
			String savedVerseRangeSep = mVerseRangeSep;

			// If we are processing a link-href, use a chapter-verse separator of ":"
			// and a verse range separator "-".
			if (StringUtils.isNotBlank(linkRef)) {
				setSepChapterVerse(":");
				setVerseRangeSep("-");
			} else {
				// Otherwise, re-adjust the chapter-verse separator based on the input
				// reference text.
				setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(targetRef,
					savedSepChapterVerse));
			}

			// Turn the scripture reference into a hyperlink.
			String replace = processScriptureRefLinks(targetRef, links, 
				bc, book, displayText);

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));

			// Restore original chapter-verse and verse range separators
			setSepChapterVerse(savedSepChapterVerse);
			setVerseRangeSep(savedVerseRangeSep);
		}

		m.appendTail(sb);
		String result = sb.toString();
		// put back the original chapter:verse separator
		setSepChapterVerse(originalSepChapterVerse);
		return result;
	}

	private String formatFootnote(Footnote footnote, Links links, BookCollection bc, DisplayWriterInfo info) {
		// Footnote text pieces default to the "ft" style after a closing marker.
		return formatNote(footnote, links, bc, getFootnoteFormatPattern(), "ft", info);
	}

	private String formatCrossRef(CrossRef crossRef, Links links, BookCollection bc, DisplayWriterInfo info) {
		// Cross-reference text pieces default to "xt", so following text is parsed as references.
		return formatNote(crossRef, links, bc, getCrossRefFormatPattern(), "xt", info);
	}

	private String formatNote(Note note, Links links, BookCollection bc, Pattern pattern, String defaultMarker,
			DisplayWriterInfo info) {
		// Splits the note at each marker; every piece becomes a span named by its marker. A
		// closing marker (ending "*") switches the following text back to the default marker. \fp
		// starts a new footnote-p div that continues the previous span style, and \xt pieces have
		// each reference linked. The collection being written is swapped in for the duration and
		// restored at the end.
		String noteText = note.getText();
		Matcher m = pattern.matcher(noteText);
		StringBuffer sb = new StringBuffer(noteText.length());
		mFootnoteScriptureRefsProcessed = false;
		String prevMarker = "";
		BookCollection savedBc = mCurrentBookCollection;
		mCurrentBookCollection = bc;
		readBookCollectionFeatures(bc, null);
		sb.append(startDiv("footnote-p"));
		while (m.find()) {
			String marker = m.group(1);
			String content = m.group(2);
			if (marker.endsWith("*")) {
				// closing marker: use the default marker for the following text
				marker = defaultMarker;
			} else {
				// One leading space or no-break space after the marker is dropped.
				if (content.startsWith(" ") || content.startsWith("\u00a0")) {
					content = content.substring(1);
				}
				if (!marker.equals("xt") && !marker.equals("+xt")) {
					content = processContentForLinksAndFormatting(bc, mCurrentBook, content, links, info);
				} else {
					// cross reference target text: turn each reference into a link
					String contentToMatch = "\\xt " + content + "\\xt*";
					String savedSepChapterVerseForMatch = mSepChapterVerse;
					setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(contentToMatch,
							savedSepChapterVerseForMatch));
					Matcher m2 = getReferencePattern().matcher(contentToMatch);
					StringBuffer sb2 = new StringBuffer(content.length());
					while (m2.find()) {
						String ref = m2.group(2);
						String attrStr = m2.group(3);
						SfmAttributes sfmAttributes = new SfmAttributes(attrStr, "link-href");
						String linkRef = sfmAttributes.getAttributeValue("link-href");
						String targetRef = (StringUtils.isNotBlank(linkRef)) ? linkRef : ref;
						String displayText = (StringUtils.isNotBlank(linkRef)) ? ref : null;
						String savedSepChapterVerse = mSepChapterVerse;
						String savedVerseRangeSep = mVerseRangeSep;
						if (StringUtils.isNotBlank(linkRef)) {
							setSepChapterVerse(":");
							setVerseRangeSep("-");
						} else {
							setSepChapterVerse(getChapterVerseSeparatorFromReferenceText(targetRef,
									savedSepChapterVerse));
						}
						String replace = processScriptureRefLinks(targetRef, links, bc, note.getBook(), displayText);
						m2.appendReplacement(sb2, Matcher.quoteReplacement(replace));
						setSepChapterVerse(savedSepChapterVerse);
						setVerseRangeSep(savedVerseRangeSep);
					}
					m2.appendTail(sb2);
					content = sb2.toString();
					mFootnoteScriptureRefsProcessed = true;
					setSepChapterVerse(savedSepChapterVerseForMatch);
				}
			}
			String replace;
			if (marker.equals("fp")) {
				// new paragraph inside the note, continuing the previous style
				replace = endDiv() + startDiv("footnote-p") + span(prevMarker, content);
			} else {
				replace = span(marker, content);
				prevMarker = marker;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		sb.append(endDiv());
		mCurrentBookCollection = savedBc;
		return sb.toString();
	}

	private String processIllustrations(String input, Links links, DisplayWriterInfo info) {
		// Each \fig is either "caption|src=... ref=..." attributes, or a |-separated list whose
		// second field is the file (else any field with an image extension), with the caption in
		// the sixth field and the reference in the seventh. With illustrations off or hidden, all
		// \fig markup is simply removed.
		String result = input;
		if (mShowIllustrations && isImageDisplayedInBook(mCurrentBook)) {
			// first, find all the illustration markers
			Matcher m = getIllustrationPattern().matcher(input);
			StringBuffer sb = new StringBuffer(input.length());
			int prevEnd = 0;
			while (m.find()) {
				String replace = "";
				String fig = m.group(1);
				// Text since the previous figure tells getHtmlForIllustrationInText whether an
				// audio link comes just before this image.
				String prevText = input.substring(prevEnd, m.start());
				String filename = "";
				String caption= "";
				String reference = "";
				List<String> sections = StringUtils.split(fig, '|');
				if (sections != null) {
					// if there are two sections and the second one contains "=",
					// then the first section is the caption and the second one holds
					// attributes: the filename in src= and the reference in ref=
					if (sections.size() == 2 && sections.get(1).contains("=")) {
						caption = sections.get(0); 
						String srcSection = sections.get(1);
						SfmAttributes attrs = new SfmAttributes(srcSection, null);
						filename = attrs.hasAttribute("src") ? attrs.getAttributeValue("src") : "";
						reference = attrs.hasAttribute("ref") ? attrs.getAttributeValue("ref") : "";
					} else {
						// the filename is expected to have its extension, but
						// the user may not have provided a filename. If
						// necessary, search for an item in the sections list
						// with an image type extension.

						if (sections.size() > 1) {
							// filename is expected to be second section
							filename = sections.get(1).trim();
							if (!FileType.isImage(filename))
								filename = "";
						}
						if (StringUtils.isBlank(filename)) {
							for (String section : sections) {
								String sectionTrimmed = section.trim();
								if (FileType.isImage(sectionTrimmed)) {
									filename = sectionTrimmed;
									break;
								}
							}
						}
						
						if (sections.size() > 5)
							caption = sections.get(5).trim();
						if (sections.size() > 6)
							reference = sections.get(6).trim();
					}
				}

				replace = replace + getHtmlForIllustrationInText(links, prevText, filename, caption, reference, info);

				m.appendReplacement(sb, Matcher.quoteReplacement(replace));

				prevEnd = m.end();
			}
			m.appendTail(sb);
			result = sb.toString();
		}
		// remove any illustration markers that are left
		result = removeIllustrations(result);
		return result;
	}

	private String getHtmlForIllustrationInText(Links links, String prevText, String filename, String caption, String reference, DisplayWriterInfo info) {
		// Only images found among the available illustrations are written. In the app, zoomable
		// images link to I-<index>, except right after an audio link. Captioned images and every
		// image in scripture text become blocks that close the open paragraph; others stay inline.
		// Example: caption "Jerusalem" with reference "2:1" shows "Jerusalem (2:1)".
		String result = "";
		String imageFilename = getIllustrationFilenameIgnoringExt(filename);
		if (imageFilename != null) {
			int imageIndex = links.addImage(imageFilename);
			String imageHtml;
			switch (mExportType) {
				case APP:
					// image preceded by an audio link - don't make it
					// a clickable image
					if (prevText.contains("audio-link")) {
						imageHtml = "<img src=\"" + imageFilename + "\" />";
					} else {
						Image image = mConfig.getIllustrations().getImageFromFilename(
								StringUtils.filenameWithoutPath(imageFilename));
						ImageZoomType zoomType = (image != null) ?
								image.getZoomType() : ImageZoomType.DEFAULT;
						if (zoomType == ImageZoomType.ALLOW_ZOOM ||
								(zoomType == ImageZoomType.DEFAULT && mZoomIllustrations)) {
							imageHtml = "<a href=\"I-" + imageIndex + "\"><img src=\"" + imageFilename + "\" /></a>";
						} else {
							imageHtml = "<img src=\"" + imageFilename + "\" />";
						}
					}
					break;
				case HTML:
				case EPUB:
				default:
					imageHtml = "<img src=\"" + imageFilename + "\" />";
					break;
			}
			boolean isBlock = StringUtils.isNotBlank(caption) || isScriptureText();
			if (isBlock) {
				if (info.isInParagraph()) {
					result += "</div>";
					info.setInParagraph(false);
				}
				result += startDiv("image-block");
				result += span("image", imageHtml);
				if (StringUtils.isNotBlank(caption)) {
					String captionToDisplay = caption;
					if (StringUtils.isNotBlank(reference)) {
						captionToDisplay += " (" + reference + ")";
					}
					result += div("caption", span("caption", captionToDisplay));
				}
				result += endDiv();
			} else {
				result += span("image", imageHtml);
			}
		}
		return result;
	}

	private boolean isScriptureText() {
		// Set per chapter in getHtmlForChapter.
		return mIsScriptureText;
	}

	public List<String> getIllustrationFilenames() {
		return mIllustrationFilenames;
	}

	public void setIllustrationFilenames(List<String> illustrationFilenames) {
		mIllustrationFilenames = illustrationFilenames;
	}

	public void updateAvailableIllustrations(BookCollection bc, Book book) {
		// Reloads the available names for a collection and book; call before writing pages that
		// contain illustrations.
		List<String> illustrations = mLibrary.getAllIllustrationFilenames(bc, book);
		setIllustrationFilenames(illustrations);
	}

	/**
	 * Gets the full path and filename of an available illustration for the
	 * current book collection and book, ignoring extension and case.
	 *
	 * @param filename the image filename
	 * @return null if no image found
	 */
	public String getIllustrationFilenameIgnoringExt(String filename) {
		// Uses the collection and book of the page being written.
		return getIllustrationFilenameIgnoringExt(filename, mCurrentBookCollection, mCurrentBook);
	}

	/**
	 * Gets the full path and filename of an available illustration whose name,
	 * ignoring extension and case, matches the given filename either with
	 * the book collection/book prefix or without it.
	 *
	 * @param filename the image filename
	 * @return null if no image found
	 */
	public String getIllustrationFilenameIgnoringExt(String filename,
			BookCollection bc, Book book) {
		// With prefix P for the collection and book, "map.png" matches an available "Pmap.jpg" or
		// "map.jpg", whichever comes first in the list. The result is null when the list is null
		// or the name is blank.
		String result = null;
		if (mIllustrationFilenames != null && StringUtils.isNotBlank(filename)) {
			String fnameWithoutExt = StringUtils.filenameWithoutExt(filename);
			String prefix = AppLibrary.getImageFilenamePrefix(bc, book);
			String prefixFnameWithoutExt = prefix + fnameWithoutExt;
			for (String imageFilename : mIllustrationFilenames) {
				String imageFilenameWithoutExt = StringUtils.filenameWithoutExt(imageFilename);
				if (imageFilenameWithoutExt.equalsIgnoreCase(prefixFnameWithoutExt) ||
						imageFilenameWithoutExt.equalsIgnoreCase(fnameWithoutExt)) {
					result = getIllustrationFullPathAndFilename(imageFilename);
					break;
				}
			}
		}
		return result;
	}
	
	private String getFullImageFilename(String imgFilename, BookCollection bc, Book book) {
		// The prefixed name is used only when that exact name, extension included, is available;
		// otherwise the name is used as given.
		String filename = imgFilename;
		if (bc != null && book != null && mIllustrationFilenames != null) {
			String imgPrefix = AppLibrary.getImageFilenamePrefix(bc, book);
			if (mIllustrationFilenames.contains(imgPrefix + imgFilename)) {
				filename = imgPrefix + imgFilename;
			}
		}
		return getIllustrationFullPathAndFilename(filename);
	}
	
	private String processContentForPhraseLevelAudioHighlighting(String input,
			String verseOrPageNumber, Annotation highlighting,
			DisplayWriterInfo info) {
		// Splits the text into sections at phrase ends and at word breaks
		// given by the timings, so that each section can be highlighted
		// during audio playback.
		int len = input.length();
		StringBuilder sb = new StringBuilder(len);
		Timings timings = info.getTimings();
		String extraPhraseEndChars = info.getExtraPhraseEndChars();

		int wordIndex = 0; // counts words inside a verse, starting at 1 for the first word inside the verse
		boolean isInWord = false;
		boolean inTag = false;
		String currentSpan = "";
		// The search starts where the previous piece of this verse stopped, so repeated labels are
		// found in order.
		int timingIndex = timings.getTimingIndex(verseOrPageNumber, info.getCurrentPhraseTimingChar(),
				info.getTimingIndexToSearchFrom());
		info.setTimingIndexToSearchFrom(timingIndex);

		Timing nextTiming = timings.getNextTiming(timingIndex);
		for (int pos = 0; pos < len; pos++) {
			char c = input.charAt(pos);
			sb.append(c);
			boolean hasMorePhraseTimings = nextTiming != null && 
				nextTiming.getVerse().equals(verseOrPageNumber);

			// A "<" followed by a letter or "/" that reads as a valid tag starts a tag; the last
			// open span is remembered for reopening after a split.
			if (c == '<' && !inTag) {
				// check next char to see if this looks like a tag
				// (a letter or possibly "/")
				if (pos < len - 1) {
					char nextC = input.charAt(pos + 1);
					if (Character.isLetter(nextC) || nextC == '/') {
						// read the whole XML tag.
						String tag = XmlUtils.readXmlTag(input, pos);
						inTag = isValidXmlTag(tag);
						if (inTag) {
							if (tag.startsWith("<span")) {
								currentSpan = tag;
							} else if (tag.startsWith("</span>")) {
								currentSpan = "";
							}
						}
					}
				}
			} else if (c == '>' && inTag) {
				// end the tag (any other '<' and '>' characters will be part of the text)
				inTag = false;
			} else if (!inTag && pos == 0) {
				// first character of input
				if (PhraseListWriter.isCharInWord(input, 0, mWordMedialPunctuation,
						mNumberMedialPunctuation)) {
					wordIndex++;
					isInWord = true;
				}
			} else if (!inTag && pos > 0 && pos < len - 4 && hasMorePhraseTimings) {
				// Check for phrase end, or word break location

				// If we found an audio phrase end char,
				// we want the timingIndex to advance.
				boolean foundPhraseEndChar = nextTiming.hasPhraseIndex() &&
					isPhraseEndChar(c, extraPhraseEndChars);
				boolean foundWordBreak = false;

				if (foundPhraseEndChar) {
					// Number punctuation between digits, e.g. "3.14" or "1, 2" with a digit after
					// the space, does not end a phrase.
					if (mNumberMedialPunctuation.indexOf(c) >= 0) {
						// check followed character - if digit or space followed by digit
						// then not a sentence end
						// (e.g. 325,678.34 or Section 3.2.1)
						char prevC = input.charAt(pos - 1);
						if (Character.isDigit(prevC)) {
							char nextC = input.charAt(pos + 1);
							char nextPlus1C = input.charAt(pos + 2);
							if (Character.isDigit(nextC) ||
									(nextC == ' ' && Character.isDigit(nextPlus1C))) {
								foundPhraseEndChar = false;
							}
						}
					}
					// "!" or "?" followed directly by a letter does not end a phrase.
					if (c == '!' || c == '?') {
						// check followed character - if letter
						// then not a sentence end
						char nextC = input.charAt(pos + 1);
						if (Character.isLetter(nextC)) {
							foundPhraseEndChar = false;
						}
					}
					if (c == ';') {
						// if ';' is really an end-phrase char (not a semicolon when part of a html
						// entity specification), then we won't have one of the following before
						// the ';':
						// "&nbsp;" "&lt;" "&gt;"

						int ampPos = sb.lastIndexOf("&");
						if (ampPos >= 0) {
							int sbLen = sb.length();
							if ((sbLen - ampPos) < 8) {
								String seq =
									sb.subSequence(ampPos, sbLen).toString();
								if (seq.equals("&nbsp;") ||
										seq.equals("&lt;") || 
										seq.equals("&gt;")) {
									foundPhraseEndChar = false;
								}
							}
						}
					}
				}
				
				// A phrase end starts the word count again.
				if (foundPhraseEndChar) {
					wordIndex = 0;
				}
			
				// If we didn't have a phrase break, check to see if this is now
				// a word break.
				if (!foundPhraseEndChar && nextTiming != null &&
						nextTiming.hasWordIndex()) {

					boolean isEndOfWord = false;
					if (PhraseListWriter.isCharInWord(input, pos + 1,
							mWordMedialPunctuation, mNumberMedialPunctuation)) {
						// encountered a character that is part of the word
						if (!isInWord) {
							isInWord = true;
							wordIndex++;
						}
					} else if (isInWord) {
						isEndOfWord = true;
						isInWord = false;
					}
					if (isEndOfWord) {
						// A word break is made when the finished word is the one before the
						// timing's word index, counting from 1 after each phrase end: a timing at
						// word 3 splits after word 2.
						if (wordIndex == nextTiming.getWordIndex().intValue() - 1) {
							foundWordBreak = true;
						}
					}
				}
				
				if (foundPhraseEndChar || foundWordBreak) {
					// The space is dropped from the section and pos stepped back, so the end-space
					// loop below reads it again and writes it after the closing div.
					if (c == ' ' && foundPhraseEndChar) {
						// delete that trailing space character
						sb.setLength(sb.length() - 1);
						pos--;
					} else if (c == '\u0591') {
						// after this accent, keep the letters that follow it
						// in the current section
						for (; pos < len - 1; pos++) {
							if (Character.isAlphabetic(input.charAt(pos + 1))) {
								char nextC = input.charAt(pos + 1);
								sb.append(nextC);
							} else {
								break;
							}
						 }
					}

					// Don't let a <div> start with a space character (so that there
					// won't be a space at the beginning of the line when we're highlighting)
					// Check for any trailing quotation marks, parentheses, etc.
					if (pos < len - 1) {
						char nextChar1 = (pos < len-1) ? input.charAt(pos + 1) : 0;
						char nextChar2 = (pos < len-2) ? input.charAt(pos + 2) : 0;
						while (isClosingSpeechChar(nextChar1) ||
								isClosingParenthesisChar(nextChar1) ||
								(nextChar1 != ' ' && isPhraseEndChar(nextChar1, extraPhraseEndChars)) ||
								nextChar1 == '>' ||
								(nextChar1 == ' ' && (isClosingSpeechCharAfterSpace(nextChar2) ||
									isClosingParenthesisChar(nextChar2) || nextChar2 == '>')) ||
								(nextChar1 == '<' && nextChar2 == '/' &&
									XmlUtils.readXmlTag(input, pos + 1).equals("</span>")) ||
								(nextChar1 == ' ' && nextChar2 == '<' &&
									XmlUtils.readXmlTag(input, pos + 2).equals("</span>"))
								) {
							// "</span>" is 7 characters, and 8 with the space before it, so pos
							// skips past the tag just copied.
							if (nextChar1 == '<') {
								// must be a </span> (from above)
								sb.append("</span>");
								pos += 7;
								currentSpan = "";
							} else if (nextChar1 == ' ' && nextChar2 == '<') {
								// *must* be a </span> (from above)
								sb.append("</span>");
								pos += 8;
								currentSpan = "";
							} else if (nextChar1 == ' ') {
								sb.append(nextChar1).append(nextChar2);
								pos += 2;
							} else {
								sb.append(nextChar1);
								pos++;
							}
							if (pos < len - 1) {
								nextChar1 = input.charAt(pos + 1);
								nextChar2 = (pos < len-2) ? input.charAt(pos + 2) : 0;
							} else {
								break;
							}
						}
					}

					// keep going, and append any footnote links and punctuation
					// spans that follow this text
					String remaining = input.substring(pos + 1);
					// Footnote and punctuation spans right after the split point stay in the
					// section that just ended.
					while (remaining.startsWith("<span class=\"footnote") ||
							remaining.startsWith("<span class=\"punct")) {
						int endPos = remaining.indexOf("</span>");
						if (endPos <= 0) {
							break;
						}
						String footnoteLink = remaining.substring(0, endPos + 7);
						sb.append(footnoteLink);
						pos += footnoteLink.length();
						remaining = input.substring(pos + 1);
					}

					// Fewer than four characters left are added to the current section instead of
					// starting a new one.
					if (len - pos < 4) {
						// less than 4 characters left. Just add remaining input.
						sb.append(input.substring(pos + 1));
						pos = len - 1;
					}

					// Preserve the following spaces, which will be added *after*
					// the </div>, so they won't show up in highlighting.
					StringBuilder endSpaces = new StringBuilder();
					while (pos < len - 1 && input.charAt(pos + 1) == ' ') {
						endSpaces.append(' ');
						pos++;
					}

					if (pos < len - 1) {
						// we know that there is at least one char left in the input
						// close the previous div.
						// If we were in a span, we need to close span before ending
						// the div.
						if (StringUtils.isNotBlank(currentSpan)) {
							sb.append("</span>");
						}
						sb.append("</div>");
						sb.append(endSpaces);

						String audioIdTag;
						// A phrase end takes the next phrase letter for its label; a word break
						// takes the label of the word timing just reached.
						if (foundPhraseEndChar) {
							String phraseIndexChar = info.getNextPhraseTimingChar();
							audioIdTag = Timing.buildLabel(verseOrPageNumber, phraseIndexChar);
							// point timingIndex to this new timing.
							timingIndex = timings.getTimingIndex(verseOrPageNumber, phraseIndexChar, timingIndex);
						} else {
							// must be a wordIndex
							audioIdTag = nextTiming.getLabel();
							timingIndex++;
						}

						// start the new div, and begin with the span if there is one.
						startTextSection(sb, audioIdTag, highlighting, info);
						if (StringUtils.isNotBlank(currentSpan)) {
							sb.append(currentSpan);
						}

						// figure out what the next timing is if there is one.
						nextTiming = timings.getNextTiming(timingIndex);
						isInWord = false;
					} else {
						sb.append(endSpaces);
					}
				}
			}
		}

		return sb.toString();
	}
	
	
	private boolean isValidXmlTag(String tag)
	{
		if (mXmlTagPattern == null)
		{
			mXmlTagPattern = XmlUtils.getValidXmlTagPattern();
		}
		return mXmlTagPattern.matcher(tag).matches();
	}
	
	
	private boolean isPhraseEndChar(char c, String extraPhraseEndChars)
	{
		boolean result = false;
		
		if (mPhraseEndChars != null)
		{
			if (StringUtils.isNotBlank(extraPhraseEndChars))
			{
				String phraseEndChars = mPhraseEndChars + extraPhraseEndChars;
				result = (phraseEndChars.indexOf(c) >= 0);
			}
			else
			{
				result = (mPhraseEndChars.indexOf(c) >= 0);
			}
		}
		
		return result;
	}
	
	
	private boolean isClosingSpeechChar(char c)
	{
		return (mClosingSpeechChars.indexOf(c) >= 0);
	}

	
	private boolean isClosingSpeechCharAfterSpace(char c)
	{
		return (mClosingSpeechCharsAfterSpace.indexOf(c) >= 0);
	}

	
	private boolean isClosingParenthesisChar(char c)
	{
		return (mClosingParenthesisChars.indexOf(c) >= 0);
	}

	
	public String getStylesheetFilename()
	{
		return mStylesheetFilename;
	}
	
	
	public void setStylesheetFilename(String filename)
	{
		mStylesheetFilename = filename;
	}

	
	private void writeJavaScriptToAddClickTextListeners(StringBuilder sb)
	{
		// Add function for onClickText
		addFunctionOnClickText(sb);

		// Add listeners to disable the long press context menu:
		addJsToDisableLongPressContextMenu(sb);

		// Add event listeners for text clicks:
		addLine(sb, "els = document.getElementsByTagName('div');");
		addLine(sb, "");
		addLine(sb, "for (var i = 0; i < els.length; i++) {");
		addLine(sb, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		addLine(sb, "        els[i].addEventListener('click', onClickText, false);");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to modify an element and its elements with letter suffixes (e.g. text-1a):
		addLine(sb, "function modifyClassOfElements(id, clsName, select) {");
		addLine(sb, "    modifyClassOfElement(id, clsName, select);");
		addLine(sb, "");
		addLine(sb, "    for (var i = 97; i <= 122; i++) {");
		addLine(sb, "        var letter = String.fromCharCode(i);");
		addLine(sb, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to modify elements and possibly all following elements with the same parent-id root (e.g. text-1+1):
		addLine(sb, "function modifyClassOfElement(id, clsName, select) {");
		addLine(sb, "    var found = false;");
		addLine(sb, "    var i = 0;");
		addLine(sb, "    var el = document.getElementById(id);");
		addLine(sb, "");
		addLine(sb, "    while (el) {");
		addLine(sb, "        if (select) {");
		addLine(sb, "            if (el.className.indexOf(clsName) < 0) {");
		addLine(sb, "                el.className = clsName + ' ' + el.className;"); // Add to start of class name
		addLine(sb, "            }");
		addLine(sb, "        }");
		addLine(sb, "        else {");
		// Removing replaces only the first occurrence of the class name.
		addLine(sb, "            el.className = el.className.replace(clsName, '');"); // Just remove it, wherever it is.
		addLine(sb, "        }");
		addLine(sb, "        i++;");
		addLine(sb, "        el = document.getElementById(id + '+' + i);");
		addLine(sb, "        found = true;");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    return found;");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function to check if text or highlighted text can be clicked:
		addLine(sb, "function isSelectableText(target) {");
		addLine(sb, "    return (target.className.indexOf('seltxt') >= 0);");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function to check if a link can be clicked:
		addLine(sb, "function isClickable(target) {");
		addLine(sb, "    return (target.tagName == 'A');");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for selecting elements:
		addLine(sb, "function selectElements(id) {");
		addLine(sb, "    modifyClassOfElements(id, 'selected', true);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for deselecting elements:
		addLine(sb, "function deselectElements(id) {");
		addLine(sb, "    modifyClassOfElements(id, 'selected', false);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for deselecting all elements:
		addLine(sb, "function deselectAllElements() {");
		addLine(sb, "    var els = document.getElementsByTagName('div');");
		addLine(sb, "    for (var i = 0; i < els.length; i++) {");
		addLine(sb, "        if (els[i].id != '') {");
		addLine(sb, "            els[i].className = els[i].className.replace('selected', '');");
		addLine(sb, "        }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for highlighting elements:
		addLine(sb, "function highlightElements(id, penIndex) {");
		addLine(sb, "    var styleName = 'hlp' + penIndex;");
		addLine(sb, "    modifyClassOfElements(id, styleName, true);");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for removing highlighting from elements:
		addLine(sb, "function removeHighlightingFromElements(id) {");
		// Removes pens 0 to 9.
		addLine(sb, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		addLine(sb, "        var styleName = 'hlp' + penIndex;");
		addLine(sb, "        modifyClassOfElements(id, styleName, false);");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
		
		// Add function for removing id suffixes (e.g. text-1+2 --> text-1):
		addLine(sb, "function removeIdSuffixes(id) {");
		// Example: "12+2" gives "12", "3-4a" gives "3-4", and "12b" gives "12".
		addLine(sb, "    if (id.indexOf('+') > 0) {");
		addLine(sb, "        id = id.substring(0, id.indexOf('+'));");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];"); // Matches a dash and another number too if present.
		addLine(sb, "    if (num) {");
		addLine(sb, "        id = id.substring(0, id.indexOf(num) + num.length);");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    return id;");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for adding bookmark icons:
		String iconFilename = getBookmarkIconFilename();
		addLine(sb, "function addBookmark(sectionId, linkIndex) {");
		addLine(sb, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		addLine(sb, "    var bookmarkSpan = document.createElement('span');");
		addLine(sb, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		addLine(sb, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">" +
				"' + '<img src=\"" + iconFilename + "\" class=\"annotation-bookmark\"/>' + '</a>';");
		addLine(sb, "    parentElement.appendChild(bookmarkSpan);");
		addLine(sb, "}");
		addLine(sb, "");

		// Add function for removing bookmark icons:
		addLine(sb, "function removeBookmark(index) {");
		// Removes the icon span "bookmark<index>".
		addLine(sb, "    var el = document.getElementById('bookmark' + index);");
		addLine(sb, "    el.parentNode.removeChild(el);");
		addLine(sb, "}");
		addLine(sb, "");
	}


	protected void addJsToDisableLongPressContextMenu(StringBuilder sb)
	{
		// The long-press menu is turned off, and any non-empty selection is reported as
		// TEXT-SELECTED-<left>,<top> from its bounding box.
		addLine(sb, "document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");// Disable long-press selection context menu.
		addLine(sb, "document.addEventListener('selectionchange', function() {");// Report the position of selected text.
		addLine(sb, "   var sel = window.getSelection();");
		addLine(sb, "   if (sel.rangeCount > 0) {");
		addLine(sb, "      var range = sel.getRangeAt(0);");
		addLine(sb, "      var rect = range.getBoundingClientRect();");
		addLine(sb, "      var selectedText = sel.toString();");
		addLine(sb, "      if (selectedText.length > 0) {");
		addLine(sb, "          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
		addLine(sb, "      }");
		addLine(sb, "   }");
		addLine(sb, "});");
	}


	protected void addFunctionOnClickText(StringBuilder sb)
	{
		addLine(sb, "function onClickText(e) {");
		addLine(sb, "    var target = e.target;");
		addLine(sb, "");
		// Walks up from the tapped element to a selectable section or a link; taps on links are
		// left to the link.
		addLine(sb, "    while (!isSelectableText(target) && !isClickable(target)) {");
		addLine(sb, "        target = target.parentNode;");
		addLine(sb, "    }");
		addLine(sb, "");
		addLine(sb, "    if (isSelectableText(target)) {");
		addLine(sb, "        var id = removeIdSuffixes(target.id);");
		addLine(sb, "");
		addLine(sb, "        if (target.className.indexOf('selected') < 0) {");
		addLine(sb, "            window.location.href = 'SELECT-' + id;");
		addLine(sb, "        }");
		addLine(sb, "        else {");
		addLine(sb, "            window.location.href = 'DESELECT-' + id;");
		addLine(sb, "        }");
		addLine(sb, "    }");
		addLine(sb, "}");
		addLine(sb, "");
	}
	
	
	private String getJsInterfaceName()
	{
		return "JsInterface";
	}


	private void writeJavaScriptForAudioHighlighting(StringBuilder sb, Book book, Chapter chapter)
	{
		Timings timings = getTimings(book, chapter);
		
		boolean hasTimings = (timings != null && !timings.isEmpty());
		
		if (hasTimings)
		{
			addLine(sb, "// Audio");
			addLine(sb, "$(window).load(function() {");
			addLine(sb, "");
			addLine(sb, "var pop = Popcorn(\"#audio\");");
			addLine(sb, "");
			addLine(sb, "var timings = [");
			
			int i = 0;
			mStartTime = -1;
			mStopTime = 0;
			boolean isSingleFileStoryBook = book.isSingleAudioFileStoryBook();

			for (Timing timing : timings)
			{
				boolean isTimingUsed;
				if (isSingleFileStoryBook)
				{
					// Determine if this story is used for this chapter (page number):
					isTimingUsed = (timing.getStoryBookPageNumber() == chapter.getChapterNumber());
				}
				else
				{
					isTimingUsed = true;
				}

				if (isTimingUsed)
				{
					int from = timing.getStart();
					int to;
					if (timing.getEnd() > timing.getStart())
					{
						to = Math.max(timing.getEnd() - 250, timing.getStart()); // End 250 milliseconds early, but not before the start.
					}
					else
					{
						to = timing.getStart() + 10000; // Length of 10 seconds for a timing without an end point.
					}
					if (isSingleFileStoryBook)
					{
						// Determine first and last times for whole chapter (page number):
						if (mStartTime < 0)
						{
							mStartTime = from;
						}
						mStopTime = to;
					}
					String fromStr = formatSeconds(from);
					String toStr = formatSeconds(to);
					String label = prepareTimingLabelForHtmlExport(timing.getLabel());
	
					String line = "    { label: \"" + label + "\", start: " + fromStr + ", end: " + toStr + " }";
					
					i++;
					if (i < timings.size())
					{
						line = line + ",";
					}
	
					addLine(sb, line);
				}
			}
	
			addLine(sb, "];");
			addLine(sb, "");
			addLine(sb, "initAudioTimings(pop, timings);");
			addLine(sb, "});");
			addLine(sb, "");
		}
	}

	
	private void writeJavaScriptForAudioStart(StringBuilder sb, Book book)
	{
		if (mStartTime > 0 || Book.isSingleAudioFileStoryBook(book))
		{
			addLine(sb, "// Audio start and stop times");
			addLine(sb, "var startTime = " + formatSeconds(mStartTime) + ";");
			addLine(sb, "var stopTime  = " + formatSeconds(mStopTime) + ";");
			addLine(sb, "");
			addLine(sb, "var audio = document.getElementById(\"audio\");");
			addLine(sb, "audio.addEventListener('canplaythrough', function() {");
			addLine(sb, "   if (this.currentTime < startTime) {");
			addLine(sb, "      this.currentTime = startTime;");
			addLine(sb, "   }");
			addLine(sb, "});");
			addLine(sb, "");
			addLine(sb, "audio.addEventListener('timeupdate', function() {");
			addLine(sb, "   if (this.currentTime > stopTime) {");
			addLine(sb, "      this.pause();");
			addLine(sb, "      this.currentTime = startTime;");
			addLine(sb, "   }");
			addLine(sb, "});");
			addLine(sb, "");
		}
	}
	
	
	private String formatSeconds(int milliseconds)
	{
		// To guarantee a dot is used, convert any commas generated by the formatter to dots:
		return mFormatter.format(milliseconds / 1000.0).replace(',', '.');
	}
	
	
	public void writeJavaScriptForChapters(StringBuilder sb, BookCollection bc, 
			Book book, int bookIndex, String prefix)
	{
		StringBuilder sbChapters = new StringBuilder();
		
		int start = -1;
		int end = -1;
		int prev = -1;
		boolean hasRangeToWrite = false;
		List<Chapter> chapters = book.getNonEmptyChapters();
		if (chapters != null)
		{
			Chapter lastChapter = book.getLastChapter();

			for (Chapter chapter : chapters)
			{
				if (start < 0)
				{
					start = chapter.getChapterNumber();
				}
				else if (chapter.getChapterNumber() != prev + 1)
				{
					end = prev;
					hasRangeToWrite = true;
				}
				if (chapter == lastChapter)
				{
					if (hasRangeToWrite)
					{
						appendChapterRange(sbChapters, start, end);
						start = chapter.getChapterNumber();
					}
					hasRangeToWrite = true;
					end = chapter.getChapterNumber();
				}
				if (hasRangeToWrite)
				{
					appendChapterRange(sbChapters, start, end);

					start = chapter.getChapterNumber();
					end = -1;
					hasRangeToWrite = false;
				}

				prev = chapter.getChapterNumber();
			}
		}
		
		String filenamePrefix = StringUtils.isNotBlank(prefix) ? prefix + "-" : "";
		String baseFilename = filenamePrefix + StringUtils.padWithInitialZeros(bookIndex, 2) + "-" + book.getBookId() + "-"; 
		addLine(sb, "");
		addLine(sb, "// Chapters");
		addLine(sb, "var chapters = [" + sbChapters + "];");
		addLine(sb, "var hasIntro = " + (book.hasIntroduction() ? "true;" : "false;"));
		addLine(sb, "var baseRef  = \"" + baseFilename + "\";");
		addLine(sb, "");
	}

	
	private void appendChapterRange(StringBuilder sbChapters, int start, int end)
	{
		if (sbChapters.length() > 0)
		{
			sbChapters.append(",");
		}
		sbChapters.append(" { start: ").append(start).append(", end: ").append(end).append(" }");
	}
	
	
	private void writeJavaScriptForFootnotes(StringBuilder sb, BookCollection bc, Links links)
	{
		if (links.hasFootnotes() || links.hasCrossRefs() || links.hasExtendedFootnotes())
		{
			addLine(sb, "");
			addLine(sb, "// Footnotes and Cross-references");
			
			if (links.hasFootnotes())
			{
				addNoteItems(sb, bc, links.getFootnotes(), "footnotes", "F");
			}

			if (links.hasExtendedFootnotes())
			{
				addNoteItems(sb, bc, links.getExtendedFootnotes(), "footnotes", "E");
			}

			if (links.hasCrossRefs())
			{
				addNoteItems(sb, bc, links.getCrossRefs(), "crossrefs", "X");
			}
		}
		
		if (links.hasGlossaryEntryIds())
		{
			addLine(sb, "");
			addLine(sb, "// Glossary entries");
			
			addNoteItems(sb, bc, links.getGlossaryEntryIds(), "glossary", "G");
		}
	}


	private void addNoteItems(StringBuilder sb, BookCollection bc, List<?> linkItems, String arrayName, String linkPrefix)
	{
		DisplayWriterInfo info = new DisplayWriterInfo();

		if (!linkItems.isEmpty())
		{
			addLine(sb, "var " + arrayName + " = {");
				
			// A fresh Links and caller counter for the notes' own content.
			Links links = createLinks();
				
			int i = 0;
			for (Object obj : linkItems)
			{
				String formatted = null;
				String noteHtml = null;
				int linkIndex = 0;
				if (obj instanceof Note)
				{
					Note note = (Note) obj;
					
					if (note instanceof Footnote)
					{
						formatted = formatFootnote((Footnote)note, links, bc, info);
					}
					else if (note instanceof CrossRef)
					{
						formatted = formatCrossRef((CrossRef)note, links, bc, info);
					}
					
					noteHtml = getFootnoteOrCrossRefHtmlBlock(bc, note, null, formatted, info);
					linkIndex = i;
				}
				else if (obj instanceof Integer)
				{
					int index = (Integer) obj;
					GlossaryEntry gEntry = (bc != null ? bc.getGlossary().getEntry(index) : null);
					
					if (gEntry != null)
					{
						StringBuilder sb2 = new StringBuilder();
						
						Book glossaryBook = (bc != null ? bc.getGlossaryBook() : null);
						writeElements(gEntry.getElements(), bc, glossaryBook, null, sb2, links);
						noteHtml = sb2.toString();
						linkIndex = index;
					}
				}
					
				if (StringUtils.isNotBlank(noteHtml))
				{
					// Remove line breaks, replace a leading <div class="m"> with a plain DIV tag,
					// and escape quotes for export to JavaScript:
					noteHtml = noteHtml.replaceAll("\\r?\\n", ""); // Remove line breaks
					if (noteHtml.startsWith("<div class=\"m\">"))
					{
						// '<div class="m">' is 15 characters long.
						noteHtml = "<div>" +  noteHtml.substring(15);
					}
					noteHtml = noteHtml.replace("\"", "\\\""); // Escape regular quotes

					String line = "    \"" + linkPrefix + "-" + linkIndex + "\": \"" + noteHtml + "\"";
					i++;
					if (i < linkItems.size())
					{
						line += ",";
					}
						
					addLine(sb, line);
				}
			}
				
			addLine(sb, "};");
			addLine(sb, "");
			addLine(sb, "initFootnotes(" + arrayName + ");");
			addLine(sb, "");
		}
	}


	private String replaceImagePaths(BookCollection bc, Book book, String html)
	{
		StringBuffer sb = new StringBuffer(html.length());
		
		Pattern pattern = createPattern("(?:src|SRC)=[\"'](.*?)[\"']");
		Matcher m = pattern.matcher(html);
		while (m.find())
		{
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			String replace;
			if (ext.equalsIgnoreCase("png")  || 
				ext.equalsIgnoreCase("jpg")  ||
				ext.equalsIgnoreCase("jpeg") ||
				ext.equalsIgnoreCase("gif"))
			{
				// Replace image with full filename:
				String imgFilename = getFullImageFilename(StringUtils.filenameWithoutPath(filename), bc, book);
				replace = "src=\"" + imgFilename + "\"";
			}
			else
			{
				// Keep other file types:
				replace = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	
	private String insertCssIntoHtml(String html, Book book)
	{
		Pattern pattern = createPattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
			
		while (m.find())
		{
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			StringBuilder replSb = new StringBuilder();
			String replace;
			if (ext.equalsIgnoreCase("css"))
			{
				// Replace with inline <style> or a <link> to the stylesheet:
				String cssFilename = StringUtils.filenameWithoutPath(filename);
				FileInfo fi = book.getAssociatedHtmlFiles().getFromFilename(cssFilename);
				if (fi != null && isCssFileIncluded(cssFilename))
				{
					if (isIncludeStylesInHead())
					{
						replSb.append("<style>").append(NEWLINE);
						if (fi.hasContents())
						{
							replSb.append(fi.getContents());
						}
						replSb.append("</style>").append(NEWLINE);
					}
					else
					{
						replSb.append("<link rel=\"stylesheet\" ");
						replSb.append("href=\"").append("css/").append(cssFilename).append("\" type=\"text/css\" />");
					}
					replace = replSb.toString();
				}
				else
				{
					// Keep unknown CSS file:
					replace = m.group(0);
				}
			}
			else
			{
				// Keep unknown type:
				replace = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	
	private boolean isCssFileIncluded(String cssFilename)
	{
		return true;
	}


	private String insertJsIntoHtml(String html, Book book)
	{
		Pattern pattern = createPattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
			
		while (m.find())
		{
			String filename = m.group(1);
			String ext = StringUtils.getFilenameExt(filename);
			StringBuilder replSb = new StringBuilder();
			String replace;
			if (ext.equalsIgnoreCase("js"))
			{
				// Replace with <script> for JavaScript:
				FileInfo fi = book.getAssociatedHtmlFiles().getFromFilename(StringUtils.filenameWithoutPath(filename));
				if (fi != null)
				{
					replSb.append("<script>").append(NEWLINE);
					if (fi.hasContents())
					{
						replSb.append(fi.getContents());
					}
					replSb.append("</script>").append(NEWLINE);
					replace = replSb.toString();
				}
				else
				{
					// Keep unknown JavaScript file:
					replace = m.group(0);
				}
			}
			else
			{
				// Keep unknown type:
				replace = m.group(0);
			}

			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}

	// Insert toolbar and content divs after <body>
	private String insertNavigationToolbarIntoHtml(String html, Book book, Chapter chapter) {
		// The toolbar and an opening content div follow each <body> tag, and a closing div goes in
		// front of every </body>.
		Pattern pattern = createPattern("<body.*?>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			StringBuilder repl = new StringBuilder();
			repl.append(m.group(0));
			repl.append(NEWLINE);
			this.writeTopToolbar(repl, book, chapter);
			repl.append("<div id=\"content\">").append(NEWLINE);
			String replace = repl.toString();
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		String result = sb.toString();
		// Add closing div
		result = result.replace("</body>", "</div>\n</body>");
		return result;
	}

	private String insertTopImageIntoHtml(String html, String imgElement) {
		// Puts the image element right after each <body> tag.
		Pattern pattern = createPattern("<body.*?>");
		Matcher m = pattern.matcher(html);
		StringBuffer sb = new StringBuffer(html.length());
		while (m.find()) {
			String replace = m.group(0) + NEWLINE + imgElement + NEWLINE;
			m.appendReplacement(sb, Matcher.quoteReplacement(replace));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Toolbar neighbour links; a pair of arrows is hidden only when both its sides are blank.
	 */
	public String getNavNextBook() {
		return mNavNextBook;
	}

	public void setNavNextBook(String filename) {
		mNavNextBook = filename;
	}

	public String getNavNextChapter() {
		return mNavNextChapter;
	}

	public void setNavNextChapter(String filename) {
		mNavNextChapter = filename;
	}

	public String getNavPrevBook() {
		return mNavPrevBook;
	}

	public void setNavPrevBook(String filename) {
		mNavPrevBook = filename;
	}

	public String getNavPrevChapter() {
		return mNavPrevChapter;
	}

	public void setNavPrevChapter(String filename) {
		mNavPrevChapter = filename;
	}

	public String getAudioPath() {
		// Folder prefixed to audio file names without a path in exported HTML.
		return mAudioPath;
	}

	public void setAudioPath(String audioPath) {
		mAudioPath = audioPath;
	}

	public List<Book> getEpubBooks() {
		return mEpubBooks;
	}

	public void setEpubBooks(List<Book> epubBooks) {
		mEpubBooks = epubBooks;
	}

	/**
	 * Get a string containing the selected text and the Scripture reference for the
	 * given selected items in a chapter.
	 */
	public String getSelectedTextAndReference(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		String selText = getSelectedText(bc, book, chapter, selectedTextItems);
		Reference ref = getSelectedTextReference(bc, book, chapter, selectedTextItems);
		String selRef = mLibrary.getReferenceDisplayString(bc, ref);
		// The text comes first, then the display reference on a new line.
		selText = selText + "\n" + selRef;
		return selText;
	}

	public String getHtmlForCompareVersions(String bookId, int chapterNumber, List<String> selectedItemIds) {
		// Uses the current collection as the source of the verse numbers.
		BookCollection sourceCollection = mLibrary.getCurrentBookCollection();
		String sourceCollectionId = sourceCollection != null ? sourceCollection.getId() : null;
		return getHtmlForCompareVersions(sourceCollectionId, bookId, chapterNumber, selectedItemIds);
	}

	public String getHtmlForCompareVersions(String sourceCollectionId, String bookId, int chapterNumber,
			List<String> selectedItemIds) {
		// Builds a stand-alone page with one section per collection, showing the selected verses
		// mapped through the versifications as cards that link to compare-verse URLs.
		// getStylesheetCss clears the shared page buffer.
		StringBuilder html = new StringBuilder();
		html.append("<html><head><style>")
					.append(getStylesheetCss(null, null, ""))
					.append("body { margin: 0; padding: 12px 12px 60px; }")
					.append("section { margin-bottom: 28px; }")
					.append("h2 { margin: 0 0 4px; font-size: 20px; }")
					.append("a.verse-card, a.verse-card:link, a.verse-card:visited, a.verse-card:active { display: block; margin-top: 10px; padding: 12px; border: 1px solid rgba(127,127,127,0.18); border-radius: 8px; background-color: rgba(127,127,127,0.10); color: inherit; text-decoration: none; }")
					.append(".verse-card:active { background-image: radial-gradient(circle, rgba(127,127,127,0.24) 0%, rgba(127,127,127,0.10) 72%); }")
					.append(".reference { margin: 8px 0 0; font-size: 0.78em; font-weight: bold; text-align: end; }")
					.append(".passage { white-space: pre-wrap; }")
					.append("</style></head><body>");
		// A missing book, a chapter below 1 or no selection gives an empty page.
		if (bookId != null && chapterNumber > 0 && selectedItemIds != null && !selectedItemIds.isEmpty()) {
			SelectedTextItems selectedItems = new SelectedTextItems();
			for (String selectedItemId : selectedItemIds) {
				selectedItems.add(selectedItemId);
			}
			WritingSystem language = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
			String languageCode = language != null ? language.getCode() : "";
			BookCollection sourceCollection = mLibrary.getBookCollection(sourceCollectionId);
			if (sourceCollection == null) {
				sourceCollection = mLibrary.getCurrentBookCollection();
			}
			for (BookCollection collection : mLibrary.getBookCollections()) {
				addComparisonPassage(html, sourceCollection, collection, bookId, chapterNumber,
							selectedItems, languageCode);
			}
		}
		html.append("</body></html>");
		return html.toString();
	}

	private void addComparisonPassage(StringBuilder html, BookCollection sourceCollection,
			BookCollection collection, String bookId, int chapterNumber, SelectedTextItems selectedItems,
			String languageCode) {
		// A collection gets a section, headed by its name in its own font, size and direction,
		// only if at least one selected verse has text there; audio-only books are skipped.
		// Passage and reference text are HTML-escaped.
		StringBuilder section = new StringBuilder();
		for (SelectedTextItem selectedItem : selectedItems) {
			Reference sourceReference = new Reference(bookId, chapterNumber, selectedItem.getId());
			Reference comparisonReference = getComparisonReference(sourceCollection, collection, sourceReference);
			Book book = comparisonReference != null ? collection.getBook(comparisonReference.getBookId()) : null;
			Chapter chapter = book != null ? book.getChapter(comparisonReference.getChapterNumber()) : null;
			if (chapter != null && !book.isAudioOnly()) {
				SelectedTextItems item = getComparisonVerseItems(chapter, comparisonReference.getVerseRange());
				String passage = item.isEmpty() ? "" : getSelectedText(collection, book, chapter, item);
				if (StringUtils.isBlank(passage)) {
					continue;
				}
				Reference reference = getSelectedTextReference(collection, book, chapter, item);
				String referenceText = mLibrary.getReferenceDisplayString(collection, reference);
				if (section.length() == 0) {
					String collectionName = getComparisonCollectionName(collection, book, languageCode);
					String fontFamily = collection.getSelectedTextFontFamily(book);
					int fontSize = getCurrentFontSizeForBook(collection, book);
					String direction = collection.isTextDirectionRTL(book) ? "rtl" : "ltr";
					section.append("<section style=\"font-family:").append(HtmlUtils.escapeHtml(fontFamily))
								.append("; font-size:").append(fontSize)
								.append("px; direction:").append(direction).append(";\">")
								.append("<h2>").append(HtmlUtils.escapeHtml(collectionName)).append("</h2>");
				}
				section.append("<a class=\"verse-card\" href=\"")
						.append(getComparisonVerseUrl(collection, book, reference)).append("\">")
						.append("<div class=\"passage\">").append(HtmlUtils.escapeHtml(passage)).append("</div>")
						.append("<div class=\"reference\">").append(HtmlUtils.escapeHtml(referenceText)).append("</div>")
						.append("</a>");
			}
		}
		if (section.length() > 0) {
			section.append("</section>");
			html.append(section);
		}
	}

	private SelectedTextItems getComparisonVerseItems(Chapter chapter, String verseRange) {
		// Prefers a verse marker equal to the range; otherwise takes every verse marker that
		// overlaps it. Example: range "4-5" with markers "4" and "5-6" gives both. A range with no
		// leading number finds only an exact match.
		SelectedTextItems result = new SelectedTextItems();
		int fromVerse = StringUtils.getFirstDigitsAsInt(verseRange);
		int toVerse = Math.max(StringUtils.getLastDigitsAsInt(verseRange), fromVerse);
		List<String> overlapping = new ArrayList<>();
		boolean found = false;
		for (Element el : chapter.getElements()) {
			if ("v".equals(el.getMarker()) && StringUtils.isNotBlank(el.getIndex())) {
				String index = el.getIndex();
				if (index.equalsIgnoreCase(verseRange)) {
					found = true;
				} else if (fromVerse > 0) {
					int from = StringUtils.getFirstDigitsAsInt(index);
					int to = Math.max(StringUtils.getLastDigitsAsInt(index), from);
					if (from > 0 && from <= toVerse && to >= fromVerse &&
								!overlapping.contains(index)) {
						overlapping.add(index);
					}
				}
			}
		}
		if (found) {
			result.add(verseRange);
		} else {
			for (String index : overlapping) {
				result.add(index);
			}
		}
		return result;
	}

	public Reference getComparisonReference(BookCollection sourceCollection,
			BookCollection targetCollection, Reference sourceReference) {
		// Maps through the source book's versification to the original, then into the target's. A
		// step is skipped when a book has no versification or the mapping returns null.
		Reference reference = sourceReference;
		Book sourceBook = sourceCollection != null ? sourceCollection.getBook(sourceReference.getBookId()) : null;
		if (sourceBook != null && sourceBook.hasVersification()) {
			Reference originalReference = sourceBook.getVersification().getReferenceInOriginalVersification(sourceReference);
			if (originalReference != null) {
				reference = originalReference;
			}
		}
		Book targetBook = targetCollection != null ? targetCollection.getBook(reference.getBookId()) : null;
		if (targetBook != null && targetBook.hasVersification()) {
			Reference targetReference = targetBook.getVersification().getReferenceInThisVersification(reference);
			if (targetReference != null) {
				reference = targetReference;
			}
		}
		return reference;
	}

	private String getComparisonCollectionName(BookCollection collection, Book book, String languageCode) {
		// Books from a user-added YouVersion source show the collection description; otherwise, or
		// when that is blank, the name, then the abbreviation.
		String name = book.isFromUserAddedYouVersion() ?
					collection.getDescription().getStringForLanguageOrDefaultOrFirst(languageCode) : "";
		if (StringUtils.isBlank(name)) {
			name = collection.getName().getStringForLanguageOrDefaultOrFirst(languageCode);
		}
		if (StringUtils.isBlank(name)) {
			name = collection.getAbbrev().getStringForLanguageOrDefaultOrFirst(languageCode);
		}
		return name;
	}

	private String getComparisonVerseUrl(BookCollection collection, Book book, Reference reference) {
		return "compare-verse:///" + encodeComparisonUrlPart(collection.getId()) + "/" +
					encodeComparisonUrlPart(book.getBookId()) + "/" + reference.getChapterNumber() + "/" +
					encodeComparisonUrlPart(reference.getVerseRange());
	}

	private String encodeComparisonUrlPart(String value) {
		// Spaces become %20 instead of "+". Every Java platform must support UTF-8, so the
		// fallback branch is not expected to run.
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ignored) {
			return value;
		}
	}

	/**
	 * Get the selected text from a chapter.
	 */
	public String getSelectedText(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		// Walks the chapter and tracks the last verse marker; elements in selected verses are
		// joined. A newline separates them when a paragraph, poetry or list marker starts or when
		// verses are skipped (3 then 5), otherwise a space. Headings and qa, qd, sp and d are left
		// out, and " // " becomes a newline. Quotes are balanced at the end.
		StringBuilder sb = new StringBuilder();
		String verseRange = "";
		String prevSelectedVerseRange = "";
		boolean isNewParagraph = false;
		for (Element el : chapter.getElements()) {
			if (el.getMarker().equals("v")) {
				verseRange = el.getIndex();
			}
			if (selectedTextItems.isVerseRangeSelected(verseRange)) {
				Marker markerDef = getMarkers().getFromName(el.getMarker());
				EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
				if (sb.length() > 0) {
					if (StringUtils.isNotBlank(prevSelectedVerseRange) &&
								!(prevSelectedVerseRange.equals(verseRange))) {
						int prevToVerse = StringUtils.getLastDigitsAsInt(prevSelectedVerseRange);
						int currentFromVerse = StringUtils.getFirstDigitsAsInt(verseRange);
						if (currentFromVerse > prevToVerse + 1) {
							isNewParagraph = true;
						}
					}
					if (markerTypes.contains(SfmMarkerType.PARAGRAPH) ||
								markerTypes.contains(SfmMarkerType.POETRY) ||
								markerTypes.contains(SfmMarkerType.LIST)) {
						isNewParagraph = true;
					}
				}
				if (isElementIncluded(el, markerTypes)) {
					String content = removeAllInlineMarkup(el.getContent());
					if (content.contains("//")) {
						// Convert // to newlines
						content = content.replace(" // ", "\n");
						content = content.replace(" //", "\n");
					}
					if (sb.length() > 0) {
						if (isNewParagraph) {
							sb.append("\n");
							isNewParagraph = false;
						} else {
							sb.append(" ");
						}
					}
					sb.append(content);
				}
				prevSelectedVerseRange = verseRange;
			}
		}
		String result = sb.toString();
		result = balanceQuotesInText(result, bc, book);
		return result;
	}

	private boolean isElementIncluded(Element el, EnumSet<SfmMarkerType> markerTypes) {
		// A null marker counts as empty, so only marker-type checks decide.
		String marker = StringUtils.nullToEmpty(el.getMarker());
		// Section headings and the qa, qd, sp and d markers are left out
		return el.hasContent() &&
					!markerTypes.contains(SfmMarkerType.SECTION_HEADING) &&
					!marker.equals("qa") && !marker.equals("qd") &&
					!marker.equals("sp") &&
					!marker.equals("d");
	}

	/**
	 * Get the Reference for the selected text items in a chapter.
	 */
	public Reference getSelectedTextReference(BookCollection bc, Book book, Chapter chapter,
			SelectedTextItems selectedTextItems) {
		// Merges consecutive items into ranges, assuming they come in verse order: 3, 4, 5, 8,
		// 10-11 gives "3-5, 8, 10-11".
		Reference ref = new Reference(bc.getId(), book.getBookId(), chapter.getChapterNumber());
		String verseRange = "";
		int fromVerse = 0;
		int toVerse = 0;
		for (SelectedTextItem item : selectedTextItems) {
			if (fromVerse == 0) {
				fromVerse = StringUtils.getFirstDigitsAsInt(item.getId());
				toVerse = StringUtils.getLastDigitsAsInt(item.getId());
			} else {
				int currentVerse = StringUtils.getFirstDigitsAsInt(item.getId());
				if (currentVerse == (toVerse + 1)) {
					toVerse = StringUtils.getLastDigitsAsInt(item.getId());
				} else {
					if (StringUtils.isNotBlank(verseRange)) {
						verseRange = verseRange + ", ";
					}
					verseRange = verseRange + fromVerse;
					if (toVerse > fromVerse)
						verseRange = verseRange + "-" + toVerse;
					fromVerse = StringUtils.getFirstDigitsAsInt(item.getId());
					toVerse = StringUtils.getLastDigitsAsInt(item.getId());
				}
			}
		}
		if (StringUtils.isNotBlank(verseRange)) {
			verseRange = verseRange + ", ";
		}
		verseRange = verseRange + fromVerse;
		if (toVerse > fromVerse)
			verseRange = verseRange + "-" + toVerse;
		ref.setVerseRange(verseRange);
		return ref;
	}

	/**
	 * Format the specified number as a string which uses the specified book collection's
	 * numeral system for the book.
	 *
	 * @param bc Book collection
	 * @param book the book
	 * @param number the number to format
	 * @return the formatted number as a string
	 */
	public static String formatNumber(BookCollection bc, Book book, int number) {
		// Locale.US makes sure ASCII digits go into the conversion.
		String numberStr = String.format(Locale.US, "%d", number);
		return bc.convertNumerals(book, numberStr);
	}

	public static String formatSongTitle(String title) {
		// Replace tildes with spaces
		return title.replace('~', ' ');
	}

	private void loadBook(BookCollection bc, Book book) {
		// Loading goes through the callback; without one this does nothing.
		if (mCallback != null) {
			mCallback.loadBookForWriter(bc, book);
		}
	}

	private void loadChapter(BookCollection bc, Book book, Chapter chapter) {
		if (mCallback != null) {
			mCallback.loadChapterForWriter(bc, book, chapter);
		}
	}

	public String getNotificationVerseText(BookCollection bc, Reference ref) {
		// Plain text of a verse range: references, headings, illustrations and videos are left
		// out, markup is removed and quotes are balanced. A missing book or chapter gives an empty
		// string.
		String text = "";
		Elements elements = new Elements();
		Markers markers = mLibrary.getConfig().getMarkers();
		Book book = bc.getBook(ref.getBookId());
		Chapter chapter = (book != null) ? book.getChapter(ref.getChapterNumber()) : null;
		if (chapter != null) {
			chapter.addElementsForVerseRange(elements, markers, ref.getFromVerse(), ref.getToVerse());
			StringBuilder sb = new StringBuilder();
			for (Element el : elements) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				Marker markerDef = markers.getFromName(el.getMarker());
				EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
				if (isElementIncludedInNotification(types)) {
					String content = el.getContent();
					content = removeAllInlineMarkup(content);
					sb.append(content);
				}
			}
			text = sb.toString();
			text = balanceQuotesInText(text, bc, book);
		}
		return text;
	}

	/***
	 * Goes through the text and make sure that opening and closing quotes match.
	 * @param input Input string
	 * @return the balanced string
	 */
	private String balanceQuotesInText(String input, BookCollection bc, Book book) {
		// Right-to-left collections check curly double quotes with open and close swapped; single
		// angle quotes and guillemets are checked the same way in both directions.
		String text = input;
		if (StringUtils.isNotBlank(text)) {
			if (bc.isTextDirectionRTL(book)) {
				text = balanceQuotesInText(text, '\u201D', '\u201C');
			} else {
				text = balanceQuotesInText(text, '\u201C', '\u201D');
			}
			text = balanceQuotesInText(text, '\u2039', '\u203A');
			text = balanceQuotesInText(text, '\u00AB', '\u00BB');
		}
		return text;
	}

	private String balanceQuotesInText(String input, char defaultOpenQuoteChar,
			char defaultCloseQuoteChar) {
		String text = input;
		char openQuoteChar = defaultOpenQuoteChar;
		char closeQuoteChar = defaultCloseQuoteChar;
		if (isQuotePairReversed(text, defaultOpenQuoteChar, defaultCloseQuoteChar)) {
			// Swap quote chars
			openQuoteChar = defaultCloseQuoteChar;
			closeQuoteChar = defaultOpenQuoteChar;
		}
		int openCount = StringUtils.countMatches(text, openQuoteChar);
		int closeCount = StringUtils.countMatches(text, closeQuoteChar);
		boolean opensWithQuote = text.startsWith(String.valueOf(openQuoteChar));
		boolean closesWithQuote = text.endsWith(String.valueOf(closeQuoteChar));
		if (openCount > closeCount) {
			if (opensWithQuote && !closesWithQuote) {
				// Remove the open quote char.
				text = text.substring(1);
			} else {
				// Add a close quote char on the end.
				text = text + closeQuoteChar;
			}
		} else if (openCount < closeCount) {
			if (!opensWithQuote && closesWithQuote) {
				// Remove the close quote char.
				text = text.substring(0, text.length() - 1);
			} else {
				// Add an open quote char on the beginning.
				text = openQuoteChar + text;
			}
		}
		return text;
	}

	/**
	 * Determines if the first quote is the close quote and vice versa.
	 *
	 * @param text                    - the input text
	 * @param defaultOpenQuoteChar    - the expected open quote char
	 * @param defaultCloseQuoteChar   - the expected close quote char
	 * @return True if the first quote is the close quote and the last quote is the open quote.
	 */
	private boolean isQuotePairReversed(String text, char defaultOpenQuoteChar,
			char defaultCloseQuoteChar) {
		// Example: "”and then“" starts with the close quote, so it counts as reversed. Text with
		// no quote at either end is reversed when the first close quote comes before the first
		// open quote.
		boolean result = false;
		if (!text.isEmpty()) {
			// First lets see if the first or last char is a quote.
			char firstChar = text.charAt(0);
			char lastChar = text.charAt(text.length() - 1);
			if (firstChar == defaultCloseQuoteChar) {
				result = true;
			} else if (firstChar == defaultOpenQuoteChar) {
				// Leave result false
			} else if (lastChar == defaultOpenQuoteChar) {
				result = true;
			} else if (lastChar == defaultCloseQuoteChar) {
				// Leave result false
			} else {
				// Next lets see if the indices of the quote chars in the string indicate
				// that the close quote is first and the open quote at the end.
				int openIndex = text.indexOf(defaultOpenQuoteChar);
				int closeIndex = text.indexOf(defaultCloseQuoteChar);
				result = ((openIndex >= 0) && (closeIndex >= 0) && (closeIndex < openIndex));
			}
		}
		return result;
	}

	private boolean isElementIncludedInNotification(EnumSet<SfmMarkerType> types) {
		// Notifications show only the readable verse text.
		return !types.contains(SfmMarkerType.REFERENCE) &&
					!types.contains(SfmMarkerType.SECTION_HEADING) &&
					!types.contains(SfmMarkerType.ILLUSTRATION) && !types.contains(SfmMarkerType.VIDEO);
	}

	public void setBackgroundColor(String color) {
		// Changes only the generated CSS; writeCssElements restores the config value after
		// writing.
		mBackgroundColor = color;
	}

	private String getChapterVerseSeparatorFromReferenceText(String refText, String defaultSep) {
		// A dot wins when both appear: "1:2 and 3.4" gives ".". "John 3:16" gives ":", and text
		// with neither keeps the default.
		String result = defaultSep;
		if (StringUtils.isNotBlank(refText)) {
			// See if there's one or more digits, a dot, then one or more digits.
			if (refText.matches(".*\\d+\\.\\d+.*")) {
				result = ".";
			} else if (refText.matches(".*\\d+:\\d+.*")) {
				result = ":";
			}
		}
		return result;
	}

	private void setSepChapterVerse(String sep) {
		// A change drops the cached patterns that contain the separator.
		if (!sep.equals(mSepChapterVerse)) {
			mSepChapterVerse = sep;
			resetScriptureReferencePatterns();
		}
	}

	private void setVerseRangeSep(String sep) {
		// Same for the verse-range separator.
		if (!sep.equals(mVerseRangeSep)) {
			mVerseRangeSep = sep;
			resetScriptureReferencePatterns();
		}
	}

	private void resetScriptureReferencePatterns() {
		// The reference pattern's collection is left as it is; the null pattern alone forces a
		// rebuild.
		mReferencePattern = null;
		mVerseListPattern = null;
		mChapterListPattern = null;
	}

	public boolean isCacheBusting() {
		return mCacheBusting;
	}

	/**
	 * When on, stylesheet links carry a timestamp query.
	 */
	public void setCacheBusting(boolean value) {
		mCacheBusting = value;
	}
}
