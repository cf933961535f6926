package org.renvaren.app.lib.scripture.config;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * Scripture app configuration: adds layout, markers, book colours, EPUB features, font size limits
 * and runtime settings on top of the shared app configuration.
 */
public class Config extends AppConfig {

    /**
     * Used only when the text-size-min or text-size-max feature is absent.
     */
    public static final int MIN_FONT_SIZE = 10;  // points
    public static final int MAX_FONT_SIZE = 60;  // points

    public static final String TRAIT_MULTIPLE_BOOKS = "has-multiple-books";
    public static final String TRAIT_VERSE_NUMBERS = "has-verse-numbers";

    private static final String RUNTIME_HIGHLIGHTING = "highlighting";
    private static final String RUNTIME_QUIZ_AUDIO = "quiz-audio";
    public static final String RUNTIME_TAB_INDEX = "tab-index";
    public static final String RUNTIME_REPEAT_MODE = "repeat-mode";
    public static final String RUNTIME_REPEAT_SELECTION_WAITING = "repeat-selection-waiting";

    //<editor-fold desc="Variables">
    private boolean mIsSab = true;
    /**
     * Re-entrancy guard: adding the default features can call getFeatures again while the set is
     * still empty.
     */
    private boolean mAddingFeatures = false;
    private ColorDefs mBookColorDefs;
    private TabTypes mTabTypes;
    private Markers mMarkers;
    private Features mEpubFeatures;
    private Changes mSyncChanges;
    private int mContentsFontSize;
    private int mLayoutFontSize;
    private LayoutsConfig mLayoutsConfig;
    private LayoutMode mLayoutMode;
    //</editor-fold>

    //<editor-fold desc="Construction and initialization">
    public Config(AppBuilderProgram program) {
        // Set up a few other things we need
        setProgram(program);
        // setProgram runs before initConfig, so the defaults it adds to features and audio sources
        // come first and initConfig then builds on them.
        initConfig();
    }

    @Override
    protected void initConfig() {
        // The superclass must be initialised first, since the steps below use its styles,
        // features, image collections and translations.
        super.initConfig();

        mLayoutMode = LayoutMode.SINGLE_PANE;

        mLayoutsConfig = new LayoutsConfig();

        mMarkers = new Markers();
        mMarkers.addDefaultUsfmMarkers();

        // Uses the feature-based limits, so the 20 is clamped if those features set a range that
        // excludes it.
        setFontSize(20);

        DefaultStyles.addDefaultStyles(this);

        mBookColorDefs = new ColorDefs("books");
        DefaultColors.addDefaultColors(this);

        mEpubFeatures = new Features();
        DefaultFeatures.addDefaultEpubFeatures(mEpubFeatures);

        getImageCollections().add("background");
        getImageCollections().add("watermark");

        mTabTypes = new TabTypes();

        DefaultStrings.addDefaultTranslations(this);

        // Cleared here and created on first use by getSyncChanges.
        mSyncChanges = null;
    }

    @Override
    public void setProgram(AppBuilderProgram program) {
        super.setProgram(program);

        // Calling getFeatures fills an empty feature set with the defaults.
        if (program != null) {
            // Adds the default features if there are none yet
            getFeatures();
        }

        // A null program counts as SAB, because only RAB makes this false.
        mIsSab = program != AppBuilderProgram.RAB;

        // The FCBH audio source type is removed only for RAB.
        if (!mIsSab) {
            removeFCBHSourceType();
        }
    }

    /**
     * If the features are empty, they add the default features.
     * @return features
     */
    @Override
    public Features getFeatures() {
        // A null feature set is returned unchanged; only an empty, non-null set gets the defaults.
        Features result = super.getFeatures();
        if (result != null && result.isEmpty())
            addDefaultFeatures();
        return result;
    }
    /**
     * Does nothing when called while defaults are already being added, so recursion through
     * getFeatures stops.
     */
    private void addDefaultFeatures() {
        if (!mAddingFeatures) {
            mAddingFeatures = true;
            DefaultFeatures.addDefaultFeatures(this);
            mAddingFeatures = false;
        }
    }

    private void removeFCBHSourceType() {
        AudioSources audioSources = getAudioSources();
        if (audioSources != null)
            audioSources.removeType(AudioSourceType.FCBH);
    }

    public boolean isSab() {
        return mIsSab;
    }

    public boolean isRab() {
        return !mIsSab;
    }
    //</editor-fold>

    //<editor-fold desc="Layout mode">
    public LayoutMode getLayoutMode() {
        return mLayoutMode;
    }
    public void setLayoutMode(LayoutMode layoutMode) {
        mLayoutMode = layoutMode;
    }
    //</editor-fold>

    //<editor-fold desc="Layouts config">
    public LayoutsConfig getLayoutsConfig() {
        return mLayoutsConfig;
    }
    //</editor-fold>

    //<editor-fold desc="Colors">
    /**
     * Add default colors.
     * @param colorDefs
     */
    @Override
    public void addDefaultColors(ColorDefs colorDefs) {
        DefaultColors.addDefaultColors(this, colorDefs);
    }
    //</editor-fold>

    //<editor-fold desc="Font size">
    @Override
    public int getMinFontSize() {
        // An absent feature falls back to MIN_FONT_SIZE; no check is made that the value is below
        // the maximum.
        Feature feature = getFeatures().get("text-size-min");
        int result;
        if (feature != null)
            result = feature.getIntegerValue();
        else
            result = Config.MIN_FONT_SIZE;
        return result;
    }

    @Override
    public int getMaxFontSize() {
        // An absent feature falls back to MAX_FONT_SIZE.
        Feature feature = getFeatures().get("text-size-max");
        int result;
        if (feature != null)
            result = feature.getIntegerValue();
        else
            result = Config.MAX_FONT_SIZE;
        return result;
    }

    /**
     * Reads font sizes from the body styles; a missing value or zero gives the 20-point default,
     * and each setter clamps to the min/max range.
     */
    public void initFontSize() {
        int defaultSize = 20;   // points

        int fontSize = getStylePropertyIntegerValue("body", "font-size");
        if (fontSize == 0)
            fontSize = defaultSize;
        setFontSize(fontSize);

        fontSize = getStylePropertyIntegerValue("body.contents", "font-size");
        if (fontSize == 0)
            fontSize = defaultSize;
        setContentsFontSize(fontSize);

        // Unlike the other sizes, the feed size falls back to the body font size set above, so
        // this step must come after setFontSize.
        fontSize = getStylePropertyIntegerValue("body.feed", "font-size");
        if (fontSize == 0)
            fontSize = getFontSize();
        setFeedFontSize(fontSize);

        fontSize = getStylePropertyIntegerValue("body.layout", "font-size");
        if (fontSize == 0)
            fontSize = defaultSize;
        setLayoutFontSize(fontSize);
    }

    public int getContentsFontSize() {
        return mContentsFontSize;
    }
    /**
     * Clamps to the range; if min exceeds max, the minimum wins because it is applied last. With
     * min 10 and max 60, setting 70 gives 60 and setting 5 gives 10.
     */
    public void setContentsFontSize(int fontSize) {
        mContentsFontSize = fontSize;
        if (mContentsFontSize > getMaxFontSize())
            mContentsFontSize = getMaxFontSize();
        if (mContentsFontSize < getMinFontSize())
            mContentsFontSize = getMinFontSize();
    }
    /**
     * Grows by one point, never beyond the maximum.
     */
    public void incContentsFontSize() {
        if (mContentsFontSize < getMaxFontSize())
            mContentsFontSize += 1;
    }
    /**
     * Shrinks by one point, never below the minimum.
     */
    public void decContentsFontSize() {
        if (mContentsFontSize > getMinFontSize())
            mContentsFontSize -= 1;
    }

    public int getLayoutFontSize() {
        return mLayoutFontSize;
    }
    /**
     * Clamps in the same way as the contents size, with the minimum applied last.
     */
    public void setLayoutFontSize(int fontSize) {
        mLayoutFontSize = fontSize;
        if (mLayoutFontSize > getMaxFontSize())
            mLayoutFontSize = getMaxFontSize();
        if (mLayoutFontSize < getMinFontSize())
            mLayoutFontSize = getMinFontSize();
    }
    //</editor-fold>

    //<editor-fold desc="UI Styles">
    @Override
    public List<String> getRelevantStyleProperties(Style style) {
        // Get the default list of relevant styles
        List<String> relevantStyles = super.getRelevantStyleProperties(style);
        // For the styles named below, the inherited list is cleared and replaced, so only the
        // listed properties stay relevant; other styles keep the default list.
        String styleName = style.getName();

        // Clear out un-needed properties.
        // Instead of re-adding what we want, we'll just replace the whole list
        if (styleName.equals("div.contents-item-block")) {
            relevantStyles.clear();
            relevantStyles.add("clear");
            relevantStyles.add("overflow");
            relevantStyles.add("margin-top");
            relevantStyles.add("margin-bottom");
            relevantStyles.add("padding-top");
            relevantStyles.add("padding-bottom");
            relevantStyles.add("padding-left");
            relevantStyles.add("padding-right");
            relevantStyles.add("box-shadow");
        } else if (styleName.equals("div.contents-image-block")) {
            relevantStyles.clear();
            relevantStyles.add("float");
            relevantStyles.add("overflow");
            relevantStyles.add("box-sizing");
            relevantStyles.add("margin-left");
            relevantStyles.add("margin-right");
            relevantStyles.add("width");
            relevantStyles.add("height");
        } else if (styleName.equals("img.contents-image")) {
            relevantStyles.clear();
            relevantStyles.add("width");
            relevantStyles.add("height");

        } else if (styleName.equals("ui.pane1")) {
            relevantStyles.clear();
            relevantStyles.add("background-color");
        } else if (styleName.equals("ui.pane2")) {
            relevantStyles.clear();
            relevantStyles.add("background-color");
        } else if (styleName.equals("ui.pane1.name") || styleName.equals("ui.pane2.name")) {
            relevantStyles.clear();
            relevantStyles.add("background-color");
            relevantStyles.add("color");
            relevantStyles.add("border-color");
        } else if (styleName.equals("ui.pane-separator-line")) {
            relevantStyles.clear();
            relevantStyles.add("color");
            relevantStyles.add("width");
        } else if (styleName.equals("ui.pane-separator-handle")) {
            relevantStyles.clear();
            relevantStyles.add("color");
            relevantStyles.add("width");
            relevantStyles.add("height");
        } else if (styleName.equals("ui.pane-separator-handle-grip")) {
            relevantStyles.clear();
            relevantStyles.add("color");
        } else if (styleName.equals("ui.book.tabs") || styleName.equals("ui.layouts.tabs")) {
            relevantStyles.clear();
            relevantStyles.add("color");
            relevantStyles.add("background-color");
        } else if (styleName.equals("ui.layouts.title")) {
            relevantStyles.clear();
            relevantStyles.add("font-family");
            relevantStyles.add("font-size");
            relevantStyles.add("font-weight");
            relevantStyles.add("font-style");
            relevantStyles.add("color");
        } else if (styleName.equals("ui.layouts.number")) {
            relevantStyles.clear();
            relevantStyles.add("font-family");
            relevantStyles.add("font-size");
            relevantStyles.add("font-weight");
            relevantStyles.add("font-style");
            relevantStyles.add("color");
        } else if (styleName.equals("ui.layouts.selector")) {
            relevantStyles.clear();
            relevantStyles.add("font-family");
            relevantStyles.add("font-size");
            relevantStyles.add("font-weight");
            relevantStyles.add("font-style");
            relevantStyles.add("color");
        }

        return relevantStyles;
    }

    //<editor-fold desc="Merge styles">
    /**
     * Get a merged style set from the app, book collection and book styles.
     * @param selector: name of the style entry in the styles
     * @param bc: book collection (not null)
     * @return complete style entry
     */
    public Style getMergedStyle(String selector, BookCollection bc) {
        return getMergedStyle(selector, bc, null);
    }

    /**
     * Get a merged style set from the app, book collection and book styles.
     * @param selector: name of the style entry in the styles
     * @param bc: book collection (not null)
     * @param book: book (may be null)
     * @return complete style entry
     */
    public Style getMergedStyle(String selector, BookCollection bc, Book book) {
        // The merge takes the app style, then the book collection style, then the book style; the
        // book style is used only when the book does not use the defaults.
        Style appStyle = getStyles().getStyle(selector);
        Style bcStyle = bc.getStylesInfo().getStyles().getStyle(selector);
        Style bookStyle = null;
        if (book != null && !book.getStylesInfo().isUseDefaults())
            bookStyle = book.getStylesInfo().getStyles().getStyle(selector);
        return Styles.mergeStyles(appStyle, bcStyle, bookStyle);
    }

    /**
     * Get a merged style set from the app, book collection and book styles.
     * This is also where we add the default font to the style - because we want to make sure
     * it doesn't override a font-family value in one of the other places.
     * @param selector: name of the style entry in the styles
     * @param bc: book collection (not null)
     * @param book: book (may be null)
     * @return complete style entry
     */
    public Style getMergedStyleWithTextFont(String selector, BookCollection bc, Book book) {
        // Start with the merged style (no defaults)
        Style result = getMergedStyle(selector, bc, book);

        // Check to see if font-family is specified anywhere in the merged style.
        // If not present, then add the default text font.
        // Look in app style:
        Style appStyle = getStyles().getStyle(selector);
        // When the app style already names a font family, the merged style is returned as is.
        boolean appHasFont = appStyle != null && StringUtils.isNotBlank(appStyle.getPropertyValue("font-family"));
        // Font fallback order: the style's own font-family, then the styles info text font, then
        // the first configured font.
        if (!appHasFont) {
            // Need to look in the default styles as well:
            StylesInfo stylesInfo = book != null && !book.getStylesInfo().isUseDefaults() ?
                    book.getStylesInfo() : bc.getStylesInfo();
            Style style = stylesInfo.getStyles().getStyle(selector);
            String fontFamily = "";
            if (style != null)
                fontFamily = style.getPropertyValue("font-family");
            if (StringUtils.isBlank(fontFamily))
                fontFamily = stylesInfo.getTextFontFamily();
            if (StringUtils.isBlank(fontFamily) && getFonts().getFirst() != null)
                fontFamily = getFonts().getFirst().getFamily();
            // Only add it if we have a value
            if (StringUtils.isNotBlank(fontFamily)) {
                // The merged result is copied or newly made before being changed, so shared style
                // objects are left as they are.
                result = result != null ? new Style(result) : new Style(selector);
                result.addOrModifyDeclaration("font-family", fontFamily);
            }
        }

        return result;
    }
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="EPUB Flags">
    public Features getEpubFeatures() {
        return mEpubFeatures;
    }
    //</editor-fold>

    //<editor-fold desc="Viewer background color">
    /**
     * Gets the ui.background style background color.
     * @return
     */
    public String getViewerBackgroundColor() {
        return getStylePropertyColorValue("ui.background", "background-color");
    }
    //</editor-fold>

    //<editor-fold desc="Book colors">
    public ColorDefs getBookColorDefs() {
        return mBookColorDefs;
    }
    //</editor-fold>

    //<editor-fold desc="Chapter number display type">
    public ChapterNumberPosition getChapterNumberPosition() {
        // Returns null if the feature is missing or its value matches no position.
        String type = getFeatures().getValue("chapter-number-format");
        return ChapterNumberPosition.fromString(type);
    }
    //</editor-fold>

    //<editor-fold desc="USFM Markers">
    public Markers getMarkers() {
        return mMarkers;
    }
    //</editor-fold>

    //<editor-fold desc="Tab Types">
    public TabTypes getTabTypes() {
        return mTabTypes;
    }
    //</editor-fold>

    //<editor-fold desc="Starting book & chapter">
    public String getStartBookId() {
        // features has the value
        String result = null;
        // The pattern takes the leading word characters as the book id, and any single character
        // as the separator. For example, "JHN.3" gives "JHN".
        String startRef = getFeatures().getValue("start-at-reference");
        if (StringUtils.isNotBlank(startRef)) {
            // The groups can be empty, so find always succeeds on non-blank text; text that starts
            // with a non-word character gives an empty book id. A bare book id such as "JHN" is
            // taken whole.
            Pattern pattern = Pattern.compile("(\\w*)(?:.(\\d*))?");
            Matcher m = pattern.matcher(startRef);
            if (m.find()) {
                result = m.group(1);
            }
        }
        return result;
    }
    public int getStartChapterNumber() {
        // -1 means no start chapter was configured or none could be parsed.
        int result = -1;
        String startRef = getFeatures().getValue("start-at-reference");
        if (StringUtils.isNotBlank(startRef)) {
            Pattern pattern = Pattern.compile("(\\w*).(\\d*)");
            Matcher m = pattern.matcher(startRef);
            if (m.find()) {
                // For "JHN.3" this gives "3". With text like "JHN" the separator is absent, so the
                // chapter group is empty and -1 is kept.
                String chapter = m.group(2);
                if (StringUtils.isNotBlank(chapter)) {
                    result = StringUtils.getFirstDigitsAsInt(chapter);
                }
            }
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="Sync Changes">
    public Changes getSyncChanges() {
        if (mSyncChanges == null)
            mSyncChanges = new Changes();
        return mSyncChanges;
    }
    //</editor-fold>

    //<editor-fold desc="Runtime settings">
    public boolean getHighlighting() {
        // Defaults to false when the value has never been stored.
        return getRuntimeValues().getBoolean(Config.RUNTIME_HIGHLIGHTING, false);
    }
    public void setHighlighting(boolean highlighting) {
        getRuntimeValues().putBoolean(Config.RUNTIME_HIGHLIGHTING, highlighting);
    }

    public boolean isQuizAudioOn() {
        // Defaults to true when the value has never been stored.
        return getRuntimeValues().getBoolean(Config.RUNTIME_QUIZ_AUDIO, true);
    }
    public void setQuizAudioOn(boolean quizAudioOn) {
        getRuntimeValues().putBoolean(Config.RUNTIME_QUIZ_AUDIO, quizAudioOn);
    }
    public void setAudioRepeatMode(AudioRepeatMode mode) {
        // Stored as the mode's text; a null mode throws here.
        getRuntimeValues().putString(Config.RUNTIME_REPEAT_MODE, mode.getText());
    }
    //</editor-fold>
}
