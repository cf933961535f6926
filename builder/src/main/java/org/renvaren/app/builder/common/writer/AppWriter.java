/*
 * Writes every file an app build needs into a fresh project folder, then writes the batch or bash
 * script that performs the build, for Android, iOS or PWA targets. writeFilesForAppBuild records
 * the app definition and the platform and calls writeAppFiles. That method resets per-build state,
 * creates the project folder, copies the assets, writes the config file and then the platform's
 * own resources and script, whose path comes back through mScriptFilename. Assets pass through
 * saveToAssetsDir, which finds each source ignoring case, copies it plainly, encrypts it or
 * compresses it, and throws UncheckedIOException when a file is missing or a copy fails. Random
 * asset names come from newRandomFilename and are tracked per build so that none repeats.
 * Subclasses supply the config writer, build dependencies, encryption key, start activity and app
 * definition writing, and may override many of the protected steps.
 */
package org.renvaren.app.builder.common.writer;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.merge.MergeStrategy;
import org.renvaren.app.builder.common.android.AssetPackPlanner;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.c.c;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.media.Document;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.color.ColorTheme;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.xml.XmlUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AudioClips;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.ExpiryType;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.deeplinking.UriFormatType;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailFields;
import org.renvaren.app.lib.common.utils.StringManager;
import java.text.ParseException;
import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.settings.BuildDependency;
import org.renvaren.app.lib.common.config.Signing;
import java.awt.Dimension;
import org.renvaren.app.builder.common.feed.FeedImageDownloader;
import org.renvaren.app.builder.common.feed.FeedManager;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageResizingType;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreenImage;
import java.awt.Rectangle;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.lib.common.config.BorderImage;
import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.builder.common.utils.Encryption;
import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import org.jetbrains.annotations.NotNull;
/**
 * The path, platform, build type and random-name fields are overwritten by every write call, so
 * calls on one instance must not overlap. The only state shared between instances is the static
 * APPS_BEING_WRITTEN set, which is synchronized.
 */
public abstract class AppWriter implements ConfigWriterCallback
{
    // An identity-based (not equals/hashCode-based) set of the apps whose files are being written.
    private static final Set<AppDefinition> APPS_BEING_WRITTEN =
        Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<AppDefinition, Boolean>()));

    private static final boolean R8_MINIFY_ENABLED = true; // set to true to minify the code with R8
    private static final boolean MORE_BUILD_INFO = false;    // set to true for verbose build info
    private static final String THEME_APPLICATION = "AppTheme";
    private static final String IOS_MINIMUM_DEPLOYMENT_TARGET = "15.0";
    private static final String IOS_APP_ICON = "AppIcon";
    private static final String IOS_LG_ICON = "LGIcon";
    private static final String IOS_LG_ICON_DIR = IOS_LG_ICON + ".icon";
    private static final String ASSETS_DIR = "assets";
    private static final String IOS_DIR = "ios";
    private static final String APP_ICON_DIR = IOS_APP_ICON + ".appiconset";
    private static final String DRAWER_ICON_DIR = "SlideMenuIcon.imageset";
    private static final String SPLASH_IMAGE_DIR = "SplashImage.imageset";
    private static final String OUTPUT_LOGFILE_NAME = "output.log";
    private static final String ERROR_CODE_VARIABLE = "ERROR_CODE";
    private static final String GRADLE_BUILD_DIR = "build";
    private static final String GRADLE_PROJECT_DIR = ".gradle";                // hidden folder
    private static final int PROJECT_FOLDER_HASH_LENGTH = 12;
    protected static final boolean ENCRYPT = true;
    protected static final boolean NO_ENCRYPT = false;
    protected static final String SUBDIR_ICONS = "icons";
    protected static final String SUBDIR_MENUITEMS = "menu-items";
    protected static final String SUBDIR_TABS = "tabs";
    protected static final String SUBDIR_CLIPS = "clips";
    protected static final String SUBDIR_FONTS = "fonts";
    protected static final String SUBDIR_VIDEOS = "videos";
    protected static final String SUBDIR_BORDERS = "borders";
    protected static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * The app being written. Every write call replaces it through setAppDefinition, and nearly
     * every step reads it, often through getAppDefinition or getAppConfig.
     */
    private AppDefinition mApp;
    private AppPlatform mPlatform;
    private AppBuildType mAppBuildType;
    /**
     * True only while writeFilesForSimAppBuild runs. writeiOSBuildScript then ends the script once
     * the simulator app has been copied, and skips the resign steps.
     */
    private Boolean mSim;
    /**
     * Build environment taken from the settings at construction, so it is shared with them. Output
     * folders and tool versions come from it, and the setFolder calls below change it for later
     * builds too.
     */
    private final BuildEnvironment mBuild;
    /**
     * Optional progress and cancellation callback. When it is null, the updateProgress calls do
     * nothing and isCancelled is always false.
     */
    private AppWriterCallback mCallback;
    protected Settings mSettings;
    /**
     * When true, isFastAndroidApkRebuild is false and the generated scripts never close their
     * window automatically at the end.
     */
    public boolean mMultipleBuilds = false;
    /**
     * Root build folder. createBuildDir or setBuildFolder sets it, and createProjectDir creates it
     * lazily when it is blank.
     */
    private String mBuildDir;
    /**
     * <build>/<program abbrev>.<id>/<a|i|p>. createProjectDir sets it for each build, and every
     * generated file path is built from it.
     */
    private String mProjectDir;
    private String mAssetsDir;
    /**
     * res folder inside the project, which holds the Android resources; set together with
     * mProjectDir.
     */
    private String mResDir;
    /**
     * Names handed out by newRandomFilename during the current build. It is cleared at the start
     * of each build, and a new random name is drawn again when it matches any entry.
     */
    private final List<String> mFilenamesUsed;
    /**
     * Single random source for asset names, config name positions and trash folder suffixes.
     */
    private final Random mRandom;
    /**
     * Time of construction in milliseconds. changeLastModifiedDateTime stamps it on every asset
     * saved, so all assets from one writer share one modification time.
     */
    private final long mCurrentTime;
    private final Map<String, String> mObsFilenames;
    /**
     * Path of the script that the last write produced. It is null when the platform branch writes
     * none, for example an iOS build off a Mac or a PWA data build.
     */
    private String mScriptFilename;
    /**
     * Asset name of the app config: a random name for Android and iOS, 'appdef.xml' for PWA.
     * writeStringResources puts it, reversed, into strings.xml.
     */
    private String mConfigFilename;
    /**
     * Random asset name of the separate onboarding config. It is set only when
     * needsOnboardingConfig is true.
     */
    private String mOnboardingConfigFilename;
    /**
     * Local folder holding the PWA source that copyPWADataToBuildDir copies into the project. It
     * is null after a failed sync.
     */
    private String mPwaRepoDir;
    /**
     * Install-time asset packs planned for this build. It is reset in writeAppFiles and filled by
     * writeAssetPacks, and the build.gradle, gradle.properties and script writers read it.
     */
    private List<AssetPackPlanner.AssetPack> mAssetPacks = new ArrayList<>();
    /**
     * Descriptions of the candidate tiers, in the same order as the tier indexes the planner
     * reports; getAssetPackContentsDescription reads it.
     */
    private List<String> mAssetPackTierNames = new ArrayList<>();
    /**
     * Total bytes in the assets folder before any file was moved into a pack, reported in the
     * build script.
     */
    private long mAssetsSizeBeforePacks = 0L;
    /**
     * Paths, relative to the assets folder, of the video files writeVideos copied. Insertion order
     * is kept and duplicates are ignored.
     */
    private final Set<String> mVideoAssetFiles = new LinkedHashSet<>();

    /**
     * Starts as an Android APK build with the simulator mode off. The write methods set the real
     * platform and build type before they write anything.
     */
    public AppWriter(AppDefinition app, Settings settings)
    {
        mApp = app;
        mSettings = settings;
        mBuild = settings.getBuildEnv();
        mPlatform = AppPlatform.ANDROID; // default
        mAppBuildType = AppBuildType.ANDROID_APK;  // default
        mSim = false;
        mFilenamesUsed = new ArrayList<String>();
        mRandom = new Random();
        // Taken once here and not per build, so a writer reused for several builds stamps the same
        // time on all of them.
        mCurrentTime = new Date().getTime();
        mObsFilenames = new HashMap<String, String>();
    }

    public AppPlatform getPlatform() {return mPlatform;}
    public void setPlatform(AppPlatform platform) {mPlatform = platform;}
    public AppBuildType getBuildType() {return mAppBuildType;}
    public void setBuildType(AppBuildType buildType) {mAppBuildType = buildType;}
    public void setSim(Boolean sim) {mSim = sim;}
    public boolean isMultipleBuilds() {return mMultipleBuilds;}
    public void setMultipleBuilds(boolean multipleBuilds) {mMultipleBuilds = multipleBuilds;}

    /**
     * All four conditions must hold: Android, an APK, a single build, and the build environment's
     * fast-android-apk-rebuild feature. App bundles and multiple builds always get a replaced
     * project folder and a 'gradle clean' run.
     */
    private boolean isFastAndroidApkRebuild() {
        return getPlatform() == AppPlatform.ANDROID &&
            getBuildType() == AppBuildType.ANDROID_APK &&
            !isMultipleBuilds() &&
            mBuild.getFeatures().hasFeature("fast-android-apk-rebuild");
    }

    /**
     * This method writes the app files and the build script for the given platform and build
     * type and returns the name of the build script to execute. The index is passed on when
     * creating the project folder, to tell multiple builds apart.
     *
     * @param app - The app definition to build
     * @param platform - The app platform we're building
     * @param buildType - The build type to build
     * @param index - The number of the build, in case of multiple builds
     * @return The name of the build script to execute.
     */
    public String writeFilesForAppBuild(AppDefinition app, AppPlatform platform, AppBuildType buildType, int index)
    {
        // Cleared first, so a branch that writes no script returns null rather than the script
        // path from the previous call.
        mScriptFilename = null;
        setAppDefinition(app);
        mAppBuildType = buildType;
        // The app is registered before any writing and removed in the finally block, so
        // isWritingFilesForApp reports true exactly while this call runs, even when a step throws.
        APPS_BEING_WRITTEN.add(app);
        try {
            // This runs before setPlatform below, so while the subclass writes the definition,
            // getPlatform still returns the platform from the previous call (Android on a new
            // instance).
            writeAppDefinition();
            switch (platform) {
                case ANDROID:
                    setPlatform(AppPlatform.ANDROID);
                    // The script name is the base name of the generated script. The iOS writer
                    // adds a 'build-' prefix to it, while the Android and PWA writers use it as
                    // given.
                    writeAppFiles("buildapp", index);
                    break;
                case IOS:
                    setPlatform(AppPlatform.IOS);
                    writeAppFiles("iosapp", index);
                    break;
                case PWA:
                    setPlatform(AppPlatform.PWA);
                    writeAppFiles("buildpwa", index);
                    break;
            }
        } finally {
            // A subclass hook that runs after success and after failure alike, while the app is
            // still in APPS_BEING_WRITTEN.
            afterWritingFilesForApp();
            APPS_BEING_WRITTEN.remove(app);
        }
        return mScriptFilename;
    }

    /**
     * Called after writing all the files for a build. Does nothing by default.
     */
    protected void afterWritingFilesForApp() {}

    /**
     * Gets whether files for the given app definition are currently being written.
     *
     * @param app The app definition to check for a build in progress
     * @return True if files for the given app definition are currently being written;
     *         otherwise, false.
     */
    public static boolean isWritingFilesForApp(AppDefinition app)
    {
        // A null app is never reported. The set compares by identity, so an equal but distinct
        // definition object reads as not being written.
        return app != null && APPS_BEING_WRITTEN.contains(app);
    }

    private void writeAppFiles(String scriptName, int index)
    {
        mFilenamesUsed.clear();
        mObsFilenames.clear();
        mAssetPacks = new ArrayList<>();
        mVideoAssetFiles.clear();
        // The database filename is cleared so that a later initDatabaseFilename call picks it
        // afresh for the current platform.
        getAppDefinition().setDatabaseFilename(null);
        // Sets mProjectDir, mResDir and mAssetsDir, which every later step depends on, and creates
        // those folders.
        createProjectDir(index);
        initLibraries();
        writeAssets();
        // Progress is reported as 100 once the shared assets are written, before the config and
        // platform files.
        updateProgress(100);
        // The config is written after the assets, so names set on the definition while copying
        // (the PDF document names, for example) are already in place. The Android branch below
        // needs mConfigFilename from this step for strings.xml.
        writeConfigFileForApp();
        switch (getPlatform()) {
            case ANDROID:
                writeAndroidSpecificAppFiles(scriptName);
                break;
            case IOS:
                writeIOSSpecificAppFiles(scriptName);
                break;
            case PWA:
                writePWASpecificAppFiles(scriptName);
                break;
        }

        // Runs for Android and iOS alike. It copies the native font library for four Android ABIs
        // into the project's libs folder, which build.gradle names as jniLibs.
        if (!isPWA()) {
            copyFontManagerLibraries();
        }
    }

    /**
     * Each PDF is copied under a random name with a .png extension, and the document is then
     * pointed at that name (flag true). The config written later therefore names the asset, and a
     * repeated source filename reuses the name through mObsFilenames.
     */
    protected void writeDocumentsToAssets() {
        if (hasPdfDocuments()) {
            updateProgress(getString("Build_Progress_Writing_Documents"));
            for (Document document : getAppDefinition().getDocuments())
            {
                String srcDir = FileUtils.fileSep(getDataDir(), "documents");
                String srcFilename = document.getFilename();
                String destFilename = getObfuscatedFilenameForPdfDocument(srcFilename);
                document.setFilename(destFilename, true);

                // Copied without encryption; a missing source throws through requireAppSourceFile
                // inside saveToAssetsDir.
                saveToAssetsDir(fileSep(srcDir, srcFilename), destFilename, EncryptMode.NONE);
            }
        }
    }

    /**
     * The pdf.js viewer folder from the build environment's HTML folder is copied in full into
     * assets/pdfjs, and only when the app has a document. A missing source folder throws.
     */
    protected void writePdfJsFiles() {
        if (hasPdfDocuments()) {
            String srcDir = fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "pdfjs");
            String destDir = fileSep(getAssetsDir(), "pdfjs");
            copyRequiredAppFolder(srcDir, destDir);
        }
    }

    private boolean hasPdfDocuments() {
        return getAppDefinition().hasDocument();
    }

    /**
     * Delegates to BaseHtmlFileWriter, which is given the assets folder, the template
     * manifest.json from the PWA folder and the app's PWA settings.
     */
    protected void writePWAManifest() {
        updateProgress(getString("Build_Progress_Writing_PWA_Manifest"));
        String pwaDir = getSettings().getBuildEnv().getPwaDir();
        String templateWebmanifest = fileSep(pwaDir, "manifest.json");
        BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
        writer.writePWAManifest(getAssetsDir(), templateWebmanifest, getAppDefinition().getPwaSettings());
    }

    /**
     * Runs once per build before the assets are written. It hands c.setLibraryFilename a full path
     * only when the OS gives a library name and the settings give a library folder.
     */
    private void initLibraries() {

        String filename = getFontManagerLibraryFilename();
        // On an OS not matched above, or with no library folder found for the program, no library
        // filename is set and the library is loaded by name from java.library.path.
        if (filename != null && StringUtils.isNotBlank(getSettings().getLibraryPath())) {
            c.setLibraryFilename(fileSep(getSettings().getLibraryPath(), filename));
        }
    }

    /**
     * Gives the platform's file name for the same native library: .dll on Windows, .dylib on Mac,
     * .so on Linux, and null on any other OS.
     */
    private String getFontManagerLibraryFilename() {
        String filename = null;
        switch (OsUtils.getOS()) {
            case Windows: filename = "fntmangr.dll"; break;
            case Mac: filename = "libfntmangr.dylib"; break;
            case Linux: filename = "libfntmangr.so"; break;
            default: break;
        }
        return filename;
    }

    /**
     * This method is called to write simulator files for iOS.
     * It returns the name of the simulator build script.
     *
     * @param app The app definition to build
     * @param platform The app platform; only iOS writes any files
     * @param index The number of the build, in case of multiple builds
     * @return The name of the simulator build script.
     */
    public String writeFilesForSimAppBuild(AppDefinition app, AppPlatform platform, int index)
    {
        // Cleared so a non-iOS call, which writes no script, returns null.
        mScriptFilename = null;
        setAppDefinition(app);
        // Unlike writeFilesForAppBuild, this does not add the app to APPS_BEING_WRITTEN or call
        // afterWritingFilesForApp, and it writes the definition whatever the platform.
        writeAppDefinition();
        if (platform == AppPlatform.IOS)
        {
            setPlatform(AppPlatform.IOS);
            // DEFAULT keeps writeIOSSpecificAppFiles away from the asset package branch, so the
            // script and template files are written.
            setBuildType(AppBuildType.DEFAULT);
            // mSim makes writeiOSBuildScript end once the simulator app is copied. The finally
            // block clears it, so a later device build on this instance is not cut short.
            setSim(true);
            try {
                writeAppFiles("iosapp", index);
            } finally {
                setSim(false);
            }
        }
        return mScriptFilename;
    }

    /**
     * The manifest goes first because it also writes network_security_config.xml, file_paths.xml
     * and, with messaging, the messaging service class. Asset packs are planned before
     * build.gradle and gradle.properties, which read hasAssetPacks, and the build script comes
     * last because it reports on the packs and the heap size.
     */
    private void writeAndroidSpecificAppFiles(String scriptName) {
        writeAndroidManifest();
        writeActivityJavaCode();
        writeStringResources();
        writeSettingsResources();
        writeAndroidDrawableResources(getResDir());
        writeAndroidColorResources();
        writeAndroidKeyboardResources();
        writeAssetPacks();
        writeAndroidBuildFiles();
        writeAndroidBuildScript(scriptName);
    }

    /**
     * Writes the files declaring and building Android install-time asset packs, so that a large
     * asset set fits within the Google Play limits. Does nothing unless the build is an app bundle
     * with asset packs enabled and some assets are planned to go into packs.
     */
    private void writeAssetPacks()
    {
        if (isUsingAssetPacks()) {
            // Each candidate tier becomes a map from relative path to size in bytes. Files that
            // are listed but not present in the assets folder are left out, yet the tier itself is
            // still added, so tier index i always matches mAssetPackTierNames index i.
            List<Map<String, Long>> candidateTiers = new ArrayList<>();
            mAssetPackTierNames = new ArrayList<>();
            for (Map.Entry<String, Collection<String>> tier : getAssetPackCandidateTiers().entrySet()) {
                Map<String, Long> tierFiles = new LinkedHashMap<>();
                for (String relativePath : tier.getValue()) {
                    String filename = fileSep(getAssetsDir(), relativePath);
                    if (FileUtils.fileExists(filename)) {
                        tierFiles.put(relativePath, FileUtils.getFileSize(filename));
                    }
                }
                candidateTiers.add(tierFiles);
                mAssetPackTierNames.add(tier.getKey());
            }
            // The folder size is measured before the planner moves anything;
            // addAssetPackInformation reports it against the base module limit.
            mAssetsSizeBeforePacks = AssetPackPlanner.getFolderSize(getAssetsDir());
            // The planner gets the total size, the base module limit (lower when GeckoView is
            // used, see getMaxBaseAssetsSize) and the tiers in order. When it plans no packs,
            // nothing below runs and the build stays an ordinary bundle.
            mAssetPacks = AssetPackPlanner.plan(mAssetsSizeBeforePacks, getMaxBaseAssetsSize(), candidateTiers);
            if (hasAssetPacks()) {
                updateProgress(getString("Build_Progress_Writing_Asset_Packs"));
                // The planned files leave the assets folder for the packs under the project
                // folder, so they no longer count toward the base module.
                AssetPackPlanner.moveFilesToPacks(getAssetsDir(), getProjectDir(), mAssetPacks);
                for (AssetPackPlanner.AssetPack assetPack : mAssetPacks) {
                    // Each pack gets its own build.gradle in a folder named after the pack under
                    // the project.
                    writeToFile(AssetPackPlanner.getPackBuildGradleLines(assetPack),
                        fileSep(getProjectDir(), assetPack.getName(), "build.gradle"));
                }
                // settings.gradle at the project root is generated from the full pack list, so
                // each pack folder is known to Gradle as a module.
                writeToFile(AssetPackPlanner.getSettingsGradleLines(mAssetPacks),
                    fileSep(getProjectDir(), "settings.gradle"));
            }
        }
    }

    /**
     * Asset packs apply only to Android app bundles with the option enabled in the app definition;
     * APK and asset-only builds never use them.
     */
    private boolean isUsingAssetPacks() {
        return getPlatform() == AppPlatform.ANDROID &&
            getBuildType() == AppBuildType.ANDROID_APP_BUNDLE &&
            getAppDefinition().isAssetPacksEnabled();
    }

    private long getMaxBaseAssetsSize() {
        return AssetPackPlanner.getMaxBaseAssetsSize(isGeckoViewUsed());
    }

    /**
     * Only true after writeAssetPacks has planned at least one pack. The list is reset in
     * writeAppFiles, so steps before writeAssetPacks in the same build see false.
     */
    protected boolean hasAssetPacks() {
        return !mAssetPacks.isEmpty();
    }

    /**
     * Gets the asset files that may be moved to asset packs, grouped into candidate tiers.
     *
     * @return A map of each candidate tier of asset files, from its description to the asset files
     *          in the tier, each relative to the assets dir; the empty map by default
     */
    protected Map<String, Collection<String>> getAssetPackCandidateTiers() { return Collections.emptyMap(); }

    /**
     * Gets the paths of the video files among the app's assets, relative to the assets dir.
     *
     * @return A collection of the video files, relative to the assets dir
     */
    protected Collection<String> getVideoAssetFiles() { return mVideoAssetFiles; }

    /**
     * Adds a size report to the script output: the total before packs, the base module limit, the
     * base size left after the move, each pack's size and contents, limit warnings, the Gradle
     * heap, and the total in packs.
     */
    private void addAssetPackInformation(ScriptWriter s)
    {
        s.addBlankMessage();
        s.addHeaderMessage("Install-time asset packs");
        s.addBlankMessage();
        s.addMessage("The app's assets total " + StringUtils.getFileSizeAsString(mAssetsSizeBeforePacks) +
            ", but only " + StringUtils.getFileSizeAsString(getMaxBaseAssetsSize()) +
            " can stay in the base module, within the Google Play limit of 200 MB.");
        if (isGeckoViewUsed()) {
            s.addMessage("This allows for GeckoView, which takes up about 150 MB of the base module.");
        }
        s.addBlankMessage();
        // Measured again now that files have been moved, so it shows what actually stays in the
        // base module.
        long baseAssetsSize = AssetPackPlanner.getFolderSize(getAssetsDir());
        s.addMessage("Base module assets:  " + StringUtils.getFileSizeAsString(baseAssetsSize));
        for (AssetPackPlanner.AssetPack assetPack : mAssetPacks) {
            s.addMessage(assetPack.getName() + ":  " + StringUtils.getFileSizeAsString(assetPack.getSize()) +
                " (" + getAssetPackContentsDescription(assetPack) + ")");
            // 1610612736 bytes is 1.5 GiB (1.5 × 1024 × 1024 × 1024), the per-pack limit that the
            // warning quotes.
            if (assetPack.getSize() > 1610612736L) {
                s.addMessage("WARNING: " + assetPack.getName() + " is larger than the Google Play limit of " +
                    StringUtils.getFileSizeAsString(1610612736L) + " for an asset pack.");
            }
        }
        if (mAssetPacks.size() > 100) {
            s.addMessage("WARNING: There are more asset packs than the Google Play limit of 100.");
        }
        // 4294967296 bytes is 4 GiB. The check adds the base assets that remain to the combined
        // size of all the packs.
        if (baseAssetsSize + AssetPackPlanner.getTotalSize(mAssetPacks) > 4294967296L) {
            s.addMessage("WARNING: The app is larger than the Google Play limit of " +
                StringUtils.getFileSizeAsString(4294967296L) + " for the base module " +
                "and install-time asset packs combined.");
        }
        // The planner may not be able to bring the base under the limit, for example when a large
        // file is in no tier; this warns without stopping the build.
        if (baseAssetsSize > getMaxBaseAssetsSize()) {
            s.addMessage("WARNING: The base module assets are still larger than " +
                StringUtils.getFileSizeAsString(getMaxBaseAssetsSize()) +
                ", so the app bundle may exceed the Google Play limit of 200 MB for the base module.");
        }

        long totalPackSize = AssetPackPlanner.getTotalSize(mAssetPacks);
        // For example, one pack gives '1 pack' and three give '3 packs'.
        String packCount = (mAssetPacks.size() == 1) ? "1 pack" : mAssetPacks.size() + " packs";
        s.addBlankMessage();

        // add gradle heap size and APK note
        String heapSize = getGradleHeapSize();
        // Example: the user asks for 2048M and the packs need 4096M, so getGradleHeapSize returns
        // 4096M, which equals the pack minimum but not the request, and the note is added. If the
        // user asked for exactly the minimum, no note appears.
        boolean heapIncreased = heapSize.equals(getMinGradleHeapSizeForAssetPacks()) &&     // if heap size is the same as the bigger size needed for asset packs
                !heapSize.equalsIgnoreCase(mBuild.getGradleHeapSize()); // but it wasn't the user's requested heap size

        s.addMessage("Gradle heap size:  " + heapSize +
            (heapIncreased ? " (increased for signing the asset packs)" : ""));
        // Matches writeAndroidBuildScript, which runs only bundleRelease when there are packs.
        s.addMessage("No APK is built alongside the app bundle, since it would not contain the files in the asset packs.");
        s.addBlankMessage();
        s.addMessage("Total in asset packs:  " + StringUtils.getFileSizeAsString(totalPackSize) +
            " in " + packCount + " (" + totalPackSize + " bytes)");
    }

    /**
     * Example: tier counts {0: 1200, 1: 35} with tier names ['audio', 'video'] give '1,200 audio,
     * 35 video'. The digit grouping follows the default locale, and an index with no name is
     * labelled 'files'.
     */
    private String getAssetPackContentsDescription(AssetPackPlanner.AssetPack assetPack)
    {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : assetPack.getTierFileCounts().entrySet()) {
            String tierName = (entry.getKey() < mAssetPackTierNames.size()) ?
                mAssetPackTierNames.get(entry.getKey()) : "files"; // fallback
            parts.add(NumberFormat.getIntegerInstance().format(entry.getValue()) + " " + tierName);
        }
        return String.join(", ", parts);
    }

    /**
     * Writes the icons, keyboards and optional Firebase plist into the project. An asset package
     * build then zips the assets and stops; any other build gets the build script and the template
     * app files it unpacks.
     */
    private void writeIOSSpecificAppFiles(String scriptName) {
        writeIOSDrawableResources();
        writeIOSKeyboards();
        writeIOSFirebase();
        getAppDefinition();
        if (mAppBuildType == AppBuildType.ASSET_PACKAGE) {
            // The output folder has to exist before the zip is written into it.
            FileUtils.makeDirectories(mBuild.getFolder("ipa.output"));
            writeiOSAssetPackage();
        } else {
            // The script only refers to the template files by their paths in the project's ios
            // folder, so copying them after writing the script works; they are needed only when
            // the script runs.
            writeiOSBuildScript(scriptName);
            copyTemplateApp();
        }
    }

    /**
     * A PWA data build only syncs the fresh assets into the developer repository. Any other PWA
     * build gathers the PWA source, copies it with the assets into the project and writes the npm
     * build script.
     */
    private void writePWASpecificAppFiles(String scriptName) {
        updateProgress(getString("Build_Progress_Writing_PWA_Files"));
        writePWADrawableResurces();
        writePWAFirebase();
        String syncResult = null;

        if (getBuildType() == AppBuildType.PWA_DATA) {
            copyPWADataToDeveloperDir();            // For PWA data builds, just copy data to the developer pwa repo
        } else {
            // With the default repository the source comes from the build environment's PWA src
            // folder and no git hash is known, so syncResult stays null and VITE_GIT_HASH is not
            // set. A custom repository is cloned or pulled instead.
            if (getAppDefinition().getPwaSettings().isUseDefaultRepository()) {
                mPwaRepoDir = fileSep(getSettings().getBuildEnv().getPwaDir(), "src");
            } else {
                syncResult = syncPWASourceFiles();  // if using custom PWA url, sync files to build directory
            }
            copyPWADataToBuildDir();                // Copy data to the build directory
            writePWABuildScript(scriptName, syncResult);    // and create the build script.
        }
    }

    /**
     * Used for PWA data builds. It syncs the assets folder into the data folder of the configured
     * pwa-repo folder, and no script is written.
     */
    protected void copyPWADataToDeveloperDir() {
        String pwaRepo = getSettings().getBuildEnv().getFolder("pwa-repo");
        String pwaData = fileSep(pwaRepo, "data");
        FileUtils.syncFolders(getAssetsDir(), pwaData);
    }

    /**
     * Copies the PWA source into <project>/appbuilder-pwa and then moves the assets folder into
     * its data folder. When mPwaRepoDir is missing or null, for example after a failed sync, only
     * a message is printed and the build script is still written.
     */
    protected void copyPWADataToBuildDir() {
        String projectDir = getProjectDir();
        String pwaDir = fileSep(projectDir, "appbuilder-pwa");
        if (FileUtils.folderExists(mPwaRepoDir)) {
            FileUtils.syncFolders(mPwaRepoDir, pwaDir);
            FileUtils.moveFolders(getAssetsDir(), fileSep(pwaDir, "data"));
        }
        else
        {
            System.out.printf("Build PWA: Error copying PWA data to build directory. Source directory '%s' not found.\n", mPwaRepoDir);
        }
    }

    /**
     * Fetches the PWA source from a custom repository and returns the abbreviated hash of the
     * checked-out HEAD, setting mPwaRepoDir to the checkout. An existing checkout is pulled with
     * rebase; when that fails or the branch is not local, the folder is deleted and a fresh
     * single-branch clone of depth 1 replaces it. A failure in URL parsing or cloning becomes a
     * RuntimeException naming the repository and branch.
     */
    private String syncPWASourceFiles(){
        //////////////////////////////////////////////////////////////////////
        // Using JGit library so you can pull or clone (depending on if
        // you're starting a new repo).
        //////////////////////////////////////////////////////////////////////

        updateProgress(getString("Build_Progress_Sync_Pwa_Source"));
        String result = null;

        //1. See if they set the PWA url in the Advanced Settings and use it
        String gitRepo      = "https://repo.example/app-builder/appbuilder-pwa";
        String gitBranch    = "main";
        // The default URL and 'main' are replaced only when a custom URL is set; a custom branch
        // given without a custom URL is ignored.
        if (!getAppDefinition().getPwaSettings().isUseDefaultRepository()) {
            if (StringUtils.isNotBlank(getAppDefinition().getPwaSettings().getRepositoryUrl())) {
                gitRepo = getAppDefinition().getPwaSettings().getRepositoryUrl();
                if (StringUtils.isNotBlank(getAppDefinition().getPwaSettings().getRepositoryBranch())) {
                    gitBranch = getAppDefinition().getPwaSettings().getRepositoryBranch();
                }
            }
        }

        //2. A new clone is shallow, since the git history isn't needed

        // Figure out the Target Directory (assume that appbuilder-pwa is unique to a git repository)
        String buildDir = mSettings.getBuildEnv().getBuildDir();
        // Checkouts live in a 'pwa' folder beside the build folder, under the URL's host plus its
        // path. For example, host H with path /team/pwa gives <parent>/pwa/H/team/pwa, so each
        // repository keeps its own checkout between builds.
        String pwaDir = fileSep(FileUtils.getParentDir(buildDir), "pwa");

        String appbuilderPwaDir = null;

        // Get the local directory to see if the folder exists
        try {
            // Determine the URL
            URL repoUrl = new URL(gitRepo);
            // new URL throws MalformedURLException for a malformed address, which the outer catch
            // turns into the RuntimeException.
            String repoPath = repoUrl.getHost() + repoUrl.getPath();
            appbuilderPwaDir = fileSep(pwaDir, repoPath);

            // Try, if it doesn't work, then delete the folder and try again
            if (FileUtils.directoryExists(fileSep(appbuilderPwaDir, ".git"))) {
                // Any exception while opening, listing or pulling is caught below; the finally
                // block then clears the folder so that a clone follows.
                try {
                    long startTime = System.currentTimeMillis();

                    // Open a git repository
                    Git git = Git.open(new File(appbuilderPwaDir));
                    String targetName = "origin";

                    // Verify that the branch we are interested in is in the list
                    List<String> branches = new ArrayList<>();
                    // ListMode.ALL returns local and remote-tracking refs, but only refs/heads/
                    // names are kept, so the pull is tried only when the branch exists locally.
                    git.branchList()
                            .setListMode(ListBranchCommand.ListMode.ALL)
                            .call()
                            .stream()
                            .filter(ref -> ref.getName().startsWith("refs/heads/"))
                            .forEach(ref -> branches.add(ref.getName().replace("refs/heads/", "")));

                    if (branches.contains(gitBranch)) {
                        // Do a pull
                        PullCommand pullCommand = git.pull();
                        pullCommand.setRemote(targetName);
                        pullCommand.setRemoteBranchName(gitBranch);
                        pullCommand.setStrategy(MergeStrategy.RECURSIVE);
                        // Rebase replays any local commits on top of the fetched branch instead of
                        // creating a merge commit.
                        pullCommand.setRebase(true);
                        pullCommand.call();

                        // Get current hash
                        result = git.getRepository().newObjectReader().abbreviate(git.getRepository().resolve("HEAD")).name();
                    }

                    // Timing is printed whether or not a pull was made.
                    long endTime = System.currentTimeMillis();
                    System.out.printf("Build PWA:\n* Git pull took %d ms\n", (endTime - startTime));
                } catch (Exception ex) {
                    System.out.printf("Build PWA:\n* Git folder '%s' not valid. Delete and retry.\n", appbuilderPwaDir);
                } finally {
                    // result is still null when the branch is not local, the pull failed or the
                    // hash could not be read. Deleting the folder lets the clone below start from
                    // an empty folder.
                    if (result == null) {
                        // Something happened so delete the folder and retry
                        FileUtils.deleteFolder(appbuilderPwaDir);
                    }
                }
            }

            // Reached on a first checkout, or after the folder was deleted above.
            if (result == null){
                // The clone fetches only the chosen branch at depth 1, so no history is
                // downloaded. A missing branch or a network failure throws into the outer catch.
                FileUtils.makeDirectories(appbuilderPwaDir);

                // Try to clone it
                long startTime = System.currentTimeMillis();
                    // Start a new repository cloning
                    Git git = Git.cloneRepository()
                            .setURI(gitRepo)
                            .setDirectory(new File(appbuilderPwaDir))
                            .setBranchesToClone(Collections.singleton("refs/heads/" + gitBranch))
                            .setBranch("refs/heads/" + gitBranch)
                            .setDepth(1)
                            .call();

                    result = git.getRepository().newObjectReader().abbreviate(git.getRepository().resolve("HEAD")).name();
                long endTime = System.currentTimeMillis();
                System.out.printf("Build PWA:\n* Git clone took %d ms\n\n", (endTime - startTime));
            }
        } catch (Exception e) {
            // The stack trace is printed and an unchecked exception with the repository and branch
            // is thrown, so the build stops here.
            e.printStackTrace();
            throw new RuntimeException(String.format("Failed to Sync files.\nRepo: %s\nBranch: %s", gitRepo, gitBranch));
        }

        // Save the path so it can be used properly
        mPwaRepoDir = (result != null) ? appbuilderPwaDir : null;
        return result;
    }


	//region PWA Pieces

	protected void writePWARunScript(String scriptName) {
		// Writes a small script that puts Node on PATH, prints the npm version and starts 'npm run
		// preview' with the browser opening. It lives inside appbuilder-pwa, and the Mac preview
		// step in writePWABuildScript starts it in a new Terminal window.
		ScriptWriter s = getScriptWriter();
				
		s.beginScript();
		s.addUtf8CodePage();
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		
		s.addHeaderMessage("Running PWA");
		s.add(s.beginLocalEnvironment());
		// Node's folder goes in front of PATH, so the npm found first is the one from the build
		// environment.
		String nodePath = getSettings().getBuildEnv().getNodePath();
		s.add(s.prependEnvironment("PATH", nodePath));
		
		s.addBlankMessage();
		s.addHeaderMessage("NPM Version");
		s.add(s.call("npm --version"));
		s.add(s.which("npm"));
		s.addHeaderMessage("NPM Preview");
		s.add(s.call("npm run preview -- --open"));

		s.add("");
		s.add(s.endLocalEnvironment());
		s.endScript(false);
		
		// Placed inside appbuilder-pwa rather than at the project root, so it moves along with
		// that folder when the preview step relocates it.
		String scriptFilename = fileSep(mProjectDir, "appbuilder-pwa", s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
	}
	
	/**
	 * Writes the PWA build script: npm install, then npm run build with the build date and git
	 * hash as environment variables. A DEFAULT build then copies the result to the PWA output
	 * folder, a PWA_PREVIEW build starts a preview server in its own window, and any other type
	 * only builds. On Mac it also writes the companion run script used by the preview.
	 */
	protected void writePWABuildScript(String scriptName, String syncResult) {
		ScriptWriter s = getScriptWriter();
		String windowsFileAccessHelper = null;
		// On Windows a Node preload helper is written to the project folder; it is later added to
		// NODE_OPTIONS so npm run build uses it.
		if (OsUtils.isWindows()) {
			windowsFileAccessHelper = fileSep(mProjectDir, "node-windows-file-access.cjs");
			writeToFile(getWindowsNodeFileAccessHelper(), windowsFileAccessHelper);
		}
				
		String logFile = fileSep(mProjectDir, "output.log");
		// The script's output is copied into output.log in the project folder.
		s.add(s.tee(logFile));

		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		// appbuilder-pwa is the folder that copyPWADataToBuildDir filled with the PWA source and
		// data.
		s.add(s.chdir("appbuilder-pwa"));
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		
		s.addHeaderMessage("Building PWA");
		
		s.addBlankMessage();
		addAppInformation(s);
		
		s.add(s.beginLocalEnvironment());
		String nodePath = getSettings().getBuildEnv().getNodePath();
		s.add(s.prependEnvironment("PATH", nodePath));

		String pwaSubDir = mApp.getPwaSettings().getSubDirectory();
		// The configured subdirectory is passed as BUILD_BASE_PATH for every build type except
		// preview, which is left without it.
		if (StringUtils.isNotBlank(pwaSubDir) && mAppBuildType != AppBuildType.PWA_PREVIEW) {
			s.add(s.setEnvironment("BUILD_BASE_PATH", pwaSubDir));
		}

		s.addBlankMessage();
		s.addHeaderMessage("Node Version");
		s.add(s.call("node --version"));
		s.add(s.which("node"));

		s.addBlankMessage();
		s.addHeaderMessage("NPM Version");
		s.add(s.call("npm --version"));
		s.add(s.which("npm"));

		s.addBlankMessage();
		s.addHeaderMessage("NPM Install");
		s.addMessage("Installing dependencies...");
		s.add(s.call("npm install --loglevel info"));
		// A failed npm install stops the script before the build step.
		s.add(s.exitIfError());
		
		s.addBlankMessage();
		s.addMessage("Setting environment variables...");
		s.add(s.setEnvironment("BUILD_ENV", "appbuilders"));
		// Instant.toString gives ISO-8601 in UTC; truncating to seconds leaves no fractional part
		// in the value.
		s.add(s.setEnvironment("VITE_BUILD_DATE", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
		if (syncResult != null) {
			s.add(s.setEnvironment("VITE_GIT_HASH", syncResult));
		} 
		// The existing NODE_OPTIONS value is kept and --require is added for the helper.
		// Backslashes become forward slashes so the quoted path works as a Node module path.
		if (windowsFileAccessHelper != null) {
			String nodeHelperPath = windowsFileAccessHelper.replace('\\', '/');
			String nodeOptions = s.variableReference("NODE_OPTIONS") + " --require=\"" + nodeHelperPath + "\"";
			s.add(s.setEnvironment("NODE_OPTIONS", nodeOptions));
		}

		s.addHeaderMessage("NPM Build");
		s.add(s.call("npm run build"));
		s.add(s.exitIfError());

		// Any previous copy in <pwa output>/<package name> is removed, then the contents of build/
		// are copied there and listed.
		if (mAppBuildType == AppBuildType.DEFAULT) {
			s.addBlankMessage();
			s.addMessage("Copying PWA to output folder");
			String targetPwaDir = fileSep(mBuild.getPwaOutputDir(), mApp.getPackageName());
			s.add(s.rmdirIfExists(targetPwaDir));
			s.add(s.mkdir(targetPwaDir));
			s.add(s.copydir("build/", targetPwaDir));
			s.addBlankMessage();
			s.addMessage("PWA Output: " + targetPwaDir);
			s.addBlankMessage();
			s.add(s.dir(targetPwaDir));
		} else if (mAppBuildType == AppBuildType.PWA_PREVIEW) {
			s.addBlankMessage();
			// Off Windows the preview folder is emptied, the whole appbuilder-pwa folder is moved
			// into it, and the script continues inside the moved copy.
			if (!OsUtils.isWindows()) {
				s.addMessage("Moving PWA to preview folder...");
				String pwaPreviewDir = fileSep(FileManager.getTempAppBuilderDir(), "preview");
				s.add(s.rmdirIfExists(pwaPreviewDir));
				s.add(s.mkdir(pwaPreviewDir));
				s.add(s.chdir(".."));
				s.add(s.mv("appbuilder-pwa", pwaPreviewDir));
				s.add(s.chdir(fileSep(pwaPreviewDir, "appbuilder-pwa")));
				s.addBlankMessage();
			}
			s.addHeaderMessage("NPM Preview");
			s.addMessage("Starting a local web server in a terminal window.");
			s.addMessage("A separate browser tab will open to preview the PWA.");
			s.addMessage("You can connect to the PWA using another device on the same network.");
			s.addMessage("Open a web browser on the device and browse to one of the \"Network\" URLs displayed in the terminal window.");
			s.addMessage("Stop the web server by closing the terminal window before doing \"Run PWA App\" again.");
			s.add(s.comment("Run npm run preview in the separate command window"));
	        // The preview server starts in a separate window for each OS: a titled 'start' window
	        // on Windows, a Terminal window running the -run.sh script on Mac, and xterm on Linux.
	        // Any other OS starts nothing.
	        switch (OsUtils.getOS()) {
	            case Windows:
	    			s.add(s.call("start \"Preview Web Server\" \"" + nodePath + "\\npm\" run preview -- --open"));
	                break;
	            case Mac:
	            	s.add("osascript <<EOF");
	            	s.add("tell application \"Terminal\"");
	            	// $PWD is the moved appbuilder-pwa folder, where writePWARunScript placed the
	            	// '<scriptName>-run' script.
	            	s.add("  do script \"cd \\\"$PWD\\\" && \\\"./" + scriptName + "-run.sh\\\"\"");
	            	s.add("  activate");
	            	s.add("end tell");
	            	s.add("EOF");
	                break;
	            case Linux:
	            	s.add("xterm -e bash -c \"cd '${PWD}' && npm run preview -- --open\"");
	                break;
	            default:
	                break;
	        }
		}
		
		s.add("");
		s.add(s.endLocalEnvironment());
		s.endScript(false);
		
		// The PWA output folder is created while the script is written, so the script's copy has a
		// destination.
		FileUtils.makeDirectories(mBuild.getFolder("pwa.output"));
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
		
		mScriptFilename = scriptFilename;

		// Only the Mac preview branch above calls the run script, so it is written only on Mac.
		if (OsUtils.isMac()) {
			writePWARunScript(scriptName + "-run");
		}
	}

	/**
	 * Returns a Node.js preload script that wraps fs.chmodSync. On an EPERM error it retries up to
	 * 8 times, blocking for attempt × 75 ms (75, 150 … 600 ms, 2.7 s in all) through Atomics.wait.
	 * After the last failure it throws only when the file is not both readable and writable; other
	 * errors are thrown at once. syncBuiltinESMExports makes ES module imports of fs see the
	 * wrapped function.
	 */
	private String getWindowsNodeFileAccessHelper() {
		return String.join("\n",
				"const fs = require('fs');",
				"const { syncBuiltinESMExports } = require('module');",
				"const originalChmodSync = fs.chmodSync.bind(fs);",
				"const sleepBuffer = new Int32Array(new SharedArrayBuffer(4));",
				"fs.chmodSync = (path, mode) => {",
				"    let lastError;",
				"    for (let attempt = 1; attempt <= 8; attempt++) {",
				"        try {",
				"            return originalChmodSync(path, mode);",
				"        } catch (error) {",
				"            if (!error || error.code !== 'EPERM') throw error;",
				"            lastError = error;",
				"            Atomics.wait(sleepBuffer, 0, 0, attempt * 75);",
				"        }",
				"    }",
				"    try {",
				"        fs.accessSync(path, fs.constants.R_OK | fs.constants.W_OK);",
				"    } catch (accessError) {",
				"        throw lastError;",
				"    }",
				"};",
				"syncBuiltinESMExports();",
				"");
	}

	
	//endregion
	//region Writing Assets and Resources
	
	/**
	 * Write all of the asset files.
	 */
	protected void writeAssets() {
		// Starts progress at 0 and fills the assets folder with documents, pdf.js, feeds,
		// onboarding images and the developer identifier. The method is protected, so subclasses
		// can extend it.
		updateProgress(getString("Build_Progress_Writing_Assets"), 0);

		FileUtils.makeDirectories(getAssetsDir());
		getObsFilenames().clear();
		writeDocumentsToAssets();
		writePdfJsFiles();
		writeFeeds();
		writeOnboardingImages();
		writeAndroidDeveloperIdentifier();
	}
	
	/**
	 * Write the colors.xml Android resource file.
	 */
	private void writeAndroidColorResources() {
		// Writes res/values/colors.xml with the primary, dark and accent colours of the default
		// colour theme. It also writes the adaptive icon background colour that ic_launcher.xml
		// refers to when there is no background image.
		List<String> strs = new ArrayList<>();
		ColorDefs colorDefs = getAppConfig().getColorDefs();
		String theme = ColorTheme.DEFAULT_COLOR_THEME;
		
		String colorPrimary = colorDefs.getColorStringFromName("PrimaryColor", theme);
		String colorPrimaryDark = colorDefs.getColorStringFromName("PrimaryDarkColor", theme);
		String colorAccent = colorDefs.getColorStringFromName("AccentColor", theme);
		
		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<resources>");
		strs.add("    <color name=\"colorPrimary\">" + colorPrimary + "</color>");
		strs.add("    <color name=\"colorPrimaryDark\">" + colorPrimaryDark + "</color>");
		strs.add("    <color name=\"colorAccent\">" + colorAccent + "</color>");
		AdaptiveIcon ai = getAppConfig().getAdaptiveIcon();
		// An explicit colour always wins. With only a background image the entry is left out,
		// because writeAndroidAdaptiveIcon then points the background at the image.
		if (ai.hasBackgroundColor()) {
			strs.add("    <color name=\"colorAdaptiveIconBackground\">" + ai.getBackgroundColor() + "</color>");
		} else if (!ai.hasBackgroundImage()) {
			// Neither a background color nor a background image: default to white
			strs.add("    <color name=\"colorAdaptiveIconBackground\">#FFFFFF</color>");
		}
		strs.add("</resources>");
		
		writeToFile(strs, fileSep(getResDir(), "values", "colors.xml"));
	}
	
	
	/**
	 * Write the strings.xml Android resources file(s).
	 */
	private void writeStringResources() {
		// Writes one strings.xml per language. 'default' goes to values/, and any other code goes
		// to values-<code>/ only when isValidLangCodeForAndroidResources accepts it; rejected
		// codes get no file.
		AppDefinition app = getAppDefinition();
		TranslationMappings mappings = getAppConfig().getTranslationMappings();


		// Languages with a non-blank app name come first, in the order of the app names.
		List<String> langs = new ArrayList<>();
		for (Translation tr : app.getAppNames()) {
			String appName = tr.getText();
			if (StringUtils.isNotBlank(appName)) {
				langs.add(tr.getLanguage());
			}
		}
		// Enabled interface languages are added after, without duplicates, so a language with
		// interface text but no app name still gets its drawer strings.
		for (WritingSystem interfaceLangs : getAppConfig().getInterfaceLanguages()) {
			if (interfaceLangs.isEnabled() && !langs.contains(interfaceLangs.getCode())) {
				langs.add(interfaceLangs.getCode());
			}
		}
		
		for (String lang : langs) {
			boolean isDefault = lang.equals("default");
			if (!isDefault && !isValidLangCodeForAndroidResources(lang)) {
				continue;
			}

			List<String> lines = new ArrayList<String>();
			lines.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			lines.add("<resources>");

			// Each file includes only the strings that have a non-blank value for its language.
			String appName = app.getAppNames().getString(lang);
			if (StringUtils.isNotBlank(appName)) {
				appName = StringUtils.encodeForXml(appName);
				// Android string resources need an apostrophe written as \' and do not accept the
				// &apos; entity, so the entity is swapped back. Only app_name gets this swap.
				appName = appName.replace("&apos;", "\\'");
				lines.add("    <string name=\"app_name\">" + appName + "</string>");
			}

			String openDrawer = mappings.getTranslatedString("Button_Open_Drawer", lang);
			if (StringUtils.isNotBlank(openDrawer)) {
				lines.add("    <string name=\"drawer_open\">" + StringUtils.encodeForXml(openDrawer) + "</string>");
			}

			String closeDrawer = mappings.getTranslatedString("Button_Close_Drawer", lang);
			if (StringUtils.isNotBlank(closeDrawer)) {
				lines.add("    <string name=\"drawer_close\">" + StringUtils.encodeForXml(closeDrawer) + "</string>");
			}

			// The config asset name is stored reversed, for example 'Ab3cDe9fGh' becomes
			// 'hGf9eDc3bA'. The name 'Config.xml' is kept as it is.
			if (StringUtils.isNotBlank(mConfigFilename)) {
				String cfgFilename = (mConfigFilename.equals("Config.xml")) ? mConfigFilename : StringUtils.reverse(mConfigFilename);
				lines.add("    <string name=\"cf\">" + cfgFilename + "</string>");		
			}

			// Guarded by the same condition under which writeConfigFileForApp saved the onboarding
			// config; its name is reversed the same way.
			if (needsOnboardingConfig() && StringUtils.isNotBlank(mOnboardingConfigFilename)) {
				String cfgFilename = StringUtils.reverse(mOnboardingConfigFilename);
				lines.add("    <string name=\"of\">" + cfgFilename + "</string>");		
			}

			lines.add("</resources>");

			String valuesDir = (isDefault) ? "values" : "values-" + lang;
			writeToFile(lines, fileSep(getResDir(), valuesDir, "strings.xml"));
		}
	}
	
	/**
	 * Return true if the language code is valid for use as a sub-folder in the Android resources folder.
	 */
	private boolean isValidLangCodeForAndroidResources(String langCode) {
		// Accepts at most three dash-separated parts. Examples: 'pt-rBR' checks language 'pt' and
		// country 'BR'; 'sr-Latn' checks language 'sr' and script 'Latn'; 'zh-rCN-Hans' also
		// checks the script. 'en-US' fails, because a two-letter second part without a leading 'r'
		// matches neither form.
		boolean valid = false;
		
		var langParts = StringUtils.split(langCode, '-', true);
		if (langParts.size() <= 3) {
			// An empty code gives no parts, and the result stays false.
			if (!langParts.isEmpty()) {
				valid = getSettings().getLangCodes().hasLanguageCode2Letter(langParts.get(0));
			}
			if (valid && langParts.size() >= 2) {
				String secondPart = langParts.get(1);
				// The form 'r' followed by two letters is Android's region qualifier; the letters
				// after the 'r' are looked up as a country code.
				if (secondPart.startsWith("r") && secondPart.length() == 3) {
					String countryCode = secondPart.substring(1);
					valid = getSettings().getCountries().hasCountryCode(countryCode);
					if (valid && langParts.size() == 3) {
						valid = getSettings().getLangScripts().hasScript(langParts.get(2));
					}
				} else if (secondPart.length() == 4) {
					// A four-character second part is taken as a script code, and no third part is
					// checked in this form.
					valid = getSettings().getLangScripts().hasScript(secondPart);
				} else {
					valid = false;
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Write the settings.xml Android resources file.
	 */
	private void writeSettingsResources() {
		// splash_image is true only when the Android splash-screen feature is on and at least one
		// 'splash' image exists. splash_duration is the configured Android duration, written as an
		// integer.
		List<String> strs = new ArrayList<>();
		
		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<resources>");
		boolean hasSplashImage = getAppDefinition().getAppConfig().hasFeature("splash-screen") && hasSplashImage(AppPlatform.ANDROID);
		String splash = hasSplashImage ? "true" : "false";
		strs.add("    <bool name=\"splash_image\">" + splash + "</bool>");
		String duration = Integer.toString(getAppDefinition().getAppConfig().getSplashScreenDuration(AppPlatform.ANDROID));
		strs.add("    <integer name=\"splash_duration\">" + duration + "</integer>");
		strs.add("</resources>");
		
		writeToFile(strs, fileSep(getResDir(), "values", "settings.xml"));
	}
	
	/**
	 * Write the xml/method.xml resource file specifying that this app uses a system keyboard.
	 * If the app does not have a system keyboard, no file is written.
	 */
	protected void writeAndroidKeyboardResources() {
		// hasSystemKeyboard is false in this class, so nothing is written unless a subclass
		// overrides it. The file is the one that the service in addKeyboardServiceToManifest
		// points to.
		if (hasSystemKeyboard()) {
			List<String> strs = new ArrayList<>();
			
			strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			strs.add("<input-method xmlns:android=\"http://schemas.android.com/apk/res/android\"");
			strs.add("              android:supportsSwitchingToNextInputMethod=\"true\" />");
	
			writeToFile(strs, fileSep(getResDir(), "xml", "method.xml"));
		}		
	}
	
	/**
	 * Copies helper icons used in HTML from the settings' images/html folder: into assets/icons
	 * for a PWA, the assets root otherwise. Each group depends on a needs* hook that is false for
	 * PWA here, so by default a PWA gets only the video play icon.
	 */
	protected void writeImagesForUseInWritingHtml() {
		String srcDir = fileSep(getSettings().getImagesDir(), "html");
		String subDir = isPWA() ? "icons" : null;
		
		if (needsSettingsIcons()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_outline_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_checkbox_outline_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_checked_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_unchecked_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_checked_24_white.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_radio_button_unchecked_24_white.png"), subDir, EncryptMode.NONE);
		}

		if (needsShareIcon()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_share_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_share_24_white.png"), subDir, EncryptMode.NONE);
		}

		if (needsKeyboardIcons()) {
			saveToAssetsSubDir(fileSep(srcDir, "ic_done_24_black.png"), subDir, EncryptMode.NONE);
			saveToAssetsSubDir(fileSep(srcDir, "ic_done_24_white.png"), subDir, EncryptMode.NONE);
		}
		
		// Progress frames step by 5: progress_000 to progress_100 (21 files) and progress_i000 to
		// progress_i165 (34 files), each number padded to three digits.
		if (needsProgressBar()) {
			for (int i = 0; i <= 100; i += 5) {
				String filename = "progress_" + StringUtils.padWithInitialZeros(i, 3) + ".png";
				saveToAssetsSubDir(fileSep(srcDir, "progress", filename), subDir, EncryptMode.NONE);
			}
			for (int i = 0; i <= 165; i+= 5) {
				String filename = "progress_i" + StringUtils.padWithInitialZeros(i, 3) + ".png";
				saveToAssetsSubDir(fileSep(srcDir, "progress", filename), subDir, EncryptMode.NONE);
			}
		}
		
		if (getAppDefinition().hasVideo()) {
			saveToAssetsSubDir(fileSep(srcDir, "video_play_01.png"), subDir, EncryptMode.NONE);
		}
	}

	/**
	 * These four hooks are true on every platform except PWA; subclasses may override them.
	 */
	protected boolean needsProgressBar() {
		return (mPlatform != AppPlatform.PWA);
	}

	protected boolean needsSettingsIcons() {
		return (mPlatform != AppPlatform.PWA);
	}
	
	protected boolean needsShareIcon() {
		return (mPlatform != AppPlatform.PWA);		
	}
	
	protected boolean needsKeyboardIcons() {
		return (mPlatform != AppPlatform.PWA);		
	}
	
	//endregion
	//region Configuration
	
	protected void writeConfigFileForApp() {
		// The config writer comes from the subclass and calls beforeWriteFeature on this writer
		// while producing the XML.
		ConfigWriter writer = createConfigWriter();
		writer.setIsForPWA(mPlatform == AppPlatform.PWA);
		writer.setKeys(getSettings().getKeys());
		
		String obfuscatedConfigXml = writer.getConfigXml(true, 1);
		String plainConfigXml = writer.getConfigXml(false, 1);
		
		if (mPlatform == AppPlatform.PWA) {
			// A PWA reads plain, pretty-printed XML from assets/appdef.xml.
			mConfigFilename = "appdef.xml";
			writeToFile(XmlUtils.prettyFormat(plainConfigXml), fileSep(getAssetsDir(), mConfigFilename));
		} else {
			mConfigFilename = generateConfigFilename();
			var encryptMode = getAppDefinition().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE;
			saveStringToAssetsDir(obfuscatedConfigXml, mConfigFilename, encryptMode);
			saveOnboardingConfigIfRequired(writer);
		}
		
		// When the settings contain this key, both XML forms are also written unencrypted to the
		// project folder.
		if (getSettings().hasKey("E73F-10E7-41C6-96F2")) {
			writeToFile(obfuscatedConfigXml, fileSep(getProjectDir(), "config-obfuscated.xml"));
			writeToFile(plainConfigXml, fileSep(getProjectDir(), "config-plain.xml"));
		}
	}
	
	/**
	 * The onboarding XML is always compressed and encrypted, under a random name containing 'o'.
	 */
	private void saveOnboardingConfigIfRequired(ConfigWriter writer) {
		if (needsOnboardingConfig()) {
			String onboardingConfigXml = writer.getOnboardingConfigXml(true);
			mOnboardingConfigFilename = generateOnboardingConfigFilename();
			saveStringToAssetsDir(onboardingConfigXml, mOnboardingConfigFilename, EncryptMode.COMPRESS);
		}
	}
	
	/**
	 * A separate onboarding config exists only when there are onboarding screens and the Android
	 * splash-screen feature is off.
	 */
	private boolean needsOnboardingConfig() {
		return getAppDefinition().hasOnboardingScreen() && !getAppConfig().hasFeature("splash-screen");
	}
	
	abstract protected ConfigWriter createConfigWriter();
	
	abstract protected String getHtmlForAbout(String langCode, ExportType exportType);
	
	//	endregion

	@Override
	public Feature beforeWriteFeature(Feature feature, boolean isForApp) {
		// Called by the config writer for each feature. When writing for the app, share-apk-file
		// becomes false in app bundle builds, and settings-share-usage-data becomes false when
		// analytics is off. A new Feature is returned, so the definition's own feature is not
		// changed.
		Feature retval = feature;
		if (isForApp) {
			if (getBuildType() == AppBuildType.ANDROID_APP_BUNDLE && feature.getName().equals("share-apk-file")) {
				retval = new Feature(feature.getName(), "false");
			}
			if (!getAppConfig().getAnalytics().isEnabled() && feature.getName().equals("settings-share-usage-data")) {
				retval = new Feature(feature.getName(), "false");
			}
		}
		return retval;
	}

	protected void writeAbout()
	{
		if (getAppDefinition().getAbout().isEnabled())
		{
			About about = getAppDefinition().getAbout();
			String srcFilename = FileManager.getFullAboutFilename(about, getDataDir());
			if (isObfuscated())
			{
				about.setFilename(newRandomFilename(), true);
				EncryptMode encryptMode = isEncrypted() ? EncryptMode.SIMPLE : EncryptMode.NONE;
				saveToAssetsDir(srcFilename, about.getFilename(true), encryptMode);
			}
			else if (isPWA())
			{
				// The About text is rendered to about.partial.html in the assets folder, and the
				// source file is not copied.
				String aboutText = getAppDefinition().getAboutText();
				String aboutHtml = getHtmlForAbout(aboutText, ExportType.PARTIAL_HTML);
				String destFilename = fileSep(getAssetsDir(), "about.partial.html");
				writeToFile(aboutHtml, destFilename);
			}
			else
			{
				saveToAssetsDir(srcFilename, about.getFilename(), EncryptMode.NONE);
			}
		}
	}

	protected void writeAudioClips()
	{
		writeAudioClips(getAppDefinition().getAudioClips());
	}

	protected void writeAudioClips(AudioClips audioClips)
	{
		if (!audioClips.isEmpty())
			updateProgress(getString("Build_Progress_Writing_Audio_Clips"));
		for (AudioFileInfo audioInfo : audioClips)
		{
			AudioSource audioSource = getAppDefinition().getAudioSource(audioInfo);
			audioInfo.clearObfuscatedFilename();

			String srcFilename = FileManager.getFullAudioFilename(audioInfo, getDataDir());
			// When the expected file is missing for an ASSETS source, a blank name falls back to
			// <data>/audio/<clip filename>. requireAppSourceFile then finds the file, ignoring
			// case, or throws.
			if (!FileUtils.fileExists(srcFilename) && audioSource != null &&
				audioSource.getType() == AudioSourceType.ASSETS)
			{
				// Fall back to the audio folder under the data folder
				if (StringUtils.isBlank(srcFilename))
					srcFilename = fileSep(getDataDir(), "audio", audioInfo.getFilename());
				srcFilename = requireAppSourceFile(srcFilename);
			}
			if (FileUtils.fileExists(srcFilename))
			{
				if (!audioInfo.hasAudioFileSize())
				{
					long fileSize = FileUtils.getFileSize(srcFilename);
					audioInfo.setAudioFileSize(fileSize);
				}

				if (audioSource != null && audioSource.getType() == AudioSourceType.ASSETS)
				{
					if (!isPWA())
					{
						if (getAppDefinition().isDataCompressed())
						{
							String obfAudioFilename = newRandomFilename() + ".png";
							// saveToAssetsDir throws when a copy fails, so reaching the assignment
							// means the file was written.
							if (saveToAssetsDir(srcFilename, obfAudioFilename, EncryptMode.NONE))
								audioInfo.setFilename(obfAudioFilename, true);
						}
						else
						{
							String destFilename = FileUtils.filenameWithoutPath(srcFilename);
							saveToAssetsDir(srcFilename, destFilename, EncryptMode.NONE);
						}
					}
					else
					{
						saveToAssetsSubDir(srcFilename, "clips", EncryptMode.NONE);
					}
				}
			}
		}
	}

	/**
	 * Only an expiry that can expire has a message file to copy. Encrypted builds store it under a
	 * random name with simple encryption.
	 */
	protected void writeExpiry()
	{
		Expiry expiry = getAppDefinition().getAppConfig().getExpiry();
		if (expiry.canExpire())
		{
			String srcFilename = FileManager.getFullExpiryFilename(expiry, getDataDir());
			if (isEncrypted())
			{
				expiry.setFilename(newRandomFilename(), true);
				saveToAssetsDir(srcFilename, expiry.getFilename(true), EncryptMode.SIMPLE);
			}
			else
			{
				saveToAssetsDir(srcFilename, expiry.getFilename(), EncryptMode.NONE);
			}
		}
	}

	protected boolean isPWA()
	{
		return mPlatform == AppPlatform.PWA;
	}

	protected boolean isEncrypted()
	{
		return !isPWA();
	}

	protected boolean isObfuscated()
	{
		boolean obfuscated = true;
		if (mPlatform == AppPlatform.PWA)
			obfuscated = false;
		return obfuscated;
	}

	/**
	 * Uses the configured build folder, or the default one. On Windows, a path with any character
	 * other than letters, digits, space, backslash, colon, underscore or dash is replaced by a
	 * fixed folder, and that choice is saved into the settings so later builds use it too.
	 */
	public String createBuildDir()
	{
		String buildDir = mSettings.getBuildEnv().getBuildDir();
		if (StringUtils.isBlank(buildDir))
			buildDir = FileManager.getDefaultBuildDir();
		if (OsUtils.isWindows())
		{
			if (!validateWindowsBuildDir(buildDir))
			{
				// Example: 'D:\builds (old)' fails because of the parentheses, as does any path
				// using forward slashes or non-ASCII letters.
				buildDir = "C:\\temp\\SIL\\build";
				mSettings.getBuildEnv().getFolders().setValue("build", buildDir);
			}
		}
		FileUtils.makeDirectories(buildDir);
		// Stored so that createProjectDir and getBuildFolder use the folder actually created.
		mBuildDir = buildDir;
		return buildDir;
	}

	/**
	 * Behaves exactly like createBuildDir; the project folder itself is emptied later, in
	 * createProjectDir.
	 */
	public String createAndClearBuildDir()
	{
		return createBuildDir();
	}

	/**
	 * Checks that every character in the path is alphanumeric, a space, a backslash, a colon,
	 * a dash or an underscore.
	 */
	private boolean validateWindowsBuildDir(String buildDir)
	{
		boolean result = true;
		// \A and \z anchor the match to the whole string, and '+' requires at least one character,
		// so an empty path fails too.
		if (!buildDir.matches("\\A[ A-Za-z0-9\\\\:_-]+\\z"))
		{
			result = false;
		}
		return result;
	}

	/**
	 * Builds <build folder>/<program abbrev>.<id>/<a|i|p>. A fast APK rebuild keeps the folder and
	 * cleans everything but Gradle's state; any other build replaces it with an empty folder. It
	 * then creates res, res/drawable, res/values and assets.
	 */
	private void createProjectDir(int index)
	{
		String projectSubFolder = getProjectSubFolder(index);

		// The build folder is created only when neither setBuildFolder nor createBuildDir has set
		// it yet.
		if (!hasBuildFolder())
			createBuildDir();
		String platformDir = getPlatformFolderName();
		mProjectDir = fileSep(getBuildFolder(), projectSubFolder, platformDir);

		if (isFastAndroidApkRebuild())
		{
			FileUtils.makeDirectories(mProjectDir);
			cleanProjectDirForFastAndroidApkRebuild();
		}
		else
		{
			replaceProjectDirWithEmptyDirectory();
		}

		mResDir = fileSep(mProjectDir, "res");
		FileUtils.makeDirectories(getResDir());
		FileUtils.makeDirectories(fileSep(getResDir(), "drawable"));
		String resValuesDir = fileSep(getResDir(), "values");
		FileUtils.makeDirectories(resValuesDir);

		mAssetsDir = fileSep(mProjectDir, "assets");
		FileUtils.makeDirectories(getAssetsDir());
	}

	/**
	 * Example: index 0 gives '001', so the folder is '<abbrev>.001'. A fast rebuild with a known
	 * identity uses 12 hex characters of its hash instead, so each app keeps the same folder, and
	 * its Gradle state, across runs.
	 */
	private String getProjectSubFolder(int index)
	{
		String folderId = StringUtils.padWithInitialZeros(index+1, 3);
		if (isFastAndroidApkRebuild())
		{
			String identity = getProjectFolderIdentity();
			if (StringUtils.isNotBlank(identity))
				folderId = getProjectFolderHash(identity);
		}
		return getSettings().getProgramAbbrev() + "." + folderId;
	}

	/**
	 * Uses the app's filename, else its package name, with backslashes turned into slashes,
	 * trimmed and lower-cased in the root locale. The same app saved with other separators or
	 * letter case therefore maps to the same folder. The result is blank when neither name is set.
	 */
	private String getProjectFolderIdentity()
	{
		AppDefinition app = getAppDefinition();
		String result = "";
		if (app != null && app.hasFilename())
			result = app.getFilename();
		else if (app != null && app.hasPackageName())
			result = app.getPackageName();
		if (StringUtils.isNotBlank(result))
			result = result.replace("\\", "/").trim().toLowerCase(Locale.ROOT);
		return result;
	}

	/**
	 * SHA-256 of the UTF-8 identity as lower-case hex, cut to its first 12 characters (48 bits).
	 * Every Java platform is required to provide SHA-256, so the catch is not expected to run.
	 */
	private String getProjectFolderHash(String identity)
	{
		String result = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(identity.getBytes(StandardCharsets.UTF_8));
			result = StringUtils.bytesToHex(hash).toLowerCase(Locale.ROOT)
				.substring(0, 12);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Empties the project folder except for 'build' and '.gradle', which hold Gradle's incremental
	 * state. Other entries are renamed into one sibling trash folder and deleted on a background
	 * thread; an entry that cannot be moved is deleted in place before the method returns.
	 */
	private void cleanProjectDirForFastAndroidApkRebuild()
	{
		File projectDir = new File(mProjectDir);
		File[] files = projectDir.listFiles();
		// listFiles returns null when the path is not a readable folder, and then nothing is
		// cleaned.
		if (files == null)
			return;

		File trashDir = createTrashDir(projectDir);
		boolean hasTrash = false;

		for (File file : files)
		{
			String name = file.getName();
			if (name.equals("build") || name.equals(".gradle"))
				continue;

			try
			{
				// The trash folder is created on the first move only, and calling makeDirectories
				// again on later moves is harmless.
				FileUtils.makeDirectories(trashDir.getAbsolutePath());
				java.nio.file.Files.move(file.toPath(), new File(trashDir, name).toPath());
				hasTrash = true;
			}
			catch (IOException e)
			{
				deleteSynchronously(file);
			}
		}

		// The trash folder is deleted in the background only when something was moved into it.
		if (hasTrash)
			deleteFolderInBackground(trashDir);
		else
			FileUtils.deleteFile(trashDir.getAbsolutePath());
	}

	/**
	 * Renames the old project folder to a trash name, recreates an empty folder and deletes the
	 * trash in the background, so the build does not wait for a large deletion. If the rename
	 * fails, the folder is cleaned in place instead.
	 */
	private void replaceProjectDirWithEmptyDirectory()
	{
		File projectDir = new File(mProjectDir);
		if (projectDir.exists())
		{
			File trashDir = createTrashDir(projectDir);
			try
			{
				java.nio.file.Files.createDirectories(projectDir.getParentFile().toPath());
				// Files.move with no options renames the folder and fails if the target exists;
				// the millisecond time and random suffix make that unlikely.
				java.nio.file.Files.move(projectDir.toPath(), trashDir.toPath());
				FileUtils.makeDirectories(mProjectDir);
				deleteFolderInBackground(trashDir);
			}
			catch (IOException e)
			{
				// The fallback deletes the contents synchronously, which can be slow but leaves
				// the same empty folder.
				FileUtils.makeDirectories(mProjectDir);
				FileUtils.cleanDirectory(mProjectDir);
			}
		}
		else
		{
			FileUtils.makeDirectories(mProjectDir);
		}
	}

	/**
	 * Sibling name '<project>.delete-<milliseconds>-<random>', for example 'a.delete-<ms>-<n>'.
	 * The time and random number keep successive trash folders apart.
	 */
	private File createTrashDir(File projectDir)
	{
		File parentDir = projectDir.getParentFile();
		String trashName = projectDir.getName() + ".delete-" +
			System.currentTimeMillis() + "-" +
			Math.abs(mRandom.nextInt());
		return new File(parentDir, trashName);
	}

	/**
	 * A daemon thread named 'Delete-<folder>' does not keep the JVM running, and the build
	 * continues while it deletes.
	 */
	private void deleteFolderInBackground(File folder)
	{
		Thread thread = new Thread(() -> FileUtils.deleteFolder(folder.getAbsolutePath()),
			"Delete-" + folder.getName());
		thread.setDaemon(true);
		thread.start();
	}

	private void deleteSynchronously(File file)
	{
		if (file.isDirectory())
			FileUtils.deleteFolder(file.getAbsolutePath());
		else
			FileUtils.deleteFile(file.getAbsolutePath());
	}

	/**
	 * One letter per platform: 'i' for iOS, 'p' for PWA, 'a' for anything else. Gradle names
	 * release outputs after the project folder, which is why the release file names below start
	 * with this letter (a-release.apk, a-release.aab).
	 */
	private String getPlatformFolderName()
	{
		String folderName;
		switch (mPlatform)
		{
			case IOS:
				folderName = "i";
				break;
			case PWA:
				folderName = "p";
				break;
			default:
				folderName = "a";
				break;
		}
		return folderName;
	}

	public ScriptWriter getScriptWriter()
	{
		return createScriptWriter();
	}

	/**
	 * The writer depends on the OS running this program, not on the target platform: a batch file
	 * writer on Windows, a bash writer elsewhere.
	 */
	public static ScriptWriter createScriptWriter()
	{
		ScriptWriter writer;
		OsUtils.Platform platform = OsUtils.getOS();
		if (platform == OsUtils.Platform.Windows)
			writer = new BatchFileWriter();
		else
			writer = new BashScriptWriter();
		return writer;
	}

	/**
	 * Sets JAVA_HOME and ANDROID_HOME, plus GRADLE_HOME and MAVEN_HOME when includeGradle is true,
	 * and prepends each bin or tools folder to PATH. Each prepend goes in front of the last, so
	 * Maven's bin, or the SDK tools without Gradle, is searched first.
	 */
	private void addPaths(ScriptWriter s, boolean includeGradle)
	{
		s.addBlankMessage();
		s.addHeaderMessage("Setting paths");
		s.add(s.hideCommands());
		s.add("");
		s.add(s.setEnvironment("JAVA_HOME", mBuild.getFolder("jdk")));
		s.add(s.setEnvironment("ANDROID_HOME", mBuild.getFolder("android.sdk")));
		if (includeGradle)
		{
			s.add(s.setEnvironment("GRADLE_HOME", mBuild.getGradleDir()));
			s.add(s.setEnvironment("MAVEN_HOME", mBuild.getMavenDir()));
		}
		s.add("");
		s.add(s.hideCommands());
		s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("JAVA_HOME"), "bin")));
		s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("ANDROID_HOME"), "tools")));
		if (includeGradle)
		{
			s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("GRADLE_HOME"), "bin")));
			s.add(s.prependEnvironment("PATH", fileSep(s.variableReference("MAVEN_HOME"), "bin")));
		}
		s.add(s.getBlankMessage());
		s.add(s.printEnvironment("JAVA_HOME"));
		s.add(s.printEnvironment("ANDROID_HOME"));
		if (includeGradle)
		{
			s.add(s.printEnvironment("GRADLE_HOME"));
			s.add(s.printEnvironment("MAVEN_HOME"));
			s.addBlankMessage();
			s.add(s.printEnvironment("PATH"));
		}
		s.add(s.showCommands());
		s.add("");
	}

	/*----------------------------------------------------------------------------------------------
	 * Android build script
	----------------------------------------------------------------------------------------------*/

	private void writeAndroidBuildScript(String scriptName)
	{
		// Writes the Android build script. The main body prints build info, sets paths, runs
		// Gradle for the build type, removes gradle.properties, stops on a Gradle error, and then
		// calls a subroutine chosen by whether the expected APK or bundle exists; the subroutines
		// are appended after endScript. ANDROID_APP_ASSETS runs no Gradle and only copies the
		// assets into the app project's folder.
		ScriptWriter s = getScriptWriter();

		// Set only in the APK branch below, and passed on only in that case; it stays null for
		// bundle and asset builds.
		List<String> abiList = null;
		String logFile = fileSep(mProjectDir, "output.log");

		// Main script
		s.add(s.tee(logFile));
		// ERROR_CODE starts at 0. The 'no output' subroutines set it to 1, and the script exits
		// with it.
		s.add(s.setLocalVariable("ERROR_CODE", 0));
		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		s.addHeaderMessage(getBuildType() == AppBuildType.ANDROID_APP_ASSETS ?
			"Copying Android app assets" : "Building Android app");
		s.addBlankMessage();
		addAppInformation(s);
		s.add(s.beginLocalEnvironment());
		addPaths(s, true);
		s.add(s.hideCommands());
		s.addBlankMessage();
		s.addHeaderMessage("JDK");
		s.addBlankMessage();
		String javaExe = FileUtils.fileSep(mBuild.getJdkBinDir(), OsUtils.getExecutableName("java"));
		s.add(s.call(s.quote(javaExe) + " -version"));
		s.addBlankMessage();
		s.addHeaderMessage("Android SDK");
		s.add(s.chdir(mProjectDir));
		s.addBlankMessage();
		s.addMessage("Target Android Platform:    " + mBuild.getApiVersionDisplayName(mBuild.getTargetApi()));
		s.addMessage("Minimum Android Platform:   " + mBuild.getApiVersionDisplayName(Integer.toString(mApp.getMinSdkVersion())));
		s.addMessage("SDK Tools Version:          " + mBuild.getSdkToolsVersion());
		s.addMessage("SDK Build Tools Version:    " + mBuild.getBuildToolsVersion());
		s.addMessage("SDK Platform Tools Version: " + mBuild.getPlatformToolsVersion());
		if (hasAssetPacks())
			addAssetPackInformation(s);
		s.addBlankMessage();
		String compileCommand;
		boolean isApk;
		switch (getBuildType())
		{
			case ANDROID_APP_BUNDLE:
				s.addHeaderMessage("Compiling Android App Bundle");
				// With asset packs only bundleRelease runs, since an APK would lack the files
				// moved into packs; otherwise an APK is assembled alongside the bundle.
				compileCommand = hasAssetPacks() ? "gradle clean bundleRelease" :
					"gradle clean assembleRelease bundleRelease";
				isApk = false;
				break;
			case ANDROID_APP_ASSETS:
				compileCommand = null;
				isApk = false;
				break;
			default:
				s.addHeaderMessage("Compiling Android APK");
				// Skipping 'clean' keeps the build folder from the last run, which is what makes
				// the fast rebuild fast.
				if (isFastAndroidApkRebuild())
				{
					compileCommand = "gradle assembleRelease";
					s.addBlankMessage();
					s.addMessage("Using fast APK rebuild: preserving Gradle build state and skipping clean.");
				}
				else
				{
					compileCommand = "gradle clean assembleRelease";
				}
				isApk = true;
				break;
		}
		if (compileCommand != null)
		{
			// The build environment can force offline mode, and --offline is then appended
			// whatever the connection.
			if (mBuild.isOffline())
			{
				compileCommand += " --offline";
				s.addBlankMessage();
				s.addMessage("Using compiler in offline mode, as specified in build settings.");
			}
			else
			{
				// The connection test runs now, while the script is being written, and not when
				// the script runs; without a connection the script compiles offline.
				boolean isConnected = FileUtils.testInternetConnection("maven.org");
				if (!isConnected)
				{
					compileCommand += " --offline";
					s.addBlankMessage();
					s.addMessage("No internet connection found. Using compiler in offline mode.");
				}
			}
			String gradleCacheDir = mBuild.getGradleCacheDir();
			// A configured Gradle cache folder is passed with -g, quoted so that spaces work.
			if (StringUtils.isNotBlank(gradleCacheDir))
				compileCommand += " -g \"" + gradleCacheDir + "\"";
			compileCommand += " --warning-mode=none";

			s.add(s.showCommands());
			s.add(s.call(compileCommand));
			// The exit code is saved so gradle.properties can be removed before the script exits
			// on a failed compile.
			s.add(s.captureExitCode("BUILD_EXIT_CODE"));
			s.add(s.hideCommands());
			// Remove the gradle.properties file unless the settings have the key
			String grProps = fileSep(mProjectDir, "gradle.properties");
			// gradle.properties holds the keystore and key passwords from writeGradleProperties.
			// It is removed after the compile, whether or not the compile succeeded, unless the
			// settings contain this key.
			if (!getSettings().hasKey("BD51-5D10-49B2-B2BE"))
				s.add(s.rm(grProps));
			s.add(s.exitIfSavedErrorCode("BUILD_EXIT_CODE"));
			if (isApk)
			{
				s.add("");
				s.add(s.dir(getApkBuildDir()));

				// A blank APK output folder becomes 'apk' under the app data folder. This changes
				// the shared build environment before the target names below are computed.
				if (StringUtils.isBlank(mBuild.getApkOutputDir()))
					mBuild.setFolder("apk.output", fileSep(mSettings.getAppDataDir(), "apk"));

				// Existing targets are deleted first, so a stale APK cannot be mistaken for this
				// build's output.
				abiList = getAbiListForSplittingApks();
				if (!abiList.isEmpty())
				{
					for (String abi : abiList)
					{
						String targetApkFilename = getTargetApkFilename(abi);
						s.add(s.rmIfExists(targetApkFilename));
					}
				}
				else
				{
					String targetApkFilename = getTargetApkFilename();
					s.add(s.rmIfExists(targetApkFilename));
				}
				// With ABI splits the existence check looks at one ABI's APK: the
				// after-build-device-architecture feature value if set, else the first ABI in the
				// list (armeabi-v7a).
				String testApk;
				if (abiList.isEmpty())
				{
					testApk = getReleaseApkFilename("");
				}
				else
				{
					String arch = getSettings().getBuildEnv().getFeatures().getValue("after-build-device-architecture");
					if (StringUtils.isBlank(arch))
						arch = abiList.get(0);
					testApk = getReleaseApkFilename(arch);
				}
				s.add(s.ifConditionDoElse(s.conditionFileExists(testApk), "DO_APK_EXISTS",
					"DO_NO_APK_EXISTS"));
			}
			else
			{
				s.add("");
				s.add(s.dir(getAndroidAppBundleBuildDir()));

				if (StringUtils.isBlank(mBuild.getApkOutputDir()))
					mBuild.setFolder("apk.output", fileSep(mSettings.getAppDataDir(), "apk"));

				String targetBundleFilename = getTargetAndroidAppBundleFilename();
				s.add(s.rmIfExists(targetBundleFilename));
				String releaseBundleFilename = getReleaseAppBundleFilename();
				s.add(s.ifConditionDoElse(s.conditionFileExists(releaseBundleFilename),
					"DO_APP_BUNDLE_EXISTS", "DO_NO_APP_BUNDLE_EXISTS"));
			}
		}
		// Assets are copied fresh into the app project's assets folder, replacing the previous
		// copy entirely.
		if (getBuildType() == AppBuildType.ANDROID_APP_ASSETS)
		{
			String assetsDir = getAndroidAppAssetsDir();
			s.addMessage("Copying assets to app project folder...");
			s.add(s.rmdirIfExists(assetsDir));
			s.add(s.mkdir(assetsDir));
			s.add(s.copydir(getAssetsDir(), assetsDir));
		}
		// The log is copied whenever it exists, for success and failure alike.
		s.add(s.ifConditionDo(s.conditionFileExists(logFile), "DO_LOG_EXISTS"));
		s.add("");
		s.add(s.endLocalEnvironment());
		s.add(s.exit(s.localVariableReference("ERROR_CODE")));
		s.endScript(false);

		// Copy output.log to final location
		s.add("");
		// Subroutines follow endScript, so they run only when the main body calls them.
		s.add(s.beginSub("DO_LOG_EXISTS"));
		s.addBlankMessage();
		s.addMessage("Copying log to output folder");
		s.addBlankMessage();
		s.add(s.copy(logFile, getTargetApkLogFilename()));
		s.add(s.endSub("DO_LOG_EXISTS"));

		// APK exists
		if (getBuildType() != AppBuildType.ANDROID_APP_ASSETS)
		{
			if (isApk)
				addDoApkExistsSub(s, abiList);
			else
				addDoAppBundleExistsSub(s);
		}

		// APK does not exist
		if (getBuildType() != AppBuildType.ANDROID_APP_ASSETS)
		{
			if (isApk)
				addDoNoApkExistsSub(s);
			else
				addDoNoAppBundleExistsSub(s);
		}

		// Make sure the output folder and subfolders exist
		FileUtils.makeDirectories(mBuild.getFolder("apk.output"));
		// The output and mappings folders are created now, so the copy commands have a destination
		// when the script runs.
		FileUtils.makeDirectories(getTargetProGuardMappingDir());

		// Write the script to a file
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName(scriptName));
		s.writeToFile(scriptFilename);
		mScriptFilename = scriptFilename;
	}

	//========================================================================================================
	// Member functions
	//========================================================================================================
	private void addDoApkExistsSub(ScriptWriter s, List<String> abiList) {
		// Copies each APK (one per ABI, or the single one) and the R8 mapping file to the output
		// folders and lists them. It then installs and starts the app if the features ask for it,
		// and removes Gradle's build and .gradle folders unless this is a fast rebuild, which
		// keeps them for the next run.
		boolean runAfterInstall;
		s.add("");
		s.add(s.beginSub("DO_APK_EXISTS"));
		s.addBlankMessage();
		s.addMessage("Copying APK to output folder");
		s.addBlankMessage();
		if (!abiList.isEmpty())
		{
			for (String abi : abiList)
			{
				String targetApkFilename = getTargetApkFilename(abi);
				s.add(s.copy(getReleaseApkFilename(abi), targetApkFilename));
			}
		}
		else
		{
			String targetApkFilename = getTargetApkFilename();
			s.add(s.copy(getReleaseApkFilename(), targetApkFilename));
		}
		String targetMappingFilename = getTargetProGuardMappingFilename();
		s.add(s.copy(getReleaseProGuardMappingFilename(), targetMappingFilename));
		s.addBlankMessage();
		s.addBlankMessage();
		s.addMessage("Android APK built successfully.");
		s.addBlankMessage();
		if (!abiList.isEmpty())
		{
			// The listing puts '*' in place of the ABI, so one dir command shows every split APK.
			String targetApkFilename = fileSep(mBuild.getApkOutputDir(), mApp.getTargetApkFilename("*"));
			s.add(s.dir(targetApkFilename));
		}
		else
		{
			String targetApkFilename = getTargetApkFilename();
			s.add(s.dir(targetApkFilename));
		}
		s.addBlankMessage();
		if (mBuild.getFeatures().hasFeature("after-build-install"))
		{
			runAfterInstall = mBuild.getFeatures().hasFeature("after-build-run");
			addInstallAndRunApkToScript(s, runAfterInstall, "");
		}
		// A fast rebuild keeps build and .gradle; removing them would make the next run start from
		// scratch.
		if (!isFastAndroidApkRebuild())
		{
			s.add("");
			s.add(s.rmdir(fileSep(mProjectDir, "build")));
			s.add(s.rmdir(fileSep(mProjectDir, ".gradle")));
		}
		s.add(s.chdir(mBuild.getFolder("apk.output")));
		// The window closes after 5 seconds only for single builds with the
		// after-build-close-window feature; multiple builds leave it open.
		if (mBuild.getFeatures().hasFeature("after-build-close-window") && !isMultipleBuilds())
		{
			s.add("");
			s.addMessage("Closing window after a short delay...");
			s.addSleep(5);
			s.add(s.exit());
		}
		s.add(s.endSub("DO_APK_EXISTS"));
	}

	/**
	 * Adds the commands to the script to install (and optionally run) the APK on an attached
	 * Android device.
	 *
	 * @param s Object used to write to the script being created
	 * @param runAfterInstall If true, commands are added that start the app on the attached
	 * Android device after the apk has been installed
	 */
	private void addInstallAndRunApkToScript(ScriptWriter s, boolean runAfterInstall, String deviceSerial) {
		// Changes into the SDK platform-tools folder and runs adb from there, made executable
		// first when not on Windows. 'adb devices' lists the devices, then 'install -r' replaces
		// any existing install. A non-blank serial adds -s to the install and start commands but
		// not to 'adb devices'.
		s.add("");
		s.addBlankMessage();
		s.addHeaderMessage("Installing APK on attached device");
		s.addBlankMessage();
		s.add(s.chdir(mBuild.getAndroidSdkPlatformToolsDir()));
		if (!OsUtils.isWindows())
			s.add("chmod +x adb");
		String adbCommand = OsUtils.isWindows() ? "adb" : "./adb";
		String adbDeviceCommand = adbCommand +
			(StringUtils.isNotBlank(deviceSerial) ? " -s " + deviceSerial : "");
		s.add(adbCommand + " devices");
		String arch = mBuild.getFeatures().getValue("after-build-device-architecture");
		// The architecture feature picks which split APK is installed; see
		// getTargetApkFilenameToInstall.
		String targetApkFilename = getTargetApkFilenameToInstall(arch);
		s.add(adbDeviceCommand + " install -r \"" + targetApkFilename + "\"");
		if (runAfterInstall)
		{
			s.addBlankMessage();
			s.addHeaderMessage("Starting app on attached device");
			s.addBlankMessage();
			// 'am start -n <package>/<activity>' starts the activity named by the subclass's
			// getStartActivityName.
			s.add(adbDeviceCommand + " shell am start -n " + mApp.getPackageName() + "/" + getStartActivityName());
		}
	}

	/**
	 * The ABI-specific APK is chosen only when APKs are split and an architecture is given;
	 * otherwise the single APK name is used, even when splits exist.
	 */
	public String getTargetApkFilenameToInstall(String arch) {
		List<String> abiList = getAbiListForSplittingApks();
		return (!abiList.isEmpty() && !StringUtils.isBlank(arch)) ? getTargetApkFilename(arch) : getTargetApkFilename();
	}

	/**
	 * Lists output files from earlier builds that exist now: the APK or split APKs for the current
	 * split setting, the app bundle and the IPA.
	 */
	public List<String> getExistingAppBuildOutputFilenames() {
		List<String> filenames = new ArrayList<String>();
		List<String> abiList = getAbiListForSplittingApks();
		if (abiList.isEmpty())
			addFilenameIfExists(filenames, getTargetApkFilename());
		else
		{
			for (String abi : abiList)
				addFilenameIfExists(filenames, getTargetApkFilename(abi));
		}
		addFilenameIfExists(filenames, getTargetAndroidAppBundleFilename());
		addFilenameIfExists(filenames, getTargetIpaFilename());
		return filenames;
	}

	private String getTargetIpaFilename() {
		return fileSep(mBuild.getIpaOutputDir(), mApp.getTargetIpaFilename());
	}

	private void addFilenameIfExists(List<String> filenames, String filename) {
		if (FileUtils.fileExists(filename))
			filenames.add(filename);
	}

	/**
	 * Prints the failure messages and sets ERROR_CODE to 1, so the script exits with an error.
	 */
	private void addDoNoApkExistsSub(ScriptWriter s) {
		s.add("");
		s.add(s.beginSub("DO_NO_APK_EXISTS"));
		s.addBlankMessage();
		s.addMessage(getString("Message_Build_Apk_Build_Failed"));
		s.addMessage(getString("Message_Build_Apk_Build_Failed_Info"));
		s.addBlankMessage();
		s.add("");
		s.add(s.setLocalVariable("ERROR_CODE", 1));
		s.add(s.endSub("DO_NO_APK_EXISTS"));
	}

	/**
	 * Copies the bundle, the APK when there are no asset packs, and the mapping file, then always
	 * removes build and .gradle, since fast rebuilds never apply to bundles.
	 */
	private void addDoAppBundleExistsSub(ScriptWriter s) {
		s.add("");
		s.add(s.beginSub("DO_APP_BUNDLE_EXISTS"));
		s.addBlankMessage();
		// With asset packs, Gradle ran only bundleRelease, so there is no APK to copy.
		boolean copyApk = !hasAssetPacks();
		s.addMessage((copyApk ? "Copying app bundle and apk to output folder" : "Copying app bundle to output folder"));
		s.addBlankMessage();
		String targetBundleFilename = getTargetAndroidAppBundleFilename();
		s.add(s.copy(getReleaseAppBundleFilename(), targetBundleFilename));
		String targetApkFilename = getTargetApkFilename();
		if (copyApk) {
			s.add(s.copy(getReleaseApkFilename(), targetApkFilename));
		}
		String targetMappingFilename = getTargetProGuardMappingFilename();
		s.add(s.copy(getReleaseProGuardMappingFilename(), targetMappingFilename));
		s.addBlankMessage();
		s.addBlankMessage();
		s.addMessage("App Bundle built successfully.");
		s.addBlankMessage();
		s.add(s.dir(targetBundleFilename));
		if (copyApk) {
			s.add(s.dir(targetApkFilename));
		}
		s.addBlankMessage();

		s.add("");
		s.add(s.rmdir(fileSep(mProjectDir, "build")));
		s.add(s.rmdir(fileSep(mProjectDir, ".gradle")));
		s.add(s.chdir(mBuild.getFolder("apk.output")));
		if (mBuild.getFeatures().hasFeature("after-build-close-window") && !isMultipleBuilds())
		{
			s.add("");
			s.addMessage("Closing window after a short delay...");
			s.addSleep(5);
			s.add(s.exit());
		}
		s.add(s.endSub("DO_APP_BUNDLE_EXISTS"));
	}

	private void addDoNoAppBundleExistsSub(ScriptWriter s) {
		s.add("");
		s.add(s.beginSub("DO_NO_APP_BUNDLE_EXISTS"));
		s.addBlankMessage();
		s.addMessage(getString("Message_Build_Apk_Build_Failed"));
		s.addMessage(getString("Message_Build_App_Bundle_Build_Failed_Info"));
		s.addBlankMessage();
		s.add("");
		s.add(s.setLocalVariable("ERROR_CODE", 1));
		s.add(s.endSub("DO_NO_APP_BUNDLE_EXISTS"));
	}

	public String writeScriptForApkInstall(AppDefinition app, int index) {
		return writeScriptForApkInstall(app, index, "");
	}

	/**
	 * Creates the project folder for this index and writes a script that installs and starts the
	 * APK already in the output folder; nothing is built. Outside a fast rebuild, createProjectDir
	 * empties that folder. Paths are set without the Gradle entries.
	 */
	public String writeScriptForApkInstall(AppDefinition app, int index, String deviceSerial) {
		setAppDefinition(app);
		createProjectDir(index);
		mAppBuildType = AppBuildType.ANDROID_APK;
		ScriptWriter s = getScriptWriter();
		getAbiListForSplittingApks();
		s.beginScript();
		s.add(s.hideCommands());
		s.addUtf8CodePage();
		s.addBlankMessage();
		s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
		s.addHeaderMessage(mSettings.getVersion());
		s.addBlankMessage();
		s.addHeaderMessage("Installing Android app");
		s.addBlankMessage();
		addAppInformation(s);
		s.add(s.beginLocalEnvironment());
		addPaths(s, false);
		s.add(s.hideCommands());
		addInstallAndRunApkToScript(s, true, deviceSerial);
		s.add("");
		s.add(s.endLocalEnvironment());
		s.add(s.exit(s.localVariableReference("ERROR_CODE")));
		s.endScript(false);
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName("installapk"));
		s.writeToFile(scriptFilename);
		// Unlike the build methods, this returns the path without storing it in mScriptFilename.
		return scriptFilename;
	}

	private String getTargetApkFilename(String abi) {
		return fileSep(mBuild.getApkOutputDir(), mApp.getTargetApkFilename(abi));
	}

	private String getTargetApkFilename() {
		return fileSep(mBuild.getApkOutputDir(), mApp.getTargetApkFilename());
	}

	private String getTargetAndroidAppBundleFilename() {
		return fileSep(mBuild.getApkOutputDir(), mApp.getTargetAndroidAppBundleFilename());
	}

	/**
	 * Named '<package>-<versionName>-mapping.txt' in a 'mappings' folder of the APK output, for
	 * example 'com.x.app-1.2-mapping.txt'.
	 */
	private String getTargetProGuardMappingFilename() {
		String filename = mApp.getPackageName() + "-" + mApp.getVersionName() + "-mapping.txt";
		return fileSep(getTargetProGuardMappingDir(), filename);
	}

	private String getTargetProGuardMappingDir() {
		return fileSep(mBuild.getApkOutputDir(), "mappings");
	}

	/**
	 * For example, 'app-1.2.apk' gives 'app-1.2-output.log' in the APK output folder.
	 */
	private String getTargetApkLogFilename() {
		String filename = mApp.getTargetApkFilename().replace(".apk", "-output.log");
		return fileSep(mBuild.getApkOutputDir(), filename);
	}

	private String getTargetIpaLogFilename() {
		String filename = mApp.getTargetIpaFilename().replace(".ipa", "-output.log");
		return fileSep(mBuild.getIpaOutputDir(), filename);
	}

	// Creates a command string to set a plist value using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistSet(String name, String value, String filename) {
		// Example: name 'CFBundleVersion', value '7' and file 'f' give /usr/libexec/PlistBuddy -c
		// "Set :CFBundleVersion 7" "f". A value containing quotes must go through escapePlistValue
		// first.
		return String.format("/usr/libexec/PlistBuddy -c \"Set :%s %s\" \"%s\"", name, value, filename);
	}

	// Creates a command string to delete a plist value using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistDelete(String name, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Delete :%s\" \"%s\"", name, filename);
	}

	// Creates a command string to merge a plist file into another using PlistBuddy.
	private String macPlistMerge(String inputFilename, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Merge '%s'\" \"%s\"", inputFilename, filename);
	}

	// Creates a command string to compile an asset catalog using actool.
	// If the LGIcon source folder exists, it is compiled as well and
	// LGIcon is used as the app icon.
	private String macACTool(String source, String lgIconSource, String platform, String outputDir, String assetCatalogPartialPlist) {
		String iconName = "AppIcon";
		String acToolCmd = "";
		// With the LGIcon source, both catalogs go to actool and LGIcon is named as the app icon.
		// Both variants target iPhone and iPad with a minimum of iOS 15.0, compress PNGs, and
		// write a partial Info.plist that the caller merges or deletes.
		if(FileUtils.folderExists(lgIconSource)) {
			acToolCmd = String.format(
				"xcrun actool '%s' '%s' --output-format human-readable-text --notices --warnings --compress-pngs --enable-on-demand-resources YES --target-device iphone --target-device ipad  --app-icon %s --minimum-deployment-target %s --platform %s --compile '%s' --output-partial-info-plist '%s'",
				source, lgIconSource, "LGIcon", "15.0", platform,
				outputDir, assetCatalogPartialPlist);
		} else {
			acToolCmd = String.format(
				"xcrun actool '%s' --output-format human-readable-text --notices --warnings --compress-pngs --enable-on-demand-resources YES --target-device iphone --target-device ipad  --app-icon %s --minimum-deployment-target %s --platform %s --compile '%s' --output-partial-info-plist '%s'",
				source, "AppIcon", "15.0", platform,
				outputDir, assetCatalogPartialPlist);
		}
		return acToolCmd;
	}

	// Creates a command string to add a plist value using PlistBuddy.
	// The name and value can be formatted as needed.
	private String macPlistAdd(String name, String type, String value, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Add :%s %s %s\" \"%s\"", name, type, value, filename);
	}

	// Creates a command string to add a plist array using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistAddArray(String name, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Add :%s array\" \"%s\"", name, filename);
	}

	// Creates a command string to add a plist array element using PlistBuddy.
	// The value can be formatted as needed.
	private String macPlistAddArrayElement(String arrayname, String type, String value, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Add :%s: %s %s\" \"%s\"", arrayname, type, value, filename);
	}

	// Creates a command string to add a plist dict using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistAddDict(String name, String filename) {
		// Unlike the other helpers, the name goes in without a leading colon, so callers add any
		// colon they need.
		return String.format("/usr/libexec/PlistBuddy -c \"Add %s dict\" \"%s\"", name, filename);
	}

	/**
	 * The template names are hooks that subclasses may override; copyTemplateApp copies whichever
	 * of these files exist.
	 */
	protected String getSimulatorTemplateFilename() {
		return "TemplateApp.app.bz2";
	}

	protected String getTemplateAppBundleName() {
		return "TemplateApp.app";
	}

	protected String getTemplateAppFilename() {
		return "TemplateApp.ipa";
	}

	protected String getTemplateAppSymbolFilename() {
		return "TemplateApp.app.dSYM";
	}

	private String getTargetIpaSymbolFilename()	{
		return mApp.getTargetIpaFilename().replace(".ipa", ".dSYM");
	}

	protected String getTemplateAppSymbolZippedFilename() {
		return getTemplateAppSymbolFilename() + ".bz2";
	}

	protected String getTemplateAppAssetFilename() {
		return "TemplateApp.assets.zip";
	}

	protected String getTemplateAppBaseName() {
		return "TemplateApp";
	}

	/**
	 * Example: He said "hi" becomes He said \\\"hi\\\". Inside the shell's double quotes that
	 * reaches PlistBuddy as \", and an apostrophe becomes \'.
	 */
	protected String escapePlistValue(String displayName) {
		return displayName.replace("\"", "\\\\\\\"").replace("'", "\\'");
	}

	/**
	 * Zips the project's assets folder straight into the IPA output folder under the target asset
	 * filename and prints the path. An IOException is only printed, and the build reports no
	 * failure.
	 */
	private void writeiOSAssetPackage() {
		AppDefinition app = getAppDefinition();
		String assetsSrc = fileSep(getProjectDir(), "assets");
		try {
			String targetAssetFilename = fileSep(mBuild.getIpaOutputDir(), app.getTargetAssetFilename());
			ZipUtils.zip(assetsSrc, targetAssetFilename);
			System.out.println(targetAssetFilename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Writes, only on a Mac, the bash script that turns prebuilt template apps into this app. It
     * first builds a simulator .app: it unpacks the simulator template, rewrites its Info.plist,
     * copies the assets, compiles the icons and copies the result to the simulator output. Unless
     * mSim is set, it then unpacks the device template IPA, makes the same changes, renames the
     * bundle and executable, zips a new IPA, resigns it, and copies the IPA, log, icon and
     * optionally the dSYM to the output folder.
     */
    private void writeiOSBuildScript(String scriptName) {
        if (OsUtils.isMac()) {
            AppDefinition app = getAppDefinition();
            ScriptWriter s = getScriptWriter();
            String logFile = fileSep(mProjectDir, "output.log");
            s.add(s.tee(logFile));
            s.add(s.setLocalVariable("ERROR_CODE", 0));
            s.beginScript();
            s.add(s.hideCommands());
            s.addBlankMessage();
            s.addHeaderMessage(mSettings.getProgramName().toUpperCase());
            s.addHeaderMessage(mSettings.getVersion());
            s.addBlankMessage();
            s.addHeaderMessage("Building iOS app");
            s.addBlankMessage();
            addAppInformation(s);
            s.addBlankMessage();
            String iosDir = fileSep(getProjectDir(), "ios");
            String assetsSrc = fileSep(getProjectDir(), "assets");
            // Filled by writeIOSDrawableResources earlier in the same build.
            String iconSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "AppIcon.appiconset");
            // Optional source for the LGIcon; macACTool checks at write time whether it exists.
            String lgIconSrc = FileUtils.fileSep(getAppDefinition().getDataDir(), "images", "ios", "iconset", "LGIcon.icon");
            AppConfig config = getAppDefinition().getAppConfig();
            ImageCollections imgs = config.getImageCollections();
            Images iconImages = imgs.getImages("ios-launcher");
            fileSep(iosDir, "GoogleService-Info.plist");
            boolean hasTextOnImage = getAppDefinition().getAppConfig().hasFeature("text-on-image");
            String assetZip = fileSep(iosDir, getTemplateAppAssetFilename());
            String assetDir = fileSep(iosDir, "Images.xcassets");
            String assetIconDir = fileSep(assetDir, "AppIcon.appiconset");
            // The template asset catalog is unzipped into Images.xcassets, and its AppIcon set is
            // replaced by the one generated for this app.
            s.add(s.mkdir(assetDir));
            s.add("unzip -q " + s.quote(assetZip) + " -d " + s.quote(assetDir));
            s.add(s.rmdir(assetIconDir));
            
            s.add(s.copydirIncludingFolder(iconSrcDir, assetDir));
            // Now do the slide menu icon.
            String drawerSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "SlideMenuIcon.imageset");
            s.add(s.copydirIncludingFolder(drawerSrcDir, assetDir));

            Features features = config.getFeatures();
            if (features.hasFeature("splash-screen-ios")) {
                String splashSrcDir = FileUtils.fileSep(getProjectDir(), "ios", "SplashImage.imageset");
                s.add(s.copydirIncludingFolder(splashSrcDir, assetDir));
            }

            // Escaped once and reused for the simulator and device Info.plist files.
            String displayName = escapePlistValue(app.getAppName());

            s.addHeaderMessage("Build iOS Simulator app");
            s.addBlankMessage();

            String simApp = fileSep(iosDir, getSimulatorTemplateFilename());
            // now extract app bundle into simulator folder
            String simDir = fileSep(iosDir, "simulator");
            String simAppDir = fileSep(simDir, getTemplateAppBundleName());
            s.add(s.rmdir(simDir));
            s.add(s.mkdir(simAppDir));
            // The simulator template may be a zip or a tar archive; the default name is a .bz2
            // archive, which 'tar xf' unpacks.
            if (StringUtils.hasFilenameExt(simApp, "zip")) {
                s.add("unzip -q " + s.quote(simApp) + " -d " + s.quote(simAppDir));
            }
            else {
                s.add("tar xf " + s.quote(simApp) + " -C " + s.quote(simAppDir));
            }
            String simInfoPList = fileSep(simAppDir, "Info.plist");
            s.add(macPlistSet("CFBundleDisplayName", displayName, simInfoPList));
            // Now localizeApp name
            for (Translation appNameTranslation : app.getAppNames()) {
                String language = appNameTranslation.getLanguage();
                // Names whose language contains 'default' go to CFBundleDisplayName above. Each
                // other language gets <lang>.lproj/InfoPlist.strings, converted to binary plist
                // format.
                if (language.contains("default")) continue;
                String projDir = fileSep(simAppDir, language + ".lproj");
                String plistStrings = fileSep(projDir, "InfoPlist.strings");
                s.add(s.mkdir(projDir));
                s.add(macPlistAdd("CFBundleDisplayName",
                                  "string",
                                  escapePlistValue(appNameTranslation.getText()),
                                  plistStrings));
                s.add("plutil -convert binary1 " + s.quote(plistStrings));
            }
            // With text-on-image the photo library usage descriptions are added in English;
            // without it the TextImageComposite framework is removed from the bundle.
            if (hasTextOnImage) {
                String usageDescription = app.getAppConfig().getTranslationMappings()
                        .getTranslatedString("iOS_Photo_Library_Usage_Description", "en");
                s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                        "string",
                        escapePlistValue(usageDescription),
                        simInfoPList));
                String addUsageDescription = app.getAppConfig().getTranslationMappings()
                        .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", "en");
                s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                        "string",
                        escapePlistValue(addUsageDescription),
                        simInfoPList));
            }
            else {
                s.add(s.rmdirIfExists(fileSep(simAppDir, "Frameworks", "TextImageComposite.framework")));
            }
            // The key is deleted before it is added, as PlistBuddy's Add does not overwrite an
            // existing entry.
            if (app.getAppContainerType() == AppContainerType.CONTAINER) {
                String containerUrl = app.getAppContainerUrl();
                s.add(macPlistDelete("ContainerAppUrl", simInfoPList));
                s.add(macPlistAdd("ContainerAppUrl",
                        "string",
                        escapePlistValue(containerUrl),
                        simInfoPList));
            }
            // Now add the array of languages for the translations we do.
            s.add(macPlistAddArray("CFBundleLocalizations", simInfoPList));
            // Each enabled interface language is listed in CFBundleLocalizations. With
            // text-on-image it also gets localized usage strings, but only when both translations
            // are non-blank.
            for (WritingSystem ws : app.getAppConfig().getInterfaceLanguages()) {
                if (ws.isEnabled()) {
                    s.add(macPlistAddArrayElement("CFBundleLocalizations", "string", ws.getCode(), simInfoPList));
                    if (hasTextOnImage) {
                        String projDir = fileSep(simAppDir, ws.getCode() + ".lproj");
                        String plistStrings = fileSep(projDir, "InfoPlist.strings");
                        s.add(s.mkdir(projDir));
                        String usageDescription = app.getAppConfig().getTranslationMappings()
                                .getTranslatedString("iOS_Photo_Library_Usage_Description", ws.getCode());
                        String addUsageDescription = app.getAppConfig().getTranslationMappings()
                                .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", ws.getCode());
                        if (StringUtils.isNotBlank(usageDescription) && StringUtils.isNotBlank(addUsageDescription)) {
                            s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                                    "string",
                                    escapePlistValue(usageDescription),
                                    plistStrings));
                            s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                                    "string",
                                    escapePlistValue(addUsageDescription),
                                    plistStrings));
                            s.add("plutil -convert binary1 " + s.quote(plistStrings));
                        }
                    }
                }
            }

            if (!isUsingFirebaseIOS()) {
                s.add(s.rmdirIfExists(fileSep(simAppDir, "Frameworks", "ABFirebase.framework")));
            }
            // Only the ASCII letters and digits of the IPA filename are kept, cut to 15
            // characters; for example 'My App-2.ipa' gives 'MyApp2'. When nothing is left, the
            // name is not set.
            String simAppExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
            if (!simAppExeName.isEmpty()) {
                String appBundleName = simAppExeName;
                if (appBundleName.length() > 15) appBundleName = appBundleName.substring(0, 15);
                s.add(macPlistSet("CFBundleName", appBundleName, simInfoPList));
            }
            // When settings.isKab() is true, the simulator bundle keeps the template's identifier.
            if (!getSettings().isKab()) {
                s.add(macPlistSet("CFBundleIdentifier", app.getIpaBundleId(), simInfoPList));
            }
            s.add(macPlistSet("CFBundleVersion", Integer.toString(app.getIpaBuildNumber()), simInfoPList));
            s.add(macPlistSet("CFBundleShortVersionString", app.getIpaVersionName(), simInfoPList));
            s.add(macPlistSet("AppBuilderVersion", getSettings().getVersion(), simInfoPList));
            s.add(macPlistSet("AppBuilderBuild", getSettings().getVersionBuild(), simInfoPList));
            s.add(macPlistSet("AppBuilderName", getSettings().getProgramName(), simInfoPList));
            // Background audio is declared when the app has the has-audio trait, or is a container
            // that uses audio.
            if (iOSBackgroundAudioRequired()) {
                // add background audio to UIBackgroundModes
                s.add(macPlistAddArray("UIBackgroundModes", simInfoPList));
                s.add(macPlistAddArrayElement("UIBackgroundModes",
                        "string",
                        "audio",
                        simInfoPList));
            }
            // If we use a *new* splash screen for iOS then enable it
            if (features.hasFeature("splash-screen-ios")) {
                s.add(macPlistSet("ShowSplashScreen", "Y", simInfoPList));
            }
            addDeepLinkURIInfoIOS(s, simInfoPList);
            updatePrivacyManifestFile(s, simAppDir);
            // Either digest analytics provider needs the transport security exceptions for the S3
            // domains.
            if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
                addS3PermissionsIOS(s, simInfoPList);
            // Copy over assets files
            String simAssetsDest = fileSep(simAppDir, "assets");
            // The template's assets are removed and replaced by the project's assets folder.
            s.add(s.rmdir(simAssetsDest));
            s.add(String.format("cp -R %s %s", s.quote(assetsSrc), s.quote(simAppDir)));
            // With icons: the old Assets.car and AppIcon*.png are removed, actool compiles the
            // catalog, the partial plist's icon keys replace CFBundleIcons by merge, and the
            // partial plist is deleted. With only a splash image, the catalog is compiled without
            // changing the icon keys.
            if (!iconImages.isEmpty()) {
                s.add(s.rm(fileSep(simAppDir, "Assets.car")));
                String iconFiles = fileSep(simAppDir, "AppIcon");
                s.add(s.rm(iconFiles) + "*.png");
                String iconPlist = fileSep(simAppDir, "appicon.plist");
                // Now compile the asset collection catalog
                s.add(macACTool(assetDir, lgIconSrc, "iphonesimulator", simAppDir, iconPlist));
                s.add(macPlistDelete("CFBundleIcons", simInfoPList));
                s.add(macPlistDelete("CFBundleIcons~ipad", simInfoPList));
                s.add(macPlistMerge(iconPlist, simInfoPList));
                s.add(s.rm(iconPlist));
            }
            else if (features.hasFeature("splash-screen-ios")) {
                s.add(s.rm(fileSep(simAppDir, "Assets.car")));
                String iconPlist = fileSep(simAppDir, "appicon.plist");
                // Now compile the asset collection catalog
                s.add(macACTool(assetDir, lgIconSrc, "iphonesimulator", simAppDir, iconPlist));
                s.add(s.rm(iconPlist));
            }
            // This is where we know what the output is going to be called for the .ia.
            String oldSimAppDir = simAppDir;
            // We need to get the files names without extensions!
            String simAppName = FileUtils.filenameWithoutPathAndExt(app.getTargetIpaFilename());
            // The simulator app is renamed after the target IPA name, with .app in place of .ipa.
            simAppDir = fileSep(simDir, simAppName + ".app");
            s.add(s.mv(oldSimAppDir, simAppDir));
            // Any previous copy in the simulator output is removed before the new one is copied
            // there.
            String targetSimAppDir = fileSep(mBuild.getSimOutputDir(), simAppName + ".app");
            s.add(s.rmdir(targetSimAppDir));
            s.addMessage("Copying sim to output folder");
            s.addBlankMessage();
            s.addMessage(targetSimAppDir);
            s.addBlankMessage();
            s.add(s.copydirIncludingFolder(simAppDir, targetSimAppDir));
            // A simulator-only run ends the script here; no device build or resigning follows.
            if (mSim) {
                s.add(s.exit(s.localVariableReference("ERROR_CODE")));
                s.endScript(false);
            }
            else {
                // The resign tool ships in the build environment's iOS folder and is called with
                // the new IPA as both input and output.
                String resignPath = fileSep(mBuild.getAdkIOSDir(), "resign");
                s.addHeaderMessage("Resigning iOS app");
                s.addBlankMessage();
                String templateApp = fileSep(iosDir, getTemplateAppFilename());
                // now extract app bundle into extract folder
                String extractDir = fileSep(iosDir, "extract");
                String outputDir = fileSep(iosDir, "output");
                s.add(s.rmdir(extractDir));
                s.add(s.rmdir(outputDir));
                s.add(s.mkdir(outputDir));
                // The device template IPA is unzipped into extract, which holds Payload and, when
                // present, Symbols.
                s.add("unzip -q " + s.quote(templateApp) + " -d " + s.quote(extractDir));
                // Now copy over any files which may have changed that we need in the app bundle
                String appDir = fileSep(fileSep(extractDir, "Payload"), getTemplateAppBundleName());
                // The device Info.plist gets the same changes as the simulator one above, plus
                // CFBundleExecutable and an unconditional CFBundleIdentifier.
                String infoPlist = fileSep(appDir, "Info.plist");
                s.add(macPlistSet("CFBundleDisplayName", displayName, infoPlist));
                // Now localized the app name for localized languages
                for (Translation appNameTranslation : app.getAppNames()) {
                    String language = appNameTranslation.getLanguage();
                    if (language.contains("default")) continue;
                    String projDir = fileSep(appDir, language + ".lproj");
                    String plistStrings = fileSep(projDir, "InfoPlist.strings");
                    s.add(s.mkdir(projDir));
                    s.add(macPlistAdd("CFBundleDisplayName",
                                      "string",
                                      escapePlistValue(appNameTranslation.getText()),
                                      plistStrings));
                    s.add("plutil -convert binary1 " + s.quote(plistStrings));
                }
                if (hasTextOnImage) {
                    String usageDescription = app.getAppConfig().getTranslationMappings()
                            .getTranslatedString("iOS_Photo_Library_Usage_Description", "en");
                    s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                            "string",
                            escapePlistValue(usageDescription),
                            infoPlist));
                    String addUsageDescription = app.getAppConfig().getTranslationMappings()
                            .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", "en");
                    s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                            "string",
                            escapePlistValue(addUsageDescription),
                            infoPlist));
                }
                else {
                    s.add(s.rmdirIfExists(fileSep(appDir, "Frameworks", "TextImageComposite.framework")));
                }
                if (app.getAppContainerType() == AppContainerType.CONTAINER) {
                    String containerUrl = app.getAppContainerUrl();
                    s.add(macPlistDelete("ContainerAppUrl", infoPlist));
                    s.add(macPlistAdd("ContainerAppUrl",
                            "string",
                            escapePlistValue(containerUrl),
                            infoPlist));
                }
                // Now add the array of languages for the translations we do.
                s.add(macPlistAddArray("CFBundleLocalizations", infoPlist));
                for (WritingSystem ws : app.getAppConfig().getInterfaceLanguages()) {
                    if (ws.isEnabled()) {
                        s.add(macPlistAddArrayElement("CFBundleLocalizations", "string", ws.getCode(), infoPlist));
                        if (hasTextOnImage) {
                            String projDir = fileSep(appDir, ws.getCode() + ".lproj");
                            String plistStrings = fileSep(projDir, "InfoPlist.strings");
                            s.add(s.mkdir(projDir));
                            String usageDescription = app.getAppConfig().getTranslationMappings()
                                    .getTranslatedString("iOS_Photo_Library_Usage_Description", ws.getCode());
                            String addUsageDescription = app.getAppConfig().getTranslationMappings()
                                    .getTranslatedString("iOS_Photo_Library_Add_Usage_Description", ws.getCode());
                            if (StringUtils.isNotBlank(usageDescription) && StringUtils.isNotBlank(addUsageDescription)) {
                                s.add(macPlistAdd("NSPhotoLibraryUsageDescription",
                                        "string",
                                        escapePlistValue(usageDescription),
                                        plistStrings));
                                s.add(macPlistAdd("NSPhotoLibraryAddUsageDescription",
                                        "string",
                                        escapePlistValue(addUsageDescription),
                                        plistStrings));
                                s.add("plutil -convert binary1 " + s.quote(plistStrings));
                            }
                        }
                    }
                }

                String symbolsDir = fileSep(extractDir, "Symbols");
                // Without Firebase the framework is removed, and REMOVE_SYMBOLS (defined at the
                // end of the script) deletes the .symbols files in the Symbols folder whose
                // strings mention ABFirebase.
                if (!isUsingFirebaseIOS()) {
                    s.add(s.rmdirIfExists(fileSep(appDir, "Frameworks", "ABFirebase.framework")));
                    // Now remove any .symbols files that match the name of the Frameworks we just removed
                    s.add("REMOVE_SYMBOLS \"ABFirebase\" " + s.quote(symbolsDir));
                }
                // Strip the characters that cannot be used in the bundle name; if nothing is left
                // then don't set the name.
                String appExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
                if (!appExeName.isEmpty()) {
                    String appBundleName = appExeName;
                    if (appBundleName.length() > 15) appBundleName = appBundleName.substring(0, 15);
                    s.add(macPlistSet("CFBundleName", appBundleName, infoPlist));
                    // The executable is renamed to this same stripped name further down, uncut, so
                    // the plist entry matches the file.
                    s.add(macPlistSet("CFBundleExecutable", appExeName, infoPlist));
                }
                s.add(macPlistSet("CFBundleIdentifier", app.getIpaBundleId(), infoPlist));
                s.add(macPlistSet("CFBundleVersion", Integer.toString(app.getIpaBuildNumber()), infoPlist));
                s.add(macPlistSet("CFBundleShortVersionString", app.getIpaVersionName(), infoPlist));
                s.add(macPlistSet("AppBuilderVersion", getSettings().getVersion(), infoPlist));
                s.add(macPlistSet("AppBuilderBuild", getSettings().getVersionBuild(), infoPlist));
                s.add(macPlistSet("AppBuilderName", getSettings().getProgramName(), infoPlist));
                if (iOSBackgroundAudioRequired()) {
                    // add background audio to UIBackgroundModes
                    s.add(macPlistAddArray("UIBackgroundModes", infoPlist));
                    s.add(macPlistAddArrayElement("UIBackgroundModes",
                            "string",
                            "audio",
                            infoPlist));
                }
                // If we use a *new* splash screen for iOS then enable it
                if (features.hasFeature("splash-screen-ios")) {
                    s.add(macPlistSet("ShowSplashScreen", "Y", infoPlist));
                }
                addDeepLinkURIInfoIOS(s, infoPlist);
                updatePrivacyManifestFile(s, appDir);
                if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
                    addS3PermissionsIOS(s, infoPlist);
                // Copy over assets files
                String assetsDest = fileSep(appDir, "assets");
                s.add(s.rmdir(assetsDest));
                s.add(String.format("cp -R %s %s", s.quote(assetsSrc), s.quote(appDir)));
                if (!iconImages.isEmpty()) {
                    s.add(s.rm(fileSep(appDir, "Assets.car")));
                    String iconFiles = fileSep(appDir, "AppIcon");
                    s.add(s.rm(iconFiles) + "*.png");
                    String iconPlist = fileSep(appDir, "appicon.plist");
                    // Now compile the asset collection catalog
                    s.add(macACTool(assetDir, lgIconSrc, "iphoneos", appDir, iconPlist));
                    s.add(macPlistDelete("CFBundleIcons", infoPlist));
                    s.add(macPlistDelete("CFBundleIcons~ipad", infoPlist));
                    s.add(macPlistMerge(iconPlist, infoPlist));
                    s.add(s.rm(iconPlist));
                }
                else if (features.hasFeature("splash-screen-ios")) {
                    s.add(s.rm(fileSep(appDir, "Assets.car")));
                    String iconPlist = fileSep(appDir, "appicon.plist");
                    // Now compile the asset collection catalog
                    s.add(macACTool(assetDir, lgIconSrc, "iphoneos", appDir, iconPlist));
                    s.add(s.rm(iconPlist));
                }
                else {
                    // No icons and no splash image: the template's compiled icons stay, and only
                    // the 1024-point App Store artwork is made from a default image.
                    s.addMessage("iOS Icons not set, using defaults");
                    String imagesDir = fileSep(mBuild.getFolder("app.builder"), "images");
                    String defaultImageSrcDir = fileSep(imagesDir, "icons");
                    // Runs now, while the script is being written, so DO_ICON_EXISTS finds the
                    // file when the script runs.
                    writeIOSDefaultIcon(defaultImageSrcDir, iconSrcDir);
                }
                // Keyboard builds also point the app and its keyboard extension at a shared group
                // and give the extension its own bundle id.
                if (getSettings().isKab()) {
                    addKeyboardTemplateChanges(s, infoPlist, appDir);
                }

                String provisioningProfile;
                if (!appExeName.isEmpty()) {
                    String baseFileName = getTemplateAppBaseName();
                    // The template's executable is renamed so it matches CFBundleExecutable set
                    // above.
                    s.add(s.mv(fileSep(appDir, baseFileName), fileSep(appDir, appExeName)));
                }
                String oldAppDir = appDir;
                // We need to get the files names without extensions!
                String appName = FileUtils.filenameWithoutPathAndExt(app.getTargetIpaFilename());
                appDir = fileSep(fileSep(extractDir, "Payload"), appName + ".app");
                s.add(s.mv(oldAppDir, appDir));
                // Now created the new zip file that is the new IPA/
                String newIpaFile = fileSep(outputDir, appName + ".ipa");
                // zip runs inside the extract folder, so the archive holds Payload (and Symbols)
                // at its root, the layout of an IPA.
                s.add("pushd " + s.quote(extractDir) + "> /dev/null");
                s.add("zip -qr " + s.quote(newIpaFile) + " *");
                s.add("popd > /dev/null");
                // Returns '-e <entitlements file>' for the resign command, or an empty string that
                // adds nothing.
                String entitlementsOpts = createEntitlementsFile(app, s);
                s.addMessage("Resigning the app");
                String signingIdentityName = app.getResigning().getSigningIdentity();
                // A stored hash is used as given; otherwise the identity name is looked up in the
                // keychain while the script is being written.
                String signingIdentitySha = getSigningIdentitySha(signingIdentityName, app.getResigning().getSigningIdentityHash());
                provisioningProfile = app.getResigning().getProvisioningProfile();
                // Now do this with set -x to echo the command
                // Now actually call the script to do the resigning and re-packaging
                s.add("set -x");
                // 'set -x' before this echoes the resign command into the log. A normal app passes
                // one -p profile; a keyboard app passes -p bundle=profile for the app and for its
                // .swkeyboard extension.
                if (!getSettings().isKab()) {
                    s.add(String.format("%s %s %s -p %s %s %s",
                            s.quote(resignPath),
                            s.quote(newIpaFile),
                            signingIdentitySha,
                            s.quote(provisioningProfile),
                            entitlementsOpts,
                            s.quote(newIpaFile)));
                }
                else {
                    String extProvisioningProfile = app.getResigning().getExtensionAppProvisioningProfile();
                    String extPackageName = app.getIpaBundleId() + ".swkeyboard";
                    String packageName = app.getIpaBundleId();
                    s.add(String.format("%s %s %s -p %s=%s -p %s=%s %s %s",
                            s.quote(resignPath),
                            s.quote(newIpaFile),
                            signingIdentitySha,
                            s.quote(packageName),
                            s.quote(provisioningProfile),
                            s.quote(extPackageName),
                            s.quote(extProvisioningProfile),
                            entitlementsOpts,
                            s.quote(newIpaFile)));
                }
                // Braces with stderr redirected turn echoing off without printing the 'set +x'
                // itself.
                s.add("{ set +x; } 2>/dev/null");

                // HERE is where we copy the ipa file, and the log out to the output folder
                String targetIpaFilename = fileSep(mBuild.getIpaOutputDir(), app.getTargetIpaFilename());
                s.addMessage("Resigned the app");
                // The old target is removed first, so its absence after a failed build is what the
                // check below sees.
                s.add(s.rmIfExists(targetIpaFilename));
                // Note we need to test to see that the files exist - so fill in the
                // the route to take here depending on whether it exists or not...
                s.add(s.ifConditionDoElse(s.conditionFileExists(newIpaFile), "DO_IPA_EXISTS", "DO_NO_IPA_EXISTS"));
                // DO_IPA_EXISTS copies the IPA and the App Store icon, and DO_NO_IPA_EXISTS sets
                // ERROR_CODE to 1; the log is copied whenever it exists.
                s.add(s.ifConditionDo(s.conditionFileExists(logFile), "DO_LOG_EXISTS"));

                // With Crashlytics, the template's dSYM archive is unpacked into the IPA output
                // folder and renamed after the target IPA.
                if (isUsingFirebaseCrashlytics()) {
                    s.add("");
                    s.addBlankMessage();
                    s.addMessage("Copying dSYM file to output folder");
                    s.addBlankMessage();
                    String templateSymbolFilename = fileSep(mBuild.getIpaOutputDir(), getTemplateAppSymbolFilename());
                    String targetSymbolFilename = fileSep(mBuild.getIpaOutputDir(), getTargetIpaSymbolFilename());
                    s.addMessage("Template:" + templateSymbolFilename + " target:" + targetSymbolFilename);
                    s.add(s.rmdir(targetSymbolFilename));
                    s.add(s.rmdir(templateSymbolFilename));
                    // Now unpackage the dSYM file from the iOS folder
                    String dsymbolFile = fileSep(iosDir, getTemplateAppSymbolZippedFilename());
                    s.add("tar xf " + s.quote(dsymbolFile) + " -C " + s.quote(mBuild.getIpaOutputDir()));
                    // now rename to match app
                    s.add(s.mv(templateSymbolFilename, targetSymbolFilename));
                }
                s.add(s.exit(s.localVariableReference("ERROR_CODE")));

                // Everything after endScript is subroutines, called by name from the main body.
                s.endScript(false);

                // Subroutines for setting the values if we found this or not
                s.add("");
                s.add(s.beginSub("DO_LOG_EXISTS"));
                s.addBlankMessage();
                s.addMessage("Copying log to output folder");
                s.addBlankMessage();
                s.add(s.copy(logFile, getTargetIpaLogFilename()));
                s.add(s.endSub("DO_LOG_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_IPA_EXISTS"));
                s.addBlankMessage();
                s.addMessage("Copying ipa to output folder");
                s.addBlankMessage();
                s.add(s.copy(newIpaFile, targetIpaFilename));
                // Also copy out an icon for use when prepping the app for the App Store
                // Just grab this from the source icons folder and copy it across
                s.addMessage("Copying iOS App Icon File");
                String srcImageFilename = fileSep(iconSrcDir, "ITunesArtwork@2x.png");
                s.add(s.ifConditionDoElse(s.conditionFileExists(srcImageFilename), "DO_ICON_EXISTS", "DO_NO_ICON_EXISTS"));
                s.addBlankMessage();
                s.addBlankMessage();
                s.addMessage("Signed release IPA built successfully.");
                s.addBlankMessage();
                s.add(s.dir(targetIpaFilename));
                s.add("");
                s.add(s.chdir(mBuild.getFolder("ipa.output")));
                s.add(s.endSub("DO_IPA_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_NO_IPA_EXISTS"));
                s.addBlankMessage();
                s.addMessage(getString("Message_Build_Apk_Build_Failed")); // reuse message from Android build
                s.addBlankMessage();
                s.add("");
                // Flag this build as having errors
                s.add(s.setLocalVariable("ERROR_CODE", 1));
                s.add(s.endSub("DO_NO_IPA_EXISTS"));

                s.add(s.beginSub("DO_ICON_EXISTS"));
                // Copy to the output directory - we use the iOS simulator name rather than the IPA name
                String targetImageFilename = fileSep(mBuild.getIpaOutputDir(), simAppName + "_ITunesArtwork@2x.png");
                s.add(s.copy(srcImageFilename, targetImageFilename));
                s.add("");
                s.add(s.endSub("DO_ICON_EXISTS"));

                s.add("");
                s.add(s.beginSub("DO_NO_ICON_EXISTS"));
                s.addBlankMessage();
                s.addMessage("iOS Icon Not Found");
                s.addMessage("Icon file ITunesArtwork@2x.png not created for App Store");
                s.addBlankMessage();
                s.add("");
                s.add(s.endSub("DO_NO_ICON_EXISTS"));

                s.add("");
                s.add(s.beginSub("REMOVE_SYMBOLS"));
                // $1 is the framework name and $2 the Symbols folder. Every .symbols file whose
                // strings contain $1 at least once is deleted, and its match count is printed.
                s.add("local count=0");
                s.add("echo \"REMOVE_SYMBOLS 1=$1, 2=$2\"");
                s.add("for i in \"${2}\"/*.symbols; do");
                s.add("  count=$(strings \"$i\" | grep \"$1\" | wc -l)");
                s.add("  if [ $count -gt 0 ]");
                s.add("  then");
                s.add("    echo \"$count: ${i}\"");
                s.add("    rm -f \"${i}\"");
                s.add("  fi");
                s.add("done");
                s.add("");
                s.add(s.endSub("REMOVE_SYMBOLS"));
            }
            // Output folders are created now, so the script's copies have a destination.
            FileUtils.makeDirectories(mBuild.getFolder("ipa.output"));
            FileUtils.makeDirectories(mBuild.getFolder("sim.output"));
            // The iOS script is named 'build-<scriptName>', unlike the Android and PWA scripts.
            String scriptFilename = fileSep(mProjectDir, s.getScriptFileName("build-" + scriptName));
            s.writeToFile(scriptFilename);
            mScriptFilename = scriptFilename;
        }
    }

    /**
     * A non-blank stored hash is returned at once. Otherwise 'security find-identity -v -p
     * codesigning' is run, and for each output line naming the identity the 40 characters from
     * index 5 (the width of a SHA-1 hex hash) are taken. The last matching line wins, and no match
     * gives an empty string.
     */
    protected String getSigningIdentitySha(String signingIdentityName, String signingIdentitySha) {
        if (StringUtils.isNotBlank(signingIdentitySha)) {
            return signingIdentitySha;
        }
        String lookupSigningIdentitySha = "";
        String[] cmdArray = new String[] { 
                                    "security", "find-identity",
                                    "-v", "-p", "codesigning"};
        List<String> lines = FileUtils.executeCommandToStringList(cmdArray);
        for (String line : lines) {
            if (line.contains(signingIdentityName)) {
                // parse sha: xxxxxxxx...
                lookupSigningIdentitySha = line.substring(5, 45);
            }
        }
        return lookupSigningIdentitySha;
    }

    /**
     * Points the app and its SWKeyboard extension at the shared group 'group.<bundle id>', and
     * gives the extension the id <bundle id>.swkeyboard, the same id that the resign command pairs
     * with the extension profile.
     */
    protected void addKeyboardTemplateChanges(ScriptWriter s, String pList, String appDir) {
        AppDefinition app = getAppDefinition();

        // update shared group
        String group = "group." + app.getIpaBundleId();
        s.add(macPlistSet("KABGroupID", group, pList));

        // update the keyboard extension
        String appExtDir = fileSep(appDir, "PlugIns", "SWKeyboard.appex");
        // The extension's own Info.plist inside PlugIns/SWKeyboard.appex gets the group,
        // identifier, display name and bundle name.
        String extInfoPList = fileSep(appExtDir, "Info.plist");
        s.add(macPlistSet("KABGroupID", group, extInfoPList));
        String swKeyboardBundle = app.getIpaBundleId() + ".swkeyboard";
        s.add(macPlistSet("CFBundleIdentifier", swKeyboardBundle, extInfoPList));
        String displayName = escapePlistValue(app.getAppName());
        s.add(macPlistSet("CFBundleDisplayName", displayName, extInfoPList));
        // the plist bundle name cannot exceed 15 characters and cannot contain spaces and special characters
        String simAppExeName = FileUtils.filenameWithoutPathAndExt(app.getIpaFilename()).replaceAll("[^a-zA-Z0-9]", "");
        if (!simAppExeName.isEmpty()) {
            String appBundleName = simAppExeName;
            if (appBundleName.length() > 15) {
                appBundleName = appBundleName.substring(0, 15);
            }
            s.add(macPlistSet("CFBundleName", appBundleName, extInfoPList));
        }
    }

    protected void addDeepLinkURIInfoIOS(ScriptWriter s, String plist) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        // Only custom-scheme formats with a scheme become URL types; URL and Branch domain formats
        // are handled through entitlements.
        if (deepLinking.hasUriFormats()) {
            for (UriFormat uriFormat: deepLinking.getUriFormats()) {
                if (uriFormat.hasScheme() && (uriFormat.getType() == UriFormatType.CUSTOM_URI)) {
                    String uriScheme = uriFormat.getScheme();
                    
                    // CFBundleURLName is left empty
                    s.add(macPlistAddArray("CFBundleURLTypes", plist));
                    // A dict is added to the CFBundleURLTypes array, and the name and scheme are
                    // then set under entry 0.
                    s.add(macPlistAddDict("CFBundleURLTypes:", plist));
                    s.add(macPlistAdd("CFBundleURLTypes:0:CFBundleURLName", "string", "", plist));
                    s.add(macPlistAddArray("CFBundleURLTypes:0:CFBundleURLSchemes", plist));
                    s.add(macPlistAddArrayElement("CFBundleURLTypes:0:CFBundleURLSchemes", "string", uriScheme, plist));
                }
            }
        }
        // A Branch key is stored as branch_key, and the host of the first Branch link domain as
        // branch_app_domain.
        if (deepLinking.isUsingBranch()) {
            if (deepLinking.hasBranchKey()) {
                s.add(macPlistAdd("branch_key", "string", deepLinking.getBranchKey(), plist));
            }
            UriFormat linkDomain = deepLinking.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
            String linkDomainUri = (linkDomain != null ? linkDomain.getUri() : "");
            if (!StringUtils.isBlank(linkDomainUri)) {
                s.add(macPlistAdd("branch_app_domain", "string", linkDomain.getHost(), plist));
            }
        }
    }

    protected void addS3PermissionsIOS(ScriptWriter s, String plist) {
        // App Transport Security exceptions for the Amazon S3 domains
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain", plist));
        // Both domains and their subdomains may use TLS 1.0 without forward secrecy.
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com", plist));
        s.add(macPlistAddDict("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSThirdPartyExceptionMinimumTLSVersion", "string", "TLSv1.0", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSThirdPartyExceptionRequiresForwardSecrecy", "bool", "false", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com:NSIncludesSubdomains", "bool", "true", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSThirdPartyExceptionMinimumTLSVersion", "string", "TLSv1.0", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSThirdPartyExceptionRequiresForwardSecrecy", "bool", "false", plist));
        s.add(macPlistAdd("NSAppTransportSecurity:NSExceptionDomain:amazonaws.com.cn:NSIncludesSubdomains", "bool", "true", plist));
    }

    /**
     * Writes entitlements.plist only when deep linking is enabled and has a URL format or a Branch
     * link domain; otherwise it returns an empty string.
     */
    protected String createEntitlementsFile(AppDefinition app, ScriptWriter s) {

        DeepLinking dl = getAppDefinition().getAppConfig().getDeepLinking();
        if (dl.isEnabled()) {
            UriFormat urlFormat = dl.getUriFormats().getFirstOfType(UriFormatType.URL);
            String urlFormatUri = (urlFormat != null ? urlFormat.getUri() : "");
            boolean hasUrlFormat = StringUtils.isNotBlank(urlFormatUri);
            UriFormat linkDomain = dl.getUriFormats().getFirstOfType(UriFormatType.BRANCH_LINK_DOMAIN);
            String linkDomainUri = (linkDomain != null ? linkDomain.getUri() : "");
            boolean hasLinkDomain = StringUtils.isNotBlank(linkDomainUri);
            if (hasUrlFormat || hasLinkDomain) {
                // associated domains: one "applinks:<host>" entry per deep link domain
                String entitlementsPlist = fileSep(mProjectDir, "entitlements.plist");
                // The file is deleted first, so the entries below start a fresh plist.
                String arrayName = "com.apple.developer.associated-domains";
                s.add("rm -f " + s.quote(entitlementsPlist));
                s.add(macPlistAddArray(arrayName, entitlementsPlist));
                if (hasUrlFormat) {
                    String pathPrefix = (urlFormat.hasPathPrefix() ? urlFormat.getPathPrefix() : "");
                    // host followed by the path prefix, e.g. applinks:host/prefix
                    String dlUrl = "applinks:" + urlFormat.getHost() + pathPrefix;
                    s.add(macPlistAddArrayElement(arrayName, "string", dlUrl, entitlementsPlist));
                }
                if (hasLinkDomain) {
                    String dlBranchUrl = "applinks:" + linkDomain.getHost();
                    s.add(macPlistAddArrayElement(arrayName, "string", dlBranchUrl, entitlementsPlist));
                }
                String provisioningProfile = app.getResigning().getProvisioningProfile();
                BuildEnvironment build = getSettings().getBuildEnv();
                // The app id and team id are read from the provisioning profile, and
                // application-identifier is '<team>.<app id>'.
                String appId = build.getProvisioningProfileAppId(provisioningProfile);
                String teamID = build.getProvisioningProfileTeamId(provisioningProfile);
                String appIdentifier = teamID + "." + appId;

                // keychain access groups: the team's groups and com.apple.token
                String keychainAccessGroups = "keychain-access-groups";
                s.add(macPlistAddArray(keychainAccessGroups, entitlementsPlist));
                s.add(macPlistAddArrayElement(keychainAccessGroups, "string", teamID + ".*", entitlementsPlist));
                s.add(macPlistAddArrayElement(keychainAccessGroups, "string", "com.apple.token", entitlementsPlist));

                s.add(macPlistAdd("application-identifier", "string", appIdentifier, entitlementsPlist));
                s.add(macPlistAdd("com.apple.developer.team-identifier", "string", teamID, entitlementsPlist));
                s.add(macPlistAdd("get-task-allow", "bool", "false", entitlementsPlist));
                s.add(macPlistAdd("beta-reports-active", "bool", "true", entitlementsPlist));
                // aps-environment is set to production only when Firebase messaging is used.
                if (isUsingFirebaseMessaging()) {
                    s.add(macPlistAdd("aps-environment", "string", "production", entitlementsPlist));
                }
                return "-e " + s.quote(entitlementsPlist);
            }
        }
        return "";
    }

    /**
     * Adds collected-data entries to PrivacyInfo.xcprivacy in the given app folder, based on
     * registration fields, user accounts, analytics, Branch deep linking and Crashlytics.
     */
    protected void updatePrivacyManifestFile(ScriptWriter s, String appDir) {
        Analytics analytics = getAppConfig().getAnalytics();
        boolean hasAnalytics = (analytics.isEnabled() && analytics.hasProviders());
        boolean hasUserSettings = getAppConfig().getFeatures().getBooleanValue("settings-share-usage-data");
        boolean hasUserAccounts = getAppConfig().getFeatures().getBooleanValue("user-accounts");
        boolean hasRegistrationScreen = (getAppConfig().getSecurity().getMode() == SecurityMode.REGISTER);
        boolean hasDeepLinking = getAppConfig().getDeepLinking().isUsingBranch();
        FirebaseConfig fbConfig = getAppConfig().getFirebaseConfig();
        boolean usesCrashlytics = fbConfig.isUsingFirebaseCrashlytics();
        boolean registrationName = false;
        boolean registrationPhone = false;
        boolean registrationEmail = false;
        boolean registrationOther = false;

        // Fields are classified by title or field code: checkboxes are skipped, then 'name',
        // 'email' and 'phone' are tried in that order, so a field titled 'Name and email' counts
        // as a name only. Anything else sets registrationOther.
        if (hasRegistrationScreen) {
            UserDetailFields fields = getAppConfig().getSecurity().getUserDetails();
            boolean canSkip = getAppConfig().getSecurity().getFeatures().hasFeature("register-allow-skip");
            for (UserDetailField field: fields) {
                boolean isRequired = (field.isRequired() && !canSkip);
                if (field.getInputType() == InputType.CHECKBOX) {
                    continue;
                } else if (field.getTitle().containsTextIgnoreCase("name") ||
                            field.getFieldCode().contains("name")) {
                    registrationName = true;
                } else if (field.getTitle().containsTextIgnoreCase("email") ||
                                field.getFieldCode().contains("email")) {
                    registrationEmail = true;
                } else if (field.getTitle().containsTextIgnoreCase("phone") ||
                                field.getFieldCode().contains("phone")) {
                    registrationPhone = true;
                } else {
                    registrationOther = true;
                }
            }
        }

        String privacyManifestFile = fileSep(appDir, "PrivacyInfo.xcprivacy");
        // User accounts always count as collecting name and email, whatever the registration
        // screen asks for.
        if (registrationName || hasUserAccounts) {
            // NSPrivacyCollectedDataTypeName
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeName",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationEmail || hasUserAccounts) {
            // NSPrivacyCollectedDataTypeEmailAddress
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeEmailAddress",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationPhone) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypePhoneNumber",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (registrationOther) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeEmailAddress",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (hasAnalytics) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeCoarseLocation",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeProductInteraction",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
        }
        if (hasUserAccounts) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeUserID",
                        "NSPrivacyCollectedDataTypePurposeAppFunctionality", "true", privacyManifestFile);
        }
        if (hasDeepLinking) {
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeDeviceID",
                                "NSPrivacyCollectedDataTypePurposeAppFunctionality", "false", privacyManifestFile);
        }
        if (usesCrashlytics) {
            // Firebase Crashlytics
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypePerformanceData",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
            addPrivacyManifestFileEntry(s, "NSPrivacyCollectedDataTypeCrashData",
                        "NSPrivacyCollectedDataTypePurposeAnalytics", "false", privacyManifestFile);
        }
    }

    protected void addPrivacyManifestFileEntry(ScriptWriter s, String name, String type, String linked, String file) {
        // Each entry's dict is inserted at index 0 and its keys are then set at index 0, so every
        // new entry sits before the previous ones.
        s.add(macPlistAddDict(":NSPrivacyCollectedDataTypes:0", file));
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataType", "string", name, file));
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypeLinked", "bool", linked, file));
        s.add(macPlistAdd("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypeTracking", "bool", "false", file));
        s.add(macPlistAddArray("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypePurposes", file));
        s.add(macPlistAddArrayElement("NSPrivacyCollectedDataTypes:0:NSPrivacyCollectedDataTypePurposes", "string", type, file));
    }

    /**
     * Strings are looked up by id in the shared StringManager, so the messages follow its current
     * language.
     */
    protected String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    protected String getStringFormat(String id, Object ... args) {
        return StringManager.INSTANCE.getStringFormat(id, args);
    }

    protected void addAppInformation(ScriptWriter s) {
        // Quotes in the app name are backslash-escaped, so the echoed message line stays intact.
        String appName = mApp.getAppName().replace("\"", "\\\"");

        s.addMessage("App Project:   " + mApp.getProjectName());
        s.addMessage("App Name:      " + appName);
        switch (getPlatform()) {
            case ANDROID:
                if (getBuildType() == AppBuildType.ANDROID_APP_ASSETS) {
                    s.addMessage("Assets Folder: " + getAndroidAppAssetsDir());
                } else {
                    s.addMessage("App Version:   " + mApp.getVersionName());
                    s.addMessage("Package:       " + mApp.getPackageName());
                }
                if (getBuildType() == AppBuildType.ANDROID_APK) {
                    if (mApp.isCreateMultipleApks()) {
                        String targetApkBasename = FileUtils.filenameWithoutPathAndExt(mApp.getTargetApkFilename());
                        int index = 0;
                        // Example: a target named app.apk lists app-arm.apk, app-arm64.apk,
                        // app-x86.apk and app-x86_64.apk, with the label only on the first line.
                        for (String arch : new String[] { "arm", "arm64", "x86", "x86_64" }) {
                            String filename = targetApkBasename + "-" + arch + ".apk";
                            String label = (index==0 ? "Apk Filenames: " : "               ");
                            s.addMessage(label + filename);
                            index++;
                        }
                    } else {
                        s.addMessage("Apk Filename:  " + mApp.getTargetApkFilename());
                    }
                } else if (getBuildType() == AppBuildType.ANDROID_APP_BUNDLE) {
                    s.addMessage("Aab Filename:  " + mApp.getTargetAndroidAppBundleFilename());
                }
                s.addBlankMessage();
                break;
            case IOS:
                // The Xcode path and version come from the build environment's check and are
                // printed as found.
                BuildEnvironment.CheckVersionResult result = getSettings().getBuildEnv().hasXcode();
                s.addMessage("App Version:   " + mApp.getIpaVersionName());
                s.addMessage("App Build:     " + mApp.getIpaBuildNumber());
                s.addMessage("Package:       " + mApp.getPackageName());
                s.addMessage("Ipa Filename:  " + mApp.getTargetIpaFilename());
                s.addMessage("Xcode path:    " + result.path);
                s.addMessage("Xcode version: " + result.version);
                break;
            default:
                break;
        }
        s.addMessage("Analytics:     " + getAnalyticsStatus());
        s.addMessage("Expiry:        " + getExpiryStatus());
        s.addMessage("App Builder:   " + mBuild.getFolder("app.builder"));
    }

    private String getAndroidAppAssetsDir() {
        return FileUtils.fileSep(getSettings().getRepoDirForAndroidAppProject(), "assets");
    }

    /**
     * True when the app config has the has-audio trait, or when the app is a container that uses
     * audio.
     */
    private boolean iOSBackgroundAudioRequired() {
        boolean required = false;
        AppDefinition app = getAppDefinition();
        if (app.getAppConfig().getTraits().containsKey("has-audio") ||
                    (app.getAppContainerType() == AppContainerType.CONTAINER && app.getContainerUsesAudio())) {
            required = true;
        }
        return required;
    }

    private String getAnalyticsStatus() {
        return (mApp.getAppConfig().getAnalytics().isEnabled() ? "Yes" : "No");
    }

    /**
     * Gives the date for a date expiry, '<n> days' for a time limit (for example '30 days'), 'No'
     * when the app cannot expire, and an empty string for any other type.
     */
    private String getExpiryStatus() {
        String result = "";
        Expiry expiry = mApp.getAppConfig().getExpiry();
        if (expiry.canExpire()) {
            if (expiry.getExpiryType() == ExpiryType.EXPIRY_DATE) {
                result = expiry.getDateAsYYYYMMDDString();
            } else if (expiry.getExpiryType() == ExpiryType.TIME_LIMIT_DAYS) {
                result = expiry.getNumDays() + " days";
            }
        } else {
            result = "No";
        }
        return result;
    }

	/**
	 * Writes build.gradle: plugins and repositories, one implementation line per dependency from
	 * the subclass, and the android block with asset packs, SDK levels, sources, signing, R8 and
	 * ABI splits. Signing is wired only when gradle.properties has all four values. It also copies
	 * google-services.json for Firebase and writes gradle.properties and proguard-rules.pro.
	 */
	private void writeAndroidBuildFiles()
	{
		List<String> lines = new ArrayList<>();

		lines.add("buildscript {");
		if (this.isOverrideGradleVersionCheck())
		{
			lines.add("    System.setProperty(\"com.android.build.gradle.overrideVersionCheck\", \"true\")");
			lines.add("");
		}
		lines.add("    repositories {");
		lines.add("        mavenCentral()");
		lines.add("        google()");
		lines.add("    }");
		lines.add("");
		lines.add("    dependencies {");
		lines.add("        classpath 'com.android.tools.build:gradle:8.12.3'");
		// The Google services plugin goes on the classpath and is applied below only when Firebase
		// is used; Crashlytics adds its own plugin the same way.
		if (isUsingFirebase())
			lines.add("        classpath 'com.google.gms:google-services:4.4.4'");
		if (isUsingFirebaseCrashlytics())
			lines.add("        classpath 'com.google.firebase:firebase-crashlytics-gradle:3.0.6'");
		lines.add("    }");
		lines.add("}");
		lines.add("");
		lines.add("apply plugin: 'com.android.application'");
		if (isUsingFirebase())
			lines.add("apply plugin: 'com.google.gms.google-services'");
		if (isUsingFirebaseCrashlytics())
			lines.add("apply plugin: 'com.google.firebase.crashlytics'");
		lines.add("");
		lines.add("repositories {");
		lines.add("    mavenCentral()");
		lines.add("    google()");
		// The extra Maven repository is needed only for the GeckoView dependency.
		if (isGeckoViewUsed())
			lines.add("    maven { url 'https://maven.mozilla.org/maven2' }");
		lines.add("    maven { url 'https://jitpack.io' }");
		lines.add("}");
		lines.add("");
		lines.add("dependencies {");

		BuildDependencies dependencies = getBuildDependencies();
		// Local binaries come from the program's lib folder. Backslashes become slashes, so the
		// path is valid inside the Gradle string.
		String libFolder = fileSep(mBuild.getFolder("app.builder"), "lib").replace("\\", "/");
		for (BuildDependency dependency : dependencies)
		{
			String impl;
			// Three dependency forms: a local file, a platform BOM, or plain coordinates. Excluded
			// modules turn the line into a block with one 'exclude module' line each.
			if (dependency.isLocalBinary())
			{
				String libFilename = libFolder + "/" + dependency.getLocalBinaryFilename();
				impl = "implementation files('" + libFilename + "')";
			}
			else if (dependency.isPlatform())
			{
				impl = "implementation (platform('" + dependency.getComponent() + "'))";
			}
			else
			{
				impl = "implementation ('" + dependency.getComponent() + "')";
			}

			if (dependency.hasExcludeModule())
			{
				lines.add("    " + impl + " {");
				for (String exclude : dependency.getExcludeModules())
				{
					lines.add("        exclude module: '" + exclude + "'");
				}
				lines.add("    }");
			}
			else
			{
				lines.add("    " + impl);
			}
		}

		lines.add("}");
		lines.add("");
		lines.add("android {");
		lines.add("    namespace '" + getAppDefinition().getPackageName() + "'");
		lines.add("");

		// The planner builds the line naming every pack, so the base module knows about them.
		if (hasAssetPacks())
		{
			lines.add("    " + AssetPackPlanner.getAppAssetPacksLine(mAssetPacks));
			lines.add("");
		}

		lines.add("    compileSdk = " + mBuild.getTargetApi());
		lines.add("    buildToolsVersion = '" + mBuild.getBuildToolsVersion() + "'");
		lines.add("");
		
		// dexOptions is written only when a maximum Java heap is set in the build environment.
		String heapSize = mBuild.getMaxJavaHeapSize();
		if (StringUtils.isNotBlank(heapSize))
		{
			lines.add("dexOptions {");
			lines.add("    javaMaxHeapSize \"" + mBuild.getMaxJavaHeapSize() + "\"");
			lines.add("}");
			lines.add("");
		}
		
		lines.add("    defaultConfig {");
		lines.add("        minSdk = " + mApp.getMinSdkVersion());
		lines.add("        targetSdk = " + mBuild.getTargetApi());
		lines.add("");
		lines.add("        vectorDrawables.useSupportLibrary = true");
		// isMultiDexEnabled is true here, and addSupportLibraryDependencies adds the matching
		// library.
		if (isMultiDexEnabled())
		{
			lines.add("        multiDexEnabled true");
		}
		lines.add("    }");
		lines.add("");
		lines.add("    compileOptions {");
		lines.add("        sourceCompatibility JavaVersion.VERSION_11");
		lines.add("        targetCompatibility JavaVersion.VERSION_11");
		lines.add("    }");
		lines.add("");
		lines.add("    sourceSets {");
		lines.add("        main {");
		lines.add("            manifest.srcFile 'AndroidManifest.xml'");
		lines.add("            java.srcDirs = ['src']");
		lines.add("            res.srcDirs = ['res']");
		lines.add("            assets.srcDirs = ['assets']");
		lines.add("            jniLibs.srcDirs = ['libs']");
		lines.add("        }");
		lines.add("");
		// release.setRoot points release-specific sources at build-types/release.
		lines.add("        release.setRoot('build-types/release')");
		lines.add("    }");
		lines.add("");
		lines.add("    signingConfigs {");
		lines.add("        release");
		lines.add("    }");
		lines.add("");
		lines.add("    buildTypes {");
		lines.add("        release {");
		lines.add("            signingConfig signingConfigs.release");

		// R8 minifies with the default optimize rules plus the proguard-rules.pro written by
		// writeProguardProperties.
		if (isR8MinifyEnabled())
		{
			lines.add("");
			lines.add("            minifyEnabled true");
			lines.add("            proguardFile getDefaultProguardFile('proguard-android-optimize.txt')");
			lines.add("            proguardFile 'proguard-rules.pro'");
		}
		
		lines.add("        }");
		lines.add("    }");
		lines.add("");
		lines.add("    lintOptions {");
		lines.add("        abortOnError = false");
		lines.add("        checkReleaseBuilds false");
		lines.add("    }");
		lines.add("");

		// ABI splits build one APK per ABI; a universal APK is never built, as isBuildUniversalApk
		// is false.
		if (isCreateMultipleApks())
		{
			lines.add("    splits {");
			lines.add("        abi {");
			lines.add("            enable true");
			lines.add("            reset()");
			lines.add("            include \"x86\", \"armeabi-v7a\", \"x86_64\", \"arm64-v8a\"");
			lines.add("            universalApk " + StringUtils.booleanToString(isBuildUniversalApk()));
			lines.add("        }");
			lines.add("    }");
			lines.add("");
			lines.add("    project.ext.abiCodes = ['armeabi': 1, 'armeabi-v7a': 2, 'arm64-v8a': 3, 'mips': 5, 'mips64': 6, 'x86': 8, 'x86_64': 9]");
			lines.add("");
			lines.add("    android.applicationVariants.all { variant ->");
			lines.add("        variant.outputs.each { output ->");
			lines.add("            def baseAbiVersionCode = project.ext.abiCodes.get(output.getFilter(com.android.build.OutputFile.ABI))");
			lines.add("            if (baseAbiVersionCode != null) {");
			// Example: versionCode 42 built for arm64-v8a (code 3) becomes 3042, and for x86 (code
			// 8) becomes 8042, so each split APK has a distinct version code.
			lines.add("                output.versionCodeOverride = (baseAbiVersionCode * 1000) + variant.versionCode");
			lines.add("            }");
			lines.add("        }");
			lines.add("    }");
		}
		lines.add("}");

		lines.add("");
		// Without all four properties the release build is left unsigned, since signingConfig is
		// set to null.
		lines.add("if (project.hasProperty('storeFile') &&");
		lines.add("    project.hasProperty('storePassword') &&");
		lines.add("    project.hasProperty('keyAlias') &&");
		lines.add("    project.hasProperty('keyPassword')) {");
		lines.add("        android.signingConfigs.release.storeFile = file(storeFile)");
		lines.add("        android.signingConfigs.release.storePassword = storePassword");
		lines.add("        android.signingConfigs.release.keyAlias = keyAlias");
		lines.add("        android.signingConfigs.release.keyPassword = keyPassword");
		lines.add("} else {");
		lines.add("    android.buildTypes.release.signingConfig = null");
		lines.add("}");

		if (isUsingFirebase())
		{
			updateProgress(this.getString("Build_Progress_Writing_Firebase_Config"));

			// The project's Firebase config is required. A missing file throws through
			// copyRequiredAppFile before build.gradle is written.
			String projectConfigFilename = FileManager.getFirebaseAndroidConfigFilename(getDataDir());
			String buildConfigFilename = fileSep(getProjectDir(), "google-services.json");
			copyRequiredAppFile(projectConfigFilename, buildConfigFilename);
		}

		writeToFile(lines, fileSep(getProjectDir(), "build.gradle"));
		writeGradleProperties();

		if (isR8MinifyEnabled())
			writeProguardProperties();
	}

	/**
	 * Writes gradle.properties: signing values when a keystore exists, the daemon heap, cache
	 * options for fast rebuilds, AndroidX flags, and the daemon switched off on Flatpak or with
	 * asset packs.
	 */
	private void writeGradleProperties()
	{
		List<String> lines = new ArrayList<>();
		Signing signing = mApp.getSigning();
		
		// in case production key is not provided, fall back onto development one
		String signingComment = "# App signing key information";
		String keystoreFilename = FileManager.getFullKeystoreFilename(signing.getKeystoreFilename(), getSettings());
		// When the app's keystore is missing and the settings provide development signing, the
		// development keystore and passwords are used instead, and the comment line says so.
		if (!FileUtils.fileExists(keystoreFilename) && getSettings().hasDevelopmentSigning())
		{
			signing = getSettings().getDevelopmentSigning();
			keystoreFilename = signing.getKeystoreFilename();
			signingComment = "# Development signing key information";
		}
		if (FileUtils.fileExists(keystoreFilename))
		{
			updateProgress(this.getString("Build_Progress_Writing_Keystore"));

			String buildKeystoreFilename = fileSep(getProjectDir(), "ks.jks");
			copyRequiredAppFile(keystoreFilename, buildKeystoreFilename);

			lines.add(signingComment);
			// The keystore is copied into the project as ks.jks, and the properties point at that
			// copy with forward slashes.
			lines.add("storeFile=" + buildKeystoreFilename.replaceAll("\\\\", "/"));
			lines.add("storePassword=" + signing.getKeystorePassword());
			lines.add("keyAlias=" + signing.getAlias());
			lines.add("keyPassword=" + signing.getAliasPassword());
		}
		lines.add("");
		lines.add("# Increase maximum heap size for the Gradle daemon");
		// Uses getGradleHeapSize, which raises the requested size for GeckoView and for asset
		// packs.
		lines.add("org.gradle.jvmargs=-Xmx" + getGradleHeapSize());

		// Build and configuration caching let the next fast rebuild reuse Gradle's work.
		if (isFastAndroidApkRebuild())
		{
			lines.add("");
			lines.add("# Reuse Gradle state for fast APK rebuilds");
			lines.add("org.gradle.caching=true");
			lines.add("org.gradle.configuration-cache=true");
		}

		lines.add("org.gradle.vfs.watch=false");

		lines.add("");
		lines.add("# Use AndroidX");
		lines.add("android.useAndroidX = true");
		lines.add("android.enableJetifier = true");

		// The daemon is switched off under Flatpak and whenever there are asset packs.
		if (OsUtils.isLinuxFlatpak() || hasAssetPacks())
		{
			lines.add("");
			lines.add("# Disable Gradle Daemon");
			lines.add("org.gradle.daemon=false");
		}

		writeToFile(lines, fileSep(getProjectDir(), "gradle.properties"));
	}

	/**
	 * Starts from the requested heap, or 1536M when none is set, and only ever raises it: at least
	 * 2048M with GeckoView, and at least the planner's minimum with asset packs. Example: 1536M
	 * with GeckoView becomes 2048M, while a request of 3g stays 3g.
	 */
	private String getGradleHeapSize()
	{
		String heapSize = StringUtils.isNotBlank(mBuild.getGradleHeapSize()) ? mBuild.getGradleHeapSize() : "1536M";
		if (isGeckoViewUsed())
		{
			String minHeapSizeForGecko = "2048M";
			if (byteCountFromHeapSize(heapSize) < byteCountFromHeapSize(minHeapSizeForGecko))
				heapSize = minHeapSizeForGecko;
		}
		if (hasAssetPacks())
		{
			String minHeapSizeForAssetPacks = getMinGradleHeapSizeForAssetPacks();
			if (byteCountFromHeapSize(heapSize) < byteCountFromHeapSize(minHeapSizeForAssetPacks))
				heapSize = minHeapSizeForAssetPacks;
		}
		return heapSize;
	}

	private String getMinGradleHeapSizeForAssetPacks()
	{
		return AssetPackPlanner.getMinGradleHeapSizeMb(mAssetPacks) + "M";
	}

	/**
	 * Turns a heap size string into bytes, using the suffix as the unit: k, m or g, with megabytes
	 * when there is none. Example: '2048M' gives 2048 × 1048576 = 2147483648 bytes.
	 */
	protected long byteCountFromHeapSize(String size)
	{
		long factor = 1024L * 1024L;

		size = size.toLowerCase();
		if (size.endsWith("k"))
			factor = 1024L;
		else if (size.endsWith("m"))
			factor = 1024L * 1024L;
		else if (size.endsWith("g"))
			factor = 1024L * 1024L * 1024L;

		Number num;
		try 
		{
			// NumberFormat.parse reads the leading number and stops at the suffix; grouping and
			// decimal marks follow the default locale.
			num = NumberFormat.getInstance().parse(size);
		} 
		catch (ParseException e) 
		{
			// An unparseable size counts as 1536 in the unit of its suffix.
			num = 1536;
		}
		long result = num.longValue() * factor;

		return result;
	}

	/**
	 * A hook that is always true here; it controls both multiDexEnabled in build.gradle and the
	 * multidex library.
	 */
	protected boolean isMultiDexEnabled()
	{
		return true;
	}

	/**
	 * Adds the AndroidX, Material, WorkManager, media and preference libraries at fixed versions,
	 * plus multidex when it is enabled.
	 */
	protected void addSupportLibraryDependencies(BuildDependencies dependencies)
 	{
		dependencies.add("androidx.activity:activity:1.10.1");
 		dependencies.add("androidx.appcompat:appcompat:1.7.1");
 	    dependencies.add("androidx.legacy:legacy-support-v4:1.0.0");
 		dependencies.add("com.google.android.material:material:1.13.0");
		dependencies.add("androidx.work:work-runtime:2.10.5");
		dependencies.add("androidx.media:media:1.7.0");
		dependencies.add("androidx.exifinterface:exifinterface:1.4.2");
		if (isMultiDexEnabled())
		{
			dependencies.add("androidx.multidex:multidex:2.0.1");
		}
		dependencies.add("androidx.preference:preference:1.2.1");
 	}
 	
 	/**
 	 * Adds the libraries every program needs in common: GeckoView, analytics, deep linking and
 	 * Keyman when used, the security information module for code-required or restricted-device
 	 * apps, plus Media3, Gson, Glide, Retrofit, OkHttp and Kotlin.
 	 */
 	protected void addProgramIndependentBuildDependencies(BuildDependencies dependencies)
 	{
 		addGeckoBuildDependencies(dependencies);
 		addAnalyticsBuildDependencies(dependencies);
 		addDeepLinkingBuildDependencies(dependencies);
 		addKeymanBuildDependencies(dependencies);

		if (needsSecurityInformationManager())
		{
			dependencies.add("org.renvaren.app.android:app-android-common-info:1.0@aar");
		}

		// AndroidX Media3 support (ExoPlayer)
		dependencies.add("androidx.media3:media3-exoplayer:1.8.0");
		dependencies.add("androidx.media3:media3-session:1.8.0");		
		dependencies.add("androidx.media3:media3-ui:1.8.0");
		
		// add OPUS codec
		if (isWebmAudioUsed())
			dependencies.add("androidx.media3.decoder.opus:lib-decoder-opus@aar");
		
		dependencies.add("com.google.code.gson:gson:2.8.5");

		dependencies.add("com.github.bumptech.glide:glide:4.16.0");

		// Retrofit with Gson and scalars converters
		dependencies.add("com.squareup.retrofit2:retrofit:2.11.0");
		dependencies.add("com.squareup.retrofit2:converter-gson:2.11.0");
		dependencies.add("com.squareup.retrofit2:converter-scalars:2.11.0");

		dependencies.add("com.squareup.okhttp3:okhttp:4.12.0");
		dependencies.add("com.squareup.okhttp3:logging-interceptor:4.12.0");

		// Kotlin BOM as a platform dependency
		dependencies.add("org.jetbrains.kotlin:kotlin-bom:2.0.0", true);
		dependencies.add("org.jetbrains.kotlinx:kotlinx-coroutines-core:1.1.0");
 	}

 	/**
 	 * Firebase brings its BOM as a platform dependency, so the Firebase libraries after it need no
 	 * version. The advertising identifier module is excluded from analytics unless Branch is used,
 	 * and Branch adds it itself.
 	 */
 	private void addAnalyticsBuildDependencies(BuildDependencies dependencies)
 	{
		if (isUsingFirebase())
		{
			dependencies.add("com.google.android.gms:play-services-analytics:17.0.0");
			dependencies.add("com.google.firebase:firebase-bom:32.2.0", true);
			BuildDependency analyticsDependency = dependencies.add("com.google.firebase:firebase-analytics"); // no version needed when listed above in firebase-bom

			if (!getAppConfig().getDeepLinking().isUsingBranch())
				analyticsDependency.excludeModule("play-services-ads-identifier");
			if (isUsingFirebaseCrashlytics())
				dependencies.add("com.google.firebase:firebase-crashlytics");
			
			dependencies.add("com.google.firebase:firebase-auth");
			dependencies.add("com.google.firebase:firebase-database");
			dependencies.add("com.google.firebase:firebase-firestore");
			dependencies.add("com.google.firebase:firebase-messaging");
			dependencies.add("com.google.firebase:firebase-inappmessaging-display");

			dependencies.add("org.renvaren.app.android.common.firebase:app-android-common-fba:1.0@aar");
			dependencies.add("com.google.android.recaptcha:recaptcha:18.4.0");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.AMPLITUDE))
		{
			dependencies.add("com.amplitude:android-sdk:2.23.2");
			dependencies.add("com.squareup.okhttp3:okhttp:4.12.0");
			dependencies.add("org.renvaren.app.android.common.analytics.amp:app-android-common-amp:1.0@aar");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
		{
			dependencies.add("androidx.work:work-runtime:2.10.5");
			dependencies.add("org.renvaren.app.android.common.analytics.ama:app-android-common-ama:1.0@aar");
		}
		if (isAnalyticsProviderUsed(AnalyticsProviderType.MATOMO))
		{
			dependencies.add("com.github.matomo-org:matomo-sdk-android:4.4");
			dependencies.add("org.renvaren.app.android.common.analytics.matomo:app-android-common-matomo:1.0@aar");
		}
 	}

 	/**
 	 * GeckoView comes with an embedded HTTP server library and the common Gecko module.
 	 */
 	private void addGeckoBuildDependencies(BuildDependencies dependencies)
 	{
 		if (isGeckoViewUsed())
 		{
			dependencies.add("org.mozilla.geckoview:geckoview:147.0.20260105210555");
			dependencies.add("org.nanohttpd:nanohttpd:2.3.1");
			dependencies.add("org.renvaren.app.android.common.gecko:app-android-common-gecko:1.0@aar");
 		}
 	}
 	
 	private void addDeepLinkingBuildDependencies(BuildDependencies dependencies)
 	{
 		if (getAppConfig().getDeepLinking().isUsingBranch())
 		{
			dependencies.add("io.branch.sdk.android:library:5.12.1");
			dependencies.add("com.google.android.gms:play-services-ads-identifier:18.0.1");

			dependencies.add("org.renvaren.app.android.common.branch:app-android-common-branch:1.0@aar");
 		}
 	}

	
	/**
	 * The embedded Keyman engine also needs QR code generation and the AndroidX WebKit library.
	 */
	private void addKeymanBuildDependencies(BuildDependencies dependencies)
 	{
 		if (isKeymanEmbedded())
 		{
			dependencies.add("com.keyman.engine:keyman-engine:1.0@aar");
			dependencies.add("org.renvaren.app.android.common.keyman:app-android-common-keyman:1.0@aar");
			dependencies.add("com.github.kenglxn.QRGen:android:2.6.0");
			dependencies.add("androidx.webkit:webkit:1.14.0");
 		}
 	}
	
	private boolean isOverrideGradleVersionCheck()
	{
		return false;
	}
	/**
	 * Writes proguard-rules.pro: keep rules for each JavaScript interface class from
	 * getJsInterfaces (empty in this class), then fixed keep, dontwarn and dontnote rules for the
	 * libraries the app may include. In experimental mode a rule to print mapping.txt is added.
	 */
	private void writeProguardProperties() {
		List<String> strs = new ArrayList<>();
		List<String> jsInterfaces = getJsInterfaces();
		
		strs.add("# Proguard properties");
		strs.add("");
		strs.add("-keepattributes JavascriptInterface");
		strs.add("");
		// For each interface class X, X and its public members are kept, and so is every class
		// implementing X, so R8 neither removes nor renames the code reached from JavaScript.
		for (String jsInterface: jsInterfaces) {
			strs.add("-keep public class " + jsInterface);
			strs.add("-keepclassmembers class " + jsInterface + " {");
			strs.add("    public *;");
			strs.add("}");
			strs.add("-keep public class * implements " + jsInterface);
			strs.add("");
		}
		strs.add("-keep class com.google.android.material.** { *; }");
		strs.add("-dontwarn com.google.android.material.**");
		strs.add("-dontnote com.google.android.material.**");
		strs.add("-dontwarn androidx.**");
		strs.add("-keep class androidx.** { *; }");
		strs.add("-keep interface androidx.** { *; }");
		strs.add("-keep class androidx.core.app.CoreComponentFactory { *; }");

		// ignore java beans references
		strs.add("-dontwarn java.beans.BeanInfo");
		strs.add("-dontwarn java.beans.FeatureDescriptor");
		strs.add("-dontwarn java.beans.IntrospectionException");
		strs.add("-dontwarn java.beans.Introspector");
		strs.add("-dontwarn java.beans.PropertyDescriptor");

		// persistence
		strs.add("-keepattributes Signature");
		strs.add("-keepattributes *Annotation*");
		strs.add("-dontwarn sun.misc.**");
		strs.add("-keep class com.google.gson.examples.android.model.** { <fields>; }");
		strs.add("-keep class * extends com.google.gson.TypeAdapter");
		strs.add("-keep class * implements com.google.gson.TypeAdapterFactory");
		strs.add("-keep class * implements com.google.gson.JsonSerializer");
		strs.add("-keep class * implements com.google.gson.JsonDeserializer");
		strs.add("-keepclassmembers,allowobfuscation class * {");
		strs.add("    @com.google.gson.annotations.SerializedName <fields>;");
		strs.add("}");

		// Experimental mode also writes the mapping to mapping.txt.
		if (getSettings().isExperimentalMode()) {
			strs.add("-printmapping mapping.txt");
		}
		strs.add("-dontnote android.support.**");
		strs.add("-dontnote org.renvaren.app.android.common.components.**");
		strs.add("-dontnote com.flaviofaria.**");
		strs.add("-dontnote android.net.http.*");
		strs.add("-dontnote org.apache.commons.codec.**");
		strs.add("-dontnote org.apache.http.**");
		strs.add("-dontnote com.google.vending.licensing.ILicensingService");
		strs.add("-dontnote **ILicensingService");
		strs.add("-keep class sun.misc.Unsafe { *; }");
		strs.add("-dontnote sun.misc.Unsafe");
		strs.add("-dontnote com.google.gson.internal.UnsafeAllocator");
		strs.add("-dontnote com.google.gson.internal.$Gson$Types$ParameterizedTypeImpl");
		strs.add("-keep class com.google.android.gms.** { *; }");
		strs.add("-keepclassmembers class com.google.android.gms.** { *; }");
		strs.add("-keep class com.google.ads.** { *; }");
		strs.add("-dontnote com.google.android.gms.internal.**");
		strs.add("-dontnote com.google.android.gms.maps.**");
		strs.add("-keep class com.google.android.gms.* { *; }");
		strs.add("-keep class com.google.firebase.* { *; }");
		strs.add("-dontnote com.google.android.gms.dynamite.**");
		
		if (isUsingFirebaseDatabase()) {
			strs.add("-keepattributes Signature");
			strs.add("-keepattributes *Annotation*");
		}

		/*** AWS S3 ***/
		strs.add("# Class names are needed in reflection");
		strs.add("-keepnames class com.amazonaws.**");

		// Request handlers defined in request.handlers
		strs.add("# Request handlers defined in request.handlers");
		strs.add("-keep class com.amazonaws.services.**.*Handler");

		// The following are referenced but aren't required to run
		strs.add("# The following are referenced but aren't required to run");
		strs.add("-dontwarn com.fasterxml.jackson.**");
		strs.add("-dontwarn org.apache.commons.logging.**");

		// Android 6.0 release removes support for the Apache HTTP client
		strs.add("# Android 6.0 release removes support for the Apache HTTP client");
		strs.add("-dontwarn org.apache.http.**");

		// The SDK has several references of Apache HTTP client
		strs.add("# The SDK has several references of Apache HTTP client");
		strs.add("-dontwarn com.amazonaws.http.**");
		strs.add("-dontwarn com.amazonaws.metrics.**");
		strs.add("-keep class com.google.android.gms.ads.** { *; }");
		strs.add("-dontwarn okio.**");
		strs.add("-dontwarn okhttp3.**");

		strs.add("-keep class retrofit2.** { *; }");
		strs.add("-keepattributes *Annotation*");
		strs.add("-keep class com.squareup.okhttp.** { *; }");
		strs.add("-keep interface com.squareup.okhttp.** { *; }");
		strs.add("-keep class okhttp3.** { *; }");
		strs.add("-keep interface okhttp3.** { *; }");
		strs.add("-dontwarn com.amazonaws.auth.policy.conditions.S3ConditionFactory");
		strs.add("-dontnote com.amazonaws.metrics.internal.cloudwatch.DefaultMetricCollectorFactory");
		strs.add("-dontnote com.amazonaws.com.google.gson.internal.$Gson$Types$ParameterizedTypeImpl");
		strs.add("-dontnote com.amazonaws.com.google.gson.internal.UnsafeAllocator");
		strs.add("-dontwarn com.amazonaws.services.kms.**");

		strs.add("-keep class androidx.media3.** { *; }");
		strs.add("-keepclassmembers class androidx.media3.** { *; }");
		strs.add("-dontwarn android.media.Spatializer");
		strs.add("-dontwarn android.media.Spatializer$OnSpatializerStateChangedListener");

		strs.add("-keep class com.keyman.engine.** { *; }");
		strs.add("-keepclassmembers class com.keyman.engine.** { *; }");

		strs.add("-keepclasseswithmembernames class org.renvaren.app.lib.common.analytics.AnalyticsEvent* { *; }");
		strs.add("-keep class org.matomo.sdk.** { *; }");
		strs.add("-keepclassmembers class org.matomo.sdk.** { *; }");

		strs.add("-keep class org.renvaren.app.lib.common.ai.** { *; }");

		strs.add("-keep,allowobfuscation class org.renvaren.app.lib.scripture.youversion.response.** { *; }");

		writeToFile(strs, fileSep(getProjectDir(), "proguard-rules.pro"));
	}
	
	/**
	 * Copies libfntmangr.so for the four Android ABIs into <project>/libs/<abi>. The source is the
	 * program's lib/fontmanager folder, and a missing file throws.
	 */
	private void copyFontManagerLibraries() {
		String libsDir = fileSep(getProjectDir(), "libs");
		FileUtils.makeDirectories(libsDir);

		String srcFontManagerDir = fileSep(fileSep(mBuild.getFolder("app.builder"), "lib"), "fontmanager");
		String[] arches = {"arm64-v8a", "armeabi-v7a", "x86", "x86_64"};
		for (String arch: arches) {
			String srcDir = fileSep(srcFontManagerDir, arch);
			String destDir = fileSep(libsDir, arch);
			FileUtils.makeDirectories(destDir);
			copyFile("libfntmangr.so", srcDir, destDir);
		}
	}
	
	protected void writeFonts() {
		// The map is local, so names are shared only between fonts within one call.
		Map<String,String> mFontLookup = new HashMap<>(); // map of font filename to obfuscated version
		
		// A cancelled build skips fonts without an error.
		if (isCancelled()) { return; }
		updateProgress(getString("Build_Progress_Writing_Fonts"));
		for (Font font: getAppDefinition().getAppConfig().getFonts()) {
			String srcFilename = FileManager.getFullFontFilename(font, getDataDir());
			if (StringUtils.isBlank(srcFilename)) {
				throw missingAppFileException(getConfiguredFontFilename(font));
			}
			
			String destFilename;
			if (isFontFilenameObfuscated(font)) {
				String obfFilename = mFontLookup.get(srcFilename);
				if (StringUtils.isBlank(obfFilename)) {
					obfFilename = newRandomFilename();
					mFontLookup.put(srcFilename, obfFilename);
				}
				font.setFilename(obfFilename, true);
				destFilename = obfFilename;
			}
			else {
				destFilename = font.getFilename();
			}
			saveToAssetsSubDir(srcFilename, getFontAssetsSubDir(font), destFilename, EncryptMode.NONE);
		}
	}
	
	/**
	 * Keyboard fonts go in 'cloud'. Bloom fonts go in 'fonts' on a PWA and the root elsewhere.
	 * Other fonts go in the root when encrypted and in 'fonts' otherwise, which in this class
	 * means PWA.
	 */
	protected String getFontAssetsSubDir(Font font) {
		String result;
		if (isKeyboardFont(font)) {
			result = "cloud";
		}
		else if (isBloomFont(font)) {
			result = isPWA() ? "fonts" : "";
		}
		else if (isEncrypted()) {
			result = "";
		}
		else {
			result = "fonts";
		}
		
		return result;
	}
	
	/**
	 * Example: a PWA's 'Font.ttf' gives 'fonts/Font.ttf'; an encrypted build gives just the random
	 * name at the root.
	 */
	protected String getFontPathInAssets(Font font) {
		String filename = isFontFilenameObfuscated(font) ? font.getFilename(true) : font.getFilename();
		String subDir = getFontAssetsSubDir(font);
		return StringUtils.isBlank(subDir) ? filename : subDir + "/" + filename;
	}
	
	private boolean isFontFilenameObfuscated(Font font) {
		// Keyboard fonts and Bloom fonts keep their filenames; other fonts
		// are given obfuscated filenames only when encryption is used.
		return !isKeyboardFont(font) && !isBloomFont(font) && isEncrypted();
	}
	
	/**
	 * Keyboard fonts are recognised by the 'font-kb-' family prefix.
	 */
	private boolean isKeyboardFont(Font font) {
		return font.getFamily().startsWith("font-kb-");
	}
	
	private boolean isBloomFont(Font font) {
		return font.getFamily().startsWith("Andika New Basic");
	}
	
	/**
	 * Gives the configured filename, or a descriptive text naming the family when none is set, for
	 * use in the missing-file message.
	 */
	private String getConfiguredFontFilename(Font font) {
		String filename = font.getFilename();
		if (StringUtils.isBlank(filename)) {
			filename = "Font family '" + font.getFamily() + "' has no filename configured";
		}
		return filename;
	}
		
	/**
	 * Copies the device template, simulator template, asset catalog zip and zipped dSYM from the
	 * program's ios folder into the project when they exist; missing ones are skipped.
	 */
	private void copyTemplateApp() {
		String srcDir = fileSep(mBuild.getFolder("app.builder"), "ios");
		String destDir = fileSep(getProjectDir(), "ios");
		FileUtils.makeDirectories(destDir);
		for (String file: new String[]{getTemplateAppFilename(), getSimulatorTemplateFilename(), getTemplateAppAssetFilename(), getTemplateAppSymbolZippedFilename()}) {
			if (FileUtils.fileExists(fileSep(srcDir, file))) {
				copyFile(file, srcDir, destDir);
			}
		}
	}
	
	/**
	 * Copies the illustrations from the app's illustrations folder into the assets illustrations
	 * folder, using the app features for resizing.
	 */
	protected void writeIllustrations() {
		if (isCancelled()) { return; }
		Images images = getAppConfig().getIllustrations();
		if (! images.isEmpty()) {
			updateProgress(getString("Build_Progress_Writing_Illustrations"));
			
			Features features = getAppConfig().getFeatures();
			String srcFolder = FileManager.getIllustrationsFolder(getAppDefinition().getDataDir());
			
			writeIllustrations(images, features, srcFolder, "");
		}
	}
	
	/**
	 * Writes each image under destFilenamePrefix plus its plain filename. A source that is missing
	 * throws through requireAppSourceFile.
	 */
	protected void writeIllustrations(Images images, Features features, String srcFolder, String destFilenamePrefix) {
		if (! images.isEmpty()) {
			String destAssetsDir = getAssetsIllustrationsDir();
			FileUtils.makeDirectories(destAssetsDir);
			
			Features featuresToUse = features;
			// When the given features say nothing about resize-illustrations, the app's features
			// decide instead.
			if (! featuresToUse.featureExists("resize-illustrations")) {
				featuresToUse = getAppConfig().getFeatures();
			}
			boolean resize = featuresToUse.hasFeature("resize-illustrations");
			int resizeWidth = featuresToUse.getIntegerValue("resize-illustrations-width");

			for (Image image: images) {
				String srcFilename;
				// A path that exists as given is used as is; otherwise only the filename is looked
				// up in srcFolder.
				if (FileUtils.hasPathDelimiter(image.getFilename()) && FileUtils.fileExists(image.getFilename())) {
					srcFilename = image.getFilename();
				}
				else {
					srcFilename = fileSep(srcFolder, FileUtils.filenameWithoutPath(image.getFilename()));
				}
				srcFilename = requireAppSourceFile(srcFilename);
				if (FileUtils.fileExists(srcFilename)) {
					String destFilename = fileSep(destAssetsDir, destFilenamePrefix + FileUtils.filenameWithoutPath(image.getFilename()));

					// PREVENT_RESIZING is always copied as is. CUSTOM_RESIZING uses the image's
					// own width, or the common width when its own is 0.
					boolean resizeThisImage = resize && image.getResizingType() != ImageResizingType.PREVENT_RESIZING;
					int thisResizeWidth = resizeWidth;
					if (image.getResizingType() == ImageResizingType.CUSTOM_RESIZING) {
						thisResizeWidth = image.getResizingWidth();
						if (thisResizeWidth == 0) {
							thisResizeWidth = resizeWidth;
						}
					}

					// TODO: check file date so we don't have to recopy the file each time (cache it)
					if (resizeThisImage && image.getWidth() > thisResizeWidth) {
						// Example: a 2400 px wide image with a 1080 px limit is resized to 1080
						// and its new size recorded on the image; an 800 px image is copied
						// unchanged.
						Dimension resizedDim = ImageUtils.resizeImageFile(srcFilename, destFilename, thisResizeWidth);
						if (resizedDim != null) {
							image.setResizedDimension(resizedDim.width, resizedDim.height);
						}
					}
					else {
						copyRequiredAppFile(srcFilename, destFilename);
					}
				}
			}
		}
	}

	/**
	 * Gathers every image from every onboarding screen and copies or resizes them into the assets
	 * illustrations folder, with a default width limit of 1080 px when resizing is on.
	 */
	protected void writeOnboardingImages() {
		if (isCancelled()) { return; }
		Images images = new Images("");
		
		for (OnboardingScreen screen: getAppDefinition().getOnboardingScreens()) {
			for (OnboardingScreenImage screenImage: screen.getImages()) {
				images.add(screenImage.getImage());
			}
		}
		if (! images.isEmpty()) {
			String srcFolder = FileManager.getOnboardingImagesFolder(getAppDefinition().getDataDir());
			
			Features features = getAppDefinition().getOnboardingScreens().getFeatures();
			boolean resize = features.hasFeature("onboarding-images-resize");
			int resizeWidth = features.getIntegerValue("onboarding-images-resize-width", 1080);

			String destAssetsDir = getAssetsIllustrationsDir();
			FileUtils.makeDirectories(destAssetsDir);

			for (Image image: images) {
				String srcFilename;
				if (FileUtils.hasPathDelimiter(image.getFilename()) && FileUtils.fileExists(image.getFilename())) {
					srcFilename = image.getFilename();
				}
				else {
					srcFilename = fileSep(srcFolder, FileUtils.filenameWithoutPath(image.getFilename()));
				}
				srcFilename = requireAppSourceFile(srcFilename);
				if (FileUtils.fileExists(srcFilename)) {
					String destFilename = fileSep(destAssetsDir, FileUtils.filenameWithoutPath(image.getFilename()));

					boolean resizeThisImage = resize && image.getResizingType() != ImageResizingType.PREVENT_RESIZING;
					int thisResizeWidth = resizeWidth;
					if (image.getResizingType() == ImageResizingType.CUSTOM_RESIZING) {
						thisResizeWidth = image.getResizingWidth();
						if (thisResizeWidth == 0) {
							thisResizeWidth = resizeWidth;
						}
					}

					// TODO: check file date so we don't have to recopy the file each time (cache it)
					if (resizeThisImage && image.getWidth() > thisResizeWidth) {
						Dimension resizedDim = ImageUtils.resizeImageFile(srcFilename, destFilename, thisResizeWidth);
						if (resizedDim != null) {
							image.setResizedDimension(resizedDim.width, resizedDim.height);
						}
					}
					else {
						copyRequiredAppFile(srcFilename, destFilename);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the app's Android developer identifier as the whole content of
	 * assets/adi-registration.properties when it is set.
	 */
	protected void writeAndroidDeveloperIdentifier() {
		if (isCancelled()) { return; }
		String androidDeveloperIdentifier = getAppDefinition().getAndroidDeveloperIdentifier();
		if (StringUtils.isNotBlank(androidDeveloperIdentifier)) {
			String destDir = getAssetsDir();
			FileUtils.makeDirectories(destDir);
			String destFilename = fileSep(destDir, "adi-registration.properties");
			writeToFile(androidDeveloperIdentifier, destFilename);
		}
	}
	
	/**
	 * For each feed, the feed data is read and written to assets, then its images are downloaded
	 * and resized.
	 */
	protected void writeFeeds() {
		AppDefinition app = getAppDefinition();
		if (app.hasFeed()) {
			FeedManager feedManager = new FeedManager(app, getSettings());
			for (Feed feed: app.getFeeds()) {
				updateProgress(getStringFormat("Build_Progress_Writing_Feed", feed.getTitle()));
				readFeedDataAndWriteToAssets(feed, feedManager);
				downloadFeedImagesAndWriteToAssets(feed);
			}
		}
	}
	
	private void readFeedDataAndWriteToAssets(Feed feed, FeedManager feedManager) {
		// Success writes the freshly read XML. 'Not modified' and failure both fall back to the
		// copy saved in the app data folder.
		FeedListener feedListener = new FeedListener() {
			@Override
			public void onSuccess(Feed feed, String xml) {
				writeFeedDataToAssets(feed, xml);
			}
			@Override
			public void onNotModified(Feed feed) {
				writeExistingFeedDataToAssets(feed);
			}
			@Override
			public void onFailure(Feed feed, String error) {
				writeExistingFeedDataToAssets(feed);
			}
		};
		
		// SYNC mode makes readFeed finish, including the listener call, before the images are
		// downloaded.
		feedManager.readFeed(feed, feedListener, FeedManager.Mode.SYNC);
	}
	
	private void writeFeedDataToAssets(Feed feed, String xml) {
		String destFilename = getFeedFilenameInAssets(feed);
		saveStringToAssetsDir(xml, destFilename, EncryptMode.COMPRESS);
	}
	
	private void writeExistingFeedDataToAssets(Feed feed) {
		String srcFilename = getFeedFilenameInAppData(feed);
		// Without a saved copy nothing is written for the feed. An empty feed is loaded from the
		// saved file first, so its items are known for the image download.
		if (FileUtils.fileExists(srcFilename)) {
			if (feed.isEmpty()) {
				FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
				feedManager.loadFeedFromFile(feed);
			}
			String destFilename = getFeedFilenameInAssets(feed);
			saveToAssetsDir(srcFilename, destFilename, EncryptMode.COMPRESS);
		}
	}

	private String getFeedFilenameInAppData(Feed feed) {
		String feedsFolder = FileManager.getFullFeedsFolder(getDataDir());
		return FileUtils.fileSep(feedsFolder, feed.getFilename());
	}
	
	private String getFeedFilenameInAssets(Feed feed) {
		// Each call draws a new random name and stores it on the feed, so the config refers to the
		// latest asset name.
		String feedFilename = newRandomFilename();
		feed.setAssetsFilename(feedFilename);
		return feedFilename;
	}
	
	/**
	 * Images go into the feed's own images folder in assets; the downloader is also given the
	 * saved images folder in app data.
	 */
	private void downloadFeedImagesAndWriteToAssets(Feed feed) {
		String destDir = FileUtils.fileSep(getAssetsDir(), feed.getAssetsImagesDir());
		String srcDir = FileManager.getFullFeedImagesFolder(feed, getDataDir());
		FeedImageDownloader downloader = new FeedImageDownloader();
		downloader.downloadImages(feed, destDir, srcDir);
		
		resizeFeedImagesInAssets(feed, destDir);
	}
	
	/**
	 * Resizing is on unless the feature exists and is off. Each item image wider than the limit
	 * (default 1080 px) is resized in place, and a limit of 0 or less turns resizing off.
	 */
	private void resizeFeedImagesInAssets(Feed feed, String imagesDir) {
		Features features = getAppDefinition().getFeeds().getFeatures();
		boolean resize = !features.featureExists("feed-images-resize") || features.hasFeature("feed-images-resize"); // default to true

		int resizeWidth = features.getIntegerValue("feed-images-resize-width", 1080);
		if (resize && resizeWidth > 0) {
			for (FeedItem item: feed.getItems()) {
				if (! item.hasImageUrl()) { continue; }
				
				String imageFilename = FeedImageFilenameHelper.getImageFilename(item.getImageUrl());
				String fullFilename = FileUtils.fileSep(imagesDir, imageFilename);

				Dimension dim = ImageUtils.getImageDimension(fullFilename);
				if (dim != null && dim.width > resizeWidth) {
					ImageUtils.resizeImageFile(fullFilename, fullFilename, resizeWidth); // write to same location
				}
			}
		}
	}
	
	/**
	 * Copies the keyboard JavaScript files and lexical models into assets when the app has a
	 * keyboard; a cancelled build skips it.
	 */
	protected void writeKeyboards() {
		if (isCancelled()) { return; }
		if (getAppConfig().hasKeyboard()) {
			updateProgress(getString("Build_Progress_Writing_Keyboards"));
			for (Keyboard keyboard: getAppConfig().getKeyboards()) {
				writeKeyboard(keyboard);
			}
			
			for (LexicalModel model: getAppConfig().getLexicalModels()) {
				writeLexicalModel(model);
			}
		}
	}

    /**
     * Copies the keyboard script to assets/cloud, adding the version to its name when missing.
     * Example: 'kb.js' with version '1.2' becomes 'kb-1.2.js', while 'kb-1.2.js' keeps its name.
     * It then copies the keyboard's documentation, if any, and makes sure the help link and menu
     * item point at it.
     */
    protected void writeKeyboard(Keyboard keyboard) {
        String filename = keyboard.getJsFilename();
        String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
        String destFolder = FileUtils.fileSep(getAssetsDir(), "cloud");
        FileUtils.makeDirectories(destFolder);
        String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
        String version = keyboard.getKeyboardVersion();
        if (StringUtils.isNotBlank(version)) {
            String filenameNoExt = FileUtils.filenameWithoutPathAndExt(filename);
            if (!filenameNoExt.endsWith(version)) {
                destFilenameNoPath = filenameNoExt + "-" + version + ".js";
            }
        }
        String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
        copyRequiredAppFile(srcFilename, destFilename);
        String keyboardId = keyboard.getKeyboardId();
        if (StringUtils.isNotBlank(keyboardId)) {
            String srcDocsFolder = FileUtils.fileSep(FileManager.getDataDir(getAppDefinition()), "keyboard", "docs", keyboardId);
            // Documentation is taken out of the keyboard package when it is not yet present,
            // before the check for a non-empty folder.
            KeyboardPackageManager.extractKeyboardDocsIfMissing(getAppDefinition(), keyboard);
            if (FileUtils.isNonEmptyDirectory(srcDocsFolder)) {
                String docsLink = KeyboardPackageManager.getKeyboardDocsLink(keyboardId);
                // A custom help link set by the user is kept, and only a missing one points at the
                // bundled docs.
                if (!keyboard.hasCustomHelpLink()) {
                    keyboard.put("CustomHelpLink", docsLink);
                }
                // The definition is marked modified when the help menu item had to change, so the
                // change can be saved.
                if (KeyboardPackageManager.syncHelpMenuItem(getAppDefinition(), keyboard, KeyboardPackageManager.HelpMenuItemPolicy.ENFORCE, false)) {
                    getAppDefinition().setModified(true);
                }
                // The documentation goes to assets/keyboard/docs/<keyboard id>, the path that the
                // Keyman help handling in the generated activity recognises.
                String destDocsFolder = FileUtils.fileSep(getAssetsDir(), "keyboard", "docs", keyboardId);
                copyRequiredAppFolder(srcDocsFolder, destDocsFolder);
            }
        }
    }

    /**
     * Lexical models go to assets/models/cloud under their own filename.
     */
    protected void writeLexicalModel(LexicalModel lexicalModel) {
        String filename = lexicalModel.getJsFilename();
        String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
        String destFolder = FileUtils.fileSep(getAssetsDir(), "models", "cloud");
        FileUtils.makeDirectories(destFolder);
        String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
        String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
        copyRequiredAppFile(srcFilename, destFilename);
    }

    protected void writeVideos() {
        Videos videos = getAppDefinition().getVideos();
        if (!videos.isEmpty()) {
            updateProgress(getString("Build_Progress_Writing_Videos"));
        }

        for (Video video : videos) {
            // PWA thumbnails go to assets/images, other platforms to the assets root.
            if (video.hasThumbnailFilename()) {
                String srcThumbnailFilename = FileManager.getFullVideoThumbnailFilename(video, getDataDir());
                if (StringUtils.isNotBlank(srcThumbnailFilename)) {
                    String destFolder = getAssetsDir();
                    if (isPWA()) {
                        destFolder = fileSep(destFolder, "images");
                        FileUtils.makeDirectories(destFolder);
                    }
                    String destThumbnailFilename = fileSep(destFolder, FileUtils.filenameWithoutPath(video.getThumbnailFilename()));
                    copyRequiredAppFile(srcThumbnailFilename, destThumbnailFilename);
                }
            }

            if (video.hasVideoFilename()) {
                String sourceId = video.getSourceId();
                AudioSource source = getAppDefinition().getAppConfig().getAudioSources().getFromId(sourceId);
                // Only videos stored in the assets are copied into the app
                if (source != null && source.getType() == AudioSourceType.ASSETS) {
                    String srcVideoFilename = FileManager.getFullVideoFilename(video, getDataDir());
                    if (StringUtils.isNotBlank(srcVideoFilename)) {
                        // Videos whose source is not ASSETS stay out of the app and are not
                        // recorded.
                        if (isObfuscated()) {
                            String ext = FileUtils.getFilenameExt(video.getVideoFilename());
                            video.setVideoFilename(newRandomFilename() + "." + ext, true);
                            saveToAssetsDir(srcVideoFilename, video.getVideoFilename(true), EncryptMode.NONE);
                            mVideoAssetFiles.add(video.getVideoFilename(true));
                            continue;
                        }

                        // Only a PWA reaches this point in this class, so the 'videos' subfolder
                        // is always used here.
                        String subDir = isPWA() ? "videos" : null;
                        saveToAssetsSubDir(srcVideoFilename, subDir, EncryptMode.NONE);
                        String destFilename = FileUtils.filenameWithoutPath(srcVideoFilename);
                        mVideoAssetFiles.add(StringUtils.isNotBlank(subDir) ? fileSep(subDir, destFilename) : destFilename);
                    }
                }
            }
        }
    }

    protected void writeBorders() {
        // Only the first 'border' image is used. A PWA copies it as borders/border.<ext>; other
        // platforms cut it into pieces for both orientations and copy the pieces.
        if (getAppDefinition().isBorderDisplayed()) {
            if (isCancelled()) {
                return;
            }
            updateProgress(getString("Build_Progress_Writing_Borders"));
            ImageCollections imgs = getAppConfig().getImageCollections();
            Images images = imgs.getImages("border");
            if (!images.isEmpty()) {
                String tempBorderDir = FileManager.getTempBorderImagesDir();
                FileUtils.makeDirectories(tempBorderDir);
                String dataDir = getAppDefinition().getDataDir();
                BorderImages borderImages = getAppConfig().getBorderImages();
                borderImages.clear();
                Image image = images.get(0);
                if (image != null) {
                    String srcFilename = FileUtils.fileSep(FileManager.getBorderImagesFolder(dataDir), image.getFilename());
                    srcFilename = requireAppSourceFile(srcFilename);

                    if (isPWA()) {
                        String destFilename = "border." + FileUtils.getFilenameExt(srcFilename);
                        saveToAssetsSubDir(srcFilename, "borders", destFilename, EncryptMode.NONE);
                        return;
                    }

                    // The image's own orientation is cut first, then a copy rotated by 90 degrees
                    // is cut for the other orientation.
                    String subDir = image.isPortrait() ? "border-portrait" : "border-landscape";
                    String destFilename = FileUtils.fileSep(tempBorderDir, subDir);

                    Rectangle rect = ImageUtils.findClearAreaInsideBorderImage(srcFilename);
                    ImageUtils.cutUpBorderImage(srcFilename, destFilename, rect, borderImages);
                    // The rotated copy is written beside the source image in the data folder.
                    String destRotatedFilename = FileUtils.filenameWithoutExt(srcFilename) + "-rotated." + FileUtils.getFilenameExt(srcFilename);
                    ImageUtils.rotateImage(srcFilename, destRotatedFilename, 90.0);

                    // The rotated image gives the border for the other orientation
                    subDir = image.isPortrait() ? "border-landscape" : "border-portrait";
                    // Pieces from both cuts go into the same BorderImages list, which was cleared
                    // above.
                    destFilename = FileUtils.fileSep(tempBorderDir, subDir);

                    rect = ImageUtils.findClearAreaInsideBorderImage(destRotatedFilename);
                    ImageUtils.cutUpBorderImage(destRotatedFilename, destFilename, rect, borderImages);
                    borderImages.setTotalWidth(image.getWidth());
                    borderImages.setTotalHeight(image.getHeight());
                }

                for (BorderImage borderImage : borderImages) {
                    if (isObfuscated()) {
                        String obfFilename = newRandomFilename() + ".mp3";
                        borderImage.setFilename(obfFilename, true);
                        saveToAssetsDir(borderImage.getFilename(), borderImage.getFilename(true), EncryptMode.NONE);
                        continue;
                    }

                    String subDir = isPWA() ? "borders" : null;
                    saveToAssetsSubDir(borderImage.getFilename(), subDir, EncryptMode.NONE);
                }
            }
        }
    }

    protected void writeMenuItemImages(NavigationMenuItems menuItems) {
        String menuImagesDir = FileManager.getMenuItemImagesFolder(getDataDir());

        if (!menuItems.isEmpty()) {
            updateProgress(getString("Build_Progress_Writing_Menu_Images"));
        }

        for (NavigationMenuItem menuItem : menuItems) {
            for (Image image : menuItem.getImages()) {
                String srcFilename = FileUtils.fileSep(menuImagesDir, image.getFilename());
                // A PWA puts menu item images under icons/menu-items; other platforms put them in
                // the assets root under their own names.
                String subDir = isPWA() ? fileSep("icons", "menu-items") : null;
                saveToAssetsSubDir(srcFilename, subDir, EncryptMode.NONE);
            }
        }
    }

    /**
     * Writes AndroidManifest.xml: version, permissions, the application element and its
     * activities, provider, metadata, services and receivers. It also writes the network security
     * and file provider XML files that the manifest refers to.
     */
    private void writeAndroidManifest() {
        AppDefinition app = getAppDefinition();
        List<String> strs = new ArrayList<>();

        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"");
        strs.add("    xmlns:tools=\"http://schemas.android.com/tools\"");
        strs.add("    android:versionCode=\"" + app.getVersionCode() + "\"");
        strs.add("    android:versionName=\"" + app.getVersionName() + "\"");
        strs.add("    android:installLocation=\"" + app.getInstallLocation().getText() + "\">");

        List<String> permissions = app.getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            strs.add("");
            for (String permission : permissions) {
                strs.add("    <uses-permission android:name=\"" + permission + "\" />");
            }
        }
        // With Firebase but without Branch, the advertising ID permission that libraries may merge
        // in is removed.
        if (isUsingFirebase() && !getAppConfig().getDeepLinking().isUsingBranch()) {
            strs.add("    <uses-permission android:name=\"com.google.android.gms.permission.AD_ID\" tools:node=\"remove\"/>\n");
        }

        strs.add(""); // blank line
        strs.add("    <application");
        strs.add("        android:name=\".AppApplication\"");
        strs.add("        android:allowBackup=\"true\"");
        strs.add("        android:supportsRtl=\"true\"");
        strs.add("        android:networkSecurityConfig=\"@xml/network_security_config\"");
        // Written while the manifest is assembled, since the manifest names
        // @xml/network_security_config.
        writeNetworkSecurityXml();
        strs.add("        android:icon=\"@mipmap/ic_launcher\"");
        strs.add("        android:label=\"@string/app_name\"");
        strs.add("        android:theme=\"@style/AppTheme\">");

        writeApplicationMetadataForKeyman(strs);

        // Activities come from the subclass; this class adds none.
        addActivitiesToManifest(strs);

        if (isUsingFirebase()) {
            strs.add("        <activity");
            strs.add("            android:name=\"com.google.firebase.auth.internal.FederatedSignInActivity\"");
            strs.add("            tools:replace=\"android:launchMode\"");
            strs.add("            android:launchMode=\"standard\"/>");
        }
        if (isKeymanEmbedded()) {
            strs.add("        <activity");
            strs.add("            android:name=\"com.keyman.engine.KMHelpFileActivity\"");
            strs.add("            tools:replace=\"android:theme\"");
            strs.add("            android:theme=\"@style/KMHelpFileTheme\"/>");
        }

        // The provider entry and its file_paths.xml are written together.
        addProviderToManifest(strs);
        writeProviderFilePathsXml();

        addApplicationMetadataToManifest(strs);

        addDeepLinkingMetadata(strs);

        addAnalyticsServices(strs);

        addMessagingServices(strs);

        addKeyboardServiceToManifest(strs);

        addReceiversTosManifest(strs);

        strs.add("");
        strs.add("    </application>");
        strs.add("");
        strs.add("</manifest>");

        writeToFile(strs, fileSep(getProjectDir(), "AndroidManifest.xml"));
    }

    /**
     * Adds three meta-data entries for the embedded Keyman engine when it is used.
     */
    private void writeApplicationMetadataForKeyman(List<String> strs) {
        if (isKeymanEmbedded()) {
            strs.add("");
            strs.add("        <meta-data android:name=\"io.sentry.auto-init\" android:value=\"false\"/>");
            strs.add("        <meta-data android:name=\"io.sentry.dsn\" android:value=\"https://SENTRY_PUBLIC_KEY@sentry.keyman.com/7\"/>");
            strs.add("        <meta-data android:name=\"io.sentry.anr.enable\" android:value=\"false\"/>");
        }
    }

    /**
     * A hook for subclasses that add broadcast receivers; nothing is added here.
     */
    protected void addReceiversTosManifest(List<String> strs) {
        // Do nothing so far
    }

    /**
     * Either digest analytics provider needs the S3 transfer service.
     */
    private void addAnalyticsServices(List<String> strs) {
        if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST)) {
            addServiceToManifest(strs, "S3 Transfer Service for S3 Digest Analytics",
                    "com.amazonaws.mobileconnectors.s3.transferutility.TransferService", "");
        }
    }

    /**
     * Firebase messaging needs a service entry and the small subclass that the entry names.
     */
    private void addMessagingServices(List<String> strs) {
        if (isUsingFirebaseMessaging()) {
            addServiceToManifest(strs, "A service that extends FirebaseMessagingService",
                    ".AppFirebaseMessagingService", "com.google.firebase.MESSAGING_EVENT");
            writeMessagingJavaCode();
        }
    }

    /**
     * Adds one VIEW intent filter per URI format, with only the parts the format has. Example:
     * scheme 'https', host 'h' and path prefix '/p' give <data android:scheme="https"
     * android:host="h" android:pathPrefix="/p"/>.
     */
    protected void addDeepLinkingIntentFilter(List<String> intents) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        if (deepLinking.hasUriFormats()) {
            for (UriFormat uriFormat : deepLinking.getUriFormats()) {
                intents.add("");
                intents.add("<!-- Accepts URIs that begin with " + uriFormat.getUri() + " -->");
                intents.add("<intent-filter android:label=\"@string/app_name\">");
                intents.add("    <action android:name=\"android.intent.action.VIEW\" />");
                intents.add("    <category android:name=\"android.intent.category.DEFAULT\" />");
                intents.add("    <category android:name=\"android.intent.category.BROWSABLE\" />");
                StringBuilder sb = new StringBuilder();
                if (uriFormat.hasScheme()) {
                    sb.append(" android:scheme=\"").append(uriFormat.getScheme()).append("\"");
                }
                if (uriFormat.hasHost()) {
                    sb.append(" android:host=\"").append(uriFormat.getHost()).append("\"");
                }
                if (uriFormat.hasPathPrefix()) {
                    sb.append(" android:pathPrefix=\"").append(uriFormat.getPathPrefix()).append("\"");
                }
                intents.add("    <data" + sb.toString() + "/>");
                intents.add("</intent-filter>");
            }
        }
    }

    /**
     * Branch needs its key as meta-data, XML-encoded; nothing is added without a key.
     */
    private void addDeepLinkingMetadata(List<String> strs) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        if (deepLinking.isUsingBranch() && deepLinking.hasBranchKey()) {
            String key = deepLinking.getBranchKey();
            strs.add("");
            strs.add("        <!-- Branch init -->");
            strs.add("        <meta-data android:name=\"io.branch.sdk.BranchKey\" android:value=\"" + StringUtils.encodeForXml(key) + "\" />");
        }
    }

    /**
     * Writes AppFirebaseMessagingService.java into the package's source folder as an empty
     * subclass of the common messaging service.
     */
    private void writeMessagingJavaCode() {
        String rootSrcDir = fileSep(getProjectDir(), "src");
        FileUtils.makeDirectories(rootSrcDir);

        String packageName = getAppDefinition().getPackageName();
        String srcDir = fileSep(rootSrcDir, packageName.replaceAll("\\.", "/"));
        FileUtils.makeDirectories(srcDir);

        List<String> strs = new ArrayList<>();
        strs.add("package " + packageName + ";");
        strs.add("");
        strs.add("import org.renvaren.app.android.common.firebase.messaging.MyFirebaseMessagingService;");
        strs.add("");
        strs.add("public class AppFirebaseMessagingService extends MyFirebaseMessagingService {");
        strs.add("}");
        writeToFile(strs, fileSep(srcDir, "AppFirebaseMessagingService.java"));
    }

    /**
     * Check if this app uses Firebase in iOS
     *
     * @return true if this app uses Firebase analytics or crashlytics and is not an asset package
     */
    private boolean isUsingFirebaseIOS() {
        // Asset packages never use Firebase. Other builds use it for analytics (only when
        // analytics is enabled) or Crashlytics.
        if (mAppBuildType == AppBuildType.ASSET_PACKAGE) {
            return false;
        } else {
            return isUsingFirebaseAnalytics() || isUsingFirebaseCrashlytics();
        }
    }

    /**
     * Check if this app needs to use the Firebase plugin
     *
     * @return true if this app needs the Firebase plugin
     */
    private boolean isUsingFirebase() {
        return getAppConfig().getFirebaseConfig().isUsingFirebase();
    }

    /**
     * Firebase analytics counts only when the app's analytics are also enabled.
     */
    private boolean isUsingFirebaseAnalytics() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseAnalytics() && getAppConfig().getAnalytics().isEnabled();
    }

    private boolean isUsingFirebaseCrashlytics() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseCrashlytics();
    }

    private boolean isUsingFirebaseDatabase() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseDatabase();
    }

    private boolean isUsingFirebaseMessaging() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseMessaging();
    }

    private boolean isUsingFirebaseInAppMessaging() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseInAppMessaging();
    }

    /**
     * Two authorities separated by ';': the app's configured one and '<package>.fileProvider'. The
     * provider is not exported, and it grants URI permissions per request.
     */
    private void addProviderToManifest(List<String> strs) {
        String authorities = getAppDefinition().getFileProviderAuthority() + ";" + getAppDefinition().getPackageName() + ".fileProvider";

        strs.add("");
        strs.add("        <provider");
        strs.add("            android:name=\"androidx.core.content.FileProvider\"");
        strs.add("            android:authorities=\"" + authorities + "\"");
        strs.add("            android:grantUriPermissions=\"true\"");
        strs.add("            android:exported=\"false\">");
        strs.add("            <meta-data");
        strs.add("                android:name=\"android.support.FILE_PROVIDER_PATHS\"");
        strs.add("                android:resource=\"@xml/file_paths\" />");
        strs.add("        </provider>");
    }

    /**
     * Adds application meta-data for Facebook analytics when used, and turns off ad id collection
     * when Firebase is used without Branch.
     */
    protected void addApplicationMetadataToManifest(List<String> strs) {
        if (isAnalyticsProviderUsed(AnalyticsProviderType.FACEBOOK)) {
            strs.add("");
            strs.add("        <meta-data android:name=\"com.facebook.sdk.ApplicationId\" android:value=\"@string/facebook_app_id\"/>");
        }
        if (isUsingFirebase() && !getAppConfig().getDeepLinking().isUsingBranch()) {
            strs.add("        <meta-data android:name=\"google_analytics_adid_collection_enabled\" android:value=\"false\" />");
        }
    }

    /**
     * True only when analytics is enabled and a provider of the given type is configured.
     */
    private boolean isAnalyticsProviderUsed(AnalyticsProviderType type) {
        Analytics analytics = getAppDefinition().getAppConfig().getAnalytics();
        return analytics.isEnabled() && analytics.getProviders().isTypeUsed(type);
    }

    /**
     * A hook for subclasses to add their activities; this class adds none.
     */
    protected void addActivitiesToManifest(List<String> strs) {

    }

    /**
     * Uses the default configChanges and no parent activity.
     */
    protected void addActivityToManifest(List<String> strs,
                                         String comment,
                                         String activityClass,
                                         String style,
                                         List<String> intents) {
        addActivityToManifest(strs, comment, activityClass, style, intents, getConfigChangesAttribute(), null);
    }

    protected void addActivityToManifest(List<String> strs,
                                         String comment,
                                         String activityClass,
                                         String style,
                                         List<String> intents,
                                         String configChanges,
                                         String parentClass) {
        String padding = "            ";

        strs.add("");
        strs.add("        <!-- " + comment + " -->");
        strs.add("        <activity");
        strs.add(padding + "android:name=\"" + activityClass + "\"");
        // An activity is exported only when it has intent filters.
        boolean isExported = intents != null && !intents.isEmpty();
        String exportedValue = StringUtils.booleanToString(isExported);
        strs.add(padding + "android:exported=\"" + exportedValue + "\"");
        if (style != null) {
            strs.add(padding + "android:theme=\"" + style + "\"");
        }
        // The comment text 'Main Activity' is what selects singleTask launch mode.
        boolean isMain = (comment != null && comment.equals("Main Activity"));
        if (isMain) {
            strs.add(padding + "android:launchMode=\"singleTask\"");
        }
        // Any activity class whose name contains 'Onboarding' is locked to portrait.
        if (activityClass.contains("Onboarding")) {
            strs.add(padding + "android:screenOrientation=\"portrait\"");
        }
        if (StringUtils.isNotBlank(parentClass)) {
            strs.add(padding + "android:parentActivityName=\"" + parentClass + "\"");
        }
        strs.add(padding + "android:configChanges=\"" + configChanges + "\">");

        if (intents != null) {
            for (String line : intents) {
                strs.add(padding + line);
            }
        }
        strs.add("        </activity>");
    }

    /**
     * The default configuration changes an activity handles itself, so it is not recreated on
     * rotation or keyboard changes.
     */
    protected String getConfigChangesAttribute() {
        return "orientation|screenSize|keyboardHidden";
    }

    /**
     * Services are enabled and exported. An intent filter with one action is added only when an
     * action name is given.
     */
    private void addServiceToManifest(List<String> strs, String comment, String serviceName, String actionName) {
        strs.add("");
        strs.add("        <!-- " + comment + " -->");
        strs.add("        <service");
        strs.add("            android:name=\"" + serviceName + "\"");
        strs.add("            android:enabled=\"true\"");
        strs.add("            android:exported=\"true\">");
        if (StringUtils.isNotBlank(actionName)) {
            strs.add("            <intent-filter>");
            strs.add("                <action android:name=\"" + actionName + "\"/>");
            strs.add("            </intent-filter>");
        }
        strs.add("        </service>");
    }

	/**
	 * Declares the system keyboard service, bound with BIND_INPUT_METHOD and described by the
	 * xml/method resource; only when hasSystemKeyboard is true.
	 */
	protected void addKeyboardServiceToManifest(List<String> strs)
	{
		if (hasSystemKeyboard())
		{
			strs.add("");
			strs.add("        <service");
			strs.add("            android:name=\".AppKeyboard\"");
			strs.add("            android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|screenSize|smallestScreenSize\"");
			strs.add("            android:exported=\"true\"");
			strs.add("            android:permission=\"android.permission.BIND_INPUT_METHOD\">");
			strs.add("            <intent-filter>");
			strs.add("                <action android:name=\"android.view.InputMethod\"/>");
			strs.add("            </intent-filter>");
			strs.add("            <meta-data");
			strs.add("                android:name=\"android.view.im\"");
			strs.add("                android:resource=\"@xml/method\"/>");
			strs.add("        </service>");
		}
	}

	/**
	 * The MAIN and LAUNCHER filter that puts an activity on the home screen.
	 */
	protected void addLauncherIntentFilter(List<String> intents)
	{
		intents.add("<intent-filter>");
		intents.add("    <action android:name=\"android.intent.action.MAIN\" />");
		intents.add("    <category android:name=\"android.intent.category.LAUNCHER\" />");
		intents.add("</intent-filter>");
	}

	/**
	 * Full or relative class name of the activity started after installing, used in the 'am start'
	 * command.
	 */
	protected abstract String getStartActivityName();

	/**
	 * Writes App<className>.java in the app package, extending the given common class. With Keyman
	 * embedded and a class name containing 'Main', it also overrides the keyboard height fragment
	 * and openWebsite.
	 */
	protected void writeActivityJavaFile(String srcDir, String className,
										 String classImport)
	{
		List<String> strs = new ArrayList<>();

		String packageName = getAppDefinition().getPackageName();
		String appClassName = "App" + className;

		strs.add("package " + packageName + ";");
		strs.add("");
		strs.add("import " + classImport + ";");
		if (isKeymanEmbedded() && className.contains("Main")) {  // KEYMAN
			strs.add("import org.renvaren.app.android.common.components.OnSettingChangeListener;");
			strs.add("import org.renvaren.app.android.common.fragment.CommonAdjustKeyboardHeightFragment;");
			strs.add("import org.renvaren.app.android.common.keyboard.AdjustKeyboardHeightFragment;");
		}
		strs.add("");
		strs.add("public class " + appClassName + " extends " + className + " {");
		strs.add("");
		if (isKeymanEmbedded() && className.contains("Main")) { // KEYMAN
			strs.add("");
			strs.add("    @Override");
			strs.add("    public CommonAdjustKeyboardHeightFragment getSettingsResizeKeyboardFragment(int index, OnSettingChangeListener listener) {");
			strs.add("        AdjustKeyboardHeightFragment newFragment = AdjustKeyboardHeightFragment.newInstance(index, listener);");
			strs.add("        return newFragment;");
			strs.add("    }");
			strs.add("");
		}
		// URLs under android_asset/keyboard/docs/<id>/ open Keyman's help activity with the
		// keyboard's name when it can be found; other URLs fall through to the normal handler.
		if (isKeymanEmbedded() && className.contains("Main")) {
			strs.add("");
			strs.add("    @Override");
			strs.add("    protected void openWebsite(final String url) {");
			strs.add("        if (url != null) {");
			strs.add("            String normalizedUrl = url.replaceFirst(\"^file:/+\", \"\");");
			strs.add("            String docsPrefix = \"android_asset/keyboard/docs/\";");
			strs.add("            if (normalizedUrl.startsWith(docsPrefix)) {");
			strs.add("                String tail = normalizedUrl.substring(docsPrefix.length());");
			strs.add("                int slash = tail.indexOf('/');");
			strs.add("                String keyboardId = (slash > 0) ? tail.substring(0, slash) : null;");
			strs.add("                String keyboardName = null;");
			strs.add("                if (keyboardId != null) {");
			strs.add("                    java.util.List<com.keyman.engine.data.Keyboard> kbds = com.keyman.engine.KMManager.getKeyboardsList(this);");
			strs.add("                    if (kbds != null) {");
			strs.add("                        for (com.keyman.engine.data.Keyboard kbd : kbds) {");
			strs.add("                            if (keyboardId.equals(kbd.getKeyboardID())) {");
			strs.add("                                keyboardName = kbd.getKeyboardName();");
			strs.add("                                break;");
			strs.add("                            }");
			strs.add("                        }");
			strs.add("                    }");
			strs.add("                }");
			strs.add("                android.content.Intent kmIntent = new android.content.Intent(this, com.keyman.engine.KMHelpFileActivity.class);");
			strs.add("                if (keyboardName != null && !keyboardName.isEmpty()) {");
			strs.add("                    kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_KeyboardName, keyboardName);");
			strs.add("                }");
			strs.add("                kmIntent.putExtra(com.keyman.engine.KMManager.KMKey_CustomHelpLink, normalizedUrl);");
			strs.add("                startActivity(kmIntent);");
			strs.add("                return;");
			strs.add("            }");
			strs.add("        }");
			strs.add("        super.openWebsite(url);");
			strs.add("    }");
			strs.add("");
		}
		strs.add("}");

		writeToFile(strs, fileSep(srcDir, appClassName + ".java"));
	}

	/**
	 * Writes AppApplication.java: imports and overrides for the features in use (GeckoView or web
	 * debugging, launcher and notification icons, Branch, Keyman, security information, analytics
	 * listeners, Firebase database and in-app messaging), plus whatever the subclass adds.
	 */
	protected void writeApplicationJavaFile(String srcDir, String applicationClassName,
											String applicationClassImport)
	{
		List<String> strs = new ArrayList<>();

		String packageName = getAppDefinition().getPackageName();

		Analytics analytics = getAppConfig().getAnalytics();
		boolean hasAnalytics = analytics.isEnabled() && analytics.hasProviders();
		boolean hasDatabase = isUsingFirebaseDatabase();
		// This settings key turns on web view debugging when GeckoView is not used.
		boolean debugWeb = getSettings().hasKey("D03B-4851-BF1E-6DEE");

		strs.add("package " + packageName + ";");
		strs.add("");
		strs.add("import android.util.Log;"); // used in adb logcat (for debugging)
		strs.add("import " + applicationClassImport + ";");
		if (hasAnalytics)
		{
			strs.add("import org.renvaren.app.android.common.AnalyticsListener;");
			strs.add("import org.renvaren.app.lib.common.config.AnalyticsProvider;");
			strs.add("import org.renvaren.app.lib.common.config.AnalyticsProviderType;");
		}
		if (hasDatabase)
			strs.add("import org.renvaren.app.android.common.DatabaseHandler;");
		if (isUsingFirebaseInAppMessaging())
		{
			strs.add("import org.renvaren.app.android.common.MessagingManager;");
			strs.add("import org.renvaren.app.android.common.firebase.messaging.FirebaseMessagingManager;");
		}
		// These imports are needed by the GeckoView, Keyman or debug code below.
		if (isGeckoViewUsed() || isKeymanEmbedded() || debugWeb) { // KEYMAN
			strs.add("import android.content.Context;");
			strs.add("import org.renvaren.app.lib.common.AppDefinition;");
		}
		if (isGeckoViewUsed())
		{
			strs.add("import org.renvaren.app.android.common.components.WebViewer;");
			strs.add("import org.renvaren.app.android.common.gecko.GeckoViewFactory;");
		} else if (debugWeb) { 	// KEYMAN:  allow debugging of webviews.
			strs.add("import org.renvaren.app.android.common.components.WebViewer;");
			strs.add("import org.renvaren.app.android.common.components.CustomisedWebView;");
		}
		if (getAppConfig().getDeepLinking().isUsingBranch())
		{
			strs.add("import org.renvaren.app.android.common.DeepLinkingManager;");
			strs.add("import org.renvaren.app.android.common.branch.BranchDeepLinkingManager;");
		}
		if (isKeymanEmbedded()) { // KEYMAN
			strs.add("import org.renvaren.app.android.common.keyboard.KeyboardManager;");
			strs.add("import org.renvaren.app.android.common.keyboard.KeymanKeyboardManager;");
		}
		if (needsSecurityInformationManager())
		{
			strs.add("import org.renvaren.app.android.common.InformationManager;");
			strs.add("import org.renvaren.app.android.common.info.SecurityInformationManager;");
		}
		strs.add("");
		strs.add("public class AppApplication extends " + applicationClassName + " {");
		strs.add("    private static final String LOG_TAG = \"AB-AppApplication\";");
		// The Gecko factory is created on first use and then copies the images and fonts into its
		// cache folder, once per application instance.
		if (isGeckoViewUsed())
		{
			strs.add("");
			strs.add("    private GeckoViewFactory mGeckoViewFactory;");
			strs.add("");
			strs.add("    @Override");
			strs.add("    public WebViewer createWebViewer(Context context, int backgroundColor) {");
			strs.add("        initialiseGeckoViewFactory(context);");
			strs.add("        return mGeckoViewFactory.createGeckoView(context, backgroundColor);");
			strs.add("    }");
			strs.add("");
			strs.add("    private void initialiseGeckoViewFactory(Context context) {");
			strs.add("        if (mGeckoViewFactory == null) {");
			strs.add("            mGeckoViewFactory = new GeckoViewFactory(context);");
			strs.add("            String destFolder = mGeckoViewFactory.getCacheFolder(context);");
			strs.add("            getDataManager().getFileManager().copyImagesToDeviceFolder(destFolder);");
			strs.add("            getDataManager().getFileManager().copyFontsToDeviceFolder(getAppDefinition().getAppConfig().getFonts(), destFolder);");
			strs.add("        }");
			strs.add("    }");
		} else if (debugWeb) {  // KEYMAN:  allow a way to enable remote inspection of webview.
			strs.add("");
			strs.add("    @Override");
			strs.add("    public WebViewer createWebViewer(Context context, int backgroundColor) {");
			strs.add("        WebViewer viewer = new CustomisedWebView(context);");
			strs.add("        viewer.setDebugging(true);");
			strs.add("        return viewer;");
			strs.add("    }");
		}
		strs.add("");
		strs.add("    @Override");
		strs.add("    public int getLauncherIconId() {");
		strs.add("        return R.mipmap.ic_launcher;");
		strs.add("    }");
		// The notification icon override is written only when a 'notification' image exists, the
		// same images that writeAndroidDrawableResources copies.
		boolean hasNotificationIcon = getAppConfig().getImageCollections().hasImage("notification");
		if (hasNotificationIcon)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public int getNotificationIconId() {");
			strs.add("        return R.drawable.ic_notification;");
			strs.add("    }");
		}
		if (getAppConfig().getDeepLinking().isUsingBranch())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public DeepLinkingManager createDeepLinkingManager() {");
			strs.add("        return new BranchDeepLinkingManager();");
			strs.add("    }");
		}
		if (isKeymanEmbedded()) { // KEYMAN
			strs.add("");
			strs.add("    private static final boolean USE_KEYMAN = true;");
			strs.add("    @Override");
			strs.add("    public KeyboardManager createKeyboardManager() {");
			strs.add("        return new KeymanKeyboardManager();");
			strs.add("    }");
		}
		if (needsSecurityInformationManager())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public InformationManager createInformationManager() {");
			strs.add("        return new SecurityInformationManager(getApplicationContext());");
			strs.add("    }");
		}
		// One branch per configured provider type; both digest types map to the same S3 digest
		// listener. An unlisted type gets null.
		if (hasAnalytics)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public AnalyticsListener getAnalyticsListener(AnalyticsProvider provider) {");
			strs.add("        AnalyticsListener listener = null;");
			strs.add("        AnalyticsProviderType type = provider.getType();");
			strs.add("");
			if (isAnalyticsProviderUsed(AnalyticsProviderType.AMPLITUDE))
			{
				strs.add("        if (type == AnalyticsProviderType.AMPLITUDE) {");
				strs.add("            Log.i(LOG_TAG, \"Adding AMPLITUDE AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.amp.AmplitudeAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.FIREBASE))
			{
				strs.add("        if (type == AnalyticsProviderType.FIREBASE) {");
				strs.add("            Log.i(LOG_TAG, \"Adding FIREBASE AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.firebase.analytics.FirebaseAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST))
			{
				strs.add("        if (type == AnalyticsProviderType.S3_DIGEST) {");
				strs.add("            Log.i(LOG_TAG, \"Adding S3_DIGEST AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.ama.S3DigestAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST))
			{
				strs.add("        if (type == AnalyticsProviderType.FCBH_DIGEST) {");
				strs.add("            Log.i(LOG_TAG, \"Adding FCBH_DIGEST AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.ama.S3DigestAnalyticsListener(this);");
				strs.add("        }");
			}
			if (isAnalyticsProviderUsed(AnalyticsProviderType.MATOMO))
			{
				strs.add("        if (type == AnalyticsProviderType.MATOMO) {");
				strs.add("            Log.i(LOG_TAG, \"Adding MATOMO AnalyticsListener\");");
				strs.add("            listener = new org.renvaren.app.android.common.analytics.matomo.MatomoAnalyticsListener(this);");
				strs.add("        }");
			}
			strs.add("");
			strs.add("        return listener;");
			strs.add("    }");
		}
		if (hasDatabase)
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public DatabaseHandler getDatabaseHandler() {");
			strs.add("        return new org.renvaren.app.android.common.firebase.database.FirebaseRealtimeDatabaseHandler();");
			strs.add("    }");
		}
		if (isUsingFirebaseInAppMessaging())
		{
			strs.add("");
			strs.add("    @Override");
			strs.add("    public MessagingManager getMessagingManager() {");
			strs.add("        return new FirebaseMessagingManager();");
			strs.add("    }");
		}
		writeProgramSpecificFunctionsForApplicationClass(strs);
		strs.add("}");

		writeToFile(strs, fileSep(srcDir, "AppApplication.java"));
	}

	/**
	 * Writes AppImageViewerActivity.java extending the common image viewer activity.
	 */
	protected void writeImageViewerActivityJavaFile(String srcDir)
	{
		writeActivityJavaFile(srcDir, "ImageViewerActivity",
							  "org.renvaren.app.android.common.ImageViewerActivity");
	}

	protected void writeOnboardingActivityJavaFile(String srcDir)
	{
		writeActivityJavaFile(srcDir, "OnboardingActivity",
				"org.renvaren.app.android.common.OnboardingActivity");
	}

	/**
	 * Writes AppKeyboard.java, the service class named in the manifest, only when there is a
	 * system keyboard.
	 */
	protected void writeKeyboardJavaFile(String srcDir)
	{
		if (hasSystemKeyboard())
		{
			String packageName = getAppDefinition().getPackageName();

			List<String> strs = new ArrayList<>();

			strs.add("package " + packageName + ";");
			strs.add("");
			strs.add("import org.renvaren.app.android.common.keyboard.SystemKeyboard;");
			strs.add("");
			strs.add("public class AppKeyboard extends SystemKeyboard {");
			strs.add("");
			strs.add("}");

			writeToFile(strs, fileSep(srcDir, "AppKeyboard.java"));
		}
	}

	/**
	 * A hook for subclasses to add methods to AppApplication before its closing brace.
	 */
	protected void writeProgramSpecificFunctionsForApplicationClass(List<String> strs)
	{
	}

	/**
	 * Code-required and restricted-devices security modes need the security information manager
	 * and its library.
	 */
	private boolean needsSecurityInformationManager()
	{
		SecurityMode securityMode = getAppConfig().getSecurity().getMode();
		return securityMode == SecurityMode.CODE_REQUIRED ||
				securityMode == SecurityMode.RESTRICTED_DEVICES;
	}

	/**
	 * Cleartext traffic is blocked by default and allowed only for the domains from
	 * getHttpDomains, including their subdomains.
	 */
	private void writeNetworkSecurityXml()
	{
		List<String> strs = new ArrayList<>();

		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<network-security-config>");
		strs.add("    <base-config cleartextTrafficPermitted=\"false\"/>");

		// Get the list of http domains that are needed for this config.
		// Create a Domain Configuration for each http domain and set the permitted flag to true.
		List<String> httpDomains = getHttpDomains();
		if (!httpDomains.isEmpty())
		{
			strs.add("    <domain-config cleartextTrafficPermitted=\"true\">");
			for (String domain : httpDomains)
				strs.add("        <domain includeSubdomains=\"true\">" + domain + "</domain>");
			strs.add("    </domain-config>");
		}

		strs.add("</network-security-config>");
		writeToFile(strs, fileSep(getResDir(), "xml", "network_security_config.xml"));
	}

	/**
	 * Collects the domains of audio sources whose address starts with 'http:', and of every online
	 * or download video URL, lower-cased and without duplicates.
	 */
	protected List<String> getHttpDomains()
	{
		List<String> domains = new ArrayList<>();

		// Extract the http domains from the audio file paths in each audio source.
		for (AudioSource source : getAppDefinition().getAppConfig().getAudioSources())
		{
			String address = source.getHttpAddress();
			if (StringUtils.isNotBlank(address) && address.toLowerCase().startsWith("http:"))
			{
				String domain = StringUtils.getDomainFromWebAddress(address);
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}
		}

		// Extract the domains from each video
		for (Video video : getAppDefinition().getVideos())
		{
			if (video.hasOnlineVideoUrl())
			{
				// Extract the domain from the video url (e.g., https://player.vimeo.com...)
				String domain = StringUtils.getDomainFromWebAddress(video.getOnlineVideoUrl());
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}

			if (video.hasDownloadUrl())
			{
				// Extract the domain from the download url
				String domain = StringUtils.getDomainFromWebAddress(video.getDownloadUrl());
				if (StringUtils.isNotBlank(domain))
					domains.add(domain.toLowerCase());
			}
		}

		StringUtils.removeDuplicatesFromStringList(domains);
		return domains;
	}

	/**
	 * The file provider may share files from the cache, external storage and external cache roots.
	 */
	private void writeProviderFilePathsXml()
	{
		List<String> strs = new ArrayList<>();

		strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		strs.add("<paths xmlns:android=\"http://schemas.android.com/apk/res/android\">");
		strs.add("    <cache-path name=\"cache\" path=\".\"/>");
		strs.add("    <external-path name=\"external_files\" path=\".\"/>");
		strs.add("    <external-cache-path name=\"external_cache\" path=\".\"/>");
		strs.add("</paths>");

		writeToFile(strs, fileSep(getResDir(), "xml", "file_paths.xml"));
	}

	/**
	 * GeckoView use comes from the app's font handling setting.
	 */
	protected boolean isGeckoViewUsed() { return getAppConfig().getFonts().getFontHandling().isGeckoViewUsed(); }

	protected boolean isKeymanEmbedded() { return getAppDefinition().isKeymanEmbedded(); }
 // KEYMAN

	protected boolean hasSystemKeyboard() { return false; }
 // KEYMAN.

	private boolean isBuildUniversalApk()
	{
		// Always false here, so no universal APK is added to the split list or built.
		return false;
	}

	private boolean isWebmAudioUsed()
	{
		return getAppDefinition().hasWebmAudio();
	}

	protected abstract BuildDependencies getBuildDependencies();

	/**
	 * Gradle's release output folders under the project's build/outputs.
	 */
	private String getApkBuildDir()
	{
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "apk", "release");
	}

	private String getAndroidAppBundleBuildDir()
	{
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "bundle", "release");
	}

	private String getReleaseProGuardMappingDir()
	{
		return fileSep(fileSep(mProjectDir, "build", "outputs"), "mapping", "release");
	}

	private String getReleaseProGuardMappingFilename()
	{
		String dir = getReleaseProGuardMappingDir();
		return fileSep(dir, "mapping.txt");
	}

	private String getReleaseApkFilename()
	{
		String dir = getApkBuildDir();
		return fileSep(dir, getPlatformFolderName() + "-release.apk");
	}

	/**
	 * Example: ABI 'arm64-v8a' gives a-arm64-v8a-release.apk, and a blank ABI gives a-release.apk.
	 */
	private String getReleaseApkFilename(String abi)
	{
		String dir = getApkBuildDir();
		String abiStr = StringUtils.isNotBlank(abi) ? "-" + abi : "";
		return fileSep(dir, getPlatformFolderName() + abiStr + "-release.apk");
	}

	private String getReleaseAppBundleFilename()
	{
		String dir = getAndroidAppBundleBuildDir();
		return fileSep(dir, getPlatformFolderName() + "-release.aab");
	}

	/**
	 * Gives the four ABIs in a fixed order when split APKs are wanted and allowed, otherwise an
	 * empty list; callers treat empty as 'one APK'.
	 */
	private List<String> getAbiListForSplittingApks()
	{
		List<String> abiList = new ArrayList<>();

		if (isCreateMultipleApks())
		{
			abiList.add("armeabi-v7a");
			abiList.add("x86");
			abiList.add("arm64-v8a");
			abiList.add("x86_64");

			if (isBuildUniversalApk())
				abiList.add("universal");
		}

		return abiList;
	}

	/**
	 * A null app definition means no split APKs.
	 */
	private boolean isCreateMultipleApks()
	{
		AppDefinition app = getAppDefinition();
		return (app != null && app.isCreateMultipleApks() && app.canBuildMultipleApks());
	}

	/**
	 * Example: 'My App.xml' gives 'My_App'.
	 */
	protected String getProjectName()
	{
		String projectName = FileUtils.filenameWithoutPathAndExt(getAppDefinition().getFilename());
		projectName = projectName.replace(" ", "_");
		return projectName;
	}
	protected String getProjectDir()
	{
		return mProjectDir;
	}

	/**
	 * Short wrappers so path joins read compactly; each calls FileUtils.fileSep with the same
	 * parts.
	 */
	protected static String fileSep(String dir, String str) { return FileUtils.fileSep(dir, str); }
	protected static String fileSep(String dir, String str1, String str2) { return FileUtils.fileSep(dir, str1, str2); }
	protected static String fileSep(String dir, String str1, String str2, String str3) { return FileUtils.fileSep(dir, str1, str2, str3); }
	protected static String fileSep(String dir, String str1, String str2, String str3, String str4) { return FileUtils.fileSep(dir, str1, str2, str3, str4); }

	/**
	 * Encrypts the keystore and alias passwords and the security key and PIN with the subclass's
	 * key, and stores them in their encrypted fields.
	 */
	protected void encryptSigningPasswords(AppDefinition app)
	{
		Signing signing = app.getSigning();
		Encryption encrypter = new Encryption(getKey());

		String encrypted = encrypter.encrypt(signing.getKeystorePassword());
		signing.setKeystorePasswordEncrypted(encrypted);

		encrypted = encrypter.encrypt(signing.getAliasPassword());
		signing.setAliasPasswordEncrypted(encrypted);

		encrypted = encrypter.encrypt(app.getAppConfig().getSecurity().getKey());
		app.getAppConfig().getSecurity().setKeyEncrypted(encrypted);

		encrypted = encrypter.encrypt(app.getAppConfig().getSecurity().getPin());
		app.getAppConfig().getSecurity().setPinEncrypted(encrypted);
	}

    protected abstract String getKey();

    protected void writeToFile(List<String> strs, String filename) {
        FileUtils.writeToFile(strs,  filename);
    }
    protected static void writeToFile(String str, String filename) { FileUtils.writeToFile(str, filename); }

    /**
     * Reverses encryptSigningPasswords with the same key, filling the plain fields from the
     * encrypted ones.
     */
    public void decryptSigningPasswords(AppDefinition app) {
        Signing signing = app.getSigning();
        Encryption encrypter = new Encryption(getKey());
        String decrypted;
        decrypted = encrypter.decrypt(signing.getKeystorePasswordEncrypted());
        signing.setKeystorePassword(decrypted);
        decrypted = encrypter.decrypt(signing.getAliasPasswordEncrypted());
        signing.setAliasPassword(decrypted);
        decrypted = encrypter.decrypt(app.getAppConfig().getSecurity().getKeyEncrypted());
        app.getAppConfig().getSecurity().setKey(decrypted);
        decrypted = encrypter.decrypt(app.getAppConfig().getSecurity().getPinEncrypted());
        app.getAppConfig().getSecurity().setPin(decrypted);
    }

    private boolean isR8MinifyEnabled() {
        return true;
    }
    /**
     * Copies a file of the same name from srcDir to destDir, throwing when it is missing or the
     * copy fails.
     */
    private void copyFile(String filename, String srcDir, String destDir) {
        copyRequiredAppFile(fileSep(srcDir, filename), fileSep(destDir, filename));
    }

    public AppDefinition getAppDefinition()
    {
        return mApp;
    }
    public void setAppDefinition(AppDefinition app) { mApp = app; }
    public AppConfig getAppConfig()
    {
        return mApp.getAppConfig();
    }
    abstract public void writeAppDefinition();

    /**
     * Saves the About text and the expiry message as about.txt and expiry.txt in the data folder's
     * about folder.
     */
    protected void saveMessages(AppDefinition app) {
        saveAbout(app);
        saveExpiryMessage(app);
    }

    private static void saveAbout(AppDefinition app) {
        About about = app.getAbout();
        about.setFilename("about.txt");
        writeMessageToTextFile(app, about.getText(), about.getFilename());
    }

    private static void saveExpiryMessage(AppDefinition app) {
        Expiry expiry = app.getAppConfig().getExpiry();
        expiry.setFilename("expiry.txt");
        writeMessageToTextFile(app, expiry.getMessage(), expiry.getFilename());
    }

    /**
     * Writes the message with CRLF line ends. Existing CRLFs are first swapped for a marker, so
     * the LF replacement does not double them: 'a\r\nb\nc' becomes 'a\r\nb\r\nc'. A null message
     * writes an empty file.
     */
    private static void writeMessageToTextFile(AppDefinition app, String message, String filename) {
        String aboutDir = FileUtils.fileSep(app.getDataDir(), "about");
        FileUtils.makeDirectories(aboutDir);
        String filenamePath = FileUtils.fileSep(aboutDir, filename);
        final String EOL = "\r\n";
        String text;
        if(message != null) {
            // If mixed CR+LF and LF used in text, normalize
            text = message.replace("\r\n", "#CRLF#");
            text = text.replace("\n", EOL);
            text = text.replace("#CRLF#", EOL);
        }
        else
            text = "";
        writeToFile(text, filenamePath);
    }

    /**
     * Reads the About text and the expiry message back from their files into the definition, when
     * the files exist.
     */
    public void loadMessages(AppDefinition app) {
        loadAbout(app);
        loadExpiry(app);
    }

    private void loadAbout(AppDefinition app) {
        About about = app.getAbout();
        // The About text is read only when About is enabled and has a filename.
        if (about.isEnabled() && StringUtils.isNotBlank(about.getFilename())) {
            String aboutFilename = FileManager.getFullAboutFilename(about, app.getDataDir());
            if (FileUtils.fileExists(aboutFilename)) {
                String aboutText = FileUtils.readFileToString(aboutFilename);
                about.setText(aboutText);
            }
        }
    }

    private void loadExpiry(AppDefinition app) {
        Expiry expiry = app.getAppConfig().getExpiry();
        if (StringUtils.isNotBlank(expiry.getFilename())) {
            String filename = FileManager.getFullExpiryFilename(expiry, app.getDataDir());
            if (FileUtils.fileExists(filename)) {
                String text = FileUtils.readFileToString(filename);
                expiry.setMessage(text);
            }
        }
    }

    public String getAssetsDir(){
        return mAssetsDir;
    }

    /**
     * Uses the illustrations subfolder of assets when the definition names one, otherwise the
     * assets root.
     */
    public String getAssetsIllustrationsDir() {
        String illustrationsFolder = AppDefinition.getIllustrationsFolderNameInAssets();
        return StringUtils.isNotBlank(illustrationsFolder) ? FileUtils.fileSep(getAssetsDir(), illustrationsFolder) : getAssetsDir();
    }

    public String getResDir() {
        return mResDir;
    }

    public String getRawResDir() {
        return fileSep(mResDir, "raw");
    }

    /**
     * Only the onboarding activity is written here, when the app has onboarding screens.
     */
    protected void writeActivityJavaCode() {
        String packageName = getAppDefinition().getPackageName();
        String srcDir = makeSrcDirForJavaClasses(packageName);
        if (getAppDefinition().hasOnboardingScreen()) {
            writeOnboardingActivityJavaFile(srcDir);
        }
    }

    /**
     * Turns the package into a folder path under <project>/src, for example com.x.app gives
     * src/com/x/app, and creates it.
     */
    protected String makeSrcDirForJavaClasses(String packageName) {
        String rootSrcDir = fileSep(getProjectDir(), "src");
        FileUtils.makeDirectories(rootSrcDir);
        String srcDir = fileSep(rootSrcDir, packageName.replaceAll("\\.", "/"));
        FileUtils.makeDirectories(srcDir);
        return srcDir;
    }

    /**
     * A hook for the JavaScript interface classes that R8 must keep; empty here.
     */
    protected List<String> getJsInterfaces() {
        return new ArrayList<>();
    }

    /**
     * Draws 10-character names until one is not yet used in this build, then records it.
     */
    protected String newRandomFilename() {
        String filename;
        do {
            filename = generateRandomFilename(10);
            // Make sure it doesn't already have this filename
        } while (isFilenameUsed(filename));
        // Add it to the list
        mFilenamesUsed.add(filename);
        return filename;
    }

    /**
     * Linear search over the names used in this build.
     */
    protected boolean isFilenameUsed(String filename) {
        boolean result = false;
        for (String str : mFilenamesUsed) {
            if (str.equals(filename)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Give the file the writer's fixed last modified time.
    protected void changeLastModifiedDateTime(String destFilename) {
        // Stamps the writer's fixed time on the file, when it exists.
        File file = new File(destFilename);
        if (file.exists())
            file.setLastModified(mCurrentTime);
    }

    /**
     * Puts a 'c' at a random index from 0 to 8 of a new random name. The character sets in
     * generateRandomFilename leave out lowercase 'c' and 'o', so no other random name contains
     * them.
     */
    protected String generateConfigFilename() {
        String filename = newRandomFilename();
        StringBuilder sb = new StringBuilder(filename);
        int index = mRandom.nextInt(9);
        sb.setCharAt(index, 'c');
        return sb.toString();
    }

    /**
     * Same as generateConfigFilename but with 'o', so the onboarding config name is the only
     * random name containing 'o'.
     */
    protected String generateOnboardingConfigFilename() {
        String filename = newRandomFilename();
        StringBuilder sb = new StringBuilder(filename);
        int index = mRandom.nextInt(9);
        sb.setCharAt(index, 'o');
        return sb.toString();
    }

    /**
     * The first character is one of 50 letters (26 upper case, 24 lower case without 'c' and 'o'),
     * so a name never starts with a digit; the other characters come from those letters plus 10
     * digits.
     */
    private String generateRandomFilename(int len) {
        char chr;
        final char[] charsAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabdefghijklmnpqrstuvwxyz".toCharArray();
        final char[] charsAlphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabdefghijklmnpqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        chr = charsAlpha[mRandom.nextInt(charsAlpha.length)];
        sb.append(chr);
        for (int i = 1; i < len; i++) {
            chr = charsAlphaNumeric[mRandom.nextInt(charsAlphaNumeric.length)];
            sb.append(chr);
        }
        return sb.toString();
    }

    protected String getDataDir() {
        return mApp.getDataDir();
    }

    protected void initDatabaseFilename() {
        if (!isObfuscated()) {
            getAppDefinition().setDatabaseFilename("data.sqlite");
        }
        else if (!getAppDefinition().hasDatabaseFilename() || getAppDefinition().getDatabaseFilename().equals("data.sqlite")) {
            getAppDefinition().setDatabaseFilename(newRandomFilename());
        }
    }

    protected String getDatabaseFilenameInAssets() {
        return fileSep(getAssetsDir(), getAppDefinition().getDatabaseFilename());
    }

    /**
     * Copies the launcher, notification, splash and drawer images into res, writes the adaptive
     * icon when one is defined, and makes sure drawable-xxxhdpi has nav_drawer.png.
     */
    private void writeAndroidDrawableResources(String resDir) {
        updateProgress(getString("Build_Progress_Writing_App_Icons"));
        AppConfig config = getAppDefinition().getAppConfig();
        ImageCollections imgs = config.getImageCollections();

        // copyImagesToRes moves launcher images from drawable- folders into mipmap- folders.
        Images iconImages = imgs.getImages("launcher");
        copyImagesToRes(resDir, iconImages);
        // Prepare for adaptive icons.  Save icon XML to mipmap-anydpi-v26 folder and the
        // foreground and background images to the mipmap folder.
        if (config.getAdaptiveIcon().isDefined()) {
            writeAndroidAdaptiveIcon(resDir);
        }
        Images notificationIcons = imgs.getImages("notification");
        copyImagesToRes(resDir, notificationIcons);
        Images splashImages = imgs.getImages("splash");
        copyImagesToRes(resDir, splashImages);
        Images drawerImages = imgs.getImages("drawer");
        copyImagesToRes(resDir, drawerImages);

        // If we didn't copy nav_drawer.png to drawable-xxxhdpi, copy the biggest drawer image there.
        String filename = fileSep(resDir, fileSep("drawable-xxxhdpi", "nav_drawer.png"));
        // When no drawer image was named nav_drawer.png in xxxhdpi, the biggest drawer image is
        // copied there under that name, and its copy at its own path in res is deleted.
        if (!FileUtils.fileExists(filename)) {
            Image drawerImage = drawerImages.getBiggest();
            if (drawerImage != null) {
                String srcFilename = fileSep(fileSep(getAppDefinition().getDataDir(), "images"), drawerImage.getFilename());
                // Make xxxhdpi directory if it doesn't exist.
                FileUtils.makeDirectories(FileUtils.filePath(filename));
                copyRequiredAppFile(srcFilename, filename);
                // If image file in Res dir, then delete it.
                String delFilename = fileSep(resDir, drawerImage.getFilename());
                FileUtils.deleteFile(delFilename);
            }
        }
    }

    /**
     * Writes mipmap-anydpi-v26/ic_launcher.xml and copies the foreground and background images
     * into mipmap-xxxhdpi. The background is the image when one is set, otherwise the colour from
     * colors.xml. Example: an inset of 12.5 is written as '12.50%'.
     */
    private void writeAndroidAdaptiveIcon(String resDir)  {
        AdaptiveIcon ai = getAppConfig().getAdaptiveIcon();
        List<String> strs = new ArrayList<>();
        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<adaptive-icon xmlns:android=\"http://schemas.android.com/apk/res/android\">");
        if (ai.hasBackgroundImage())
            strs.add("    <background android:drawable=\"@mipmap/ic_launcher_background\"/>");
        else
            strs.add("    <background android:drawable=\"@color/colorAdaptiveIconBackground\"/>");
        if (ai.hasForegroundInset()) {
            strs.add("    <foreground>");
            strs.add("        <inset android:drawable=\"@mipmap/ic_launcher_foreground\"");
            strs.add("               android:inset=\"" + StringUtils.formatDouble(ai.getForegroundInset(), 2) + "%\" />");
            strs.add("    </foreground>");
        }
        else
            strs.add("    <foreground android:drawable=\"@mipmap/ic_launcher_foreground\"/>");
        strs.add("</adaptive-icon>");
        writeToFile(strs, fileSep(resDir, "mipmap-anydpi-v26", "ic_launcher.xml"));
        String imagesDataDir = fileSep(getDataDir(), "images");
        if (ai.hasForegroundImage()) {
            final String foregroundImageFilename = fileSep(imagesDataDir, "mipmap-xxxhdpi", ai.getForegroundImage().getFilename());
            String mipmapDestDir = fileSep(resDir, "mipmap-xxxhdpi");
            FileUtils.makeDirectories(mipmapDestDir);
            copyRequiredAppFile(foregroundImageFilename, fileSep(mipmapDestDir, FileUtils.filenameWithoutPath(foregroundImageFilename)));
        }
        if (ai.hasBackgroundImage()) {
            final String backgroundImageFilename = fileSep(imagesDataDir, "mipmap-xxxhdpi", ai.getBackgroundImage().getFilename());
            String mipmapDestDir = fileSep(resDir, "mipmap-xxxhdpi");
            FileUtils.makeDirectories(mipmapDestDir);
            copyRequiredAppFile(backgroundImageFilename, fileSep(mipmapDestDir, FileUtils.filenameWithoutPath(backgroundImageFilename)));
        }
    }

    /**
     * Adds one image entry to a Contents.json list. Example: size '20', idiom 'iphone', file
     * 'AppIcon40x40.png', scale '2x' give '"size" : "20x20"', and a null size omits the size line.
     * Only the last entry is written without a trailing comma.
     */
    private void addAssetContentForIcon(List<String> strs, String size, String idiom,
                                        String filename, String scale, boolean lastItem) {
        strs.add("    {");
        if (StringUtils.isNotBlank(size)) {
            strs.add("      \"size\" : \"" + size + "x" + size + "\",");
        }
        strs.add("      \"idiom\" : \"" + idiom + "\",");
        strs.add("      \"filename\" : \"" + filename + "\",");
        strs.add("      \"scale\" : \"" + scale + "\"");
        if (lastItem)
            strs.add("    }");
        else
            strs.add("    },");
    }

    /**
     * Only on a Mac: builds the AppIcon, SlideMenuIcon and optional SplashImage sets with their
     * Contents.json. Each size is an exact-size image copied from the data folder, or the largest
     * image resized.
     */
    private void writeIOSDrawableResources() {
        // We can only do this on a Mac.
        if (OsUtils.isMac()) {
            updateProgress(getString("Build_Progress_Writing_App_Icons"));
            String iconDestDir = FileUtils.fileSep(getProjectDir(), "ios", "AppIcon.appiconset");
            FileUtils.makeDirectories(iconDestDir);
            String drawerDestDir = FileUtils.fileSep(getProjectDir(), "ios", "SlideMenuIcon.imageset");
            FileUtils.makeDirectories(drawerDestDir);
            AppConfig config = getAppDefinition().getAppConfig();
            ImageCollections imgs = config.getImageCollections();
            Features features = config.getFeatures();
            Images iconImages = imgs.getImages("ios-launcher");
            if (!iconImages.isEmpty()) {
                String iconFolder = FileUtils.fileSep("ios", "icon");
                String iconImagesDir = FileUtils.fileSep(FileUtils.fileSep(mApp.getDataDir(), "images"), iconFolder);
                Image biggestImage = iconImages.getLargestImage();
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29.png", iconDestDir, 29, 29, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29@2x.png", iconDestDir, 58, 58, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29@3x.png", iconDestDir, 87, 87, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon20x20.png", iconDestDir, 20, 20, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40.png", iconDestDir, 40, 40, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40@2x.png", iconDestDir, 80, 80, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40@3x.png", iconDestDir, 120, 120, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60.png", iconDestDir, 60, 60, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60@2x.png", iconDestDir, 120, 120, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60@3x.png", iconDestDir, 180, 180, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon76x76~ipad.png", iconDestDir, 76, 76, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon76x76@2x~ipad.png", iconDestDir, 152, 152, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon83.5x83.5@2x.png", iconDestDir, 167, 167, biggestImage, iconImages);
                // The 1024-pixel App Store artwork is always resized from the largest icon onto
                // white, so it has no transparency.
                createIOSImageNoTransparency(iconImagesDir, "ITunesArtwork@2x.png", iconDestDir, 1024, 1024, biggestImage);

                // Create Contents.json
                List<String> strs = new ArrayList<>();
                strs.add("{");
                strs.add("  \"images\" : [");
                addAssetContentForIcon(strs, "20", "iphone", "AppIcon40x40.png", "2x", false);
                addAssetContentForIcon(strs, "20", "iphone", "AppIcon60x60.png", "3x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29.png", "1x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29@2x.png", "2x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29@3x.png", "3x", false);
                addAssetContentForIcon(strs, "40", "iphone", "AppIcon40x40@2x.png", "2x", false);
                addAssetContentForIcon(strs, "40", "iphone", "AppIcon40x40@3x.png", "3x", false);
                addAssetContentForIcon(strs, "60", "iphone", "AppIcon60x60@2x.png", "2x", false);
                addAssetContentForIcon(strs, "60", "iphone", "AppIcon60x60@3x.png", "3x", false);
                addAssetContentForIcon(strs, "20", "ipad", "AppIcon20x20.png", "1x", false);
                addAssetContentForIcon(strs, "20", "ipad", "AppIcon40x40.png", "2x", false);
                addAssetContentForIcon(strs, "29", "ipad", "AppIcon29x29.png", "1x", false);
                addAssetContentForIcon(strs, "29", "ipad", "AppIcon29x29@2x.png", "2x", false);
                addAssetContentForIcon(strs, "40", "ipad", "AppIcon40x40.png", "1x", false);
                addAssetContentForIcon(strs, "40", "ipad", "AppIcon40x40@2x.png", "2x", false);
                addAssetContentForIcon(strs, "76", "ipad", "AppIcon76x76~ipad.png", "1x", false);
                addAssetContentForIcon(strs, "76", "ipad", "AppIcon76x76@2x~ipad.png", "2x", false);
                addAssetContentForIcon(strs, "83.5", "ipad", "AppIcon83.5x83.5@2x.png", "2x", false);
                addAssetContentForIcon(strs, "1024", "ios-marketing", "ITunesArtwork@2x.png", "1x", true);
                strs.add("  ],");
                strs.add("  \"info\" : {");
                strs.add("    \"version\" : 1,");
                strs.add("    \"author\" : \"app-builders\"");
                strs.add("  }");
                strs.add("}");
                writeToFile(strs, fileSep(iconDestDir, "Contents.json"));
            }

            Images drawerImages = imgs.getImages("drawer");
            if (!drawerImages.isEmpty()) {
                String drawerImagesDir = FileUtils.fileSep(mApp.getDataDir(), "images");
                String assetsDir = getAssetsDir();
                // The drawer image is 250 px wide at 1x, 500 at 2x and 750 at 3x, with the height
                // following the aspect ratio. The 750 px version also goes into assets.
                final int width = 250;
                // A height of -1 is set from the aspect ratio
                Image biggestImage = drawerImages.getLargestImage();
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", drawerDestDir, width, -1, biggestImage, drawerImages);
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@2x.png", drawerDestDir, width * 2, -1, biggestImage, drawerImages);
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@3x.png", drawerDestDir, width * 3, -1, biggestImage, drawerImages);
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", assetsDir, width * 3, -1, biggestImage, drawerImages);

                // Create Contents.json
                List<String> strs = new ArrayList<>();
                strs.add("{");
                strs.add("  \"images\" : [");
                addAssetContentForIcon(strs, null, "universal", "nav_drawer.png", "1x", false);
                addAssetContentForIcon(strs, null, "universal", "nav_drawer@2x.png", "2x", false);
                addAssetContentForIcon(strs, null, "universal", "nav_drawer@3x.png", "3x", true);
                strs.add("  ],");
                strs.add("  \"info\" : {");
                strs.add("    \"version\" : 1,");
                strs.add("    \"author\" : \"app-builders\"");
                strs.add("  }");
                strs.add("}");
                writeToFile(strs, fileSep(drawerDestDir, "Contents.json"));
            }

            if (features.hasFeature("splash-screen-ios")) {
                Images iOSSplashImages = imgs.getImages("ios-splash");
                if (!iOSSplashImages.isEmpty()) {
                    String splashDestDir = FileUtils.fileSep(getProjectDir(), "ios", "SplashImage.imageset");
                    FileUtils.makeDirectories(splashDestDir);
                    String iconFolder = FileUtils.fileSep("ios", "splash");
                    String splashImagesDir = FileUtils.fileSep(FileUtils.fileSep(mApp.getDataDir(), "images"), iconFolder);
                    Image portraitImage = iOSSplashImages.getFirstPortrait();
                    final int height = 960;
                    // The splash is 960 px high and its width follows the first portrait image's
                    // ratio; for example a ratio of 0.5625 gives 540 px.
                    int newWidth = (int) (portraitImage.getWidthHeightRatio() * height);
                    copyOrCreateIOSImage(splashImagesDir, "splash_image.png", splashDestDir, newWidth, height, portraitImage, iOSSplashImages);

                    // Create Contents.json
                    List<String> strs = new ArrayList<>();
                    strs.add("{");
                    strs.add("  \"images\" : [");
                    addAssetContentForIcon(strs, null, "universal", "splash_image.png", "2x", true);
                    strs.add("  ],");
                    strs.add("  \"info\" : {");
                    strs.add("    \"version\" : 1,");
                    strs.add("    \"author\" : \"app-builders\"");
                    strs.add("  }");
                    strs.add("}");
                    writeToFile(strs, fileSep(splashDestDir, "Contents.json"));
                }
            }
        }
    }
 // maps original file names to obfuscated file names

	private void writePWADrawableResurces()
	{
		// A PWA gets its drawer images in assets/images at 768 and 1536 px wide, made from the
		// app's images. When the app has none, the program's default PWA drawer images are copied.
		AppConfig config = getAppDefinition().getAppConfig();
		ImageCollections imgs = config.getImageCollections();
		
		String assetsSubDir = fileSep(getAssetsDir(), "images");
		FileUtils.makeDirectories(assetsSubDir);
		
		// navigation menu images
		Images drawerImages = imgs.getImages("drawer");
		if (!drawerImages.isEmpty())
		{
			String drawerImagesDir = FileUtils.fileSep(mApp.getDataDir(), "images");
			Image biggestImage = drawerImages.getLargestImage();
			
			copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", assetsSubDir, 768, -1, biggestImage, drawerImages);
			copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@2x.png", assetsSubDir, 1536, -1, biggestImage, drawerImages);
			
		} else {
			String drawerImagesDir = FileUtils.fileSep(getSettings().getImagesDir(), "drawer", "pwa");
			copyFile("nav_drawer.png", drawerImagesDir, assetsSubDir);
			copyFile("nav_drawer@2x.png", drawerImagesDir, assetsSubDir);
		}
	}
	
	private void writePWAFirebase()
	{
		if (isUsingFirebase())
		{
			String projectConfigFilename = FileManager.getFirebasePWAConfigFilename(getDataDir());
			// A missing PWA Firebase config is skipped silently, unlike Android and iOS, which
			// throw.
			if (!FileUtils.fileExists(projectConfigFilename))
				return;
			
			updateProgress(getString("Build_Progress_Writing_Firebase_Config"));
			String assetsConfigFilename = fileSep(getAssetsDir(), "firebase-config.js");
			copyRequiredAppFile(projectConfigFilename, assetsConfigFilename);
		}
	}
	
	private void writeIOSDefaultIcon(String srcDir, String destDir)
	{
		// for iOS version, only generated when running on a Mac
		if (OsUtils.isMac())
		{
			String srcFilename = fileSep(srcDir, "ab-001-black.png");
			String dstFilename = fileSep(destDir, "ITunesArtwork@2x.png");
			srcFilename = requireAppSourceFile(srcFilename);
			// Resized to 1024 × 1024 onto white. It is written straight into the icon set, where
			// DO_ICON_EXISTS later finds it.
			ImageUtils.resizeImageFile(srcFilename, dstFilename, 1024, 1024, Color.WHITE);
		}
	}

	/**
	 * iOS copies the keyboard and lexical model package files, not the JavaScript files used on
	 * Android.
	 */
	private void writeIOSKeyboards()
	{
		if (isCancelled())
			return;
		
		if (getAppConfig().hasKeyboard())
		{
			updateProgress(getString("Build_Progress_Writing_Keyboards"));
			
			for (Keyboard keyboard : getAppConfig().getKeyboards())
				writeIOSKeyboard(keyboard);
			
			for (LexicalModel lexicalModel : getAppConfig().getLexicalModels())
				writeIOSLexicalModel(lexicalModel);
		}
	}
	
	private void writeIOSKeyboard(Keyboard keyboard)
	{
		String filename = keyboard.getPackageFilename();
		String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
		String destFolder = FileUtils.fileSep(getAssetsDir(), "cloud");
		FileUtils.makeDirectories(destFolder);
		String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
		String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
		copyRequiredAppFile(srcFilename, destFilename);
	}
	
	protected void writeIOSLexicalModel(LexicalModel lexicalModel)
	{
		String filename = lexicalModel.getPackageFilename();
		String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
		String destFolder = FileUtils.fileSep(getAssetsDir(), "models", "cloud");
		FileUtils.makeDirectories(destFolder);
		String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
		String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
		copyRequiredAppFile(srcFilename, destFilename);
	}

	/**
	 * Copies GoogleService-Info.plist into assets; a missing config throws.
	 */
	private void writeIOSFirebase()
	{
		if (isUsingFirebaseIOS())
		{
			updateProgress(getString("Build_Progress_Writing_Firebase_Config"));
			String projectConfigFilename = FileManager.getFirebaseIOSConfigFilename(getDataDir());
			String assetsConfigFilename = fileSep(getAssetsDir(), "GoogleService-Info.plist");
			copyRequiredAppFile(projectConfigFilename, assetsConfigFilename);
		}
	}

	/**
	 * Copies an image whose size matches width and height exactly. Otherwise it resizes the
	 * largest image, and a height of -1 is worked out from the width and the aspect ratio.
	 */
	private void copyOrCreateIOSImage(String srcDir, String dstFile, String dstDir, int width, int height, Image biggestImage, Images images)
	{
		Image matchingImage = images.getMatchingImage(width, height);
		String dstFilename = fileSep(dstDir, dstFile);
		if (matchingImage == null)
		{
			String srcFilename = fileSep(srcDir, biggestImage.getFilename());
			srcFilename = requireAppSourceFile(srcFilename);
			int adjustedHeight = height;
			if (height == -1)
			{
				adjustedHeight = ImageUtils.getScaledHeightFromFixedWidth(srcFilename, width);
			}
			ImageUtils.resizeImageFile(srcFilename, dstFilename, width, adjustedHeight);
		} else {
			String srcFilename = fileSep(srcDir, matchingImage.getFilename());
			copyRequiredAppFile(srcFilename, dstFilename);
		}
	}

	private void createIOSImageNoTransparency(String srcDir, String dstFile, String dstDir, int width, int height, Image biggestImage)
	{
		String dstFilename = fileSep(dstDir, dstFile);
		String srcFilename = fileSep(srcDir, biggestImage.getFilename());
		srcFilename = requireAppSourceFile(srcFilename);
		// Resizes onto a white background, so transparent areas become white.
		ImageUtils.resizeImageFile(srcFilename, dstFilename, width, height, Color.WHITE);
	}

	/** Copy the images listed from the data folder to the specified res folder. */
	private void copyImagesToRes(String resDir, Images images)
	{
		// Images under a drawable-web folder are skipped, and launcher images are moved from
		// drawable- into mipmap- folders.
		String imgType = images.getType();
		for (Image image : images)
		{
			String srcFilename = fileSep(fileSep(getAppDefinition().getDataDir(), "images"), image.getFilename());
			// skip images in drawable-web folders
			if (srcFilename.contains("drawable-web"))
				continue;
			
			String destFilename = fileSep(resDir, image.getFilename());
			if (imgType.equalsIgnoreCase("launcher"))
				destFilename = destFilename.replace("drawable-", "mipmap-");
			FileUtils.makeDirectories(FileUtils.filePath(destFilename));
			copyRequiredAppFile(srcFilename, destFilename);
		}
	}

	/**
	 * The text is written to a file of the target name in the temp encrypt folder and saved from
	 * there. The folder is emptied first, so only one such temp file exists at a time.
	 */
	protected void saveStringToAssetsDir(String text, String filename, EncryptMode encryptMode)
	{
		String tempDir = FileManager.getTempEncryptDir();
		FileUtils.cleanDirectory(tempDir);
		String tempFilename = FileUtils.fileSep(tempDir, filename);
		FileUtils.writeToFile(text, tempFilename);
		saveToAssetsDir(tempFilename, filename, encryptMode);
	}

	public boolean saveToAssetsDir(String srcFilename, EncryptMode encryptMode)
	{
		return saveToAssetsDir(srcFilename, FileUtils.filenameWithoutPath(srcFilename), encryptMode);
	}
	
	public boolean saveToAssetsSubDir(String srcFilename, String subDir, EncryptMode encryptMode)
	{
		return saveToAssetsSubDir(srcFilename, subDir, FileUtils.filenameWithoutPath(srcFilename), encryptMode);
	}
	
	/**
	 * A non-blank subDir is created under assets and put in front of the destination name.
	 */
	public boolean saveToAssetsSubDir(String srcFilename, String subDir, String destFilename, EncryptMode encryptMode)
	{
		if (StringUtils.isNotBlank(subDir))
		{
			FileUtils.makeDirectories(fileSep(getAssetsDir(), subDir));
			return saveToAssetsDir(srcFilename, fileSep(subDir, destFilename), encryptMode);
		}
		else
		{
			return saveToAssetsDir(srcFilename, destFilename, encryptMode);
		}
	}

	/** Saves the given file to the assets folder, encrypting it as requested. */
	protected boolean saveToAssetsDir(String srcFilename, String destFilename, EncryptMode encryptMode)
	{
		// Resolves the source ignoring case, or throws when it is missing or blank.
		srcFilename = requireAppSourceFile(srcFilename);

		boolean success = false;
		String dest = fileSep(getAssetsDir(), destFilename);
		switch (encryptMode)
		{
		case SIMPLE:
			// Simple encryption writes straight to the destination, and the result counts as
			// success.
			FileManager.simpleEncryptFile(srcFilename, dest, getKey());
			success = true;
			break;
			
		case COMPRESS:
			// Compression and encryption write '<name>.enc' in the temp encrypt folder, which is
			// then copied to the destination.
			String encFilename = compressEncryptFile(srcFilename);
			success = FileUtils.copy(encFilename, dest);
			break;
			
		default:
			success = FileUtils.copy(srcFilename, dest);
			break;
		}
		
		// A failed copy throws, so callers that get a return value always see true.
		if (!success)
			throw copyAppFileException(srcFilename);
			
		// Every saved asset gets the writer's fixed modification time.
		changeLastModifiedDateTime(dest);

		return success;
	}

	/**
	 * Resolves the source ignoring case and copies it, throwing a missing-file or copy error.
	 */
	protected void copyRequiredAppFile(String srcFilename, String destFilename)
	{
		srcFilename = requireAppSourceFile(srcFilename);
		if (!FileUtils.copy(srcFilename, destFilename))
		{
			throw copyAppFileException(srcFilename);
		}
	}
	
	/**
	 * Copies a folder tree depth first, subfolders before files. A blank or missing source folder
	 * throws, as does any missing file.
	 */
	protected void copyRequiredAppFolder(String srcDir, String destDir)
	{
		if (StringUtils.isBlank(srcDir) || !FileUtils.directoryExists(srcDir))
			throw missingAppFileException(srcDir);
		
		FileUtils.makeDirectories(destDir);
		
		for (String subFolder : FileUtils.getSubDirectoryList(srcDir))
			copyRequiredAppFolder(fileSep(srcDir, subFolder), fileSep(destDir, subFolder));
		
		for (String filename : FileUtils.getFilenameList(srcDir))
			copyRequiredAppFile(fileSep(srcDir, filename), fileSep(destDir, filename));
	}
	
	/**
	 * Returns the name as it exists on disk, which may differ in case from the name given; a blank
	 * or missing file throws.
	 */
	protected String requireAppSourceFile(String filename)
	{
		FileUtils.FileCheckResult result = FileUtils.fileExistsCaseInsensitive(filename);
		if (!StringUtils.isBlank(filename) && result.exists)
		{
			return result.filename;
		}
		else
			throw missingAppFileException(filename);
	}
	
	/**
	 * The localized message names the file, and the cause is a FileNotFoundException carrying the
	 * same name.
	 */
	protected UncheckedIOException missingAppFileException(String filename)
	{
		String message = StringUtils.format(getString("Build_Dialog_Error_Missing_App_File"),
				filename);
		
		return new UncheckedIOException(message, new FileNotFoundException(filename));
	}
	
	private UncheckedIOException copyAppFileException(String filename)
	{
		String message = StringUtils.format(getString("Build_Dialog_Error_Copy_App_File"),
				filename);
		
		return new UncheckedIOException(message, new IOException(filename));
	}

	/**
	 * Writes '<name without extension>.enc' into the temp encrypt folder and returns its path. Two
	 * sources with the same base name would use the same temp file, one after the other.
	 */
	private @NotNull static String compressEncryptFile(String srcFilename)
	{
		String tempEncryptDir = FileManager.getTempEncryptDir();
		String encFilename = FileUtils.fileSep(tempEncryptDir, StringUtils.filenameWithoutPathAndExt(srcFilename)) + ".enc";
		FileManager.compressAndEncryptFile(srcFilename, encFilename);
		return encFilename;
	}

	protected Settings getSettings()
	{
		return mSettings;
	}
	
	protected Map<String, String> getObsFilenames()
	{
		return mObsFilenames;
	}

	protected String getObfuscatedFilenameForAudioFile(String audioFilename)
	{
		String obfFilename = mObsFilenames.get(audioFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			// all obfuscated audio filenames get a PNG extension
			obfFilename = newRandomFilename() + ".png";
			mObsFilenames.put(audioFilename, obfFilename);
		}
		return obfFilename;
	}

	/**
	 * Same scheme as audio: a random name with a .png extension, remembered per original filename.
	 */
	protected String getObfuscatedFilenameForPdfDocument(String pdfFilename)
	{
		String obfFilename = mObsFilenames.get(pdfFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			// all obfuscated PDF document filenames get a PNG extension
			obfFilename = newRandomFilename() + ".png";
			mObsFilenames.put(pdfFilename, obfFilename);
		}
		return obfFilename;
	}

	/**
	 * Images keep their own extension; for example 'map.jpg' becomes '<random>.jpg'.
	 */
	protected String getObfuscatedFilenameForImage(String imageFilename)
	{
		String obfFilename = mObsFilenames.get(imageFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			 // keep the original file extension
			String ext = StringUtils.getFilenameExt(imageFilename);
			obfFilename = newRandomFilename() + "." + ext;
			mObsFilenames.put(imageFilename, obfFilename);
		}
		return obfFilename;
	}

	/**
	 * Android uses the splash-screen feature, and any other platform uses splash-screen-ios.
	 */
	protected boolean hasSplash(AppPlatform platform)
	{
		String featureName = (platform == AppPlatform.ANDROID ? "splash-screen" : "splash-screen-ios");
		return getAppDefinition().getAppConfig().hasFeature(featureName);
	}

	/**
	 * Checks for at least one 'splash' image on Android, or 'ios-splash' image elsewhere.
	 */
	protected boolean hasSplashImage(AppPlatform platform)
	{
		AppConfig config = getAppDefinition().getAppConfig();
		ImageCollections imgs = config.getImageCollections();
		String imgType = (platform == AppPlatform.ANDROID) ? "splash" : "ios-splash";
		Images splashImages = imgs.getImages(imgType);
		return !splashImages.isEmpty();
	}

	public String getBuildFolder()
	{
		return mBuildDir;
	}

	/**
	 * A blank build folder makes createProjectDir call createBuildDir.
	 */
	private boolean hasBuildFolder()
	{
		return StringUtils.isNotBlank(mBuildDir);
	}

	public void setBuildFolder(String folder)
	{
		mBuildDir = folder;
	}


	/**
	 * All three progress overloads do nothing when no callback is set.
	 */
	protected void updateProgress(String text)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(text);
		}
	}

	protected void updateProgress(String text, int percent)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(text, percent);
		}
	}

	protected void updateProgress(int percent)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(percent);
		}
	}

	protected AppWriterCallback getCallback()
	{
		return mCallback;
	}

	public void setCallback(AppWriterCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * A null callback means the build is never cancelled.
	 */
	protected boolean isCancelled()
	{
		return ((mCallback != null && mCallback.isCancelled()));
	}
}
