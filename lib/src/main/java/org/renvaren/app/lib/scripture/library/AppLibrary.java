/*
 * Keeps the in-memory model of a scripture app on top of AppDefinition: a Config, an ordered list
 * of book collections with an upper-cased id lookup, the current book, chapter and verse, the
 * collections shown in the current layout's panes, and lazily created models for history, plans,
 * verse of the day, radio stations, assistant, resources and search. Most queries walk every
 * collection and its books in list order and stop at the first match, so the first collection acts
 * as the default in many places. Adding or removing collections must keep the id lookup and the
 * pane list in step, and layout changes refill the pane list and flush each book's cached HTML.
 * The same state also yields derived output: Android permissions, minimum SDK, notification
 * reasons, user preference settings, font clean-up, reference display strings and assistant prompt
 * messages.
 */
package org.renvaren.app.lib.scripture.library;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.SearchParameters;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorMapping;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettingType;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.media.StorageLocation;
import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.AndroidMinSDKs;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;
import org.renvaren.app.lib.scripture.audio.AudioRepeatMode;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.audio.RadioStations;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.DefaultColors;
import org.renvaren.app.lib.scripture.config.FeatureLevel;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.MediaDisplayStyle;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.config.TabContentType;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.config.YouVersionConfig;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.plans.PlanInfo;
import org.renvaren.app.lib.scripture.plans.Plans;
import org.renvaren.app.lib.scripture.quiz.Quiz;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;
import org.renvaren.app.lib.scripture.resources.ResourceItem;
import org.renvaren.app.lib.scripture.resources.ResourceItems;
import org.renvaren.app.lib.scripture.resources.ResourceType;
import org.renvaren.app.lib.scripture.verseoftheday.VersesOfTheDay;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

/**
 * clear() resets the config, collections, current position, pane list, tab types, editing flag and
 * search parameters, and empties verse of the day, plans, plan info and resources in place;
 * history, contents, radio stations, assistant, the numeric-Bible-id config and search results
 * keep their state across clear().
 */
public class AppLibrary extends AppDefinition {
    // Prefix for generated book collection ids
    private static final String BC_ID_PREFIX = "C";

    // Android specific constants
    private static final int BLOOM_PLAYER_MIN_SDK_VERSION = 21;
    /**
     * Both minimum SDK levels are only candidates: getRequiredMinSdkVersion adds each one when the
     * matching content is present and returns the highest of all candidates, so neither can lower
     * a higher base requirement.
     */
    private static final int WEBM_AUDIO_MIN_SDK_VERSION = 16;

    // Configuration
    private final Config mConfig;

    // Bible Text currently being Edited
    private boolean mEditing;

    // Book collection info
    private final List<BookCollection> mBookCollections;
    /**
     * The list keeps collection order, which matters because its first entry is the fallback for
     * the current collection, the metadata and the ISO code. The map is keyed by the upper-cased
     * id and is refreshed only by addBookCollection, rebuildBookCollectionLookup and
     * removeBookCollection; ensureBookCollectionsHaveUniqueIds empties it, after which
     * getBookCollectionFromId answers through its list scan.
     */
    private final Map<String, BookCollection> mBookCollectionsLookup;

    // Current book, chapter, and verse
    private Book mCurrentBook;
    /**
     * Book and chapter are set independently; setCurrentChapter reads the current book to map tab
     * chapters and to choose the audio repeat mode, so the book should be set first when both
     * change.
     */
    private Chapter mCurrentChapter;
    /**
     * Reset to an empty string rather than null by clear(), so hasCurrentVerse tests for blank
     * text instead of null.
     */
    private String mCurrentVerse;

    // Current content that might change based on the configuration such as layout
    private List<BookCollection> mCurrentBookCollections;

    // Current book tab config
    private TabTypes mCurrentTabTypes;

    // History
    private History mHistory = null;

    // Table of contents
    private final Contents mContents;

    // Plans
    private Plans mPlans;
    /**
     * Plans, plan info, verse of the day, radio stations, assistant, resources, history and the
     * numeric-Bible-id config are created on first use by their getters; the has* checks read the
     * fields directly and so never create them.
     */
    private PlanInfo mCurrentPlanInfo;

    // Verse-of-the-Day
    private VersesOfTheDay mVersesOfTheDay;

    // YouVersion access
    private YouVersionConfig mYouVersionConfig;

   /**
    * mConfig is made once here and never replaced; clear() empties it in place. The two final
    * collections must exist before clear() runs, because clear() calls clear() on each of them.
    */
   public AppLibrary(AppBuilderProgram appBuilderProgram) {
        mConfig = new Config(appBuilderProgram);
        mBookCollections = new ArrayList<>();
        mBookCollectionsLookup = new HashMap<>();
        mContents = new Contents();
        clear();
    }

    /**
     * Resets to an empty app. super.clear() runs first; the optional models are cleared in place
     * only if they were already created, so their instances stay the same objects and any
     * reference held elsewhere still points at the emptied model.
     */
    @Override
    public void clear() {
        super.clear();
        mConfig.clear();
        mBookCollections.clear();
        mBookCollectionsLookup.clear();
        mCurrentBook = null;
        mCurrentChapter = null;
        mCurrentVerse = "";
        mCurrentBookCollections = null;
        mCurrentTabTypes = null;
        mEditing = false;
        mSearchParams = null;
        if (mVersesOfTheDay != null) {
            mVersesOfTheDay.clear();
        }
        if (mPlans != null) {
            mPlans.clear();
        }
        if (mCurrentPlanInfo != null) {
            mCurrentPlanInfo.clear();
        }
        if (mResourceCollections != null) {
            mResourceCollections.clear();
        }
    }

    /**
     * Both getters return the same Config object; getAppConfig exposes it through the AppConfig
     * type that the base class declares.
     */
    public Config getConfig() { return mConfig; }
    @Override public AppConfig getAppConfig() { return mConfig; }

    /**
     * Renames a family at every level this class knows fonts are named: the app-level styles, then
     * each collection's styles info and font choice, then the same two for each of its books. The
     * second pass of replaceMissingFontFamilyReferences relies on this to substitute a missing
     * family everywhere at once.
     */
    @Override
    public void replaceFontFamilyReferences(String oldFamily, String newFamily) {
        getConfig().getStyles().replaceFontFamily(oldFamily, newFamily);
        for (BookCollection bc : getBookCollections()) {
            bc.getStylesInfo().replaceFontFamily(oldFamily, newFamily);
            bc.getFontChoice().replaceFontFamily(oldFamily, newFamily);
            for (Book book : bc.getBooks()) {
                book.getStylesInfo().replaceFontFamily(oldFamily, newFamily);
                book.getFontChoice().replaceFontFamily(oldFamily, newFamily);
            }
        }
    }

    /**
     * Returns at most one family: it is listed only when hasBloomBooks is true and the Fonts
     * config already holds that family, so an app without such books, or without that font, gets
     * an empty list.
     */
    @Override
    public List<String> getRequiredFontFamilies() {
        List<String> result = new ArrayList<>();
        if (hasBloomBooks()) {
            Fonts fonts = getConfig().getFonts();
            if (fonts.hasFontFamily("Andika New Basic")) {
                result.add("Andika New Basic");
            }
        }
        return result;
    }
    /**
     * Stops at the first book whose isBloomBook is true; the flag check after the inner loop
     * carries the break out to the collection loop.
     */
    public boolean hasBloomBooks() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            for (Book book : bc.getBooks()) {
                if (book.isBloomBook()) {
                    result = true;
                    break;
                }
            }
            if (result) { break; }
        }
        return result;
    }

    /**
     * Works in two passes and does nothing when Fonts has no first text family to fall back on.
     * The first pass fixes style families per collection and book using the nearest registered
     * text family; the second replaces any family still missing anywhere with the app's first text
     * family. Example: with only families A and C registered, a collection whose text family B is
     * unknown gets its missing style families set to A, while one of its books with its own text
     * family C, not using defaults, gets its missing style families set to C.
     */
    public void replaceMissingFontFamilyReferences() {
        Fonts fonts = getConfig().getFonts();
        final String replacement = fonts.getFirstTextFontFamily();
        if (StringUtils.isNotBlank(replacement)) {
            for (BookCollection bc : getBookCollections()) {
                // bcFamily is the collection's text family when Fonts has it, else the app-wide
                // replacement.
                String bcFamily = getExistingFontFamily(fonts, bc.getStylesInfo().getTextFontFamily(), replacement);
                replaceMissingStyleFontFamilies(fonts, bc.getStylesInfo().getStyles(), bcFamily);
                for (Book book : bc.getBooks()) {
                    // Books that use default styles inherit the collection's family; others keep
                    // their own text family when it is registered and otherwise fall back to the
                    // collection's family.
                    String bookFamily = book.getStylesInfo().isUseDefaults() ? bcFamily : getExistingFontFamily(fonts, book.getStylesInfo().getTextFontFamily(), bcFamily);
                    replaceMissingStyleFontFamilies(fonts, book.getStylesInfo().getStyles(), bookFamily);
                }
            }

            // LinkedHashSet drops repeated names so each missing family is replaced once, in the
            // order it was first found.
            Set<String> missingFamilies = new LinkedHashSet<>();
            addMissingFontFamilies(fonts, getConfig().getStyles(), missingFamilies);
            for (BookCollection bc : getBookCollections()) {
                addMissingFontFamilies(fonts, bc.getStylesInfo(), bc.getFontChoice(), missingFamilies);
                for (Book book : bc.getBooks()) {
                    addMissingFontFamilies(fonts, book.getStylesInfo(), book.getFontChoice(), missingFamilies);
                }
            }
            // Each replacement goes through replaceFontFamilyReferences, which covers app,
            // collection and book levels in one call.
            for (String family : missingFamilies) {
                replaceFontFamilyReferences(family, replacement);
            }
        }
    }
    /**
     * Returns family unchanged only when Fonts has it; any family Fonts does not report yields
     * fallback.
     */
    private static String getExistingFontFamily(Fonts fonts, String family, String fallback) {
        return fonts.hasFontFamily(family) ? family : fallback;
    }
    /**
     * Collects the missing names first and replaces afterwards, so the styles are not changed
     * while their families are still being read.
     */
    private static void replaceMissingStyleFontFamilies(Fonts fonts, Styles styles, String replacement) {
        Set<String> missingFamilies = new LinkedHashSet<>();
        addMissingFontFamilies(fonts, styles, missingFamilies);
        for (String family : missingFamilies) {
            styles.replaceFontFamily(family, replacement);
        }
    }
    /**
     * Checks only the text family of the StylesInfo and every family named by the font choice; the
     * styles inside the StylesInfo were already handled by replaceMissingStyleFontFamilies in the
     * first pass.
     */
    private static void addMissingFontFamilies(Fonts fonts, StylesInfo stylesInfo, FontChoice fontChoice, Set<String> missingFamilies) {
        addIfMissingFontFamily(fonts, stylesInfo.getTextFontFamily(), missingFamilies);
        for (String family : fontChoice.getFontFamilies()) {
            addIfMissingFontFamily(fonts, family, missingFamilies);
        }
    }
    private static void addMissingFontFamilies(Fonts fonts, Styles styles, Set<String> missingFamilies) {
        for (String family : styles.getFontFamilies()) {
            addIfMissingFontFamily(fonts, family, missingFamilies);
        }
    }
    /**
     * A family counts as missing only if it is non-blank, is not the word system in any letter
     * case, is not a generic family per Fonts.isGenericFontFamily, and is not registered in Fonts,
     * so system and generic names are never replaced.
     */
    private static void addIfMissingFontFamily(Fonts fonts, String family, Set<String> missingFamilies) {
        if (StringUtils.isNotBlank(family)
                && !family.equalsIgnoreCase("system")
                && !Fonts.isGenericFontFamily(family)
                && !fonts.hasFontFamily(family)) {
            missingFamilies.add(family);
        }
    }

    /**
     * Loaded means there is something to show: the first collection has books, the contents screen
     * has items, or a radio station exists. Books in later collections alone do not make the app
     * loaded.
     */
    @Override
    public boolean isLoaded() {
        return (getFirstBookCollection() != null && getFirstBookCollection().hasBooks()) || hasContentsScreen() || hasRadioStation();
    }

    @Override
    protected String getVariableValue(String varName) {
        // Uses: %copyright-[text|audio|images|all]:bcid%
        String result = super.getVariableValue(varName);
        if (varName.startsWith("copyright")) {
            // Parse out any specified book collection identifier
            Pattern pattern = Pattern.compile("copyright-(\\w*)(?::(.*))?");
            Matcher m = pattern.matcher(varName);
            if (m.find()) {
                final String type = m.group(1);
                final String bcId = m.group(2);
                if (StringUtils.isNotBlank(type)) {
                    StringBuilder sb = new StringBuilder();
                    // With an id, only that collection is used; an unknown id leaves the builder
                    // empty, so the variable expands to an empty string rather than to the base
                    // value.
                    if (StringUtils.isNotBlank(bcId)) {
                        BookCollection bc = getBookCollection(bcId);
                        if (bc != null) {
                            addCopyrightForBookCollection(sb, bc, type);
                        }
                    } else {
                        // Without an id, every collection contributes in list order into one
                        // shared builder.
                        for (BookCollection bc : mBookCollections) {
                            addCopyrightForBookCollection(sb, bc, type);
                        }
                    }
                    result = sb.toString();
                }
            }
        }
        return result;
    }
    private void addCopyrightForBookCollection(StringBuilder sb, BookCollection bc, String type) {
        Metadata md =  bc.getMetadata();
        final String crText = md.getItemContent("copyright-text");
        final String crAudio = md.getItemContent("copyright-audio");
        final String crImages = md.getItemContent("copyright-images");
        if (type.equals("all")) {
            if (StringUtils.isNotBlank(crText)) { if (sb.length() > 0) { sb.append("\n\n"); } sb.append(crText); }
            if (StringUtils.isNotBlank(crAudio)) { if (sb.length() > 0) { sb.append("\n\n"); } sb.append(crAudio); }
            if (StringUtils.isNotBlank(crImages)) { if (sb.length() > 0) { sb.append("\n\n"); } sb.append(crImages); }
        } else if (type.equals("text")) {
            if (StringUtils.isNotBlank(crText)) { sb.append(crText); }
        } else if (type.equals("audio")) {
            if (StringUtils.isNotBlank(crAudio)) { sb.append(crAudio); }
        } else if (type.equals("images")) {
            if (StringUtils.isNotBlank(crImages)) { sb.append(crImages); }
        }
    }

    /**
     * Adds permissions from four sources in turn: each book's audio files and audio sections,
     * videos kept in the media store, the storage and notification needs of verse images and media
     * sharing, and the network needs of radio, assistant and in-app Bible adding. The WebM
     * media-store flag is computed once and passed down because WebM files stored there also need
     * video read access. The same permission can be requested from several places; each request
     * goes to addPermission.
     */
    @Override
    protected void addPermissions(List<String> permissions) {
        // Scripture text permissions
        final boolean isWebmMediaStore = getConfig().getAudioStorageLocationWebM() == StorageLocation.MEDIA_STORE;
        for (BookCollection bc : getBookCollections()) {
            for (Book book : bc.getBooks()) {
                // Both the main and the background audio file of each AudioInfo are checked.
                for (AudioInfo audioInfo : book.getAudioInfoList()) {
                    if (audioInfo.hasAudioFile()) {
                        addPermissionsForAudioFile(permissions, audioInfo.getAudioFile(), isWebmMediaStore);
                    }
                    if (audioInfo.hasBackgroundAudioFile()) {
                        addPermissionsForAudioFile(permissions, audioInfo.getBackgroundAudioFile(), isWebmMediaStore);
                    }
                }
                if (book.hasAudioSection()) {
                    for (AudioSection audioSection : book.getAudioSections()) {
                        addPermissionsForAudioFile(permissions, audioSection.getAudioFile(), isWebmMediaStore);
                    }
                }
            }
        }
        // Bible videos permissions
        if (getConfig().getVideoStorageLocation().isMediaStore()) {
            // Only videos that need a source whose source is known and not ASSETS matter; the
            // first such video adds READ_MEDIA_VIDEO and ends the loop, since one request covers
            // all videos.
            for (Video video : getVideos()) {
                if (video.needsSource()) {
                    AudioSource audioSource = getAppConfig().getAudioSources().getFromId(video.getSourceId());
                    if (audioSource != null && audioSource.getType() != AudioSourceType.ASSETS) {
                        addPermission(permissions, AndroidPermission.READ_MEDIA_VIDEO);
                        break;
                    }
                }
            }
        }
        // Verse Image permission
        boolean hasVerseOnImage = getConfig().hasFeature("text-on-image");

        // Audio and Video sharing permission
        boolean hasAudioOrVideoSharing = false;
        // A single collection allowing audio or video sharing is enough to need storage access.
        for (BookCollection bc : getBookCollections()) {
            if (bc.getFeatures().hasFeature("bc-allow-share-audio") || bc.getFeatures().hasFeature("bc-allow-share-video")) {
                hasAudioOrVideoSharing = true;
                break;
            }
        }
        // Verse images and audio/video sharing share the same storage permissions
        if (hasVerseOnImage || hasAudioOrVideoSharing ) {
            addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
            addPermission(permissions, AndroidPermission.WRITE_EXTERNAL_STORAGE);
        }
        // Verse images also need to post a notification, which media sharing alone does not
        // request.
        if (hasVerseOnImage) {
            addPermission(permissions, AndroidPermission.POST_NOTIFICATIONS);
        }

        // Push notification permissions
        boolean hasVerseOfDay = getConfig().hasFeature("verse-of-the-day");
        boolean hasDailyReminder = getConfig().hasFeature("daily-reminder");
        // Both scheduled features post notifications, restart after boot and fire at an exact
        // time, so either one adds the same three permissions.
        if (hasVerseOfDay || hasDailyReminder) {
            addPermission(permissions, AndroidPermission.POST_NOTIFICATIONS);
            addPermission(permissions, AndroidPermission.RECEIVE_BOOT_COMPLETED);
            addPermission(permissions, AndroidPermission.SCHEDULE_EXACT_ALARM);
        }
        // Radio, assistant and in-app Bible adding each need only network access.
        if (hasRadioStation()) {
            addPermission(permissions, AndroidPermission.INTERNET);
        }
        if (getAssistant().isEnabled()) {
            addPermission(permissions, AndroidPermission.INTERNET);
        }
        if (getYouVersionConfig().isAddBiblesInAppEnabled()) {
            addPermission(permissions, AndroidPermission.INTERNET);
        }
    }
    /**
     * Chooses permissions by where the audio comes from. FOLDER reads local storage; DOWNLOAD
     * needs network state, internet and read and write storage; the third case always needs
     * network but storage only when isAudioDownloadAllowed says its source can be downloaded. In
     * each case that touches storage, a WebM file under a media-store setting also asks for video
     * read access. Source types without a case, such as ASSETS, add nothing.
     */
    private void addPermissionsForAudioFile(List<String> permissions, AudioFileInfo audioFile, boolean isWebmMediaStore) {
        switch (audioFile.getAudioSourceType()) {
            case FOLDER:
                addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
                addPermission(permissions, AndroidPermission.READ_MEDIA_AUDIO);
                if (isWebmMediaStore && audioFile.getFileType() == FileType.MEDIA_WEBM) {
                    addPermission(permissions, AndroidPermission.READ_MEDIA_VIDEO);
                }
                break;
            case DOWNLOAD:
                addPermission(permissions, AndroidPermission.INTERNET);
                addPermission(permissions, AndroidPermission.ACCESS_NETWORK_STATE);
                addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
                addPermission(permissions, AndroidPermission.READ_MEDIA_AUDIO);
                if (isWebmMediaStore && audioFile.getFileType() == FileType.MEDIA_WEBM) {
                    addPermission(permissions, AndroidPermission.READ_MEDIA_VIDEO);
                }
                addPermission(permissions, AndroidPermission.WRITE_EXTERNAL_STORAGE);
                break;
            case FCBH:
                addPermission(permissions, AndroidPermission.INTERNET);
                addPermission(permissions, AndroidPermission.ACCESS_NETWORK_STATE);
                if (isAudioDownloadAllowed(audioFile)) {
                    addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
                    addPermission(permissions, AndroidPermission.READ_MEDIA_AUDIO);
                    if (isWebmMediaStore && audioFile.getFileType() == FileType.MEDIA_WEBM) {
                        addPermission(permissions, AndroidPermission.READ_MEDIA_VIDEO);
                    }
                    addPermission(permissions, AndroidPermission.WRITE_EXTERNAL_STORAGE);
                }
                break;
        }
    }
    /**
     * False when the source id is unknown, so such files get network permissions only.
     */
    private boolean isAudioDownloadAllowed(AudioFileInfo audioFile) {
        boolean result = false;
        AudioSource audioSource = getAppConfig().getAudioSources().getFromId(audioFile.getAudioSourceId());
        if (audioSource != null) {
            result = audioSource.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD);
        }
        return result;
    }
    /**
     * Reasons are collected in a fixed order: verse of the day (only when config.isSab() is also
     * true), daily reminders, then push notifications when messaging is configured. An empty list
     * means no reason applies.
     */
    @Override
    public List<String> getNotificationReasons() {
        List<String> reasons = new ArrayList<>();
        Features features = getAppConfig().getFeatures();
        if (features.hasFeature("verse-of-the-day") && getConfig().isSab()) {
            reasons.add(getString("Notification_Reason_Verse_Of_The_Day"));
        }
        if (features.hasFeature("daily-reminder")) {
            reasons.add(getString("Notification_Reason_Daily_Reminders"));
        }
        if (getConfig().getFirebaseConfig().isUsingFirebaseMessaging()) {
            reasons.add(getString("Notification_Reason_Push_Notifications"));
        }
        return reasons;
    }
    /**
     * Takes the base requirement and raises it when content needs more. Example: with a base of
     * 19, books that use isUsingBloomPlayer lift the result to 21, while WebM audio alone keeps 19
     * because 16 is lower.
     */
    @Override
    public AndroidMinSDK getRequiredMinSdkVersion() {
        AndroidMinSDK minSdk = super.getRequiredMinSdkVersion();
        AndroidMinSDKs minSdks = new AndroidMinSDKs();
        minSdks.add(minSdk);
        if (isUsingBloomPlayer()) {
            minSdks.add(BLOOM_PLAYER_MIN_SDK_VERSION, "Bloom Player");
        }
        if (hasWebmAudio()) {
            minSdks.add(WEBM_AUDIO_MIN_SDK_VERSION, "WebM Audio");
        }
        return minSdks.getMaxSDK();
    }

    /**
     * True when any collection reports the source as used; stops at the first such collection.
     */
    @Override
    public boolean isAudioSourceUsed(String audioSourceId) {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (bc.isAudioSourceUsed(audioSourceId)) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Same early exit over collections, using each collection's hasAudioFiles.
     */
    @Override
    public boolean hasContentAudio() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (bc.hasAudioFiles()){
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * The base class updates its own references first; each collection then updates the ones in
     * its books, so every level receives the new id.
     */
    @Override
    public void updateAudioSourceId(String oldId, String newId) {
        super.updateAudioSourceId(oldId, newId);
        for (BookCollection bc : getBookCollections()) {
            bc.updateAudioSourceId(oldId, newId);
        }
    }
    /**
     * A new filtered list in collection order; changing it does not change mBookCollections.
     */
    public List<BookCollection> getBookCollectionsWithAudioFiles() {
        List<BookCollection> result = new ArrayList<>();
        for (BookCollection bc : mBookCollections) {
            if (bc.hasAudioFiles()) {
                result.add(bc);
            }
        }
        return result;
    }
    /**
     * Returns true at the first main audio file or audio section file whose source is
     * downloadable. The cache lives for this call only and spares repeated source lookups when
     * many files share one source.
     */
    public boolean hasDownloadableAudioFiles() {
        Map<String, AudioSource> audioSourceCache = new HashMap<>();
        for (BookCollection bc : mBookCollections) {
            for (Book book : bc.getBooks()) {
                for (AudioInfo audioInfo : book.getAudioInfoList()) {
                    if (audioInfo.hasAudioFile() && isDownloadableAudio(audioInfo.getAudioFile(), audioSourceCache)) {
                        return true;
                    }
                }
                if (book.hasAudioSection()) {
                    for (AudioSection audioSection : book.getAudioSections()) {
                        if (isDownloadableAudio(audioSection.getAudioFile(), audioSourceCache)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * A source counts only when its type is DOWNLOAD or the third remote type and its access
     * methods include DOWNLOAD; folders, assets and unknown ids give false. Unknown ids are not
     * cached, so they are looked up again each time they occur.
     */
    private boolean isDownloadableAudio(AudioFileInfo audioFile, Map<String, AudioSource> audioSourceCache) {
        String sourceId = audioFile.getAudioSourceId();
        AudioSource audioSource = audioSourceCache.get(sourceId);
        if (audioSource == null) {
            audioSource = getAppConfig().getAudioSources().getFromId(sourceId);
            if (audioSource != null) {
                audioSourceCache.put(sourceId, audioSource);
            }
        }
        if (audioSource != null) {
            AudioSourceType type = audioSource.getType();
            if (type == AudioSourceType.DOWNLOAD || type == AudioSourceType.FCBH) {
                return audioSource.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD);
            }
        }
        return false;
    }

    /**
     * Same walk as hasDownloadableAudioFiles, but background audio files are checked too and each
     * file goes through isExternalWebMAudio; returns at the first match.
     */
    public boolean hasExternalWebMAudioFiles() {
        Map<String, AudioSource> audioSourceCache = new HashMap<>();
        for (BookCollection bc : mBookCollections) {
            for (Book book : bc.getBooks()) {
                for (AudioInfo audioInfo : book.getAudioInfoList()) {
                    if (audioInfo.hasAudioFile() && isExternalWebMAudio(audioInfo.getAudioFile(), audioSourceCache)) {
                        return true;
                    }
                    if (audioInfo.hasBackgroundAudioFile() && isExternalWebMAudio(audioInfo.getBackgroundAudioFile(), audioSourceCache)) {
                        return true;
                    }
                }
                if (book.hasAudioSection()) {
                    for (AudioSection audioSection : book.getAudioSections()) {
                        if (isExternalWebMAudio(audioSection.getAudioFile(), audioSourceCache)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Non-WebM files return false without any source lookup. A WebM file is external when its
     * source is a FOLDER, or a DOWNLOAD or third-type source that allows download; assets and
     * unknown ids give false.
     */
    private boolean isExternalWebMAudio(AudioFileInfo audioFile, Map<String, AudioSource> audioSourceCache) {
        FileType fileType = audioFile.getFileType();
        if (fileType == FileType.MEDIA_WEBM) {
            String sourceId = audioFile.getAudioSourceId();
            AudioSource audioSource = audioSourceCache.get(sourceId);
            if (audioSource == null) {
                audioSource = mConfig.getAudioSources().getFromId(sourceId);
                if (audioSource != null) {
                    audioSourceCache.put(sourceId, audioSource);
                }
            }
            if (audioSource != null) {
                AudioSourceType type = audioSource.getType();
                if (type == AudioSourceType.FOLDER) {
                    return true;
                }
                if (type == AudioSourceType.DOWNLOAD || type == AudioSourceType.FCBH) {
                    return audioSource.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD);
                }
            }
        }
        return false;
    }
    /**
     * The base walk runs first, but the value returned comes from the collections: they are walked
     * in order and the first result other than CONTINUE ends the walk and is returned. With no
     * collections the result is CONTINUE.
     */
    @Override
    public FileVisitResult walkAudioFiles(FileVisitor<AudioFileInfo> visitor, FilePathResolver resolver) {
        super.walkAudioFiles(visitor, resolver);
        FileVisitResult result = FileVisitResult.CONTINUE;
        for (BookCollection bc : getBookCollections()) {
            result = bc.walkAudioFiles(visitor, resolver);
            if (result != FileVisitResult.CONTINUE) { break; }
        }
        return result;
    }

    /**
     * Looks for the literal text href="tel: in the about text and then in every translation of
     * each collection's footer, after lower-casing, so TEL: also matches. The inner break only
     * ends the current footer; later collections are still scanned but cannot turn a true result
     * back to false.
     */
    public boolean hasPhoneNumberLink() {
        boolean result = false;
        About about = getAbout();
        String text = about.getText().toLowerCase();
        if (text.contains("href=\"tel:")) {
            result = true;
        }
        if (!result) {
            for (BookCollection bc : getBookCollections()) {
                Translations footer = bc.getFooter();
                for (Translation tr : footer) {
                    text = tr.getText().toLowerCase();
                    if (text.contains("href=\"tel:")) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list. Adding or removing through it does not touch the id map or the pane
     * list; addBookCollection, removeBookCollection and rebuildBookCollectionLookup keep those in
     * step.
     */
    public List<BookCollection> getBookCollections() {
        return mBookCollections;
    }
    public boolean hasBookCollection() {
        return !mBookCollections.isEmpty();
    }
    /**
     * Blank ids give null. Otherwise the upper-cased id is looked up, so c01 and C01 find the same
     * collection, and a miss falls back to the scan.
     */
    public BookCollection getBookCollectionFromId(String id) {
        BookCollection result = null;
        if (StringUtils.isNotBlank(id)) {
            result = mBookCollectionsLookup.get(id.toUpperCase());
            if (result == null) {
                // Fall back to a case-insensitive scan in case the lookup is out of date
                for (BookCollection bc : mBookCollections) {
                    if (bc.getId().equalsIgnoreCase(id)) { result = bc; break; }
                }
            }
        }
        return result;
    }
    public BookCollection getBookCollection(String id) { return getBookCollectionFromId(id); }
    /**
     * Ids of zero or less give null without scanning, so a collection whose numeric Bible id is 0
     * is never matched. The first collection with an equal id wins.
     */
    public BookCollection getBookCollectionFromYouVersionBibleId(int bibleId) {
        BookCollection result = null;
        if (bibleId > 0) {
            for (BookCollection bc : getBookCollections()) {
                if (bc.getYouVersionBibleId() == bibleId) { result = bc; break; }
            }
        }
        return result;
    }
    public boolean hasBookCollectionWithYouVersionBibleId(int bibleId) {
        return (getBookCollectionFromYouVersionBibleId(bibleId) != null);
    }

    /**
     * Keeps the configured mode when the current collection allows it; otherwise tries single
     * pane, then two pane, and ends on verse by verse without checking it. Example: configured two
     * pane that is not allowed, and single pane not allowed, leads to a second two-pane check and
     * then verse by verse. Needs a current collection; getCurrentBookCollection returns null only
     * when there are no collections.
     */
    public LayoutMode getAllowedLayoutMode() {
        LayoutMode layoutMode = getConfig().getLayoutMode();
        BookCollection bc = getCurrentBookCollection();
        boolean allowed = bc.isLayoutModeAllowed(layoutMode);
        if (!allowed) {
            layoutMode = LayoutMode.SINGLE_PANE;
            if (!bc.isLayoutModeAllowed(layoutMode)) {
                layoutMode = LayoutMode.TWO_PANE;
                if (!bc.isLayoutModeAllowed(layoutMode)) {
                    layoutMode = LayoutMode.VERSE_BY_VERSE;
                }
            }
        }
        return layoutMode;
    }
    /**
     * Same as asking for the first selector, index 0.
     */
    public List<BookCollection> getBookCollectionsForLayoutSelector(LayoutMode mode) {
        return getBookCollectionsForLayoutSelector(mode, 0);
    }
    /**
     * Builds the choices for one selector of a layout. Single pane ignores the index and lists the
     * collections marked for its selector unless they are restricted. Two pane and verse by verse
     * use the -1 feature for index 0 and the -2 feature for any higher index. Example: verse by
     * verse at index 2 gives a null choice first, then the collections with
     * bc-layout-selector-verse-by-verse-2.
     */
    public List<BookCollection> getBookCollectionsForLayoutSelector(LayoutMode mode, int layoutItemIndex) {
        List<BookCollection> list = new ArrayList<>();
        // From the third selector on, the list starts with an empty choice
        if (layoutItemIndex >= 2) {
            list.add(null);
        }
            for (BookCollection bc : getBookCollections()) {
                Features features = bc.getFeatures();
                switch (mode) {
                    case SINGLE_PANE:
                        if (features.hasFeature("bc-layout-allow-single-pane")) {
                            if (features.hasFeature("bc-layout-selector-single-pane") && !features.hasFeature("bc-layout-restricted")) {
                                list.add(bc);
                            }
                        }
                        break;
                    case TWO_PANE:
                        if (features.hasFeature("bc-layout-allow-two-pane")) {
                            String featureName = layoutItemIndex == 0 ? "bc-layout-selector-two-pane-1" : "bc-layout-selector-two-pane-2";
                            if (features.hasFeature(featureName)) {
                                list.add(bc);
                            }
                        }
                        break;
                    case VERSE_BY_VERSE:
                        if (features.hasFeature("bc-layout-allow-verse-by-verse")) {
                            String featureName = layoutItemIndex == 0 ? "bc-layout-selector-verse-by-verse-1" : "bc-layout-selector-verse-by-verse-2";
                            if (features.hasFeature(featureName)) {
                                list.add(bc);
                            }
                        }
                        break;
                }
            }
        return list;
    }
    /**
     * Merges the three verse-by-verse selector lists without nulls or repeats; more than two
     * distinct collections means a third selector has something to offer. Indexes 1 and 2 read the
     * same feature, so the merge is the union of the -1 and -2 lists.
     */
    public boolean hasThirdVerseByVerseLayoutSelector() {
        List<BookCollection> bc1 = getBookCollectionsForLayoutSelector(LayoutMode.VERSE_BY_VERSE, 0);
        List<BookCollection> bc2 = getBookCollectionsForLayoutSelector(LayoutMode.VERSE_BY_VERSE, 1);
        List<BookCollection> bc3 = getBookCollectionsForLayoutSelector(LayoutMode.VERSE_BY_VERSE, 2);
        List<BookCollection> bcMerged = getMergedBookCollectionList(bc1, bc2, bc3);
        return bcMerged.size() > 2;
    }
    /**
     * IdentityHashMap treats two collections as the same only when they are the same object;
     * first-seen order is kept and the null choice of later selectors is dropped.
     */
    @SafeVarargs
    private static List<BookCollection> getMergedBookCollectionList(List<BookCollection>... lists) {
        IdentityHashMap<BookCollection, Boolean> seen = new IdentityHashMap<>();
        List<BookCollection> merged = new ArrayList<>();
        for (List<BookCollection> list : lists) {
            for (BookCollection bc : list) {
                if (bc != null && !seen.containsKey(bc)) {
                    seen.put(bc, Boolean.TRUE);
                    merged.add(bc);
                }
            }
        }
        return merged;
    }
    public boolean hasBookCollectionWithId(String id) {
        return getBookCollectionFromId(id) != null;
    }
    /**
     * Matches are exact and case-sensitive. Within each collection abbreviations are tried before
     * names, but collections are visited in list order, so a name match in an earlier collection
     * beats an abbreviation match in a later one. Null when nothing matches.
     */
    public BookCollection getBookCollectionFromAbbrevOrName(String bcName) {
        BookCollection result = null;
        // Try to find an exact match to the abbreviation in any of the collections
        for (BookCollection bc : mBookCollections) {
            for (Translation tr : bc.getAbbrev()) {
                if (tr.getText().equals(bcName)) {
                    result = bc; break;
                }
            }
            // Try to find an exact match to the name in any of the collections
            if (result == null) {
                for (Translation tr : bc.getName()) {
                    if (tr.getText().equals(bcName)) { result = bc; break; }
                }
            }
            if (result != null) { break; }
        }
        return result;
    }
    /**
     * Reassigns the other pane slots after a collection is picked for one slot, so that no
     * collection fills two slots and not every slot is restricted. It acts only when the chosen
     * slot is non-null and either some value fills more than one slot or all non-null slots are
     * restricted. Returns whether any slot was changed.
     */
    public boolean updateOtherBookCollectionsForLayout(BookCollection[] bookCollections, int collectionSelected) {
        boolean changed = false;
        BookCollection bcChanged = bookCollections[collectionSelected];
        // Two empty slots count as a match as well, since hasMatchingCollection compares null with
        // null.
        if (bcChanged != null && (hasMatchingCollection(bookCollections) || isAllRestricted(bookCollections))) {
            List<Integer> otherIndexes = new ArrayList<>();
            // Add the indexes of the other items in the bookcollections list
            int index = 0;
            for (BookCollection bc : bookCollections) {
                      if (index != collectionSelected) {
                          otherIndexes.add(index);
                      }
                index++;
            }

            // Don't allow a bc to be used by a different pane
            List<BookCollection> bcList = getBookCollections();
            List<BookCollection> alreadyChosen = new ArrayList<>();
            alreadyChosen.add(bcChanged);

            // Each other non-empty slot takes the first collection in list order not yet chosen
            // whose placement leaves at least one unrestricted slot. The slot is written before
            // the check, so when no candidate passes it ends holding the last candidate tried.
            // Example: slots [A, A] with slot 0 chosen: slot 1 skips A and takes B when that
            // leaves an unrestricted slot.
            for (Integer otherIndex : otherIndexes) {
                BookCollection otherBc = bookCollections[otherIndex];
                if (otherBc != null) {
                    index = 0;
                    for (BookCollection bc : bcList) {
                        if (!alreadyChosen.contains(bc)) {
                            bookCollections[otherIndex] = bc;
                            // Keep this one unless all items are now restricted; otherwise try the next one.
                            if (!isAllRestricted(bookCollections)) {
                                alreadyChosen.add(bc);
                                changed = true;
                                break;
                            }
                        }
                        index++;
                    }
                }
            }
        }
        return changed;
    }
    /**
     * True when any slot's value, null included, occurs more than once, compared by identity.
     */
    private boolean hasMatchingCollection(BookCollection[] bookCollections) {
        boolean result = false;
        for (BookCollection bc : bookCollections) {
            int count = countMatchingCollections(bookCollections, bc);
            if (count > 1) {
                result = true;
                break;
            }
        }
        return result;
    }
    private int countMatchingCollections(BookCollection[] bookCollections, BookCollection bc) {
        int result = 0;
        for (BookCollection collection : bookCollections) {
            if (bc == collection) { result++;}
        }
        return result;
    }
    /**
     * Empty slots are ignored; with no non-null slot at all the answer is true.
     */
    private boolean isAllRestricted(BookCollection[] bookCollections) {
        boolean result = true;
        for (BookCollection bc : bookCollections) {
            if (bc != null) {
                result = result && isRestrictedBookCollection(bc);
            }
        }
        return result;
    }
    /**
     * A collection is restricted when its bc-layout-restricted feature is on; null is never
     * restricted.
     */
    private boolean isRestrictedBookCollection(BookCollection bc) {
        return bc != null && bc.getFeatures().hasFeature("bc-layout-restricted");
    }

    /**
     * True at the first book, across all collections, whose isUsingBloomPlayer is true.
     */
    public boolean isUsingBloomPlayer() {
        boolean result = false;
        for (BookCollection bc : mBookCollections) {
            for (Book book : bc.getBooks()) {
                if (book.isUsingBloomPlayer()) {
                    result = true;
                    break;
                }
            }
            if (result) { break; }
        }
        return result;
    }
    /**
     * False when there are no books at all; otherwise true only if every book in every collection
     * uses the player.
     */
    public boolean hasOnlyBloomPlayerBooks() {
        boolean isOnlyBloomPlayerBooks = true;
        boolean hasBook = false;
        for (BookCollection bc : mBookCollections) {
            for (Book book : bc.getBooks()) {
                hasBook = true;
                if (!book.isUsingBloomPlayer()) {
                    isOnlyBloomPlayerBooks = false;
                    break;
                }
            }
            if (!isOnlyBloomPlayerBooks) { break; }
        }
        return hasBook && isOnlyBloomPlayerBooks;
    }

    /**
     * Null when the collection id is unknown; otherwise whatever the collection's getBook returns.
     */
    public Book getBook(String bcId, String bookId) {
        BookCollection bc = getBookCollectionFromId(bcId);
        return (bc != null) ? bc.getBook(bookId) : null;
    }
    /**
     * First book of the pane-1 collection, or null when there are no collections.
     */
    public Book getFirstBook() {
        BookCollection bc = getCurrentBookCollection();
        return (bc != null) ? bc.getFirstBook() : null;
    }
    /**
     * Created on first call and returned live; updateCurrentBookCollectionsFromLayoutConfig and
     * removeBookCollection change it in place, so callers holding it see their updates.
     */
    public List<BookCollection> getCurrentBookCollections() {
        if (mCurrentBookCollections == null) { mCurrentBookCollections = new ArrayList<>(); }
        return mCurrentBookCollections;
    }
    /**
     * Entry 0 of the pane list, or the first collection when the pane list is empty; null only
     * when no collections exist.
     */
    public BookCollection getCurrentBookCollection() {
        return (!getCurrentBookCollections().isEmpty()) ? getCurrentBookCollections().get(0) : getFirstBookCollection();
    }
    public BookCollection getBookCollectionForPane1() {
        // For now, pane 1 is always the first item in the currentbookcollections list.
        return getCurrentBookCollection();
    }
    public BookCollection getBookCollectionForPane2() {
        // For now, pane 2 is always the second item in the currentbookcollections list.
        BookCollection bc = null;
        // Pane 2 exists only when the pane list holds at least two entries; otherwise the result
        // is null.
        if (getCurrentBookCollections().size() > 1) {
            bc = getCurrentBookCollections().get(1);
        }
        return bc;
    }
    /**
     * Both panes use the current book and chapter; only the collection and the pane's saved tab
     * index differ.
     */
    public BookChapter getBookChapterForPane1() {
        BookCollection bc = getBookCollectionForPane1();
        return getBookChapterAccordingToCurrentTab(bc, getCurrentBook());
    }
    public BookChapter getBookChapterForPane2() {
        BookCollection bc = getBookCollectionForPane2();
        return getBookChapterAccordingToCurrentTab(bc, getCurrentBook());
    }
    /**
     * Returns 1 only when bc is the very object in pane 2. With no second pane, a null bc also
     * gives 1, and the same collection in both panes gives 1.
     */
    public int getPaneIndexFromBookCollection(BookCollection bc) {
        return (bc == getBookCollectionForPane2()) ? 1 : 0;
    }
    /**
     * Uses the current chapter, or the current book's introduction when none is set, plus the
     * pane's saved tab index; tab 0 shows the main book directly, any higher index looks up the
     * matching tab book.
     */
    public BookChapter getBookChapterAccordingToCurrentTab(BookCollection bc, Book book) {
        Chapter chapter = getCurrentChapterOrIntroduction();
        int paneIndex = getPaneIndexFromBookCollection(bc);
        final int tabIndex = getCurrentBookTabIndex(paneIndex);
        BookChapter bookChapter;
        if (tabIndex > 0) {
            bookChapter = getCorrespondingBookAndChapterInBookTab(bc, book, chapter, tabIndex);
        } else {
            bookChapter = new BookChapter(bc, book, chapter);
        }
        return bookChapter;
    }
    public Book getCurrentBook() { return mCurrentBook; }
    /**
     * A book tab is replaced by its main-tab book, so mCurrentBook holds the main book rather than
     * the tab; when no collection knows the tab, the current book becomes null.
     */
    public void setCurrentBook(Book book) {
        if (book != null && book.isBookTab()) {
            book = getCorrespondingMainTabBook(book);
        }
        mCurrentBook = book;
    }
    public TabTypes getCurrentTabTypes() { return mCurrentTabTypes; }
    public void setCurrentTabTypes(TabTypes tabTypes) { mCurrentTabTypes = tabTypes; }
    /**
     * Null when no tab types are set or the index is out of range, rather than throwing.
     */
    public TabType getCurrentTabType(int tabIndex) {
        TabType result = null;
        if (mCurrentTabTypes != null) {
            if (tabIndex >= 0 && tabIndex < mCurrentTabTypes.size()) {
                result = mCurrentTabTypes.get(tabIndex);
            }
        }
        return result;
    }
    /**
     * Asks each collection in order and keeps the first non-null answer; null when none recognises
     * the tab.
     */
    public Book getCorrespondingMainTabBook(Book bookTab) {
        Book book = null;
        for (BookCollection bc : getBookCollections()) {
            book = bc.getCorrespondingMainTabBook(bookTab);
            if (book != null) { break; }
        }
        return book;
    }
    /**
     * Same search for chapters; setCurrentChapter uses it when a chapter is not part of the
     * current main book.
     */
    private Chapter getCorrespondingMainTabChapter(Chapter tabChapter) {
        Chapter result = null;
        for (BookCollection bc : getBookCollections()) {
            result = bc.getCorrespondingMainTabChapter(tabChapter);
            if (result != null) { break; }
        }
        return result;
    }
    public boolean hasCurrentBook() {
        return (mCurrentBook != null);
    }
    public boolean hasGlossaryBook() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (bc.hasGlossaryBook()) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Counts the books the selector shows. Glossary books start from the app feature
     * book-show-glossary, other books from true; a book's own show-in-book-selector value then
     * overrides that start through StringUtils.getBooleanFromString. Example: a glossary with the
     * app feature off but its own value set to true is counted; an ordinary book set to false is
     * not.
     */
    public int getBooksForBookSelectorCount(BookCollection bc) {
        int result = 0;
        final boolean showGlossary = getConfig().hasFeature("book-show-glossary");
        for (Book book : bc.getBooks()) {
            boolean isShown = true;
            if (book.isGlossary()) {
                isShown = showGlossary;
            }
            String value = book.getFeatures().getValue("show-in-book-selector");
            isShown = StringUtils.getBooleanFromString(value, isShown);
            if (isShown) {
                result++;
            }
        }
        return result;
    }
    /**
     * True when any collection has at least one book.
     */
    public boolean hasBook() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (!bc.getBooks().isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * True at the first collection that is searchable and has a book with text.
     */
    public boolean hasSearchableBookText() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (hasSearchableBookText(bc)) {
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Null is not searchable.
     */
    public boolean isBookCollectionSearchable(BookCollection bc) {
        // Bibles added by the user from YouVersion are not searchable
        return bc != null && !bc.isFromUserAddedYouVersion();
    }
    /**
     * A searchable collection holding only audio-only books has no text to search and gives false.
     */
    public boolean hasSearchableBookText(BookCollection bc) {
        boolean result = false;
        if (isBookCollectionSearchable(bc)) {
            for (Book book : bc.getBooks()) {
                if (!book.isAudioOnly()) {
                    result = true; break;
                }
            }
        }
        return result;
    }
    /**
     * Prefers the current collection; otherwise the first collection with searchable text, or null
     * if there is none.
     */
    public BookCollection getSearchableBookCollectionForSearch() {
        BookCollection result = getCurrentBookCollection();
        if (!hasSearchableBookText(result)) {
            result = null;
            for (BookCollection bc : getBookCollections()) {
                if (hasSearchableBookText(bc)) {
                    result = bc;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any collection holds a book with this id.
     */
    public boolean hasBook(String bookId) {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            if (bc.hasBook(bookId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Main books and their tab books are both cleared, since the collection keeps tab books apart
     * from its main book list.
     */
    public void clearAllBooksForReload() {
        for (BookCollection bc : getBookCollections()) {
            for (Book book : bc.getBooks()) {
                book.clearForReload();
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null) {
                    for (Book bookTab : bookTabs) {
                        bookTab.clearForReload();
                    }
                }
            }
        }
    }
    /**
     * A reference naming a collection is looked up only there; an unknown collection or book gives
     * null without any fallback. Without a collection id, the current collection is tried first,
     * then the first collection that holds the book.
     */
    public Book getBookFromReference(Reference reference) {
        Book book = null;
        String bookId = reference.getBookId();
        if (reference.hasBookCollectionId()) {
            BookCollection bc = getBookCollectionFromId(reference.getBookCollectionId());
            if (bc != null) {
                book = bc.getBook(bookId);
            }
        } else {
            // See if this reference is contained in the current book collection
            BookCollection bc = getCurrentBookCollection();
            if (bc != null) {
                book = bc.getBook(bookId);
            }
            // See if this reference is contained in any collection
            if (book == null) {
                bc = getFirstBookCollectionWithBook(bookId);
                if (bc != null) {
                    book = bc.getBook(bookId);
                }
            }
        }
        return book;
    }
    public Chapter getCurrentChapter() { return mCurrentChapter; }
    /**
     * Ignored when the chapter is the same object as the current one, so the repeat mode is not
     * recomputed.
     */
    public void setCurrentChapter(Chapter chapter) {
        if (chapter != mCurrentChapter) {
            // While either pane shows a tab (index above 0), a chapter that is neither among the
            // current book's chapters nor its introduction is taken to be a tab chapter and
            // replaced with the matching main chapter, which may be null.
            if (getCurrentBookTabIndex(0) > 0 || getCurrentBookTabIndex(1) > 0) {
                Book book = getCurrentBook();
                if (book != null && chapter != null) {
                    if (!book.getChapters().contains(chapter) && chapter != book.getIntroduction()) {
                        // The main tab book doesn't have this chapter so use the corresponding main tab chapter, if it exists.
                        chapter = getCorrespondingMainTabChapter(chapter);
                    }
                }
            }
            // When the saved repeat mode is REPEAT_SELECTION or REPEAT_OFF_CONTINUE_TO_NEXT_PAGE,
            // a default for the new chapter is recomputed from the current book and stored; other
            // modes are left unchanged. Example: moving to the last chapter with
            // book-swipe-between-books on and audio-goto-next-book off stores
            // REPEAT_OFF_STOP_AT_END_OF_PAGE.
            Config config = getConfig();
            String repeatModeStr = config.getRuntimeValues().getString("repeat-mode", null);
            AudioRepeatMode mode = AudioRepeatMode.fromString(repeatModeStr);
            if (mode == AudioRepeatMode.REPEAT_SELECTION) {
                AudioRepeatMode defaultMode = getDefaultAudioRepeatModeForChapter(getCurrentBook(), chapter);
                config.setAudioRepeatMode(defaultMode);
            } else if (mode == AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
                AudioRepeatMode defaultMode = getDefaultAudioRepeatModeForChapter(getCurrentBook(), chapter);
                config.setAudioRepeatMode(defaultMode);
            }
            // Stored after the repeat mode is set; the repeat computation takes the new chapter as
            // an argument rather than reading this field.
            mCurrentChapter = chapter;
        }
    }
    /**
     * Falls back to the current book's introduction when no chapter is set; null when neither
     * exists.
     */
    public Chapter getCurrentChapterOrIntroduction() {
        Chapter chapter = getCurrentChapter();
        if (chapter == null) {
            Book book = getCurrentBook();
            if (book != null && book.hasIntroduction()) {
                chapter = book.getIntroduction();
            }
        }
        return chapter;
    }
    public boolean hasCurrentChapter() { return (mCurrentChapter != null); }
    public String getCurrentVerse() { return mCurrentVerse; }
    public void setCurrentVerse(String verse) {
        mCurrentVerse = verse;
    }
    public boolean hasCurrentVerse() {
        return StringUtils.isNotBlank(mCurrentVerse);
    }

    /**
     * Tab indexes count tab books from 1, so tabIndex 2 reads bookTabs.get(1) and needs at least
     * two tab books. A null or introduction main chapter maps to the tab book's introduction,
     * otherwise to the chapter with the same number; when that is missing and the tab book has
     * exactly one chapter, that chapter is used. If the book has no tabs or too few, the main book
     * and chapter are returned unchanged.
     */
    public BookChapter getCorrespondingBookAndChapterInBookTab(BookCollection bc, Book mainTabBook, Chapter mainTabChapter, int tabIndex) {
        Book bookToDisplay;
        Chapter chapterToDisplay;
        if (tabIndex == 0) {
            // main tab
            bookToDisplay = mainTabBook;
            chapterToDisplay = mainTabChapter;
        } else {
            // One of the other tabs
            BookTabs bookTabs = bc.getBookTabs(mainTabBook);
            if (bookTabs != null && bookTabs.size() >= tabIndex) {
                bookToDisplay = bookTabs.get(tabIndex - 1);
                if (mainTabChapter == null || mainTabChapter.isIntroduction()) {
                    chapterToDisplay = (bookToDisplay.hasIntroduction()) ? bookToDisplay.getIntroduction() : null;
                } else {
                    chapterToDisplay = bookToDisplay.getChapter(mainTabChapter.getChapterNumber());
                }
                if (chapterToDisplay == null && bookToDisplay.getChapters().size() == 1) {
                    chapterToDisplay = bookToDisplay.getFirstChapter();
                }
            } else {
                bookToDisplay = mainTabBook;
                chapterToDisplay = mainTabChapter;
            }
        }
        return new BookChapter(bc, bookToDisplay, chapterToDisplay);
    }
    /**
     * Saved per pane in runtime values under tab-index0 or tab-index1; 0, the default, is the main
     * tab.
     */
    public int getCurrentBookTabIndex(int paneIndex) {
        return getConfig().getRuntimeValues().getInteger("tab-index" + paneIndex, 0);
    }
    public void setCurrentBookTabIndex(int paneIndex, int tabIndex) {
        getConfig().getRuntimeValues().putInteger("tab-index" + paneIndex, tabIndex);
    }
    /**
     * Appends the new collection and indexes it by its upper-cased id when it has one. Ids are
     * taken as given; getNextBookCollectionId supplies an unused one.
     */
    public BookCollection addBookCollection(String id) {
        BookCollection bc = new BookCollection(id, getConfig().getProgram());
        mBookCollections.add(bc);
        if (bc.hasId()) {
            mBookCollectionsLookup.put(bc.getId().toUpperCase(), bc);
        }
        return bc;
    }
    public BookCollection addBookCollection() {
        // Create a unique bookcollection id
        String id = getNextBookCollectionId();
        return addBookCollection(id);
    }
    /**
     * Rebuilds the map from the list, skipping null entries and collections without ids; call it
     * after changing the list or ids directly.
     */
    public void rebuildBookCollectionLookup() {
        mBookCollectionsLookup.clear();
        for (BookCollection bc : mBookCollections) {
            if (bc != null && bc.hasId()) {
                mBookCollectionsLookup.put(bc.getId().toUpperCase(), bc);
            }
        }
    }
    /**
     * Starts from one more than the collection count and moves up until isBookCollectionIdUsed
     * finds no collection with that id, ignoring case. The id is the prefix C followed by the
     * number passed through padWithInitialZeros with width 2. Example: two collections with ids
     * C01 and C03 give candidate 3, which is used, then 4, so C04 when padding yields 04.
     */
    public String getNextBookCollectionId() {
        int count = mBookCollections.size() + 1;
        String id = BC_ID_PREFIX + StringUtils.padWithInitialZeros(count, 2);
        while (isBookCollectionIdUsed(id)) {
            count++;
            id = BC_ID_PREFIX + StringUtils.padWithInitialZeros(count, 2);
        }
        return id;
    }
    /**
     * Blank ids count as unused. The comparison ignores case, so c02 and C02 clash.
     */
    public boolean isBookCollectionIdUsed(String id) {
        boolean result = false;
        if (StringUtils.isNotBlank(id)) {
            for (BookCollection bc : mBookCollections) {
                if (bc.getId().equalsIgnoreCase(id)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    /**
     * Gives each collection without an id one built from its position, skipping ids already used.
     * The counter keeps any numbers it skipped, so later collections continue from there. Example:
     * with C02 taken by another collection, an unnamed first collection gets C01 and an unnamed
     * second one tries 2, finds it used, and gets C03. The id map is emptied afterwards, so
     * lookups use the scan until rebuildBookCollectionLookup runs.
     */
    public void ensureBookCollectionsHaveUniqueIds() {
        String id;
        int count = 0;
        for (BookCollection bc : mBookCollections) {
            count++;
            // Ensure every bookcollection has a unique id.
            if (!bc.hasId()) {
                id = BC_ID_PREFIX + StringUtils.padWithInitialZeros(count, 2);
                while (isBookCollectionIdUsed(id)) {
                    count++;
                    id = BC_ID_PREFIX + StringUtils.padWithInitialZeros(count, 2);
                }
                bc.setId(id);
                mBookCollectionsLookup.clear();
            }
        }
    }
    public BookCollection getFirstBookCollection() {
        return (!mBookCollections.isEmpty()) ? mBookCollections.get(0) : null;
    }
    /**
     * Removes by object and returns false when it was not in the list. On success the order is:
     * rebuild the id map, drop the collection from the pane list, from each layout config and from
     * assistant tasks, refill the pane list from the layout if it became empty while other
     * collections remain, and finally flush cached HTML since the panes may now differ.
     */
    public boolean removeBookCollection(BookCollection bc) {
        boolean result = false;
        if (bc != null) {
            if (mBookCollections.remove(bc)) {
                result = true;
                rebuildBookCollectionLookup();
                // Remove this book collection from the current book collection list
                getCurrentBookCollections().remove(bc);
                // Delete references to the book collection in the layout configuration
                for (LayoutConfig lc : getConfig().getLayoutsConfig()) {
                    lc.removeBookCollection(bc.getId());
                }
                // Delete references to the book collection in assistant tasks
                getAssistant().getTasks().removeBookCollection(bc);
                // Make sure the current book collection list isn't empty
                if (getCurrentBookCollections().isEmpty() && hasBookCollection()) {
                    initCurrentBookCollectionsForLayout();
                }
                flushCachedHtml();
            }
        }
        return result;
    }
    /**
     * First collection in list order that holds the book id; null if none does.
     */
    public BookCollection getFirstBookCollectionWithBook(String bookId) {
        BookCollection result = null;
        for (BookCollection bc : mBookCollections) {
            if (bc.hasBook(bookId)) {
                result = bc;
                break;
            }
        }
        return result;
    }
    /**
     * Steps back within the book's current chapter list, then to the introduction, then to the
     * last chapter of the previous book in the collection. A chapter not in the list gets index -1
     * from indexOf and is treated like the first one. Null for a null chapter or when nothing
     * earlier exists.
     */
    public BookChapter getPreviousChapter(BookCollection bc, Book book, Chapter chapter) {
        // Get the proper book and chapter for the previous chapter
        BookChapter result = null;
        if (chapter != null) {
            if (!chapter.isIntroduction()) {
                List<Chapter> chapters = getChapterListForBook(book);
                if (chapters != null) {
                    int index = chapters.indexOf(chapter);
                    if (index > 0) {
                        result = new BookChapter(bc, book, chapters.get(index - 1));
                    } else {
                        if (book.hasIntroduction()) {
                            result = new BookChapter(bc, book, book.getIntroduction());
                        }
                    }
                }
            }
            // Also reached directly from an introduction, which leads to the previous book.
            if (result == null) {
                Book previousBook = bc.getPreviousBook(book);
                if (previousBook != null) {
                    // make sure the chapter list for this book is up to date
                    updateCurrentChapterList(previousBook);
                    result = new BookChapter(bc, previousBook, previousBook.getLastChapter());
                }
            }
        }
        return result;
    }
    /**
     * Steps forward through the current chapter list; an introduction leads to the first listed
     * chapter. After the last chapter, the next book's first chapter or introduction is used. A
     * chapter missing from the list has index -1, so the first listed chapter is returned. Null
     * for a null chapter or at the end of the collection.
     */
    public BookChapter getNextChapter(BookCollection bc, Book book, Chapter chapter) {
        // Get the proper book and chapter for the next chapter
        BookChapter result = null;
        if (chapter != null) {
            List<Chapter> chapters = getChapterListForBook(book);
            if (chapters != null) {
                Chapter nextChapter = null;
                if (chapter.isIntroduction()) {
                    nextChapter = (!chapters.isEmpty()) ? chapters.get(0) : null;
                } else {
                    int index = chapters.indexOf(chapter);
                    if (index < chapters.size() - 1) {
                        nextChapter = chapters.get(index + 1);
                    }
                }
                if (nextChapter != null) {
                    result = new BookChapter(bc, book, nextChapter);
                }
            }
            if (result == null) {
                Book nextBook = bc.getNextBook(book);
                if (nextBook != null) {
                    // make sure the chapter list for this book is up to date
                    updateCurrentChapterList(nextBook);
                    result = new BookChapter(bc, nextBook, nextBook.getFirstChapterOrIntroduction());
                }
            }
        }
        return result;
    }
    /**
     * The list is cached on the book; a null cache is rebuilt by updateCurrentChapterList. Null
     * only for a null book.
     */
    public List<Chapter> getChapterListForBook(Book book) {
        List<Chapter> chapters = null;
        if (book != null) {
            chapters = book.getCurrentChapterList();
            // The current chapter list can be null initially or if the user does something that requires updating the list.
            if (chapters == null) {
                chapters = updateCurrentChapterList(book);
            }
        }
        return chapters;
    }
    /**
     * 0 for a null book.
     */
    public int getChapterCountForBook(Book book) {
        List<Chapter> chapters = getChapterListForBook(book);
        return chapters != null ? chapters.size() : 0;
    }
    /**
     * With hide-empty-chapters on, empty chapters are left out, so navigation, counts and
     * last-chapter checks skip them. The chosen list is stored on the book and returned.
     */
    public List<Chapter> updateCurrentChapterList(Book book) {
        List<Chapter> chapters = null;
        if (book != null) {
            if (getConfig().hasFeature("hide-empty-chapters")) {
                chapters = book.getNonEmptyChapters();
            } else {
                chapters = book.getChapters();
            }
            book.setCurrentChapterList(chapters);
        }
        return chapters;
    }

    /**
     * Each collection appends its groups to one shared list; updateBookGroupTranslationMappings
     * checks hasTranslations and contains, so a repeated group adds no extra mapping.
     */
    private List<String> getUsedBookGroups() {
        List<String> groups = new ArrayList<>();
        for (BookCollection bc : mBookCollections) {
            bc.addUsedBookGroups(groups);
        }
        return groups;
    }

    /**
     * hasSearchResults treats both null and an empty list as no results.
     */
    private List<SearchResult> mSearchResults;
    public List<SearchResult> getSearchResults() { return mSearchResults; }
    public void setSearchResults(CopyOnWriteArrayList<SearchResult> results) { mSearchResults = results; }
    public boolean hasSearchResults() { return (mSearchResults != null && !mSearchResults.isEmpty()); }
    public void initSearchResults() {
        mSearchResults = new ArrayList<>();
    }

    /**
     * Set back to null by clear().
     */
    private SearchParameters mSearchParams = null;
    public SearchParameters getSearchParams() { return mSearchParams; }
    public void setSearchParams(SearchParameters searchParams) { mSearchParams = searchParams; }

    @Override public ColorSchemes getColorSchemes() {
        return DefaultColors.getColorSchemes();
    }
    @Override public void addDefaultColors() {
        DefaultColors.addDefaultColors(getConfig());
    }

    /**
     * Gathers the book subgroups used across collections without repeats, in first-seen order,
     * then makes sure each has a color definition with a color for every theme.
     */
    public void updateBookColorDefs() {
        ColorDefs colorDefs = getConfig().getBookColorDefs();
        // Make a list of book subgroups used in the bible
        List<String> usedBookSubGroups = new ArrayList<>();
        for (BookCollection bc : getBookCollections()) {
            for (String subGroup : bc.getUsedBookSubGroups()) {
                if (!usedBookSubGroups.contains(subGroup)) {
                    usedBookSubGroups.add(subGroup);
                }
            }
        }
        // Ensure all used book subgroups are in the color defs and that all entries have colors
        for (String subGroup : usedBookSubGroups) {
            if (!colorDefs.hasColorDef(subGroup)) {
                // A new definition is appended, so its index is the last position, and that index
                // picks the default color for each theme from the scheme. Example: with 4
                // definitions before, the new one is at index 4.
                ColorDef colorDef = colorDefs.add(subGroup);
                int index = colorDefs.size() - 1;
                for (ColorTheme colorTheme : getConfig().getColorThemes()) {
                    String color = DefaultColors.getDefaultBookColor(getConfig().getColorScheme(), colorTheme.getName(), index);
                    colorDef.addColorMapping(colorTheme.getName(), color);
                }
            } else {
                // Ensure this color def has color mappings
                ColorDef colorDef = colorDefs.getFromName(subGroup);
                // An existing definition keeps its colors; only themes with no mapping or a blank
                // color get the default for the definition's current index.
                int index = colorDefs.indexOf(colorDef);
                for (ColorTheme colorTheme : getConfig().getColorThemes()) {
                    String colorThemeName = colorTheme.getName();
                    ColorMapping mapping = colorDef.getMapping(colorThemeName);
                    if (mapping == null || StringUtils.isBlank(mapping.getColorString())) {
                        String color = DefaultColors.getDefaultBookColor(getConfig().getColorScheme(), colorThemeName, index);
                        colorDef.updateColorMapping(colorThemeName, color);
                    }
                }
            }
        }
        // Remove any colordefs that are not used by any books (from AppBuilder only)
        if (isAppBuilder() && !usedBookSubGroups.isEmpty()) {
            // Unused definitions are pruned only when isAppBuilder() is true and some subgroup is
            // in use, so an app with no subgroups keeps all its definitions.
            colorDefs.removeUnusedColorDefs(usedBookSubGroups);
        }
    }

    /**
     * Ids replace spaces with underscores, and removal compares mapping ids to the ids of the used
     * groups.
     */
    public void updateBookGroupTranslationMappings() {
        // Each used group gets a mapping id made of the prefix and its name with spaces turned
        // into underscores, and a new mapping takes the group name as its English text. Example:
        // group Wisdom Books gives Book_Group_Wisdom_Books with en set to Wisdom Books.
        String BOOK_GROUP_PREFIX = "Book_Group_";
        TranslationMappings mappings = getConfig().getTranslationMappings();
        // Make a list of all book groups used in the bible
        List<String> groups = getUsedBookGroups();
        List<String> usedGroupIds = new ArrayList<>();
        // Ensure all used book groups are in the translation mappings
        for (String group : groups) {
            String id = BOOK_GROUP_PREFIX + group;
            // Ids can't contain spaces
            id = id.replace(" ", "_");
            usedGroupIds.add(id);
            if (!mappings.hasTranslations(id)) {
                TranslationMapping mapping = mappings.add(id);
                // Use the group name as the English translation
                mapping.addTranslation("en", group);
            }
        }
        // Remove any book group translations that are not needed anymore
        List<TranslationMapping> toRemove = new ArrayList<>();
        // Removals are gathered first and applied after the loop, so the mappings are not changed
        // while being iterated. Only prefixed ids are candidates, and the three default group
        // names are kept even when unused.
        for (TranslationMapping mapping : mappings) {
            if (mapping.getId().startsWith(BOOK_GROUP_PREFIX)) {
                String groupName = mapping.getId().replace(BOOK_GROUP_PREFIX, "");
                // Always keep the default book groups
                if (!groupName.equals("OT") && !groupName.equals("NT") && !groupName.equals("DC")) {
                    if (!usedGroupIds.contains(mapping.getId())) {
                        toRemove.add(mapping);
                    }
                }
            }
        }
        mappings.removeAll(toRemove);
    }

    public boolean isEditing() { return  mEditing; }
    public void setEditing(boolean value) { mEditing = value; }

    public Contents getContents() { return mContents; }

    /**
     * CONTENTS, PLANS and SEARCH are shown only when there is something behind them; every other
     * type is shown.
     */
    @Override public boolean isBottomNavigationButtonShown(NavigationMenuItemType type) {
        boolean result = true;
        switch (type) {
            case CONTENTS:
                result = hasContentsScreen();
                break;
            case PLANS:
                result = hasPlan();
                break;
            case SEARCH:
                result = hasSearchableBookText();
                break;
        }
        return result;
    }
    public boolean hasContentsScreen() {
        return getContents().hasScreenWithItems();
    }
    /**
     * Finds contents items that link to this book id and deletes them in a second loop, so
     * mContents is not changed while its items are iterated. An item with a target layout is
     * removed when that layout includes the collection. Without one, it is removed when its
     * reference names this collection, or otherwise when no collection still holds the book.
     */
    public void removeContentsItemsWithLinkToBook(BookCollection bc, Book book) {
        ContentsItems itemsToRemove = new ContentsItems();
        for (ContentsItem item : mContents.getItems()) {
            if (item.isLinkToReference()) {
                Reference ref = item.getReference();
                if (ref.hasBookId() && ref.getBookId().equals(book.getBookId())) {
                    if (item.hasTargetLayout()) {
                        // Remove this reference item if the layout contains the book collection
                        if (item.getTargetLayout().hasBookCollection(bc.getId())) {
                            itemsToRemove.add(item);
                        }
                    } else {
                        // Remove this reference item if the book collection matches or if the book is not contained in any other book collection
                        if (ref.hasBookCollectionId() && ref.getBookCollectionId().equals(bc.getId())) {
                            itemsToRemove.add(item);
                        } else {
                            int bookCount = 0;
                            for (BookCollection bc1 : getBookCollections()) {
                                if (bc1.hasBook(book.getBookId())) {
                                    bookCount++;
                                }
                            }
                            if (bookCount == 0) {
                                itemsToRemove.add(item);
                            }
                        }
                    }
                }
            }

        }
        for (ContentsItem item : itemsToRemove) {
            mContents.deleteItem(item);
        }
    }
    /**
     * Matches by book object through bc.hasBook(book); null for a null book or no match.
     */
    public BookCollection getBookCollectionFromBook(Book book) {
        BookCollection result = null;
        if (book != null) {
            for (BookCollection bc : getBookCollections()) {
                if (bc.hasBook(book)) {
                    result = bc; break;
                }
            }
        }
        return result;
    }
    /**
     * Keeps the preferred collection when it holds the book id; otherwise the first collection
     * that does, or null.
     */
    public BookCollection getBookCollectionForBookId(BookCollection preferred, String bookId) {
        BookCollection result = null;
        if (preferred == null || preferred.getBook(bookId) == null) {
            for (BookCollection bc : getBookCollections()) {
                if (bc.getBook(bookId) != null) {
                    result = bc; break;
                }
            }
        } else {
            result = preferred;
        }
        return result;
    }
    /**
     * Reports where a feature is set, by existence rather than by value: book first, then
     * collection, else app level.
     */
    public FeatureLevel getFeatureLevel(BookCollection bc, Book book, String featureName) {
        FeatureLevel result;
        if (book != null && book.getFeatures().featureExists(featureName)) {
            result = FeatureLevel.BOOK_LEVEL;
        } else if (bc != null && bc.getFeatures().featureExists(featureName)) {
            result = FeatureLevel.BOOK_COLLECTION_LEVEL;
        } else {
            result = FeatureLevel.APP_LEVEL;
        }
        return result;
    }
    /**
     * Reads the value with the same precedence; a book-level entry wins even when the collection
     * also sets the feature.
     */
    public String getFeatureValue(BookCollection bc, Book book, String featureName) {
        String result;
        if (book != null && book.getFeatures().featureExists(featureName)) {
            result = book.getFeatures().getValue(featureName);
        } else if (bc != null && bc.getFeatures().featureExists(featureName)) {
            result = bc.getFeatures().getValue(featureName);
        } else {
            result = getConfig().getFeatures().getValue(featureName);
        }
        return result;
    }
    /**
     * Writes at the chosen level and clears more specific entries. BOOK_COLLECTION_LEVEL with a
     * book only removes the book's entry, so the collection's current value shows through; without
     * a book it writes the value to the collection. APP_LEVEL removes the book's entry when a book
     * is given, otherwise the collection's, then writes the app value.
     */
    public void setFeatureValue(BookCollection bc, Book book, FeatureLevel featureLevel, String featureName, String value) {
        switch (featureLevel) {
            case BOOK_COLLECTION_LEVEL:
                if (book != null) {
                    book.getFeatures().removeFeature(featureName);
                } else if (bc != null) {
                    bc.getFeatures().addOrModify(featureName, value);
                }
                break;
            case BOOK_LEVEL:
                if (book != null) {
                    book.getFeatures().addOrModify(featureName, value);
                }
                break;
            default: // APP_LEVEL
                // remove from book collection and/or book if they exist
                if (book != null) {
                    book.getFeatures().removeFeature(featureName);
                } else if (bc != null) {
                    bc.getFeatures().removeFeature(featureName);
                }
                getConfig().getFeatures().addOrModify(featureName, value);
                break;
        }
    }

    /**
     * Fills the pane list from the layout config of the current layout mode.
     */
    public void initCurrentBookCollectionsForLayout() {
        Config config = getConfig();
        LayoutMode layout = config.getLayoutMode();
        LayoutConfig lc = config.getLayoutsConfig().getLayoutConfig(layout);
        updateCurrentBookCollectionsFromLayoutConfig(lc);
    }
    /**
     * Clears the pane list in place and refills it from the layout items, skipping ids that no
     * collection has.
     */
    public void updateCurrentBookCollectionsFromLayoutConfig(LayoutConfig lc) {
        List<BookCollection> bcs = getCurrentBookCollections();
        final int bcCount = getBookCollections().size();

        // Clear the array and populate it again with the book collections we should show
        bcs.clear();

        for (LayoutItem content : lc.getItems()) {
            BookCollection bc = getBookCollectionFromId(content.getBookCollectionId());
            if (bc != null) {
                bcs.add(bc);
            }
        }
        // With at least one collection, the list is never left empty: the first collection is
        // used.
        if (bcs.isEmpty() && bcCount > 0) {
            // Add at least one book collection just in case we end up with no book collections in the setting.
            bcs.add(getBookCollections().get(0));
        }

        // Layouts other than single pane get the second collection as a second entry when only one
        // entry was found and more than one collection exists. Cached HTML is flushed afterwards
        // because pane contents may differ.
        if (lc.getLayoutMode() != LayoutMode.SINGLE_PANE) {
            if (bcs.size() < 2 && bcCount > 1) {
                // Add at least two book collections since we have more than one bookcollection.
                bcs.add(getBookCollections().get(1));
            }
        }
        flushCachedHtml();
    }

    /**
     * Switches the config to single pane, replaces that layout's items with this collection alone,
     * and refreshes the pane list from it.
     */
    public void changeToSinglePaneLayout(BookCollection bc) {
        getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
        LayoutConfig lc = getConfig().getLayoutsConfig().getLayoutConfig(LayoutMode.SINGLE_PANE);
        lc.getItems().clear();
        lc.getItems().add(bc.getId());
        updateCurrentBookCollectionsFromLayoutConfig(lc);
    }
    /**
     * Drops cached HTML for every book and each of its tab books, so the next render rebuilds it.
     */
    public void flushCachedHtml() {
        for (BookCollection bc : getBookCollections()) {
            for (Book book : bc.getBooks()) {
                book.flushCachedHtml();
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null) {
                    for (Book bookTab : bookTabs) {
                        bookTab.flushCachedHtml();
                    }
                }
            }
        }
    }

    /**
     * The app feature audio-goto-next-chapter is the default; a book value of yes or no overrides
     * it, and any other value leaves the default.
     */
    public boolean isAudioGotoNextChapter(Book book) {
        boolean gotoNext = getConfig().hasFeature("audio-goto-next-chapter");
        if (book != null) {
            final String bookGotoNext = book.getFeatures().getValue("audio-goto-next-chapter");
            if (bookGotoNext != null) {
                if (bookGotoNext.equals("yes")) {
                    gotoNext = true;
                } else if (bookGotoNext.equals("no")) {
                    gotoNext = false;
                }
            }
        }
        return gotoNext;
    }
    public boolean isAudioGotoNextPage(Book book) {
        // for now, return the same value as isAudioGotoNextChapter.
        return isAudioGotoNextChapter(book);
    }
    /**
     * Starts from REPEAT_OFF_STOP_AT_END_OF_PAGE. On the last chapter with
     * book-swipe-between-books on, only audio-goto-next-book can switch to continuing; otherwise
     * isAudioGotoNextChapter decides. Example: last chapter, swiping on, next-book off gives stop;
     * last chapter with swiping off uses the chapter rule instead.
     */
    public AudioRepeatMode getDefaultAudioRepeatModeForChapter(Book book, Chapter chapter) {
        AudioRepeatMode mode = AudioRepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        if (isLastChapterInBook(book, chapter) && getConfig().hasFeature("book-swipe-between-books")) {
            boolean canGotoNextBook = getConfig().hasFeature("audio-goto-next-book");
            if (canGotoNextBook) {
                mode = AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
            }
        } else {
            boolean canGotoNextChapter = isAudioGotoNextChapter(book);
            if (canGotoNextChapter) {
                mode = AudioRepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
            }
        }
        return mode;
    }
    /**
     * Compares by identity with the last entry of the current chapter list, so hidden empty
     * chapters are skipped; false for a null or empty list.
     */
    public boolean isLastChapterInBook(Book book, Chapter chapter) {
        boolean result = false;
        List<Chapter> chapters = getChapterListForBook(book);
        if (chapters != null && !chapters.isEmpty()) {
            result = (chapter == chapters.get(chapters.size() - 1));
        }
        return result;
    }

    public boolean isBorderDisplayed(BookChapter bookChapter) {
        return isBorderDisplayed(bookChapter.getBook(), bookChapter.getChapter());
    }
    /**
     * Starts from the app-level answer of isBorderDisplayed() and lets the book override it:
     * show-border-intro for introductions, show-border otherwise, accepting yes or true and no or
     * false; blank or other values keep the app answer.
     */
    public boolean isBorderDisplayed(Book book, Chapter chapter) {
        boolean result = isBorderDisplayed();
        if (book != null) {
            boolean isIntro = chapter != null && chapter.isIntroduction();
            String featureName = isIntro ? "show-border-intro" : "show-border";
            String value = book.getFeatures().getValue(featureName);
            if (StringUtils.isNotBlank(value)) {
                if (value.equals("yes") || value.equals("true")) {
                    result = true;
                } else if (value.equals("no") || value.equals("false")) {
                    result = false;
                }
            }
        }
        return result;
    }
    /**
     * True only with border images, two-pane mode, borders on for both panes' book chapters, the
     * app feature show-single-border-two-panes, and the runtime border-enabled value, which
     * defaults to true.
     */
    public boolean hasSingleBorderSurroundingTwoPanes() {
        boolean result = false;
        if (getConfig().hasBorderImages() && getConfig().getLayoutMode() == LayoutMode.TWO_PANE) {
            BookChapter bookChapter1 = getBookChapterForPane1();
            boolean hasBorderForPane1 = isBorderDisplayed(bookChapter1);
            BookChapter bookChapter2 = getBookChapterForPane2();
            boolean hasBorderForPane2 = isBorderDisplayed(bookChapter2);
            boolean hasBordersForBothPanes = hasBorderForPane1 && hasBorderForPane2;
            if (hasBordersForBothPanes) {
                result = getConfig().getFeatures().hasFeature("show-single-border-two-panes");
            }
            if (result) {
                // The border must be enabled globally, not just for the current book(s)/books.
                result = getConfig().getRuntimeValues().getBoolean("border-enabled", true);
            }
        }
        return result;
    }
    /**
     * Example: collection C01 and book MAT give C01-MAT-; a tab book adds its tab type id and a
     * dash after that. A collection alone gives C01-, and no collection gives an empty prefix.
     */
    public static String getImageFilenamePrefix(BookCollection bc, Book book) {
        String result;
        if (bc != null && book != null) {
            result = bc.getId() + "-" + book.getBookId() + "-";
            if (book.isBookTab()) {
                result = result + book.getTabTypeId() + "-";
            }
        } else if (bc != null) {
            result = bc.getId() + "-";
        } else {
            result = "";
        }
        return result;
    }
    /**
     * The prefix is added only when the book lists this filename among its own images; other
     * images keep their plain name. The illustrations folder, when set, is joined in front with a
     * slash.
     */
    public String getRelativePathToAssetsImageFilename(String imageFilename, BookCollection bc, Book book) {
        String prefix = "";
        if (book != null) {
            Images bookImages = book.getImages();
            if (bookImages.hasFilename(imageFilename)) {
                prefix = getImageFilenamePrefix(bc, book);
            }
        }
        final String illustrationsFolder = getIllustrationsFolderNameInAssets();
        return StringUtils.isNotBlank(illustrationsFolder) ? illustrationsFolder + "/" + prefix + imageFilename : prefix + imageFilename;
    }
    /**
     * Book images are listed with their per-book prefix and without any directory part; shared
     * illustration images follow with no prefix, and are listed even when bc or book is null.
     */
    public List<String> getAllIllustrationFilenames(BookCollection bc, Book book) {
        List<String> illustrations = new ArrayList<>();
        if (bc != null && book != null && book.hasImages()) {
            Images images = book.getImages();
            for (Image image : images) {
                String prefix = getImageFilenamePrefix(bc, book);
                illustrations.add(prefix + StringUtils.filenameWithoutPath(image.getFilename()));
            }
        }
        // Add shared illustration collections as well, because the filename prefix will be empty for them
        ImageCollections imgs = getAppConfig().getImageCollections();
        Images images = imgs.getImages("illustration");
        for (Image image : images) {
            illustrations.add(StringUtils.filenameWithoutPath(image.getFilename()));
        }
        return illustrations;
    }

    /**
     * The two shorter forms always include the book name; the first also encodes for HTML.
     */
    public String getReferenceDisplayString(BookCollection bc, Reference ref) { return getReferenceDisplayString(bc, ref, true); }
    public String getReferenceDisplayString(BookCollection bc, Reference ref, boolean encodeForHtml) { return getReferenceDisplayString(bc, ref, true, encodeForHtml); }
    /**
     * Builds the display text from the collection's own book name, numerals and separators. Empty
     * when bc is null; the reference's book id is used as the name when the collection lacks the
     * book.
     */
    public String getReferenceDisplayString(BookCollection bc, Reference ref, boolean includeBookName, boolean encodeForHtml) {
        String title = "";
        final String RLM = "\u200F";
        if (bc != null) {
            Book book = bc.getBook(ref.getBookId());
            final String bookName = (book != null) ? book.getName() : ref.getBookId();
            if (includeBookName) {
                title = bookName;
            }
            // Right-to-left handling applies only when the collection is RTL and the book name has
            // no Roman letters.
            boolean isRtl = bc.isTextDirectionRTL() && !StringUtils.containsRomanScriptLetter(bookName);
            String sepChapterVerse = bc.getFeatures().getValue("ref-chapter-verse-separator");
            if (StringUtils.isBlank(sepChapterVerse)) { sepChapterVerse = ":"; }
            // Plan notes books show only the name, with no chapter, verse or range.
            final boolean isPlanNotes = Book.isPlanNotesBook(book);
            // Example: book name N, chapter 3, verses 16,18 in a left-to-right collection with
            // default separators gives N 3:16,18. In RTL the name is padded with a space on both
            // sides before the chapter.
            if (!isPlanNotes && ref.getChapterNumber() > 0) {
                String chapterToDisplay = bc.convertNumerals(book, Integer.toString(ref.getChapterNumber()));
                if (StringUtils.isNotBlank(title)) {
                    title = (isRtl ? (" " + title + " ") : (title + " "));
                }
                title = title + chapterToDisplay;
            } else if (!isPlanNotes && ref.getChapterNumber() == 0) {
                if (StringUtils.isNotBlank(title)) { title = title + " "; }
                title = title + getString("Chapter_Introduction_Title");
            }
            if (!isPlanNotes && ref.hasVerse()) {
                // The verse range keeps its own commas and hyphens; commas become the configured
                // verse list separator.
                String verseToDisplay = bc.convertNumerals(book, ref.getVerseRange());
                if (StringUtils.isNotBlank(verseToDisplay)) {
                    String sepVerseList = bc.getFeatures().getValue("ref-verse-list-separator");
                    if (StringUtils.isBlank(sepVerseList)) { sepVerseList = ","; }
                    if (isRtl) {
                        // Right-to-left marks keep the separators in the right order
                        String verses = verseToDisplay.replace("-", RLM + "-");
                        verses = verses.replace(",", RLM + sepVerseList);
                        title = title + RLM + sepChapterVerse + verses;
                    } else {
                        String verses = verseToDisplay.replace(",", sepVerseList);
                        title = title + sepChapterVerse + verses;
                    }
                }
            }
            // A range across chapters appends the range separator, an em dash by default, and the
            // end chapter, plus the end verse when above 0. Example: 3:16 to 4:2 gives N 3:16—4:2,
            // with the dash written as &#8212; when encoding for HTML.
            if (!isPlanNotes && ref.isMultipleChapters()) {
                String sepChapterRange = bc.getFeatures().getValueOrDefault("ref-chapter-range-separator", "—");
                // Only em and en dashes are turned into HTML entities.
                if (encodeForHtml) {
                    sepChapterRange = rangeSeparatorToHtml(sepChapterRange);
                }
                // A missing range separator from the feature is shown as an em dash, as in DisplayWriter.
                title = title + sepChapterRange + bc.convertNumerals(book, Integer.toString(ref.getToChapter()));
                if (ref.getToVerse() > 0) {
                    if (isRtl) {
                        title = title + RLM;
                    }
                    title = title + sepChapterVerse + bc.convertNumerals(book, Integer.toString(ref.getToVerse()));
                }
            }
        }
        return title;
    }
    /**
     * Only these two dash characters are replaced; any other separator passes through unchanged.
     */
    private String rangeSeparatorToHtml(String input) {
        String result = input.replace("—", "&#8212;"); // em dash
        result = result.replace("–", "&#8211;");       // en dash
        return result;
    }
    /**
     * Null when there are no collections.
     */
    @Override
    public Metadata getFirstMetadata() {
        return hasBookCollection() ? getFirstBookCollection().getMetadata() : null;
    }
    @Override
    public void buildAboutBox(StringManager sm) {
        getFirstMetadata();
        About about = getAbout();

        StringBuilder sb = new StringBuilder();
        // App name
        sb.append("<b>").append("%app-name%").append("</b>");
        sb.append("\r\n");
        sb.append("\r\n");
        // Copyright
        sb.append("%copyright-all%");
        about.setText(sb.toString());
    }

    /**
     * Created on demand; hasHistory does not create it.
     */
    public History getHistory() {
        if (mHistory == null) {
            mHistory = new History();
        }
        return mHistory;
    }
    public boolean hasHistory() {
        return mHistory != null;
    }
    public void setHistory(History history) {
        mHistory = history;
    }

    public VersesOfTheDay getVersesOfTheDay() {
        if (mVersesOfTheDay == null) {
            mVersesOfTheDay = new VersesOfTheDay();
        }
        return mVersesOfTheDay;
    }

    /**
     * Rebuilds the settings list; each setting appears only when its settings-* feature is on and
     * the content it affects exists, and many also need config.isSab(). Settings are added in the
     * order written, each with a category key, and most defaults come from the matching display
     * feature. Titles and summaries are string keys, and the values arrays hold the strings each
     * list setting can take.
     */
    @Override
    protected void initUserPreferenceSettings(UserPreferenceSettings settings) {
        Config config = getConfig();
        Features features = config.getFeatures();
        boolean isSab = config.isSab();

        // Cleared first, so calling this again does not add settings twice.
        settings.clear();

        boolean hasVerses = hasVerses();

        // Verse numbers setting
        if (features.hasFeature("settings-verse-numbers") && isSab && hasVerses) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Verse_Numbers");
            setting.setKey("verse-numbers");
            setting.setDefaultValue(features.hasFeature("show-verse-numbers"));
        }
        // Verse layout setting
        if (features.hasFeature("settings-verse-layout") && isSab && hasVerses) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Verse_Layout");
            setting.setKey("verse-layout");
            setting.setDefaultValue(features.getValue("verse-layout"));
            String[] entries = {"Settings_Verse_Layout_Paragraphs", "Settings_Verse_Layout_One_Per_Line"};
            String[] values = {"paragraphs", "one-per-line"};
            setting.setEntries(entries);
            setting.setValues(values);
        }
        // Show border setting
        if (features.hasFeature("settings-show-border") && config.hasBorderImages()) {
            // The show-border default comes from the runtime border-enabled value, the same one
            // hasSingleBorderSurroundingTwoPanes reads.
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Show_Border");
            setting.setSummary("Settings_Show_Border_Summary");
            setting.setKey("show-border");
            setting.setDefaultValue(config.getRuntimeValues().getBoolean("border-enabled", true));
        }
        // Red letters of Jesus setting
        if (features.hasFeature("settings-red-letters") && features.hasFeature("wj-enabled") && isSab) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Red_Letters");
            setting.setSummary("Settings_Red_Letters_Summary");
            setting.setKey("red-letters");
            setting.setDefaultValue(features.hasFeature("show-red-letters"));
        }

        // Highlight glossary words setting
        if (features.hasFeature("settings-glossary-links") && isSab && hasGlossaryBook()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Glossary_Words");
            setting.setKey("glossary-words");
            setting.setDefaultValue(features.hasFeature("show-glossary-words"));
        }
        // Images in Bible text setting
        if (features.hasFeature("settings-display-images-in-bible-text") && isSab && config.hasIllustrations()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Text_Display");
            setting.setTitle("Settings_Display_Images_In_Bible_Text");
            setting.setKey("display-images-in-bible-text");
            setting.setDefaultValue(features.getValueOrDefault("display-images-in-bible-text", MediaDisplayStyle.NORMAL.getText()));
            String[] entries = {"Settings_Display_Images_Normal", "Settings_Display_Images_Hidden"};
            String[] values = {"normal", "hidden"};
            setting.setEntries(entries);
            setting.setValues(values);
        }

        // Audio highlight phrase setting
        if (features.hasFeature("settings-audio-highlight-phrase") && config.hasTrait("has-sync-audio")) {
                // Phrase highlighting needs the has-sync-audio trait, not only audio.
                UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
                setting.setCategory("Settings_Category_Audio");
                setting.setTitle("Settings_Audio_Highlight_Phrase");
                setting.setSummary("Settings_Audio_Highlight_Phrase_Summary");
                setting.setKey("audio-highlight-phrase");
                setting.setDefaultValue(features.hasFeature("audio-highlight-phrase"));
        }

        // Audio speed
        if (features.hasFeature("settings-audio-speed") && config.hasTrait("has-audio")) {
            // Eleven speeds from 0.4 to 1.6; index 5, value 1.0, is the default and its entry is a
            // string key instead of a literal 1.0x.
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Audio");
            setting.setTitle("Settings_Audio_Speed");
            setting.setKey("audio-speed");
            setting.setDefaultValue("1.0");
            String[] entries = new String[11];
            String[] values = new String[11];
            entries[0] = "0.4x";
            values[0] = "0.4";
            entries[1] = "0.6x";
            values[1] = "0.6";
            entries[2] = "0.7x";
            values[2] = "0.7";
            entries[3] = "0.8x";
            values[3] = "0.8";
            entries[4] = "0.9x";
            values[4] = "0.9";
            entries[5] = "Settings_Audio_Speed_Normal";
            values[5] = "1.0";
            entries[6] = "1.1x";
            values[6] = "1.1";
            entries[7] = "1.2x";
            values[7] = "1.2";
            entries[8] = "1.3x";
            values[8] = "1.3";
            entries[9] = "1.4x";
            values[9] = "1.4";
            entries[10] = "1.6x";
            values[10] = "1.6";
            setting.setEntries(entries);
            setting.setValues(values);
        }
        // Audio access method
        addSettingForAudioAccessMethod(settings, features);
        // Download audio method
        addSettingForAudioDownloadMode(settings, features);


        // Videos in Bible text setting
        if (features.hasFeature("settings-display-videos-in-bible-text") && isSab && hasVideo()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Video");
            setting.setTitle("Settings_Display_Videos_In_Bible_Text");
            setting.setKey("display-videos-in-bible-text");
            setting.setDefaultValue(features.getValueOrDefault("display-videos-in-bible-text", MediaDisplayStyle.NORMAL.getText()));
            String[] entries = {"Settings_Display_Videos_Normal", "Settings_Display_Videos_Hidden"};
            String[] values = {"normal", "hidden"};
            setting.setEntries(entries);
            setting.setValues(values);
        }
        // Video access method
        addSettingForVideoAccessMethod(settings, features);

        // Verse of the day setting
        if (features.hasFeature("settings-verse-of-the-day") && isSab && hasVerses) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Notifications");
            setting.setTitle("Settings_Verse_Of_The_Day");
            setting.setKey("verse-of-the-day");
            setting.setDefaultValue(features.hasFeature("verse-of-the-day-default"));
        }
        // Verse of the day time setting
        if (features.hasFeature("settings-verse-of-the-day-time") && isSab && hasVerses) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.TIME);
            setting.setCategory("Settings_Category_Notifications");
            setting.setTitle("Settings_Verse_Of_The_Day_Time");
            setting.setKey("verse-of-the-day-time");
            setting.setDefaultValue(features.getValue("verse-of-the-day-time"));
        }
        // Verse of the day book collection setting if more than one book collection has the
        //     bc-allow-verse-of-the-day feature enabled.
        if (features.hasFeature("settings-verse-of-the-day-book-collection") && isSab && hasVerses) {
            // Only collections with bc-allow-verse-of-the-day are offered, and the setting is
            // added only when two or more of them exist.
            List<BookCollection> bcList = getBookCollectionsForVerseOfTheDay();
            if (bcList.size() > 1) {
                UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
                setting.setCategory("Settings_Category_Notifications");
                setting.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
                setting.setKey("verse-of-the-day-book-collection");
                String bcId = features.getValue("verse-of-the-day-book-collection");
                // if there is no bookcollection id value set yet, use the first bookcollection as the default.
                if (StringUtils.isBlank(bcId)) {
                    bcId = getFirstBookCollection().getId();
                }
                setting.setDefaultValue(bcId);
                // Make a list of the bookcollection names and ids from the subset of book collections that allow the
                //     bc-allow-verse-of-the-day feature.
                String[] entries = new String[bcList.size()];
                String[] values = new String[bcList.size()];
                int index = 0;
                // Entries use the first text of each collection's name and values its id, in the
                // same order.
                for (BookCollection bc : bcList) {
                    entries[index] = bc.getName().getFirstText();
                    values[index] = bc.getId();
                    index++;
                }
                setting.setEntries(entries);
                setting.setValues(values);
            }
        }
        // Daily reminder setting
        if (features.hasFeature("settings-daily-reminder")) {
            // Daily reminder settings depend only on their features, not on isSab() or verse
            // content.
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Notifications");
            setting.setTitle("Settings_Daily_Reminder");
            setting.setKey("daily-reminder");
            setting.setDefaultValue(features.hasFeature("daily-reminder-default"));
        }
        // Daily reminder time setting
        if (features.hasFeature("settings-daily-reminder-time")) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.TIME);
            setting.setCategory("Settings_Category_Notifications");
            setting.setTitle("Settings_Daily_Reminder_Time");
            setting.setKey("daily-reminder-time");
            setting.setDefaultValue(features.getValue("daily-reminder-time"));
        }


        // Book selection (list or grid) setting
        if (features.hasFeature("settings-book-selection") && isSab && config.hasTrait("has-multiple-books")) {
            // The default is read from the book-select feature while the setting key is
            // book-selection.
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Navigation");
            setting.setTitle("Settings_Book_Selection");
            setting.setKey("book-selection");
            setting.setDefaultValue(features.getValue("book-select"));
            String[] entries = {"Settings_Book_Selection_List", "Settings_Book_Selection_Grid"};
            String[] values = {"list", "grid"};
            setting.setEntries(entries);
            setting.setValues(values);
        }
        // Show verse selection setting
        if (features.hasFeature("settings-verse-selection") && isSab && hasVerses) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Navigation");
            setting.setTitle("Settings_Verse_Selection");
            setting.setKey("verse-selection");
            setting.setDefaultValue(features.hasFeature("show-verse-selector"));
        }


        // Keep screen on setting
        addSettingForKeepScreenOn(settings, features);
        // Share usage data setting
        addSettingForShareUsageData(settings, features);
        // Interface language
        addSettingForInterfaceLanguage(settings, features);
        // App layout direction setting
        addSettingForAppLayoutDirection(settings, features);
        // Resize for keyboard setting
        addSettingForResizeKeyboard(settings, features);
    }
    /**
     * Verses exist when the has-verse-numbers trait is set.
     */
    public boolean hasVerses() {
        return getConfig().hasTrait("has-verse-numbers");
    }
    /**
     * Collections in list order whose bc-allow-verse-of-the-day feature is on.
     */
    private List<BookCollection> getBookCollectionsForVerseOfTheDay() {
        List<BookCollection> list = new ArrayList<>();
        for (BookCollection bc : getBookCollections()) {
            if (bc.getFeatures().hasFeature("bc-allow-verse-of-the-day")) {
                list.add(bc);
            }
        }
        return list;
    }
    public boolean hasShareMedia() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            // Only book collections with books not shown in Bloom Player can share audio or video
            if (bc.hasNonBloomPlayerBooks()) {
                if (bc.getFeatures().hasFeature("bc-allow-share-audio") || bc.getFeatures().hasFeature("bc-allow-share-video")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    @Override
    public boolean hasWebmAudio() {
        // A one-element array holds the flag because the anonymous visitor can only change state
        // it reaches through a final reference.
        final boolean[] result = {false};
        // The resolver returns an empty path for every name, since only filenames are inspected.
        walkAudioFiles(
                new FileVisitor<AudioFileInfo>() {
                    @Override
                    public FileVisitResult visitFile(AudioFileInfo file, FilePathResolver resolver) throws IOException {
                        // Matches the webm extension in any letter case; every file is still
                        // visited, because the visitor returns CONTINUE even after a match.
                        if (StringUtils.getFilenameExt(file.getFilename()).equalsIgnoreCase("webm")) {
                            result[0] = true;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    // Files that fail to be visited are skipped and do not stop the walk.
                    @Override
                    public FileVisitResult visitFileFailed(AudioFileInfo file, FilePathResolver resolver, IOException exc) throws IOException {
                        return FileVisitResult.CONTINUE;
                    }
                },
                fileName -> "");
        return result[0];
    }

    /**
     * Returns an empty string unless the deep-linking config enables this link type, ref has a
     * book id, its USFM reference string is non-blank and a link-domain URI format has a URI. Each
     * | in the reference becomes /, and the result becomes the ref query value. Example: reference
     * string a|b with domain D gives D?ref=a/b.
     */
    public String getDeferredDeepLinkForReference(Reference ref) {
        String deepLink = "";
        DeepLinking dl = getConfig().getDeepLinking();
        if (dl.isUsingBranch() && ref != null && ref.hasBookId()) {
            String refLink = ref.getUsfmReferenceString();
            if (StringUtils.isNotBlank(refLink)) {
                final UriFormat uriFormat = dl.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
                deepLink = (uriFormat != null) ? uriFormat.getUri() : "";
                if (StringUtils.isNotBlank(deepLink)) {
                    refLink = refLink.replace("|", "/");
                    deepLink = deepLink + "?ref=" + refLink;
                }
            }
        }
        return deepLink;
    }

    /**
     * True at the first quiz book in any collection.
     */
    public boolean hasQuiz() {
        boolean result = false;
        for (BookCollection bc : getBookCollections()) {
            for (Book book : bc.getBooks()) {
                if (book.isQuizBook()) {
                    result = true;
                    break;
                }
            }
            if (result) { break; }
        }
        return result;
    }
    /**
     * CODE access needs the quiz unlocked; AFTER needs the quiz of the named book in the same
     * collection to be passed, and a missing book means no access; any other access type is open.
     */
    public boolean hasAccessToQuiz(BookCollection bc, Book book) {
        Quiz quiz = book.getQuiz();

        // Determine if the quiz is accessible
        boolean access;
        switch (quiz.getAccessType()) {
            case CODE:
                access = quiz.isUnlocked();
                break;
            case AFTER:
                access = false;
                String afterQuizId = quiz.getAccessAfterBookId();
                Book afterQuizBook = bc.getBook(afterQuizId);
                if (afterQuizBook != null) {
                    Quiz afterQuiz = afterQuizBook.getQuiz();
                    access = afterQuiz.isPassed();
                }
                break;
            default:
                access = true;
                break;
        }
        return access;
    }

    @Override protected boolean hasAnalytics() {
        // Bloom Player books are included in usage analytics
        return super.hasAnalytics() || isUsingBloomPlayer();
    }

    /**
     * Book clips take priority; the app-level clips are searched when the book has none or none
     * match.
     */
    public AudioFileInfo getAudioClipForFilename(String audioFilename, Book book) {
        AudioFileInfo afi = null;
        if (book != null && book.hasAudioClips()) {
            afi = book.getAudioClips().getAudioClipForFilename(audioFilename);
        }
        if (afi == null) {
            afi = getAudioClips().getAudioClipForFilename(audioFilename);
        }
        return afi;
    }

    /**
     * Uses the first collection's writing system code; null when there are no collections.
     */
    @Override
    public String getIsoCode() {
        BookCollection bc = getFirstBookCollection();
        if (bc != null) {
            return bc.getWritingSystem().getCode();
        }
        return null;
    }

    /**
     * Created on first use and kept across clear().
     */
    public YouVersionConfig getYouVersionConfig() {
        if (mYouVersionConfig == null) {
            mYouVersionConfig = new YouVersionConfig();
        }
        return mYouVersionConfig;
    }

    /**
     * Collects the chapter's elements whose verse lies in fromVerse to toVerse inclusive. The
     * verse counter starts at 1, so elements before the first verse marker count as verse 1, and
     * it changes only at v markers, so other elements take the verse before them.
     */
    public Elements getElementsFromChapter(Chapter chapter, int fromVerse, int toVerse) {
        Elements elements = new Elements();
        int verse = 1;
        Element prevElement = null;
        for (Element el : chapter.getElements()) {
            if (el.getMarker().equals("v")) {
                String verseStr = el.getIndex();
                // The verse number is the digits StringUtils.nextDigits reads from position 0 of
                // the marker's index.
                verse = Integer.parseInt(StringUtils.nextDigits(verseStr, 0));
            }
            if (verse >= fromVerse && verse <= toVerse) {
                // Checked only before the first kept element. Example: an empty p element right
                // before v 5 is added first when fromVerse is 5, provided its marker is of
                // paragraph, poetry or list type.
                if (prevElement != null && elements.isEmpty() && !prevElement.hasContent()) {
                    // If we are starting at a verse that is not the first verse of the chapter,
                    //     set the initial element to the previous element if the previous element
                    //     is a paragraph, poetry, or list USFM element.
                    Marker markerDef = getConfig().getMarkers().get(prevElement.getMarker());
                    EnumSet<SfmMarkerType> types = Marker.getMarkerTypes(markerDef);
                    if (types.contains(SfmMarkerType.PARAGRAPH) || types.contains(SfmMarkerType.POETRY) || types.contains(SfmMarkerType.LIST)) {
                        elements.add(prevElement);
                    }
                }
                elements.add(el);
            }
            prevElement = el;
        }
        return elements;
    }

    /**
     * Matches one Unicode letter or combining mark; removing all matches leaves digits, spaces and
     * punctuation.
     */
    private static final Pattern LETTER_OR_MARK_PATTERN = Pattern.compile("[\\p{L}\\p{M}]");

    /**
     * Returns each distinct non-letter character used in the collection's book names,
     * abbreviations and additional names, joined into one string. HashSet drops repeats but gives
     * no fixed order. Example: names 1 Kings and 2 Kings contribute 1, a space and 2.
     */
    public String getNonWordCharactersInBookNames(BookCollection bc) {
        Set<String> chars = new HashSet<>();
        for (Book book : bc.getBooks()) {
            String nonWordChars = LETTER_OR_MARK_PATTERN.matcher(book.getName()).replaceAll("");
            addCharsToSet(nonWordChars, chars);

            nonWordChars = LETTER_OR_MARK_PATTERN.matcher(book.getAbbrevName()).replaceAll("");
            addCharsToSet(nonWordChars, chars);

            for (String name : book.getAdditionalNames()) {
                nonWordChars = LETTER_OR_MARK_PATTERN.matcher(name).replaceAll("");
                addCharsToSet(nonWordChars, chars);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String ch : chars) {
            sb.append(ch);
        }
        return sb.toString();
    }
    /**
     * Adds one UTF-16 char at a time as a one-character string.
     */
    private void addCharsToSet(String input, Set<String> chars) {
        for (int i = 0; i < input.length(); i++) {
            chars.add(input.substring(i, i+1));
        }
    }

    // Plans
    public Plans getPlans() {
        if (mPlans == null) {
            mPlans = new Plans();
        }
        return mPlans;
    }
    /**
     * hasPlan and isInPlan read the fields directly, so they return false before first use instead
     * of creating the objects.
     */
    public boolean hasPlan() {
        return mPlans != null && !mPlans.isEmpty();
    }
    public PlanInfo getCurrentPlanInfo() {
        if (mCurrentPlanInfo == null) {
            mCurrentPlanInfo = new PlanInfo();
        }
        return mCurrentPlanInfo;
    }
    /**
     * In a plan means plan info exists and holds a plan item.
     */
    public boolean isInPlan() {
        return mCurrentPlanInfo != null && mCurrentPlanInfo.getPlanItem() != null;
    }

    // Radio stations
    private RadioStations mRadioStations;
    public RadioStations getRadioStations() {
        if (mRadioStations == null) {
            mRadioStations = new RadioStations();
        }
        return mRadioStations;
    }
    public boolean hasRadioStation() {
        return mRadioStations != null && !mRadioStations.isEmpty();
    }

    /**
     * Builds the tab row for a book: the main tab, then one per tab book, then the assistant tab
     * when available. Unknown tab type ids fall back to the first configured type, or the last for
     * the assistant, so the configured types must not be empty. setContentType changes the TabType
     * objects held by the config, so a type used for two roles ends with the last role set. A row
     * of one tab is returned as null.
     */
    public TabTypes getTabTypesToDisplay(BookCollection bc, Book book) {
        TabTypes tabs = new TabTypes();

        TabTypes availableTabTypes = getConfig().getTabTypes();

        // Dynamically add a TabType for the main tab corresponding to this book. There may
        //     not actually be a corresponding BookTab object, but we need to display an
        //     icon that corresponds to it.
        String mainTabTypeId = book.getTabTypeId();
        TabType mainTabType = availableTabTypes.getFromId(mainTabTypeId);
        if (mainTabType == null) {
            mainTabType = availableTabTypes.get(0);
        }
        mainTabType.setContentType(TabContentType.MAIN);
        tabs.add(mainTabType);

        BookTabs bookTabs = bc.getBookTabs(book);
        if (bookTabs != null) {
            for (Book bookTab : bookTabs) {
                TabType tabType = availableTabTypes.getFromId(bookTab.getTabTypeId());
                if (tabType == null) {
                    // A book tab whose tab type is no longer configured falls back to the first
                    // configured tab type, so each book tab keeps its place in the tab row.
                    tabType = availableTabTypes.get(0);
                }
                tabType.setContentType(TabContentType.OTHER);
                tabs.add(tabType);
            }
        }

        // Dynamically add the assistant tab if the assistant is available for this book
        if (isAssistantAvailable(bc, book)) {
            String assistantTabTypeId = getAssistant().getTabTypeId();
            TabType tabType = availableTabTypes.getFromId(assistantTabTypeId);
            if (tabType == null) {
                tabType = availableTabTypes.get(availableTabTypes.size() - 1);
            }
            tabType.setContentType(TabContentType.ASSISTANT);
            tabs.add(tabType);
        }

        // No tabs are shown for a single tab
        if (tabs.size() <= 1) {
            tabs = null;
        }
        return tabs;
    }

    private Assistant mAssistant;
    public Assistant getAssistant() {
        if (mAssistant == null) {
            mAssistant = new Assistant();
        }
        return mAssistant;
    }
    /**
     * Available only when the assistant is enabled, the book is neither a Bloom book nor a quiz
     * book, and some enabled task is displayed for the book in this collection.
     */
    public boolean isAssistantAvailable(BookCollection bc, Book book) {
        boolean result = false;
        if (getAssistant().isEnabled()) {
            if (!book.isBloomBook()) {
                if (!book.isQuizBook()) {
                    // The assistant is available if an enabled assistant task is displayed for this book.
                    AssistantTasks tasks = getAssistant().getEnabledTasks();
                    for (AssistantTask task : tasks) {
                        // Chapter 1 of the book serves as the reference each task is tested
                        // against.
                        final Reference ref = new Reference(bc.getId(), book.getBookId(), 1);
                        if (task.isDisplayed(ref)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the current interface language code.
     */
    public Messages buildAssistantPromptMessages(AssistantTask task, Reference selectedReference) {
        final String lang = getConfig().getCurrentInterfaceLanguage().getCode();
        return buildAssistantPromptMessages(task, selectedReference, lang);
    }
    /**
     * Fills placeholders in the task prompt. A selected reference gives %reference% the form book
     * chapter:verses; otherwise the current book and chapter are used, dropping the chapter part
     * at chapter 0. Book names are English names from BookCodes, and %biblical-language% is Greek
     * for New Testament books and Hebrew otherwise. Example: a selection of chapter 3 verses 16-18
     * in JHN gives the English book name, then 3:16-18.
     */
    public Messages buildAssistantPromptMessages(AssistantTask task, Reference selectedReference, String lang) {
        String prompt = getAssistant().getTaskPrompt(task, lang);
        Book book;
        int chapterNumber = 0;
        String verses = "";

        // When user selects a verse, that becomes the task reference
        if (selectedReference != null) {
            // Replace book and chapter and add verse number(s).
            if (selectedReference.hasVerse()) {
                verses = selectedReference.getVerseRange();
            }
            // The selected book is looked up in the current collection; when it is not there, book
            // is null and %book% stays in the prompt unreplaced.
            book = getCurrentBookCollection().getBook(selectedReference.getBookId());
            chapterNumber = selectedReference.getChapterNumber();
            prompt = prompt.replace("%reference%", "%book% %chapter%:%verses%");
        } else {
            // Replace book and chapter
            book = getCurrentBook();
            chapterNumber = getCurrentChapter() != null ? getCurrentChapter().getChapterNumber() : 0;
            if (book != null) {
                if (chapterNumber > 0) {
                    prompt = prompt.replace("%reference%", "%book% %chapter%");
                } else {
                    prompt = prompt.replace("%reference%", "%book%");
                }
            }
        }

        if (book != null) {
            String bookName = BookCodes.getEnglishBookNameFromBookCode(book.getBookId());
            prompt = prompt.replace("%book%", bookName);
            String biblicalLang = BookCodes.isNewTestamentBook(book.getBookId()) ? "Greek" : "Hebrew";
            prompt = prompt.replace("%biblical-language%", biblicalLang);
        }
        // Chapter 0 removes the %chapter% token, and %verses% is always replaced, with an empty
        // string when no verse is selected.
        if (chapterNumber > 0) {
            prompt = prompt.replace("%chapter%", Integer.toString(chapterNumber));
        } else {
            prompt = prompt.replace("%chapter%", "");
        }
        prompt = prompt.replace("%verses%", verses);

        Messages messages = new Messages();
        // getFirstEnabledProvider must return a provider here; the role instructions go in a
        // system message only when that provider has no assistant id.
        AIProvider provider = getAssistant().getFirstEnabledProvider();
        if (!provider.hasAssistantId()) {
            // System message with the role instructions
            messages.add("system", getAssistant().getRoleInstructions());
        }
        // Prompt as a user message
        messages.add("user", prompt);

        return messages;
    }

    /**
     * Uses the current interface language code.
     */
    public Messages buildAssistantPromptMessagesForQuery(String query, Reference selectedReference) {
        final String lang = getConfig().getCurrentInterfaceLanguage().getCode();
        return buildAssistantPromptMessagesForQuery(query, selectedReference, lang);
    }
    /**
     * Appends the selected reference as plain text, built without HTML encoding and with the book
     * name; nothing is appended when there is no current collection or the display string is
     * blank. Messages then follow the same system and user rule as for tasks.
     */
    public Messages buildAssistantPromptMessagesForQuery(String query, Reference selectedReference, String lang) {
        String prompt = getAssistant().getPromptForUserQuery(query, lang);

        // When user selects a verse, that becomes part of the prompt sent to AI.
        if (selectedReference != null) {
            BookCollection bc = getCurrentBookCollection();
            final String refDisplay = (bc != null) ? getReferenceDisplayString(bc, selectedReference, true, false) : "";
            if (StringUtils.isNotBlank(refDisplay)) {
                prompt = prompt + " Reference: " + refDisplay + ".";
            }
        }

        Messages messages = new Messages();
        AIProvider provider = getAssistant().getFirstEnabledProvider();
        if (!provider.hasAssistantId()) {
            // System message with the role instructions
            messages.add("system", getAssistant().getRoleInstructions());
        }
        // Prompt as a user message
        messages.add("user", prompt);

        return messages;
    }

    // Resources
    private ResourceCollections mResourceCollections;
    public ResourceCollections getResourceCollections() {
        if (mResourceCollections == null) {
            mResourceCollections = new ResourceCollections();
        }
        return mResourceCollections;
    }
    public boolean hasResourceCollections() {
        return (mResourceCollections != null && !mResourceCollections.isEmpty());
    }
    public void updateResourceCollectionConfig() {
        // Keep the book collections' resource configuration in step with the available
        //     study notes collections, or clear it if there are no resource collections.
        if (hasResourceCollections()) {
            // Get list of all ids for all resource collections of type STUDY_NOTES
            List<String> studyNoteIds = mResourceCollections.getResourceCollectionIds(ResourceType.STUDY_NOTES);
            // Each collection's resource config is matched against the current study notes ids
            // through updateResourceIds.
            for (BookCollection bc : getBookCollections()) {
                bc.getResourceConfig().updateResourceIds(studyNoteIds);
            }
        } else {
            // With no resource collections, every collection's resource config is emptied.
            for (BookCollection bc : getBookCollections()) {
                bc.getResourceConfig().clear();
            }
        }
    }
    /**
     * Loads resources for every chapter in the book's full chapter list, not the filtered current
     * list.
     */
    public void loadResourcesForBook(BookCollection bc, Book book) {
        for (Chapter chapter : book.getChapters()) {
            loadResourcesForChapter(bc, book, chapter);
        }
    }
    /**
     * Rebuilds the chapter's resource list: it is cleared first so repeated loads do not add
     * duplicates, then each displayed collection in the config contributes in config order. Each
     * displayed id must name an existing resource collection.
     */
    public void loadResourcesForChapter(BookCollection bc, Book book, Chapter chapter) {
        chapter.getResourceItemsList().clear();
        ResourceConfig resourceConfig = bc.getResourceConfig();
        ResourceCollections resourceCollections = getResourceCollections();
        for (ResourceCollectionConfig info : resourceConfig.getCollectionConfigList()) {
            if (info.isDisplayed()) {
                ResourceCollection resourceCollection = resourceCollections.getFromId(info.getId());
                loadResourceItemsForChapter( book, chapter, resourceCollection);
            }
        }
    }
    /**
     * Keeps items whose reference is for this book and contains the chapter number; items without
     * a reference are skipped, and a collection with no matching item adds no group.
     */
    private void loadResourceItemsForChapter(Book book, Chapter chapter, ResourceCollection resourceCollection) {
        ResourceItems resourceItems = new ResourceItems(resourceCollection.getId());
        for (ResourceItem item : resourceCollection.getResourceItems()) {
            Reference ref = item.getReference();
            if (ref != null && ref.getBookId().equals(book.getBookId())) {
                if (ref.containsChapter(chapter.getChapterNumber())) {
                    resourceItems.add(item);
                }
            }
        }
        if (!resourceItems.isEmpty()) {
            chapter.getResourceItemsList().add(resourceItems);
        }
    }

}
