/*
 * Holds the app's configuration in memory: fonts, features, color definitions and themes, styles,
 * image collections, interface languages, keyboards, menus, plus trait and runtime flags.
 * initConfig, reached through clear, builds fresh collections and defaults, so it must run before
 * any getter whose result is dereferenced. Many settings are kept as named feature values and read
 * back through typed accessors such as the storage locations, download mode, layout direction and
 * splash duration. Style color lookups chain through the style's property value, the color
 * definition for the chosen theme and finally an HTML color name conversion. Subclasses supply the
 * font size limits that every font size setter clamps against.
 */
package org.renvaren.app.lib.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AppLayoutDirection;
import org.renvaren.app.lib.common.config.AudioSettings;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.InputButtonRow;
import org.renvaren.app.lib.common.config.InputButtonRows;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.Security;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.Values;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.color.ColorThemes;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.config.keyboard.LexicalModels;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;

/**
 * Subclasses must implement getMinFontSize and getMaxFontSize. getMinLineHeight, getMaxLineHeight,
 * getDefaultLineHeight and addDefaultColors can be overridden to change the limits and default
 * colors.
 */
public abstract class AppConfig {
    /**
     * Starting value for both the reader and the feed font size. initConfig assigns it without
     * clamping, so a subclass whose minimum is above 17 only gets clamped on the next setter call.
     */
    protected static final int DEFAULT_FONT_SIZE = 17;
    /**
     * Returned by getSplashScreenDuration when the platform's duration feature is absent.
     */
    public static final int DEFAULT_SPLASH_SCREEN_DURATION = 1000;
    public static final String DIRECTION_LTR = "ltr";
    public static final String DIRECTION_RTL = "rtl";
    public static final boolean OBFUSCATED = true;
    public static final boolean NOT_OBFUSCATED = false;
    public static final String INTERNAL_FORMAT = "MJmsLtinlyaomd";
    public static final String DEFAULT_CONFIG_FILENAME = "Config.xml";
    public static final String DEFAULT_ONBOARDING_CONFIG_FILENAME = "OnboardingConfig.xml";

    // cached values
    private static final String RUNTIME_BACKGROUND_AUDIO_PREPARED = "background-audio-file-prepared";
    /**
     * Keys into the runtime Values store. Only the private keys have accessors here; callers use
     * the public ones directly with getRuntimeValues.
     */
    public static final String BORDER_ENABLED = "border-enabled";
    public static final String RUNTIME_LAYOUT_DIRECTION = "layout-direction";
    private static final String RUNTIME_EXPIRY_MESSAGE_SHOWN = "expiry-shown";
    public static final String RUNTIME_KEEP_SCREEN_ON = "keep-screen-on";
    public static final String RUNTIME_FILE_TO_FIND = "file-to-find";

    // traits describe physical characteristics of the app or resources that the app uses
    public static final String TRAIT_SYNCHRONIZED_AUDIO = "has-sync-audio";
    /**
     * Trait keys for hasTrait and setTrait. A trait that was never set reads as false.
     */
    public static final String TRAIT_AUDIO = "has-audio";
    public static final String TRAIT_DOWNLOADABLE_AUDIO = "has-downloadable-audio";

    /**
     * Integer codes for layout direction: 0 for left-to-right, 1 for right-to-left.
     */
    public static final int LAYOUT_DIRECTION_LTR = 0;
    public static final int LAYOUT_DIRECTION_RTL = 1;

    /**
     * Names of image collections. initConfig pre-registers eight of them: launcher, notification,
     * splash, ios-launcher, ios-splash, illustration, border and drawer. Background, watermark,
     * menu-item and tab are not registered there.
     */
    public static final String IMAGE_ANDROID_APP_ICON = "launcher";
    public static final String IMAGE_ANDROID_NOTIFICATION_ICON = "notification";
    public static final String IMAGE_ANDROID_SPLASH_SCREEN = "splash";
    public static final String IMAGE_NAVIGATION_DRAWER = "drawer";
    public static final String IMAGE_IOS_APP_ICON = "ios-launcher";
    public static final String IMAGE_IOS_SPLASH_SCREEN = "ios-splash";
    public static final String IMAGE_ILLUSTRATION = "illustration";
    public static final String IMAGE_BORDER = "border";
    public static final String IMAGE_BACKGROUND = "background";
    public static final String IMAGE_WATERMARK = "watermark";
    public static final String IMAGE_MENU_ITEM = "menu-item";
    public static final String IMAGE_TAB = "tab";
    /**
     * Line height limits and default are percentages, with the default of 120 lying inside the 100
     * to 250 range.
     */
    private static final int DEFAULT_MIN_LINE_HEIGHT = 100;
    private static final int DEFAULT_MAX_LINE_HEIGHT = 250;
    private static final int DEFAULT_LINE_HEIGHT = 120;

    private String mAppType;
    private int mFeedFontSize;
    private int mFontSize;
    private int mLineHeight;

    /**
     * Not touched by initConfig, so clear keeps the program that was set.
     */
    private AppBuilderProgram mProgram;
    private Analytics mAnalytics;
    private AudioSettings mAudioSettings;
    private AudioSources mAudioSources;
    private Security mSecurity;
    private DeepLinking mDeepLinking;
    private Fonts mFonts;
    private Features mFeatures;
    private FirebaseConfig mFirebaseConfig;
    private Keyboards mKeyboards;
    private LexicalModels mLexicalModels;
    private NavigationMenuItems mMenuItems;
    private NavigationMenuItems mBottomItems;
    private InputButtonRows mInputButtonRows;
    private ImageCollections mImageCollections;
    private AdaptiveIcon mAdaptiveIcon;
    private BorderImages mBorderImages;
    private InterfaceLanguages mInterfaceLanguages;
    private TranslationMappings mTranslationMappings;
    private Expiry mExpiry;
    private Changes mChanges;
    private ColorDefs mColorDefs;
    private ColorThemes mColorThemes;
    /**
     * Null means no theme has been chosen yet; getCurrentColorTheme fills it lazily. initConfig
     * does not reset it, so a theme chosen before clear survives.
     */
    private String mCurrentColorTheme;
    private String mColorScheme; // default color scheme
    private Styles mStyles;

    /**
     * Created lazily by getTraits and never reset by initConfig, so traits outlive clear.
     */
    private Values mTraits;
    /**
     * Replaced with a new Values in initConfig, so every runtime flag (expiry shown, background
     * audio prepared) reverts to false on clear. It stays null until initConfig has run.
     */
    private Values mRuntimeValues;
    /**
     * Starts at 0 and is not reset by initConfig.
     */
    private long mCurrentDownloadId = 0;

    /**
     * Leaves the program, app type, current color theme, traits and download id as they were;
     * everything else gets new objects.
     */
    public void clear() {
        initConfig();
    }

    /**
     * Border images and changes are set to null and created on first use by their getters, so
     * hasBorderImages and hasChanges report empty without allocating. Font sizes and line height
     * get their defaults directly, bypassing the clamping setters.
     */
    protected void initConfig() {
        mColorDefs = new ColorDefs("main");
        mColorThemes = new ColorThemes();
        mColorScheme = "";
        mSecurity = new Security();
        mDeepLinking = new DeepLinking();
        mExpiry = new Expiry();
        mFonts = new Fonts();
        mFeedFontSize = DEFAULT_FONT_SIZE;
        mFontSize = DEFAULT_FONT_SIZE;
        mLineHeight = DEFAULT_LINE_HEIGHT;
        mKeyboards = new Keyboards();
        mLexicalModels = new LexicalModels();
        mMenuItems = new NavigationMenuItems();
        mBottomItems = new NavigationMenuItems();
        mFeatures = new Features();
        mFirebaseConfig = new FirebaseConfig();

        // Pre-registering these names gives getImages a collection to return for them.
        // getIllustrations and isBorderImageSpecified still guard against a null result.
        mImageCollections = new ImageCollections();
        mImageCollections.add(IMAGE_ANDROID_APP_ICON);
        mImageCollections.add(IMAGE_ANDROID_NOTIFICATION_ICON);
        mImageCollections.add(IMAGE_ANDROID_SPLASH_SCREEN);
        mImageCollections.add(IMAGE_IOS_APP_ICON);
        mImageCollections.add(IMAGE_IOS_SPLASH_SCREEN);
        mImageCollections.add(IMAGE_ILLUSTRATION);
        mImageCollections.add(IMAGE_BORDER);
        mImageCollections.add(IMAGE_NAVIGATION_DRAWER);
        mBorderImages = null;
        mAdaptiveIcon = new AdaptiveIcon();
        mInputButtonRows = new InputButtonRows();
        mAnalytics = new Analytics();
        mAudioSettings = new AudioSettings();
        mAudioSources = new AudioSources();
        mChanges = null;
        mStyles = new Styles();
        mInterfaceLanguages = new InterfaceLanguages();
        mTranslationMappings = new TranslationMappings();
        mRuntimeValues = new Values();
    }

    public AppBuilderProgram getProgram() {
        return mProgram;
    }
    public void setProgram(AppBuilderProgram program) {
        mProgram = program;
    }

    public Analytics getAnalytics() {
        return mAnalytics;
    }
    public AudioSettings getAudioSettings() { return mAudioSettings; }
    public AudioSources getAudioSources() { return mAudioSources; }
    public Security getSecurity() {
        return mSecurity;
    }
    public boolean hasFeature(String name) {
        return mFeatures.hasFeature(name);
    }
    public Features getFeatures() { return mFeatures; }

    /**
     * For "input-buttons" the rows are rebuilt first. setInputButtons already writes the value
     * through setValue, and addOrModify then stores it again and returns the resulting Feature.
     */
    public Feature addOrModifyFeature(String name, String value) {
        if (name.equals("input-buttons") ) {
            setInputButtons(value);
        }
        return mFeatures.addOrModify(name, value);
    }

    /**
     * Any platform other than ANDROID reads the iOS key. Example: on ANDROID with no
     * splash-screen-duration feature, the result is 1000; otherwise it is the feature's integer
     * value.
     */
    public int getSplashScreenDuration(AppPlatform platform) {
        // when running on Android, use the splash-screen-duration value
        // when running on iOS, use the splash-screen-duration-ios value
        Feature feature = getFeatures().get(platform == AppPlatform.ANDROID ? "splash-screen-duration" : "splash-screen-duration-ios");
        int result;
        if (feature != null) {
            result = feature.getIntegerValue();
        } else {
            result = DEFAULT_SPLASH_SCREEN_DURATION;
        }
        return result;
    }

    public FirebaseConfig getFirebaseConfig() {
        return mFirebaseConfig;
    }
    public Fonts getFonts() { return mFonts; }
    public boolean hasFonts() { return !mFonts.isEmpty(); }
    public int getFontSize() { return mFontSize; }
    public int getFeedFontSize() { return mFeedFontSize; }
    /**
     * Clamps into the subclass range, with the maximum checked before the minimum. With limits 12
     * and 30, setting 50 stores 30 and setting 5 stores 12. If a subclass ever returned a minimum
     * above its maximum, the minimum would win.
     */
    public void setFeedFontSize(int size) {
        mFeedFontSize = size;
        if (mFeedFontSize > getMaxFontSize()) {
            mFeedFontSize = getMaxFontSize();
        }
        if (mFeedFontSize < getMinFontSize()) {
            mFeedFontSize = getMinFontSize();
        }
    }
    /**
     * Same clamping as setFeedFontSize, applied to the reader font size.
     */
    public void setFontSize(int size) {
        mFontSize = size;
        if (mFontSize > getMaxFontSize()) {
            mFontSize = getMaxFontSize();
        }
        if (mFontSize < getMinFontSize()) {
            mFontSize = getMinFontSize();
        }
    }
    abstract public int getMinFontSize();
    abstract public int getMaxFontSize();
    /**
     * Steps by one and never moves past the maximum. A size already above the maximum, such as the
     * unclamped initial 17, is left unchanged rather than pulled back.
     */
    public void incFontSize() {
        if (mFontSize < getMaxFontSize()) {
            mFontSize++;
        }
    }
    /**
     * Mirrors incFontSize: it decrements only while above the minimum.
     */
    public void decFontSize() {
        if (mFontSize > getMinFontSize()) {
            mFontSize--;
        }
    }

    public int getLineHeight() { return mLineHeight; }
    /**
     * No clamping here, so callers must keep the value within getMinLineHeight and
     * getMaxLineHeight.
     */
    public void setLineHeight(int value) { mLineHeight = value; }

    public int getMinLineHeight() {
        // can be overridden
        // Min and Max are percentages
        return DEFAULT_MIN_LINE_HEIGHT;
    }
    public int getMaxLineHeight() {
        return DEFAULT_MAX_LINE_HEIGHT;
    }
    public int getDefaultLineHeight() {
        return DEFAULT_LINE_HEIGHT;
    }

    /**
     * Builds the filtered, sorted theme list on every call. The popup is enabled by either slider
     * feature, or by having at least two enabled themes to switch between.
     */
    public boolean isTextSizePopupEnabled() {
        List<ColorTheme> colorThemes = getAvailableColorThemes();
        return hasFeature("text-font-size-slider") ||
                hasFeature("text-line-height-slider") ||
                colorThemes.size() > 1;
    }

    public Keyboards getKeyboards() { return mKeyboards; }
    public boolean hasKeyboard() { return !mKeyboards.isEmpty(); }

    public LexicalModels getLexicalModels() { return mLexicalModels; }
    public boolean hasLexicalModel() { return !mLexicalModels.isEmpty(); }

    public NavigationMenuItems getMenuItems() {
        return mMenuItems;
    }
    public boolean hasMenuItem() { return !mMenuItems.isEmpty(); }
    public NavigationMenuItems getBottomNavigationItems() {
        return mBottomItems;
    }
    public boolean hasBottomNavigationItem() { return !mBottomItems.isEmpty(); }

    public InputButtonRows getInputButtonLines() {
        return mInputButtonRows;
    }
    /**
     * chars must not be null: the feature value is stored first, then trim runs. The old rows are
     * cleared before parsing, so each call replaces the whole layout.
     */
    public void setInputButtons(String chars) {
        getFeatures().setValue("input-buttons", chars);
        mInputButtonRows.clear();
        String input = StringUtils.removeDoubleSpaces(chars.trim());
        // The regex matches a literal backslash followed by n, not a newline character. Example:
        // the text a b\nc yields row one with buttons a and b, and row two with button c. Rows
        // that are empty after trimming add no row.
        String[] rows = input.split("\\\\n");
        for (String row : rows) {
            String buttons = row.trim();
            if (!buttons.isEmpty()) {
                InputButtonRow buttonRow = mInputButtonRows.addRow();
                String[] strs = buttons.split(" ");
                for (String str : strs) {
                    buttonRow.addButton(str.trim());
                }
            }
        }
    }
    public ImageCollections getImageCollections() {
        return mImageCollections;
    }
    /**
     * May be null when no illustration collection exists; hasIllustrations checks for that.
     */
    public Images getIllustrations() { return mImageCollections.getImages(IMAGE_ILLUSTRATION); }
    public boolean hasIllustrations() {
        Images imgs = getIllustrations();
        return imgs != null && !imgs.isEmpty();
    }
    public Images getAndroidIcons() { return mImageCollections.getImages(IMAGE_ANDROID_APP_ICON); }
    public AdaptiveIcon getAdaptiveIcon() { return mAdaptiveIcon; }
    /**
     * Checks the "border" image collection, while hasBorderImages checks the separate BorderImages
     * object. The two can disagree.
     */
    public boolean isBorderImageSpecified() {
        Images imgs = getImageCollections().getImages(IMAGE_BORDER);
        return imgs != null && !imgs.isEmpty();
    }
    public boolean hasBorderImages() { return (mBorderImages != null && !mBorderImages.isEmpty()); }
    /**
     * Creates the object on first access, so calling this makes hasBorderImages depend on its
     * contents rather than on null.
     */
    public BorderImages getBorderImages() {
        if (mBorderImages == null) {
            mBorderImages = new BorderImages();
        }
        return mBorderImages;
    }

    public InterfaceLanguages getInterfaceLanguages() { return mInterfaceLanguages; }
    public TranslationMappings getTranslationMappings() { return mTranslationMappings; }
    /**
     * Takes the language code held by the translation mappings and looks it up among the interface
     * languages. Callers such as getCopyOfStyleWithInterfaceFont handle a null result.
     */
    public WritingSystem getCurrentInterfaceLanguage() {
        String langCode = getTranslationMappings().getLanguage();
        return getInterfaceLanguages().getWritingSystem(langCode);
    }
    /**
     * Also registers a "Language_" + code mapping, for example Language_fr for fr.
     * initInterfaceLanguagesFromTranslationMappings reads the translations of that mapping to fill
     * the language's display names.
     */
    public WritingSystem addInterfaceLanguage(String langCode) {
        WritingSystem lang = new WritingSystem(langCode);
        lang.setType(WritingSystemType.INTERFACE);
        getInterfaceLanguages().add(lang);
        getTranslationMappings().add("Language_" + langCode);
        return lang;
    }
    /**
     * Removes both the writing system and every translation for that language, keeping the two
     * collections in step.
     */
    public void removeInterfaceLanguage(String langCode) {
        getInterfaceLanguages().removeWritingSystem(langCode);
        getTranslationMappings().removeTranslationsForLanguage(langCode);
    }

    /**
     * Two passes. First, each language in the mappings becomes an interface language using the
     * system font. Only en (exact match) and currentLang (ignoring case) are enabled. Second,
     * every interface language, including ones already present, gets display names from its
     * Language_ mapping, keyed by each translation's language. Example: mappings en, fr and de
     * with currentLang FR enable en and fr and disable de.
     */
    public void initInterfaceLanguagesFromTranslationMappings(String currentLang) {
        InterfaceLanguages langs = getInterfaceLanguages();
        langs.setUseSystemLanguageAsDefault(true);
        TranslationMappings mappings = getTranslationMappings();
        for (Translation tr : mappings.getLanguages()) {
            String langCode = tr.getLanguage();
            WritingSystem lang = new WritingSystem(langCode);
            lang.setType(WritingSystemType.INTERFACE);
            lang.setFontFamily("system");
            boolean isEnabled = langCode.equals("en") || langCode.equalsIgnoreCase(currentLang);
            lang.setEnabled(isEnabled);
            langs.add(lang);
        }
        for (WritingSystem ws : langs) {
            Translations translations = mappings.getTranslations("Language_" + ws.getCode());
           if (translations != null) {
               for (Translation tr : translations) {
                   ws.getNames().add(tr.getLanguage(), tr.getText());
               }
           }
        }
    }
    public Expiry getExpiry() {
        return mExpiry;
    }
    /**
     * Created on first access, like getBorderImages.
     */
    public Changes getChanges() {
        if (mChanges == null) {
            mChanges = new Changes();
        }
        return mChanges;
    }
    public boolean hasChanges() {
        return (mChanges != null && !mChanges.isEmpty());
    }
    public ColorDefs getColorDefs() { return mColorDefs; }
    public ColorThemes getColorThemes() { return mColorThemes; }
    /**
     * Returns a new list, so sorting never reorders the stored themes. Only enabled themes are
     * kept, ordered by getColorThemeDisplayOrder. Unknown names share rank 100 and sort after the
     * six known themes, keeping their original relative order because List.sort is stable.
     */
    public ColorThemes getAvailableColorThemes() {
        ColorThemes result = new ColorThemes();
        // return only those themes that are enabled
        for (ColorTheme theme : mColorThemes) {
            if (theme.isEnabled()) {
                result.add(theme);
            }
        }
        // arrange themes in the display order required
        result.sort((theme1, theme2) ->
                Integer.compare(getColorThemeDisplayOrder(theme1), getColorThemeDisplayOrder(theme2)));
        return result;
    }
    /**
     * Does nothing when no theme is enabled. Otherwise a current theme not among the enabled ones
     * is replaced by the default available theme. getCurrentColorTheme may set the current theme
     * lazily during the check.
     */
    public void ensureCurrentColorThemeIsAvailable() {
        ColorThemes availableThemes = getAvailableColorThemes();
        if (!availableThemes.isEmpty()) {
            if (!availableThemes.contains(getCurrentColorTheme())) {
                // use default or first theme
                ColorTheme defaultTheme = getDefaultAvailableColorTheme(availableThemes);
                setCurrentColorTheme(defaultTheme.getName());
            }
        }
    }
    /**
     * Makes the default available theme the only flagged default. Example: if the flagged default
     * is disabled, the first enabled theme in display order becomes the default instead.
     */
    public void ensureDefaultColorThemeIsAvailable() {
        ColorTheme defaultTheme = getDefaultAvailableColorTheme();
        if (defaultTheme != null) {
            setDefaultColorTheme(defaultTheme.getName());
        }
    }
    public ColorTheme getDefaultAvailableColorTheme() {
        return getDefaultAvailableColorTheme(getAvailableColorThemes());
    }
    /**
     * A theme flagged as default takes precedence, and the first flagged one in display order wins
     * if several are flagged. Without any flag, the first theme in the sorted list is used. An
     * empty list returns null.
     */
    private ColorTheme getDefaultAvailableColorTheme(ColorThemes availableThemes) {
        ColorTheme result = null;
        if (!availableThemes.isEmpty()) {
            result = availableThemes.get(0); // first theme is the default unless a theme is marked as default
            for (ColorTheme theme : availableThemes) {
                if (theme.isDefault()) {
                    result = theme;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Rewrites every theme's flag: names equal to themeName ignoring case become default, all
     * others are cleared. An unknown name therefore leaves no default.
     */
    public void setDefaultColorTheme(String themeName) {
        for (ColorTheme theme : mColorThemes) {
            boolean isDefault = theme.getName().equalsIgnoreCase(themeName);
            theme.setDefault(isDefault);
        }
    }
    /**
     * Exact, case-sensitive name matches. Example: Sepia sorts fourth, while sepia or any custom
     * theme gets 100.
     */
    private int getColorThemeDisplayOrder(ColorTheme theme) {
        String themeName = theme.getName();
        int result;
        switch (themeName) {
            case "Normal":
                result = 1;
                break;
            case "Sage":
                result = 2;
                break;
            case "Rose":
                result = 3;
                break;
            case "Sepia":
                result = 4;
                break;
            case "Charcoal":
                result = 5;
                break;
            case "Dark":
                result = 6;
                break;
            default:
                result = 100;
        }
        return result;
    }
    /**
     * Other themes' default flags are left alone, so several themes can end up flagged.
     * getDefaultAvailableColorTheme then picks the first flagged one in display order.
     */
    public void addColorTheme(String name, boolean isDefault) {
        ColorTheme theme = new ColorTheme(name);
        theme.setDefault(isDefault);
        mColorThemes.add(theme);
    }
    public void addColorTheme(String name) {
        addColorTheme(name, false);
    }
    public String getColorScheme() { return mColorScheme; }
    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }
    /**
     * Empty hook; the base class adds no colors.
     */
    public void addDefaultColors(ColorDefs colorDefs) {
        // subclasses may override this to add or edit colors
    }
    public DeepLinking getDeepLinking() { return mDeepLinking; }
    public Styles getStyles() { return mStyles; }
    /**
     * Returns an empty string when the style does not exist; otherwise returns the style's own
     * value for the property.
     */
    public String getStylePropertyValue(String styleName, String property) {
        String result = "";
        Style style = getStyles().getStyle(styleName);
        if (style != null) {
            result = style.getPropertyValue(property);
        }
        return result;
    }
    /**
     * Builds a new Style from the stored one, or an empty one named styleName when none exists. It
     * then sets font-family to the current interface language's font, or "system" when no language
     * is found.
     */
    public Style getCopyOfStyleWithInterfaceFont(String styleName) {
        Style style = getStyles().getStyle(styleName);
        Style result;
        if (style == null) {
            result = new Style(styleName);
        } else {
            result = new Style(style);
        }
        WritingSystem lang = getCurrentInterfaceLanguage();
        String fontFamily = (lang != null) ? lang.getFontFamily() : "system";
        result.addOrModifyDeclaration("font-family", fontFamily);
        return result;
    }
    /**
     * The overloads that take no theme use getCurrentColorTheme. Those that take a name look the
     * style up first, and a missing style yields an empty string.
     */
    public String getStylePropertyColorValue(String styleName, String property) {
        return getStylePropertyColorValue(styleName, property, getCurrentColorTheme());
    }
    public String getStylePropertyColorValue(String styleName, String property, String colorTheme) {
        Style style = getStyles().getStyle(styleName);
        return getStylePropertyColorValue(style, property, colorTheme);
    }
    public String getStylePropertyColorValue(Style style, String property) {
        return getStylePropertyColorValue(style, property, getCurrentColorTheme());
    }
    public String getStylePropertyColorValue(Style style, String property, String colorTheme) {
        String result = "";
        if (style != null) {
            String colorStr = style.getPropertyValue(property);
            result = replaceColorVarsByHexCode(colorStr, colorTheme);
        }
        return result;
    }
    /**
     * Null or blank input comes back unchanged, and values starting with # are kept as they are.
     * Otherwise the name is looked up in the color definitions and replaced by its string for the
     * theme. If that string is another name, it is resolved recursively. Example: TextColor
     * defined as AccentColor, and AccentColor as #FF0000, gives #FF0000.
     */
    public String replaceColorVarsByHexCode(String colorStr, String colorTheme) {
        String result = colorStr;
        if (StringUtils.isNotBlank(result)) {
            if (!result.startsWith("#")) {
                ColorDef color = getColorDefs().getFromName(colorStr);
                if (color != null) {
                    // replace color variable with color hex string
                    result = color.getColorString(colorTheme);
                    if (!result.startsWith("#")) {
                        // Only a definition that resolves to its own name stops the recursion
                        // here. Definitions that refer to each other in a loop must therefore be
                        // avoided.
                        if (!result.equals(colorStr)) {
                            // result maybe another variable, which now needs to be converted.
                            result = replaceColorVarsByHexCode(result, colorTheme);
                        }
                    }
                }
            }
            // Reached both for names with no color definition and for resolved values that are
            // still not hex, such as a plain red.
            if (!result.startsWith("#")) {
                // convert HTML color name to hex color string
                result = ColorUtils.htmlColorNameToHexColor(result);
            }
        }
        return result;
    }
    /**
     * The first call fixes the theme: the default available theme, or
     * ColorTheme.DEFAULT_COLOR_THEME when none is enabled. Later changes to the theme list do not
     * affect it until setCurrentColorTheme or ensureCurrentColorThemeIsAvailable runs.
     */
    public String getCurrentColorTheme() {
        if (mCurrentColorTheme == null) {
            ColorTheme defaultTheme = getDefaultAvailableColorTheme();
            mCurrentColorTheme = (defaultTheme != null) ? defaultTheme.getName() : ColorTheme.DEFAULT_COLOR_THEME;
        }
       return mCurrentColorTheme;
    }
    public void setCurrentColorTheme(String colorTheme) {
        mCurrentColorTheme = colorTheme;
    }
    public boolean isDarkColorTheme() {
        return CommonDefaultColors.isDarkColorTheme(getCurrentColorTheme());
    }
    public AppLayoutDirection getAppLayoutDirection() {
        String str = getFeatures().getValue("app-layout-direction");
        return AppLayoutDirection.fromString(str);
    }

    /**
     * Chosen by file extension. Example: track.mp3 uses the MP3 audio location and track.webm the
     * WebM one, while anything else, such as video files, goes to APP_SPECIFIC.
     */
    public StorageLocation getMediaStorageLocation(String filename) {
        FileType fileType = FileType.getFromFileExt(filename);
        StorageLocation result;
        switch (fileType) {
            case MEDIA_MP3:
                result = getAudioStorageLocation();
                break;

            case MEDIA_WEBM:
                result = getAudioStorageLocationWebM();
                break;

            default:
                result = StorageLocation.APP_SPECIFIC;
                break;
        }
        return result;
    }
    /**
     * Unlike getVideoStorageLocation, no APP_SPECIFIC fallback is applied, so the result is
     * whatever StorageLocation.fromString returns for the stored text.
     */
    public StorageLocation getAudioStorageLocation() {
        // where to store downloaded audio files
        String str = getFeatures().getValue("audio-storage-location");
        return StorageLocation.fromString(str);
    }
    /**
     * location must not be null; its text form is what getAudioStorageLocation parses back.
     */
    public void setAudioStorageLocation(StorageLocation location) {
        // location is where downloaded audio files are stored as MP3
        getFeatures().setValue("audio-storage-location", location.getText());
    }
    public StorageLocation getAudioStorageLocationWebM() {
        // where to store downloaded audio files
        String str = getFeatures().getValue("audio-storage-location-webm");
        return StorageLocation.fromString(str);
    }
    public void setAudioStorageLocationWebM(StorageLocation location) {
        // location is where downloaded audio files are stored as WebM
        getFeatures().setValue("audio-storage-location-webm", location.getText());
    }
    /**
     * Falls back to APP_SPECIFIC when the stored text does not map to a location.
     */
    public StorageLocation getVideoStorageLocation() {
        // where to store downloaded video files
        String str = getFeatures().getValue("video-storage-location");
        StorageLocation location = StorageLocation.fromString(str);
        if (location == null) location = StorageLocation.APP_SPECIFIC;
        return location;
    }
    public void setVideoStorageLocation(StorageLocation location) {
        // location is where downloaded video files are stored
        getFeatures().setValue("video-storage-location", location.getText());
    }
    /**
     * The mode round-trips through its text form in the audio-download-mode feature;
     * setDownloadMode writes the same key.
     */
    public DownloadMode getDownloadMode() {
        String str = getFeatures().getValue("audio-download-mode");
        return DownloadMode.fromString(str);
    }
    public void setDownloadMode(DownloadMode mode) {
        getFeatures().setValue("audio-download-mode", mode.getText());
    }
    /**
     * Returns 0 when the style does not exist, which callers cannot tell apart from a stored zero.
     */
    public int getStylePropertyIntegerValue(String styleName, String property) {
        int result = 0;
        Style style = getStyles().getStyle(styleName);
        if (style != null) {
            result = style.getPropertyIntegerValue(property);
        }
        return result;
    }

    public List<String> getRelevantStyleProperties(Style style) {
        String styleName = style.getName();
        return getRelevantStyleProperties(styleName);
    }
    /**
     * Picks the editable properties by the first matching name pattern, so branch order matters.
     * Example: span.highlighting matches span. first and gets font and position properties, not
     * background-color. A name matching no branch gets an empty list.
     */
    public List<String> getRelevantStyleProperties(String styleName) {
        List<String> properties = new ArrayList<>();
        if (styleName.startsWith("div.")) {
            properties.add("padding-top");
            properties.add("padding-bottom");
            properties.add("padding-left");
            properties.add("padding-right");
            // Only the footer div adds margin-top to the padding, alignment and font properties.
            if (styleName.equals("div.footer")) {
                properties.add("margin-top");
            }
            properties.add("text-align");
            properties.add("text-indent");
            properties.add("line-height");
            addFontProperties(properties);
        }
        else if (styleName.startsWith("span.")) {
            addFontProperties(properties);
            properties.add("position");
            properties.add("top");
            properties.add("bottom");
        }
        else if (styleName.startsWith("table")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("padding-left");
            properties.add("padding-right");
        }
        else if (styleName.startsWith("td.")) {
            addFontProperties(properties);
            properties.add("text-align");
            properties.add("padding-left");
            properties.add("padding-right");
        }
        else if (styleName.startsWith("body")) {
            properties.add("direction");
            addFontProperties(properties);
            properties.add("line-height");
            properties.add("margin-top");
            properties.add("margin-bottom");
            properties.add("margin-left");
            properties.add("margin-right");
        }
        else if (styleName.startsWith("a:link")) {
            properties.add("color");
            properties.add("text-decoration");
        }
        else if (styleName.startsWith("a.")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.bar.")) {
            properties.add("color-top");
            properties.add("color-bottom");
        }
        else if (styleName.startsWith("ui.background") ||
                styleName.startsWith("ui.footnote-popup") ||
                styleName.contains("highlighting")) {
            properties.add("background-color");
        }
        else if (styleName.equals("ui.dialog")) {
            properties.add("background-color");
        }
        else if (styleName.equals("ui.dialog.button")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.selector.")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.menu")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.message-box")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.button.")) {
            addFontProperties(properties);
            // Width is left out for names containing list, intro or about, and height only for
            // about. Example: ui.button.about gets font properties only, while ui.button.list gets
            // font properties plus height.
            if (!styleName.contains("list") && !styleName.contains("intro") && !styleName.contains("about")) {
                properties.add("width");
            }
            if (!styleName.contains("about")) {
                properties.add("height");
            }
        }
        else if (styleName.startsWith("ui.text.")) {
            addFontProperties(properties);
            if (styleName.equals("ui.text.book-group-title")) {
                properties.add("height");
            }
        }
        else if (styleName.equals("ui.search.button")) {
            addFontProperties(properties);
        }
        else if (styleName.equals("ui.search.buttons")) {
            addFontProperties(properties);
            properties.add("width");
            properties.add("height");
        }
        else if (styleName.equals("ui.search.checkbox")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.search.entry-text")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.search.results")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.search.progress-label")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.search.info-panel")) {
            properties.add("font-family");
            properties.add("font-size");
            properties.add("font-weight");
            properties.add("font-style");
            properties.add("color");
        }
        else if (styleName.startsWith("ui.search.progress-button")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.tabs")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.search-title")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.list-item")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.viewer-title")) {
            addFontProperties(properties);
        }
        else if (styleName.startsWith("ui.alphabet-button")) {
            addFontProperties(properties);
        }

        return properties;
    }

    /**
     * Seven properties, including text-decoration and background-color. The branches that list
     * five font properties by hand leave those two out.
     */
    private void addFontProperties(List<String> properties) {
        properties.add("font-family");
        properties.add("font-size");
        properties.add("font-weight");
        properties.add("font-style");
        properties.add("text-decoration");
        properties.add("color");
        properties.add("background-color");
    }

    /**
     * The first choice is always the empty string, and an unrecognized property gets nothing else.
     * mStyle is only read for font-size and must be non-null there. Font families are
     * de-duplicated and blank ones skipped, with system added last.
     */
    public List<String> getPossiblePropertyValues(Style mStyle, String property) {
        List<String> values = new ArrayList<>();
        values.add("");
        if (property.equals("font-family")) {
            for (Font font : getFonts()) {
                String family = font.getFamily();
                if (StringUtils.isNotBlank(family)) {
                    if (!values.contains(family)) {
                        values.add(family);
                    }
                }
            }
            values.add("system");
        }
        else if (property.equals("font-size")) {
            // Span sizes are relative percentages from 60% to 160% in steps of 5. ui styles get sp
            // sizes from 10 to 40. Any other style gets only the empty choice.
            if (mStyle.getName().startsWith("span.")) {
                values.add("60%");
                values.add("65%");
                values.add("70%");
                values.add("75%");
                values.add("80%");
                values.add("85%");
                values.add("90%");
                values.add("95%");
                values.add("100%");
                values.add("105%");
                values.add("110%");
                values.add("115%");
                values.add("120%");
                values.add("125%");
                values.add("130%");
                values.add("135%");
                values.add("140%");
                values.add("145%");
                values.add("150%");
                values.add("155%");
                values.add("160%");
            }
            else if (mStyle.getName().startsWith("ui.")) {
                values.add("10sp");
                values.add("11sp");
                values.add("12sp");
                values.add("13sp");
                values.add("14sp");
                values.add("15sp");
                values.add("16sp");
                values.add("17sp");
                values.add("18sp");
                values.add("19sp");
                values.add("20sp");
                values.add("21sp");
                values.add("22sp");
                values.add("23sp");
                values.add("24sp");
                values.add("25sp");
                values.add("26sp");
                values.add("27sp");
                values.add("28sp");
                values.add("29sp");
                values.add("30sp");
                values.add("31sp");
                values.add("32sp");
                values.add("33sp");
                values.add("34sp");
                values.add("35sp");
                values.add("36sp");
                values.add("37sp");
                values.add("38sp");
                values.add("39sp");
                values.add("40sp");
            }
        }
        else if (property.equals("font-weight")) {
            values.add("normal");
            values.add("bold");
        }
        else if (property.equals("font-style")) {
            values.add("normal");
            values.add("italic");
        }
        else if (property.equals("position")) {
            values.add("absolute");
            values.add("fixed");
            values.add("relative");
        }
        else if (property.equals("text-align")) {
            values.add("left");
            values.add("center");
            values.add("right");
            values.add("justify");
        }
        else if (property.equals("text-decoration")) {
            values.add("none");
            values.add("underline");
        }
        else if (property.equals("text-transform")) {
            values.add("none");
            values.add("capitalize");
            values.add("lowercase");
            values.add("uppercase");
        }
        else if (property.startsWith("color") || property.startsWith("background-color")) {
            for (ColorDef color : getColorDefs()) {
                values.add(color.getName());
            }
            values.add("white");
            values.add("black");
            values.add("silver");
            values.add("green");
            values.add("blue");
            values.add("navy");
            values.add("cyan");
            values.add("red");
            values.add("yellow");
            values.add("magenta");
        }
        else if (property.equals("direction")) {
            values.add("LTR");
            values.add("RTL");
        }
        else if (property.equals("display")) {
            values.add("inline");
            values.add("block");
        }
        else if (property.equals("float")) {
            values.add("left");
            values.add("right");
        }
        else if (property.equals("line-height")) {
            // Offered in descending order from 112% to 90% in steps of 2.
            values.add("112%");
            values.add("110%");
            values.add("108%");
            values.add("106%");
            values.add("104%");
            values.add("102%");
            values.add("100%");
            values.add("98%");
            values.add("96%");
            values.add("94%");
            values.add("92%");
            values.add("90%");
        }
        else if (property.startsWith("padding-") ||
                property.startsWith("margin-") ||
                property.equals("text-indent")) {
            // Pixel values run from 0 to 16px in steps of 1, then 18 to 30px in steps of 2, then
            // 40, 50 and 60px. Percentages from 1% to 16%, then 18% and 20%, follow.
            values.add("0");
            values.add("1px");
            values.add("2px");
            values.add("3px");
            values.add("4px");
            values.add("5px");
            values.add("6px");
            values.add("7px");
            values.add("8px");
            values.add("9px");
            values.add("10px");
            values.add("11px");
            values.add("12px");
            values.add("13px");
            values.add("14px");
            values.add("15px");
            values.add("16px");
            values.add("18px");
            values.add("20px");
            values.add("22px");
            values.add("24px");
            values.add("26px");
            values.add("28px");
            values.add("30px");
            values.add("40px");
            values.add("50px");
            values.add("60px");
            values.add("1%");
            values.add("2%");
            values.add("3%");
            values.add("4%");
            values.add("5%");
            values.add("6%");
            values.add("7%");
            values.add("8%");
            values.add("9%");
            values.add("10%");
            values.add("11%");
            values.add("12%");
            values.add("13%");
            values.add("14%");
            values.add("15%");
            values.add("16%");
            values.add("18%");
            values.add("20%");
        }
        else if (property.equals("vertical-align")) {
            values.add("baseline");
            values.add("sub");
            values.add("super");
            values.add("top");
            values.add("text-top");
            values.add("middle");
            values.add("bottom");
            values.add("text-bottom");
        }

        return values;
    }

    /**
     * Created on first access and, unlike runtime values, kept across clear.
     */
    public Values getTraits() {
        if (mTraits == null) {
            mTraits = new Values();
        }
        return mTraits;
    }
    public boolean hasTrait(String traitName) {
        // returns false if the trait name does not exist.
        return getTraits().getBoolean(traitName, false);
    }
    public void setTrait(String traitName, boolean value) {
        getTraits().putBoolean(traitName, value);
    }

    // runtime values
    public Values getRuntimeValues() {
        // Null until initConfig has run. The expiry and background audio accessors below both read
        // and write through it.
        return mRuntimeValues;
    }

    /**
     * False until setExpiryMessageShown(true) is called, and false again after clear.
     */
    public boolean hasExpiryMessageBeenShown() {
        return getRuntimeValues().getBoolean(RUNTIME_EXPIRY_MESSAGE_SHOWN, false);
    }
    public void setExpiryMessageShown(boolean value) {
        getRuntimeValues().putBoolean(RUNTIME_EXPIRY_MESSAGE_SHOWN, value);
    }

    /**
     * False until set, and false again after clear.
     */
    public boolean isBackgroundAudioFilePrepared() {
        return getRuntimeValues().getBoolean(RUNTIME_BACKGROUND_AUDIO_PREPARED, false);
    }
    public void setBackgroundAudioFilePrepared(boolean value) {
        getRuntimeValues().putBoolean(RUNTIME_BACKGROUND_AUDIO_PREPARED, value);
    }

    // download ID of currently downloading entry
    public long getCurrentDownloadId() {
        return mCurrentDownloadId;
    }
    /**
     * 0 is the initial value; clear does not reset it.
     */
    public void setCurrentDownloadId(long id) {
        mCurrentDownloadId = id;
    }

}
