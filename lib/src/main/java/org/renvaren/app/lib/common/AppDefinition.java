/*
 * Defines the abstract base for one app project. It holds the project's identity, versions, output
 * file names and media collections (audio clips, videos, documents, feeds, onboarding screens).
 * Its derived answers come from the AppConfig that each subclass returns from getAppConfig(): the
 * Android permissions, the minimum SDK, the notification reasons, text variable substitution and
 * the user preference settings. Subclasses can extend it through protected hooks such as
 * addPermissions, initUserPreferenceSettings and processAboutText, plus the abstract colour and
 * about-box methods. The key list, the Publishing object and the preference settings are created
 * lazily on first access.
 */
package org.renvaren.app.lib.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.config.AppLayoutDirection;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioVideoType;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.Publishing;
import org.renvaren.app.lib.common.config.PwaSettings;
import org.renvaren.app.lib.common.config.Resigning;
import org.renvaren.app.lib.common.config.SecurityDatabasePath;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorSchemes;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSetting;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettingType;
import org.renvaren.app.lib.common.config.settings.UserPreferenceSettings;
import org.renvaren.app.lib.common.feed.Feeds;
import org.renvaren.app.lib.common.media.Documents;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.AndroidMinSDK;
import org.renvaren.app.lib.common.utils.AndroidMinSDKs;
import org.renvaren.app.lib.common.utils.AndroidPermission;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * Abstract because getAppConfig, buildAboutBox, getColorSchemes and addDefaultColors have no body
 * here. Most derived getters call getAppConfig(), so a subclass must return a usable config before
 * any of them are called.
 */
public abstract class AppDefinition {

    public static final int ASSETS_FILENAME_LENGTH = 10;
    public static final String DEFAULT_APP_NAME = "default";
    /**
     * Floor for the minimum SDK. setMinSdkVersion clamps to it, and getRequiredMinSdkVersion
     * always starts from it.
     */
    private final static int DEFAULT_MIN_SDK_VERSION = 21;
    /**
     * Translations keyed by language, where DEFAULT_APP_NAME holds the name used by getAppName and
     * setAppName.
     */
    private Translations mAppName;
    private String mPackageName = "";
    private String mProjectName = "";
    private String mProjectDescription = "";
    private String mProjectGroup = "";
    private String mFilename;
    private String mApkFilename = ""; // name of apk (without path) that will be created
    private String mAndroidDeveloperIdentifier = "";
    private String mDatabaseFilename = "";
    /**
     * Created lazily by getKeys, so it stays null until first asked for. hasKey copes with that
     * without creating it.
     */
    private List<String> mKeys;
    private boolean mVersionNameAppendedToApkFilename;
    private boolean mMultipleApks;
    private AppInstallLocation mInstallLocation;
    /**
     * Only set and read through setLoading/isLoading. Nothing in this class changes it by itself.
     */
    private boolean mLoading = false;
    private final About mAbout;
    private final AudioClips mAudioClips;
    private final Documents mDocuments;
    private final Feeds mFeeds;
    private final Videos mVideos;
    private final OnboardingScreens mOnboardingScreens;
    private boolean mDataCompressed;
    private int mVersionCode;
    private String mVersionName;
    private String mProgramVersion;
    /**
     * Left null until getPublishing creates it on first call.
     */
    private Publishing mPublishing = null;
    private final Signing mSigning;
    private final Resigning mResigning;
    /**
     * Dirty flag for the caller. No setter in this class sets it by itself; callers use
     * setModified().
     */
    private boolean mModified = false;
    /**
     * Written only through setMinSdkVersion, including from the constructor, so it never holds
     * less than DEFAULT_MIN_SDK_VERSION.
     */
    private int mMinSdkVersion;
    private boolean mIsAppBuilder = false;
    private int mIpaBuildNumber;
    private String mIpaVersionName;
    private String mIpaFilename = "";
    private AppContainerType mAppContainerType;
    private String mAppContainerUrl = "";
    private String mAssetFilename = "";
    private boolean mContainerUsesAudio = false;
    private String mBundleId = "";
    private final PwaSettings mPwaSettings;
    /**
     * Built on first call to getUserPreferenceSettings, and set back to null by
     * resetUserPreferenceSettings so the next call rebuilds it.
     */
    private UserPreferenceSettings mUserPreferenceSettings;
    private boolean mAssetPacksEnabled = false;
    private boolean mVersionNameAppendedToIpaFilename;

    /**
     * Sets the defaults a new project starts with: version code and IPA build number 1, version
     * names "1.0", version appended to both APK and IPA names, single APK, compressed data,
     * dedicated container and install location PREFER_EXTERNAL.
     */
    public AppDefinition() {
        mAppName = new Translations();
        mAbout = new About();
        mSigning = new Signing();
        mResigning = new Resigning();
        mDataCompressed = true;
        mAudioClips = new AudioClips();
        mDocuments = new Documents();
        mFeeds = new Feeds();
        mVideos = new Videos();
        mOnboardingScreens = new OnboardingScreens();
        mPublishing = null;
        mVersionCode = 1;
        setVersionName("1.0");
        mIpaBuildNumber = 1;
        setIpaVersionName("1.0");
        mVersionNameAppendedToApkFilename = true;
        mVersionNameAppendedToIpaFilename = true;
        mMultipleApks = false;
        // Goes through the setter rather than the field so the same clamp applies to the default
        // as to later values.
        setMinSdkVersion(DEFAULT_MIN_SDK_VERSION);
        mInstallLocation = AppInstallLocation.PREFER_EXTERNAL;
        mAppContainerType = AppContainerType.DEDICATED;
        mPwaSettings = new PwaSettings();
    }

    /**
     * Resets only the audio clip cache, the videos and the onboarding screens. Documents, feeds,
     * names and version data are left as they are.
     */
    public void clear() {
        getAudioClips().clearCache();
        mVideos.clear();
        mOnboardingScreens.clear();
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void setLoading(boolean value) {
        mLoading = value;
    }

    /**
     * @return name of app
     */
    public String getAppName() {
        // An empty Translations gives "" instead of looking up the default key. Otherwise the
        // entry stored under DEFAULT_APP_NAME is returned.
        return mAppName.isEmpty() ? "" : mAppName.getString(DEFAULT_APP_NAME);
    }

    public void setAppName(String name) {
        // Changes only the default entry. Translations for other languages already in mAppName
        // stay.
        mAppName.addOrModify(DEFAULT_APP_NAME, name);
    }

    public Translations getAppNames() {
        return mAppName;
    }

    /**
     * Replaces the whole Translations object with the one passed in, so later setAppName calls
     * change that object.
     */
    public void setAppNames(Translations names) {
        mAppName = names;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public boolean hasPackageName() {
        return StringUtils.isNotBlank(mPackageName);
    }

    public String getFileProviderAuthority() {
        return getFileProviderAuthority(getPackageName());
    }

    /**
     * Appends a fixed suffix to the given package, e.g. "com.demo.reader" gives
     * "com.demo.reader.file.provider". The no-argument overload uses this definition's own package
     * name.
     */
    public String getFileProviderAuthority(String packageName) {
        return packageName + ".file.provider";
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean hasFilename() {
        return StringUtils.isNotBlank(mFilename);
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    /**
     * Derives the data folder from the project file name: its name without extension plus "_data".
     * A blank or null file name gives "", which hasDataDir reports as false.
     */
    public String getDataDir() {
        String result = "";
        if (StringUtils.isNotBlank(mFilename)) {
            result = StringUtils.filenameWithoutExt(mFilename) + "_data";
        }
        return result;
    }

    public boolean hasDataDir() {
        return StringUtils.isNotBlank(getDataDir());
    }

    public About getAbout() {
        return mAbout;
    }

    public String getAboutText() {
        About about = getAbout();
        String text = about.getText();
        return processAboutText(text);
    }

    /**
     * Hook between getAboutText and the variable substitution. The default only expands %name%
     * variables, and an override can add its own processing.
     */
    protected String processAboutText(String text) {
        return processVariablesInText(text);
    }

    /**
     * Scans the text for %name% spans and replaces each one with getVariableValue(name). For
     * example, "Version %version-name% of %app-name%" with version "2.1" and app name "Reader"
     * becomes "Version 2.1 of Reader". An unknown name is replaced by "", so "%foo%" disappears.
     */
    public String processVariablesInText(String text) {
        // Non-greedy, so "%a% and %b%" yields the two names "a" and "b" rather than one name
        // spanning both.
        Pattern pattern = Pattern.compile("%(.+?)%");
        Matcher m = pattern.matcher(text);

        StringBuffer sb = new StringBuffer(text.length());

        while (m.find()) {
            String varName = m.group(1);
            String replace = getVariableValue(varName);

            // quoteReplacement makes a "$" or "\" in a value come out literally instead of being
            // read as a group reference. A variable whose getter returns null (for example a
            // program version never set) is substituted with an empty string.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace != null ? replace : ""));
        }
        // Copies the text after the last match. Without it, everything after the final variable
        // would be lost.
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Maps a variable name to its value. Any name not listed keeps the initial "", and subclasses
     * can override to add names.
     */
    protected String getVariableValue(String varName) {
        String result = "";

        switch (varName) {
            case "app-name":
                result = getAppName();
                break;
            case "version-name":
                result = getVersionName();
                break;
            case "program-version":
                result = getProgramVersion();
                break;
            case "program-type":
                // Reads through the config's program object, so this case needs getAppConfig() to
                // return a config with a program.
                result = getAppConfig().getProgram().getProgramAbbrev();
                break;
        }

        return result;
    }

    /**
     * Source of nearly every derived setting in this class: permissions, minimum SDK, features,
     * audio sources, security paths and languages.
     */
    public abstract AppConfig getAppConfig();

    public void replaceFontFamilyReferences(String oldFamily, String newFamily) {
        // default implementation does nothing
    }

    /**
     * Returns a new empty list each call. Subclasses that use fonts override it.
     */
    public List<String> getRequiredFontFamilies() {
        return new ArrayList<>();
    }

    public Signing getSigning() {
        return mSigning;
    }

    public Resigning getResigning() {
        return mResigning;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean value) {
        mModified = value;
    }

    /**
     * Shorthand for setModified(true), for callers that only ever mark the definition as changed.
     */
    public void setModified() {
        mModified = true;
    }

    public String getDatabaseFilename() {
        return mDatabaseFilename;
    }

    public boolean hasDatabaseFilename() {
        return StringUtils.isNotBlank(mDatabaseFilename);
    }

    public void setDatabaseFilename(String filename) {
        mDatabaseFilename = filename;
    }

    /**
     * get all keys used in app
     *
     * @return list of keys
     */
    public List<String> getKeys() {
        if (mKeys == null) {
            mKeys = new ArrayList<>();
        }

        return mKeys;
    }

    public boolean hasKey(String key) {
        // Does not create the list, so asking about a key on a fresh definition answers false
        // without allocating.
        return mKeys != null && mKeys.contains(key);
    }

    /**
     * Builds the Android permission list from the config, checking in a fixed order: analytics,
     * the Firebase config, security mode, APK sharing, keyboard, videos, feeds, and last the
     * subclass hook. Because every add goes through addPermission, a permission asked for by
     * several checks appears once, at the position of its first request. For example, analytics
     * and feeds both add INTERNET, and it appears only once.
     */
    public List<String> getPermissions() {
        List<String> permissions = new ArrayList<>();
        AppConfig config = getAppConfig();

        // With analytics on, WAKE_LOCK is added only when Firebase analytics is also used.
        boolean useAnalytics = config.getAnalytics().isEnabled();
        if (useAnalytics) {
            addPermission(permissions, AndroidPermission.INTERNET);
            addPermission(permissions, AndroidPermission.ACCESS_NETWORK_STATE);
            FirebaseConfig firebase = config.getFirebaseConfig();
            if (firebase.isUsingFirebaseAnalytics()) {
                addPermission(permissions, AndroidPermission.WAKE_LOCK);
            }
        }

        // Checked separately from analytics, so using Firebase alone is enough to add the network
        // permissions.
        FirebaseConfig firebase = config.getFirebaseConfig();
        if (firebase.isUsingFirebase()) {
            addPermission(permissions, AndroidPermission.INTERNET);
            addPermission(permissions, AndroidPermission.ACCESS_NETWORK_STATE);
        }

        // Only the two listed security modes need READ_PHONE_STATE. Every other mode falls through
        // without adding anything.
        switch (config.getSecurity().getMode()) {
            case RESTRICTED_DEVICES:
            case CODE_REQUIRED:
                addPermission(permissions, AndroidPermission.READ_PHONE_STATE);
                break;
        }

        // The feature name is matched exactly, so the storage permissions follow only from a
        // feature named "share-apk-file".
        boolean shareApk = config.hasFeature("share-apk-file");
        if (shareApk) {
            addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
            addPermission(permissions, AndroidPermission.WRITE_EXTERNAL_STORAGE);
        }

        if (getAppConfig().hasKeyboard()) {
            // below API 19 the keyboard also gets external storage permissions
            if (getMinSdkVersion() < 19) {
                addPermission(permissions, AndroidPermission.READ_EXTERNAL_STORAGE);
                addPermission(permissions, AndroidPermission.WRITE_EXTERNAL_STORAGE);
            }
            addPermission(permissions, AndroidPermission.VIBRATE);
        }

        // True when a video has an online URL, or a video file whose audio source needs internet.
        if (needsInternetPermissionForVideo()) {
            addPermission(permissions, AndroidPermission.INTERNET);
            addPermission(permissions, AndroidPermission.ACCESS_NETWORK_STATE);
        }

        if (this.hasFeed()) {
            addPermission(permissions, AndroidPermission.INTERNET);
        }

        // Runs after all built-in checks, so a subclass's additions are de-duplicated against them
        // when it uses addPermission.
        addPermissions(permissions);

        return permissions;
    }

    /**
     * Returns true at the first video that needs network access and stops checking the rest. An
     * empty video list gives false.
     */
    private boolean needsInternetPermissionForVideo() {
        boolean result = false;

        for (Video curVideo : mVideos) {
            if (curVideo.hasOnlineVideoUrl()) {
                result = true;
                break;
            }

            // A video file only counts when it names a source id, and that id must resolve to an
            // AudioSource that reports needing internet. An unknown id, which gives null, is
            // skipped.
            if (curVideo.hasVideoFilename() && curVideo.hasSourceId()) {
                AudioSource videoSource = getAppConfig().getAudioSources().getFromId(curVideo.getSourceId());
                if (videoSource != null && videoSource.needsInternetPermission()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // Extension point
    protected void addPermissions(List<String> permissions) {
    }

    /**
     * Adds the permission only if it is not already in the list, keeping insertion order.
     */
    protected void addPermission(List<String> permissions, String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /**
     * Compares by the permission's text, so a permission added once as an enum and once as the
     * same string appears only once.
     */
    protected void addPermission(List<String> permissions, AndroidPermission permission) {
        String permissionStr = permission.getText();
        if (!permissions.contains(permissionStr)) {
            permissions.add(permissionStr);
        }
    }

    /**
     * True exactly when getNotificationReasons returns at least one entry.
     */
    public boolean needsNotifications() {
        List<String> reasons = getNotificationReasons();
        return !reasons.isEmpty();
    }

    /**
     * Returns string ids, not display text. The only reason added here depends on Firebase
     * messaging, and getNotificationReasonsMessage translates the ids.
     */
    public List<String> getNotificationReasons() {
        List<String> reasons = new ArrayList<>();

        AppConfig appConfig = getAppConfig();
        Features features = appConfig.getFeatures();

        FirebaseConfig firebase = getAppConfig().getFirebaseConfig();
        if (firebase.isUsingFirebaseMessaging()) {
            reasons.add("Notification_Reason_Push_Notifications");
        }

        return reasons;
    }

    public String getNotificationReasonsMessage() {
        String message = "";
        List<String> reasons = getNotificationReasons();

        // Picks a template by the number of reasons and fills it with the translated reason text.
        // Zero reasons, or more than three, leave the message as "".
        switch (reasons.size()) {
            case 1:
                message = getStringFormat("Notification_Reason_1", getString(reasons.get(0)));
                break;
            case 2:
                message = getStringFormat("Notification_Reason_2", getString(reasons.get(0)), getString(reasons.get(1)));
                break;
            case 3:
                message = getStringFormat("Notification_Reason_3", getString(reasons.get(0)), getString(reasons.get(1)), getString(reasons.get(2)));
                break;
        }

        return message;
    }

    /**
     * Both helpers go through the shared StringManager instance, so the text follows whatever
     * strings that instance has loaded.
     */
    protected static String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected static String getStringFormat(String id, Object... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    /**
     * Version code of app (version code will increase as version increases, version name is a displayable string).
     *
     * @return version code
     */
    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int version) {
        mVersionCode = version;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public String getProgramVersion() {
        return mProgramVersion;
    }

    public void setProgramVersion(String programVersion) {
        mProgramVersion = programVersion;
    }

    public String getApkFilename() {
        return mApkFilename;
    }

    public void setApkFilename(String apkFilename) {
        mApkFilename = apkFilename;
    }

    public String getAndroidDeveloperIdentifier() {
        return mAndroidDeveloperIdentifier;
    }

    public void setAndroidDeveloperIdentifier(String androidDeveloperIdentifier) {
        mAndroidDeveloperIdentifier = androidDeveloperIdentifier;
    }

    /**
     * Builds a default output name with the given extension. An all-ASCII app name gets spaces
     * replaced by "_", the sequence "_-_" collapsed to "_", and accents stripped. For example, "My
     * App - Reader" becomes "My_App_Reader.apk". A name with any non-ASCII character falls back to
     * the package name, or to "app" when there is none.
     */
    public String getDefaultAppFilename(String extension) {
        String appName = getAppName();

        String apkFilename;
        if (!StringUtils.containsNonAsciiCharacter(appName)) {
            apkFilename = appName.replace(" ", "_");
            apkFilename = apkFilename.replace("_-_", "_");
            apkFilename = StringUtils.stripAccents(apkFilename);
        } else {
            if (hasPackageName()) {
                apkFilename = getPackageName();
            } else {
                apkFilename = "app";
            }
        }

        // Skips adding the extension when the name already ends in it, ignoring case, so a
        // package-based name is not doubled.
        if (!StringUtils.getFilenameExt(apkFilename).equalsIgnoreCase(extension)) {
            apkFilename = apkFilename + "." + extension;
        }
        return apkFilename;
    }

    public boolean isVersionNameAppendedToApkFilename() {
        return mVersionNameAppendedToApkFilename;
    }

    public void setVersionNameAppendedToApkFilename(boolean value) {
        mVersionNameAppendedToApkFilename = value;
    }

    /**
     * The user's choice counts only while canBuildMultipleApks also holds, so turning the font
     * handling away from GeckoView turns multiple APKs off without changing mMultipleApks.
     */
    public boolean isCreateMultipleApks() {
        return (mMultipleApks && canBuildMultipleApks());
    }

    public void setMultipleApks(boolean value) {
        mMultipleApks = value;
    }

    public boolean canBuildMultipleApks() {
        return getAppConfig().getFonts().getFontHandling().isGeckoViewUsed();
    }

    public String getTargetApkFilename() {
        return getTargetApkFilename("");
    }

    /**
     * Starts from the stored APK name, or the default name when blank. Then it optionally appends
     * "-" and the version name to the name without its extension, and then the ABI suffix. For
     * example, a name without extension "reader", version "2.1" and ABI "arm64-v8a" give
     * "reader-2.1-arm64.apk". An empty ABI, as passed by the no-argument overload, adds nothing.
     */
    public String getTargetApkFilename(String abi) {
        String apkFilename = getApkFilename();
        if (StringUtils.isBlank(apkFilename)) {
            apkFilename = getDefaultAppFilename("apk");
        }

        if (isVersionNameAppendedToApkFilename()) {
            apkFilename = StringUtils.filenameWithoutExt(apkFilename) + "-" + getVersionName() + ".apk";
        }

        if (StringUtils.isNotBlank(abi)) {
            String abiStr = getAbiSuffixForApkFilename(abi);
            apkFilename = StringUtils.filenameWithoutExt(apkFilename) + "-" + abiStr + ".apk";
        }

        // Makes sure the result ends in ".apk" even when neither append step ran and the stored
        // name had a different extension.
        if (!StringUtils.getFilenameExt(apkFilename).equalsIgnoreCase("apk")) {
            apkFilename = apkFilename + ".apk";
        }

        return apkFilename;
    }

    /**
     * Shortens the two ARM ABI names ("armeabi-v7a" to "arm", "arm64-v8a" to "arm64"). Any other
     * ABI, such as "x86_64", is used unchanged.
     */
    private String getAbiSuffixForApkFilename(String abi) {
        String result = abi;

        if (abi.equals("armeabi-v7a")) {
            result = "arm";
        } else if (abi.equals("arm64-v8a")) {
            result = "arm64";
        }

        return result;
    }

    /**
     * Uses the APK name with its extension swapped for ".aab", or the default name when the APK
     * name is blank. It appends the version name the same way the APK name does, but never adds an
     * ABI suffix.
     */
    public String getTargetAndroidAppBundleFilename() {
        String aabFilename = StringUtils.filenameWithoutExt(getApkFilename()) + ".aab";
        if (StringUtils.isBlank(getApkFilename())) {
            aabFilename = getDefaultAppFilename("aab");
        }

        if (isVersionNameAppendedToApkFilename()) {
            aabFilename = StringUtils.filenameWithoutExt(aabFilename) + "-" + getVersionName() + ".aab";
        }

        if (!StringUtils.getFilenameExt(aabFilename).equalsIgnoreCase("aab")) {
            aabFilename = aabFilename + ".aab";
        }

        return aabFilename;
    }

    /**
     * Collects each minimum SDK requirement with a label (the default floor, analytics, Firebase,
     * GeckoView fonts, an embedded keyboard, Branch deep linking) and returns what
     * AndroidMinSDKs.getMaxSDK selects from them. The label says which feature set the chosen
     * value.
     */
    public AndroidMinSDK getRequiredMinSdkVersion() {
        AndroidMinSDKs minSdks = new AndroidMinSDKs();

        // Added first and always, so the set is never empty even when no feature adds a
        // requirement.
        minSdks.add(DEFAULT_MIN_SDK_VERSION, "");

        AndroidMinSDK minAnalyticsSdk = getAppConfig().getAnalytics().getAndroidMinSdk();
        if (minAnalyticsSdk != null) {
            minSdks.add(minAnalyticsSdk);
        }

        FirebaseConfig firebase = getAppConfig().getFirebaseConfig();
        if (firebase.isUsingFirebase()) {
            minSdks.add(FirebaseConfig.FIREBASE_MIN_SDK_VERSION, "Firebase");
        }

        if (getAppConfig().getFonts().getFontHandling().isGeckoViewUsed()) {
            minSdks.add(26, "GeckoView");
        }

        if (isKeymanEmbedded()) {
            minSdks.add(16, "Keyman");
        }

        DeepLinking deepLinking = getAppConfig().getDeepLinking();

        if (deepLinking.isUsingBranch()) {
            minSdks.add(DeepLinking.BRANCH_MIN_SDK_VERSION, "Branch Deep Linking");
        }

        return minSdks.getMaxSDK();
    }

    /**
     * Reported as true whenever the config has a keyboard. The minimum SDK and the resize-keyboard
     * setting both use this check.
     */
    public boolean isKeymanEmbedded() {
        return getAppConfig().hasKeyboard();
    }

    public int getMinSdkVersion() {
        return mMinSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        // Clamps up to the default floor: 19 is stored as 21, while 24 stays 24.
        mMinSdkVersion = Math.max(minSdkVersion, DEFAULT_MIN_SDK_VERSION);
    }

    public AppInstallLocation getInstallLocation() {
        return mInstallLocation;
    }

    public void setInstallLocation(AppInstallLocation loc) {
        mInstallLocation = loc;
    }

    public int getIpaBuildNumber() {
        return mIpaBuildNumber;
    }

    public void setIpaBuildNumber(int buildNumber) {
        mIpaBuildNumber = buildNumber;
    }

    public String getIpaFilename() {
        return mIpaFilename;
    }

    public void setIpaFilename(String ipaFilename) {
        mIpaFilename = ipaFilename;
    }
    public String getAppContainerUrl() {
        return mAppContainerUrl;
    }

    public boolean hasAppContainerUrl() {
        return StringUtils.isNotBlank(mAppContainerUrl);
    }

    public void setAppContainerUrl(String appContainerUrl) {
        mAppContainerUrl = appContainerUrl;
    }

    public String getAssetFilename() {
        return mAssetFilename;
    }

    public boolean hasAssetFilename() {
        return StringUtils.isNotBlank(mAssetFilename);
    }

    public void setAssetFilename(String assetFilename) {
        mAssetFilename = assetFilename;
    }

    public boolean getContainerUsesAudio() {
        return mContainerUsesAudio;
    }

    public void setContainerUsesAudio(boolean containerUsesAudio) {
        mContainerUsesAudio = containerUsesAudio;
    }

    public AppContainerType getAppContainerType() {
        return mAppContainerType;
    }

    public void setAppContainerType(AppContainerType appContainerType) {
        mAppContainerType = appContainerType;
    }

    public boolean isVersionNameAppendedToIpaFilename() {
        return mVersionNameAppendedToIpaFilename;
    }

    public void setVersionNameAppendedToIpaFilename(boolean value) {
        mVersionNameAppendedToIpaFilename = value;
    }

    // ID used by the app in the app store
    public String getBundleId() {
        return mBundleId;
    }

    public void setBundleId(String value) {
        mBundleId = value;
    }

    public boolean hasBundleId() {
        return (!mBundleId.trim().isEmpty());
    }

    /**
     * Falls back to the package name when the bundle id is empty or only whitespace. hasBundleId
     * trims before checking.
     */
    public String getIpaBundleId() {
        if (hasBundleId()) {
            return getBundleId();
        } else {
            return getPackageName();
        }
    }

    public String getIpaVersionName() {
        return mIpaVersionName;
    }

    public void setIpaVersionName(String versionName) {
        mIpaVersionName = versionName;
    }

    /**
     * Works like the APK name but uses the IPA fields. It appends "-" and the IPA version name to
     * the name without its extension, then makes sure the name ends in ".ipa".
     */
    public String getTargetIpaFilename() {
        String ipaFilename = getIpaFilename();
        if (StringUtils.isBlank(ipaFilename)) {
            ipaFilename = getDefaultAppFilename("ipa");
        }

        if (isVersionNameAppendedToIpaFilename()) {
            ipaFilename = StringUtils.filenameWithoutExt(ipaFilename) + "-" + getIpaVersionName() + ".ipa";
        }

        if (!StringUtils.getFilenameExt(ipaFilename).equalsIgnoreCase("ipa")) {
            ipaFilename = ipaFilename + ".ipa";
        }
        return ipaFilename;
    }

    /**
     * Falls back to the default name with "zip". Unlike the APK and IPA names, no version name is
     * appended.
     */
    public String getTargetAssetFilename() {
        String assetFilename = getAssetFilename();
        if (StringUtils.isBlank(assetFilename)) {
            assetFilename = getDefaultAppFilename("zip");
        }

        if (!StringUtils.getFilenameExt(assetFilename).equalsIgnoreCase("zip")) {
            assetFilename = assetFilename + ".zip";
        }
        return assetFilename;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public String getProjectDescription() {
        return mProjectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        mProjectDescription = projectDescription;
    }

    public String getProjectGroup() {
        return mProjectGroup;
    }

    public boolean hasProjectGroup() {
        return StringUtils.isNotBlank(mProjectGroup);
    }

    public void setProjectGroup(String projectGroup) {
        mProjectGroup = projectGroup;
    }

    public boolean isAppBuilder() {
        return mIsAppBuilder;
    }

    public void setIsAppBuilder(boolean value) {
        mIsAppBuilder = value;
    }

    /**
     * Joins version code and package, e.g. version 3 and "com.demo.reader" give
     * "main.3.com.demo.reader.obb". Changing either value changes the name.
     */
    public String getMainExpansionFileName() {
        return "main." + getVersionCode() + "." + getPackageName() + ".obb";
    }

    public boolean isDataCompressed() {
        return mDataCompressed;
    }

    public void setDataCompressed(boolean value) {
        mDataCompressed = value;
    }

    public OnboardingScreens getOnboardingScreens() {
        return mOnboardingScreens;
    }

    public boolean hasOnboardingScreen() { return (!mOnboardingScreens.isEmpty()); }

    /**
     * Creates the Publishing object on first call, so callers never receive null even though the
     * constructor leaves the field null.
     */
    public Publishing getPublishing() {
        if (mPublishing == null) {
            mPublishing = new Publishing();
        }
        return mPublishing;
    }

    public PwaSettings getPwaSettings() {
        return mPwaSettings;
    }

    public AudioClips getAudioClips() {
        return mAudioClips;
    }

    public boolean hasAudioClip() {
        return (!mAudioClips.isEmpty());
    }

    /**
     * Looks the source up by the file's audio source id. A null file info, or an id with no
     * matching source, gives null.
     */
    public AudioSource getAudioSource(AudioFileInfo audioFileInfo) {
        AudioSource result = null;

        if (audioFileInfo != null) {
            result = getAppConfig().getAudioSources().getFromId(audioFileInfo.getAudioSourceId());
        }

        return result;
    }

    public boolean isAudioSourceUsed(String audioSourceId) {
        return false;
    }

    public boolean hasContentAudio() {
        return false;
    }

    /**
     * Renames the source id on every video that uses oldId. Videos without a source id are
     * skipped, and audio clips are not changed here.
     */
    public void updateAudioSourceId(String oldId, String newId) {
        for (Video cur : mVideos) {
            if (cur.hasSourceId() && cur.getSourceId().equals(oldId)) {
                cur.setSourceId(newId);
            }
        }
    }

    /**
     * Visits every clip with the given visitor and resolver and returns the result of the last
     * visit. With no clips it returns CONTINUE.
     */
    public FileVisitResult walkAudioFiles(FileVisitor<AudioFileInfo> visitor, FilePathResolver resolver) {
        FileVisitResult result = FileVisitResult.CONTINUE;

        for (AudioFileInfo afi : mAudioClips) {
            result = afi.visit(visitor, resolver);
        }

        return result;
    }

    public FileVisitResult walkVideoFiles(FileVisitor<Video> visitor, FilePathResolver resolver) {
        FileVisitResult result = FileVisitResult.CONTINUE;

        for (Video video : mVideos) {
            result = video.visit(visitor, resolver);
        }

        return result;
    }

    public Videos getVideos() {
        return mVideos;
    }

    public boolean hasVideo() {
        return (!mVideos.isEmpty());
    }

    public boolean isAudioStreamingSelected(AudioSource audioSource) {
        return isStreamingSelected(audioSource, AudioVideoType.AUDIO);
    }

    /**
     * Decides whether a source's media is streamed. Only DOWNLOAD and FCBH sources can stream, and
     * only when STREAM is among their access methods. If STREAM is the only option, streaming is
     * chosen. If DOWNLOAD is also offered, the "audio-access-method" or "video-access-method"
     * feature decides, with DOWNLOAD as the default when the feature is absent. The feature names
     * match the setting keys used below.
     */
    public boolean isStreamingSelected(AudioSource audioSource, AudioVideoType mediaType) {
        boolean result = false;

        // A null source, or any other source type, returns false without reading the access
        // methods.
        if (audioSource != null &&
                (audioSource.getType() == AudioSourceType.DOWNLOAD || audioSource.getType() == AudioSourceType.FCBH)) {
            Set<MediaAccessMethod> accessMethods = audioSource.getAccessMethods();
            if (accessMethods.contains(MediaAccessMethod.STREAM)) {
                MediaAccessMethod method;
                if (accessMethods.contains(MediaAccessMethod.DOWNLOAD)) {
                    String feature = mediaType.isVideo() ? "video-access-method" : "audio-access-method";
                    String value = getAppConfig().getFeatures().getValueOrDefault(feature, MediaAccessMethod.DOWNLOAD.getText());
                    method = MediaAccessMethod.fromString(value);
                } else {
                    method = MediaAccessMethod.STREAM;
                }

                result = (method == MediaAccessMethod.STREAM);
            }
        }

        return result;
    }
    public Documents getDocuments() {
        return mDocuments;
    }

    public boolean hasDocument() {
        return (!mDocuments.isEmpty());
    }

    public Feeds getFeeds() {
        return mFeeds;
    }

    public boolean hasFeed() {
        return mFeeds != null && !mFeeds.isEmpty();
    }

    public boolean isBorderDisplayed() {
        Features features = getAppConfig().getFeatures();
        return features.hasFeature("show-border");
    }

    /**
     * The first call creates an empty settings object and lets initUserPreferenceSettings fill it.
     * Later calls return the same object until resetUserPreferenceSettings clears it.
     */
    public UserPreferenceSettings getUserPreferenceSettings() {
        if (mUserPreferenceSettings == null) {
            mUserPreferenceSettings = new UserPreferenceSettings();
            initUserPreferenceSettings(mUserPreferenceSettings);
        }

        return mUserPreferenceSettings;
    }

    /** Drops the user's preference values, so the settings are built again with their defaults. */
    public void resetUserPreferenceSettings() {
        mUserPreferenceSettings = null;
    }

    /** Whether the Android app bundle puts large assets into asset packs. */
    public boolean isAssetPacksEnabled() {
        return mAssetPacksEnabled;
    }

    public void setAssetPacksEnabled(boolean enabled) {
        mAssetPacksEnabled = enabled;
    }

    /** Whether the bottom navigation shows a button of this type; apps narrow this down. */
    public boolean isBottomNavigationButtonShown(NavigationMenuItemType type) {
        return true;
    }

    /**
     * Triggers the lazy build, so calling it runs initUserPreferenceSettings when the settings do
     * not exist yet.
     */
    public boolean hasUserPreferenceSettings() {
        UserPreferenceSettings prefs = getUserPreferenceSettings();
        return (!prefs.isEmpty());
    }

    /**
     * Empty by default. Subclasses fill the settings, typically through the addSettingFor helpers
     * below, each of which adds nothing unless its feature is on.
     */
    protected void initUserPreferenceSettings(UserPreferenceSettings settings) {
    }

    /**
     * Adds a two-choice list only when the feature is on and some audio source lets the user
     * choose how media is accessed. The key "audio-access-method" is the same feature name
     * isStreamingSelected reads, and the default comes from that feature's value.
     */
    protected void addSettingForAudioAccessMethod(UserPreferenceSettings settings, Features features) {
        if (features.hasFeature("settings-audio-access-method") &&
                getAppConfig().getAudioSources().hasAudioSourceWithAccessMethodChoice()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Audio");
            setting.setTitle("Settings_Audio_Access_Method");
            setting.setKey("audio-access-method");
            setting.setDefaultValue(features.getValue("audio-access-method"));
            // The entries are string ids shown to the user, and values[i] is the stored text for
            // entries[i], so both arrays must keep the same order.
            String[] entries = new String[2];
            String[] values = new String[2];
            entries[0] = "Settings_Audio_Access_Method_Stream";
            values[0] = MediaAccessMethod.STREAM.getText();
            entries[1] = "Settings_Audio_Access_Method_Download";
            values[1] = MediaAccessMethod.DOWNLOAD.getText();
            setting.setEntries(entries);
            setting.setValues(values);
        }
    }

    protected void addSettingForVideoAccessMethod(UserPreferenceSettings settings, Features features) {
        // Same as the audio choice but also requires at least one video, and it uses the
        // "video-access-method" key.
        if (hasVideo() && features.hasFeature("settings-video-access-method") &&
                getAppConfig().getAudioSources().hasAudioSourceWithAccessMethodChoice()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Video");
            setting.setTitle("Settings_Video_Access_Method");
            setting.setKey("video-access-method");
            setting.setDefaultValue(features.getValue("video-access-method"));
            String[] entries = new String[2];
            String[] values = new String[2];
            entries[0] = "Settings_Video_Access_Method_Stream";
            values[0] = MediaAccessMethod.STREAM.getText();
            entries[1] = "Settings_Video_Access_Method_Download";
            values[1] = MediaAccessMethod.DOWNLOAD.getText();
            setting.setEntries(entries);
            setting.setValues(values);
        }
    }

    /**
     * Needs the feature and some audio source with a download option. The default is always
     * ALWAYS_PROMPT, whatever the features say, and the three entries pair with the three
     * DownloadMode values by index.
     */
    protected void addSettingForAudioDownloadMode(UserPreferenceSettings settings, Features features) {
        if (features.hasFeature("settings-audio-download-mode") &&
                getAppConfig().getAudioSources().hasAudioSourceWithDownload()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Audio");
            setting.setTitle("Settings_Audio_Download_Mode");
            setting.setKey("audio-auto-download");
            setting.setDefaultValue(DownloadMode.ALWAYS_PROMPT.getText());
            String[] entries = new String[3];
            String[] values = new String[3];
            entries[0] = "Settings_Audio_Download_Prompt";
            values[0] = DownloadMode.ALWAYS_PROMPT.getText();
            entries[1] = "Settings_Audio_Download_Automatic";
            values[1] = DownloadMode.AUTOMATIC.getText();
            entries[2] = "Settings_Audio_Download_Automatic_Wifi";
            values[2] = DownloadMode.AUTOMATIC_IF_WIFI.getText();
            setting.setEntries(entries);
            setting.setValues(values);
        }
    }

    /**
     * Offers the four layout directions, with the default taken from the "app-layout-direction"
     * feature value.
     */
    protected void addSettingForAppLayoutDirection(UserPreferenceSettings settings, Features features) {
        if (features.hasFeature("settings-app-layout-direction")) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Interface");
            setting.setTitle("Settings_Layout_Direction");
            setting.setKey("app-layout-direction");
            setting.setDefaultValue(features.getValue("app-layout-direction"));
            String[] entries = new String[4];
            String[] values = new String[4];
            entries[0] = "Settings_Layout_Direction_LTR";
            values[0] = AppLayoutDirection.LEFT_TO_RIGHT.getText();
            entries[1] = "Settings_Layout_Direction_RTL";
            values[1] = AppLayoutDirection.RIGHT_TO_LEFT.getText();
            entries[2] = "Settings_Layout_Direction_Interface_Language";
            values[2] = AppLayoutDirection.FROM_INTERFACE_LANGUAGE.getText();
            entries[3] = "Settings_Layout_Direction_Text";
            values[3] = AppLayoutDirection.FROM_TEXT.getText();
            setting.setEntries(entries);
            setting.setValues(values);
        }
    }

    /**
     * Shown only when more than one interface language is enabled, since a single language leaves
     * nothing to choose. The default is the language from the translation mappings.
     */
    protected void addSettingForInterfaceLanguage(UserPreferenceSettings settings, Features features) {
        int langCount = getAppConfig().getInterfaceLanguages().getEnabledCount();
        if (features.hasFeature("settings-interface-language") && langCount > 1) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.LIST);
            setting.setCategory("Settings_Category_Interface");
            setting.setTitle("Settings_Interface_Language");
            setting.setKey("interface-language");
            setting.setDefaultValue(getAppConfig().getTranslationMappings().getLanguage());
            // Sized from getEnabledCount, and the loop below fills one slot per enabled language,
            // so both must count the same languages. For example, three languages with "en" and
            // "fr" enabled give the entries Language_en and Language_fr and the values en and fr.
            String[] entries = new String[langCount];
            String[] values = new String[langCount];
            int index = 0;
            for (WritingSystem ws : getAppConfig().getInterfaceLanguages()) {
                if (ws.isEnabled()) {
                    entries[index] = "Language_" + ws.getCode();
                    values[index] = ws.getCode();
                    index++;
                }
            }
            setting.setEntries(entries);
            setting.setValues(values);
        }
    }

    protected void addSettingForKeepScreenOn(UserPreferenceSettings settings, Features features) {
        if (features.hasFeature("settings-keep-screen-on")) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Interface");
            setting.setTitle("Settings_Keep_Screen_On");
            setting.setKey("keep-screen-on");
            setting.setDefaultValue(false);
        }
    }

    /**
     * Needs both the feature and an embedded keyboard. The default value is a text of portrait and
     * landscape percentages, not a number.
     */
    protected void addSettingForResizeKeyboard(UserPreferenceSettings settings, Features features) {
        if (features.hasFeature("settings-resize-keyboard") && isKeymanEmbedded()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.RESIZE_KEYBOARD);
            setting.setCategory("Settings_Category_Interface");
            setting.setTitle("Settings_Resize_Keyboard");
            setting.setKey("resize-keyboard");
            String percentage_string = "100% Portrait, 100% Landscape";
            setting.setDefaultValue(percentage_string);
        }
    }

    protected boolean hasAnalytics() {
        return (getAppConfig().getAnalytics().hasProviders());
    }

    public boolean hasWebmAudio() {
        return false;
    }

    /**
     * The checkbox appears only when the feature is on and analytics has providers. Its default
     * mirrors whether analytics is enabled in the config.
     */
    protected void addSettingForShareUsageData(UserPreferenceSettings settings, Features features) {
        Analytics analytics = getAppConfig().getAnalytics();
        if (features.hasFeature("settings-share-usage-data") && hasAnalytics()) {
            UserPreferenceSetting setting = settings.add(UserPreferenceSettingType.CHECKBOX);
            setting.setCategory("Settings_Category_Interface");
            setting.setTitle("Settings_Share_Usage_Data");
            setting.setKey("share-usage-data");
            setting.setDefaultValue(analytics.isEnabled());
        }
    }

    public Metadata getFirstMetadata() {
        return null;
    }

    public String getIsoCode() {
        return null;
    }

    public static String getIllustrationsFolderNameInAssets() {
        return "illustrations";
    }

    public abstract void buildAboutBox(StringManager stringManager);

    public abstract ColorSchemes getColorSchemes();

    public abstract void addDefaultColors();

    /**
     * A TOP_LEVEL path gives "/users/". Any other value nests the users under the package name
     * with dots replaced by dashes, e.g. "com.demo.reader" gives "/apps/com-demo-reader/users/".
     */
    public String getUsersDatabasePath() {
        String result;

        SecurityDatabasePath path = getAppConfig().getSecurity().getUsersDatabasePath();
        switch (path) {
            case TOP_LEVEL:
                result = "/users/";
                break;
            default:
                result = "/apps/" + getPackageName().replace('.', '-') + "/users/";
                break;
        }

        return result;
    }

}
