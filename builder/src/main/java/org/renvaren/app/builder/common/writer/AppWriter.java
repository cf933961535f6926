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

/**
 * Writes the app files and build script for one platform and build type at a time. It holds
 * per-build state, so one instance must not run two builds at once.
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
    private AppDefinition mApp;
    private AppPlatform mPlatform;
    private AppBuildType mAppBuildType;
    private Boolean mSim;
    private final BuildEnvironment mBuild;
    private AppWriterCallback mCallback;
    protected Settings mSettings;
    public boolean mMultipleBuilds = false;
    private String mBuildDir;
    private String mProjectDir;
    private String mAssetsDir;
    private String mResDir;
    private final List<String> mFilenamesUsed;
    private final Random mRandom;
    private final long mCurrentTime;
    private final Map<String, String> mObsFilenames;
    private String mScriptFilename;
    private String mConfigFilename;
    private String mOnboardingConfigFilename;
    private String mPwaRepoDir;
    private List<AssetPackPlanner.AssetPack> mAssetPacks = new ArrayList<>();
    private List<String> mAssetPackTierNames = new ArrayList<>();
    private long mAssetsSizeBeforePacks = 0L;
    /**
     * Insertion-ordered and free of duplicates; cleared at the start of each build.
     */
    private final Set<String> mVideoAssetFiles = new LinkedHashSet<>();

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
        // Reset so the return value comes only from this build. It stays null if no script gets
        // written.
        mScriptFilename = null;
        setAppDefinition(app);
        mAppBuildType = buildType;
        APPS_BEING_WRITTEN.add(app);
        try {
            writeAppDefinition();
            switch (platform) {
                case ANDROID:
                    setPlatform(AppPlatform.ANDROID);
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
            // Runs even when writing throws, so a failed build never leaves the app listed as
            // being written.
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
        // A null app is never reported as being written.
        return app != null && APPS_BEING_WRITTEN.contains(app);
    }

    private void writeAppFiles(String scriptName, int index)
    {
        // Per-build state is reset here because one writer can produce several builds in turn.
        mFilenamesUsed.clear();
        mObsFilenames.clear();
        // Replaced rather than cleared, since it may hold the list returned by
        // AssetPackPlanner.plan.
        mAssetPacks = new ArrayList<>();
        mVideoAssetFiles.clear();
        // Cleared so a database filename from an earlier build does not carry over.
        getAppDefinition().setDatabaseFilename(null);
        createProjectDir(index);
        initLibraries();
        writeAssets();
        updateProgress(100);
        // The config is written after the assets, because writing assets can change filenames in
        // the app definition, as writeDocumentsToAssets does for PDFs.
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

        if (!isPWA()) {
            copyFontManagerLibraries();
        }
    }

    protected void writeDocumentsToAssets() {
        if (hasPdfDocuments()) {
            updateProgress(getString("Build_Progress_Writing_Documents"));
            for (Document document : getAppDefinition().getDocuments())
            {
                String srcDir = FileUtils.fileSep(getDataDir(), "documents");
                String srcFilename = document.getFilename();
                String destFilename = getObfuscatedFilenameForPdfDocument(srcFilename);
                document.setFilename(destFilename, true);

                // PDFs are copied without encryption.
                saveToAssetsDir(fileSep(srcDir, srcFilename), destFilename, EncryptMode.NONE);
            }
        }
    }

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

    protected void writePWAManifest() {
        updateProgress(getString("Build_Progress_Writing_PWA_Manifest"));
        String pwaDir = getSettings().getBuildEnv().getPwaDir();
        String templateWebmanifest = fileSep(pwaDir, "manifest.json");
        BaseHtmlFileWriter writer = new BaseHtmlFileWriter(getAppDefinition(), getSettings());
        writer.writePWAManifest(getAssetsDir(), templateWebmanifest, getAppDefinition().getPwaSettings());
    }

    private void initLibraries() {

        String filename = getFontManagerLibraryFilename();
        // On an OS not matched above, no library filename is set.
        if (filename != null) {
            c.setLibraryFilename(fileSep(getSettings().getLibraryPath(), filename));
        }
    }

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
        // Only iOS writes files here; any other platform returns null after writing just the app
        // definition.
        mScriptFilename = null;
        setAppDefinition(app);
        writeAppDefinition();
        if (platform == AppPlatform.IOS)
        {
            setPlatform(AppPlatform.IOS);
            setBuildType(AppBuildType.DEFAULT);
            setSim(true);
            writeAppFiles("iosapp", index);
        }
        return mScriptFilename;
    }

    private void writeAndroidSpecificAppFiles(String scriptName) {
        writeAndroidManifest();
        writeActivityJavaCode();
        writeStringResources();
        writeSettingsResources();
        writeAndroidDrawableResources(getResDir());
        writeAndroidColorResources();
        writeAndroidKeyboardResources();
        // Must follow all other asset writing and precede the build files and script, which report
        // and build the packs it plans.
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
                // Every tier is added even when none of its files exist, so the index of a tier
                // here stays equal to the index of its name in mAssetPackTierNames, which
                // getAssetPackContentsDescription relies on.
                candidateTiers.add(tierFiles);
                mAssetPackTierNames.add(tier.getKey());
            }
            // Measured before any files are moved into packs; the script report needs this total
            // after the move has emptied part of the assets dir.
            mAssetsSizeBeforePacks = AssetPackPlanner.getFolderSize(getAssetsDir());
            mAssetPacks = AssetPackPlanner.plan(mAssetsSizeBeforePacks, getMaxBaseAssetsSize(), candidateTiers);
            if (hasAssetPacks()) {
                updateProgress(getString("Build_Progress_Writing_Asset_Packs"));
                // Files are moved before the pack gradle files are written. Every asset must
                // already be written, since anything added to the assets dir later stays in the
                // base module.
                AssetPackPlanner.moveFilesToPacks(getAssetsDir(), getProjectDir(), mAssetPacks);
                for (AssetPackPlanner.AssetPack assetPack : mAssetPacks) {
                    writeToFile(AssetPackPlanner.getPackBuildGradleLines(assetPack),
                        fileSep(getProjectDir(), assetPack.getName(), "build.gradle"));
                }
                writeToFile(AssetPackPlanner.getSettingsGradleLines(mAssetPacks),
                    fileSep(getProjectDir(), "settings.gradle"));
            }
        }
    }

    private boolean isUsingAssetPacks() {
        return getPlatform() == AppPlatform.ANDROID &&
            getBuildType() == AppBuildType.ANDROID_APP_BUNDLE &&
            getAppDefinition().isAssetPacksEnabled();
    }

    private long getMaxBaseAssetsSize() {
        return AssetPackPlanner.getMaxBaseAssetsSize(isGeckoViewUsed());
    }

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
     * Reads mAssetsSizeBeforePacks and mAssetPacks, so it is only meaningful after writeAssetPacks
     * has run for this build.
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
        // Measured now, after the move, so it is the size left in the base module.
        long baseAssetsSize = AssetPackPlanner.getFolderSize(getAssetsDir());
        s.addMessage("Base module assets:  " + StringUtils.getFileSizeAsString(baseAssetsSize));
        for (AssetPackPlanner.AssetPack assetPack : mAssetPacks) {
            s.addMessage(assetPack.getName() + ":  " + StringUtils.getFileSizeAsString(assetPack.getSize()) +
                " (" + getAssetPackContentsDescription(assetPack) + ")");
            // 1610612736 bytes is 1.5 GiB (1536 × 1024 × 1024), the per-pack limit named in the
            // message.
            if (assetPack.getSize() > 1610612736L) {
                s.addMessage("WARNING: " + assetPack.getName() + " is larger than the Google Play limit of " +
                    StringUtils.getFileSizeAsString(1610612736L) + " for an asset pack.");
            }
        }
        if (mAssetPacks.size() > 100) {
            s.addMessage("WARNING: There are more asset packs than the Google Play limit of 100.");
        }
        // 4294967296 bytes is 4 GiB (2^32), checked against the base module and all packs
        // together.
        if (baseAssetsSize + AssetPackPlanner.getTotalSize(mAssetPacks) > 4294967296L) {
            s.addMessage("WARNING: The app is larger than the Google Play limit of " +
                StringUtils.getFileSizeAsString(4294967296L) + " for the base module " +
                "and install-time asset packs combined.");
        }
        // The plan can still leave the base over the limit; this only warns and does not stop the
        // build.
        if (baseAssetsSize > getMaxBaseAssetsSize()) {
            s.addMessage("WARNING: The base module assets are still larger than " +
                StringUtils.getFileSizeAsString(getMaxBaseAssetsSize()) +
                ", so the app bundle may exceed the Google Play limit of 200 MB for the base module.");
        }

        long totalPackSize = AssetPackPlanner.getTotalSize(mAssetPacks);
        String packCount = (mAssetPacks.size() == 1) ? "1 pack" : mAssetPacks.size() + " packs";
        s.addBlankMessage();

        // add gradle heap size and APK note
        String heapSize = getGradleHeapSize();
        // Reported as increased only when the heap equals the asset-pack minimum and differs,
        // ignoring case, from the size the user asked for.
        boolean heapIncreased = heapSize.equals(getMinGradleHeapSizeForAssetPacks()) &&     // if heap size is the same as the bigger size needed for asset packs
                !heapSize.equalsIgnoreCase(mBuild.getGradleHeapSize()); // but it wasn't the user's requested heap size

        s.addMessage("Gradle heap size:  " + heapSize +
            (heapIncreased ? " (increased for signing the asset packs)" : ""));
        s.addMessage("No APK is built alongside the app bundle, since it would not contain the files in the asset packs.");
        s.addBlankMessage();
        s.addMessage("Total in asset packs:  " + StringUtils.getFileSizeAsString(totalPackSize) +
            " in " + packCount + " (" + totalPackSize + " bytes)");
    }

    private String getAssetPackContentsDescription(AssetPackPlanner.AssetPack assetPack)
    {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : assetPack.getTierFileCounts().entrySet()) {
            // A tier index beyond the known names falls back to "files". Counts use the default
            // locale, so 1234 shows as "1,234" in an English locale.
            String tierName = (entry.getKey() < mAssetPackTierNames.size()) ?
                mAssetPackTierNames.get(entry.getKey()) : "files"; // fallback
            parts.add(NumberFormat.getIntegerInstance().format(entry.getValue()) + " " + tierName);
        }
        return String.join(", ", parts);
    }

    private void writeIOSSpecificAppFiles(String scriptName) {
        writeIOSDrawableResources();
        writeIOSKeyboards();
        writeIOSFirebase();
        getAppDefinition();
        if (mAppBuildType == AppBuildType.ASSET_PACKAGE) {
            FileUtils.makeDirectories(mBuild.getFolder("ipa.output"));
            writeiOSAssetPackage();
        } else {
            writeiOSBuildScript(scriptName);
            copyTemplateApp();
        }
    }

    private void writePWASpecificAppFiles(String scriptName) {
        updateProgress(getString("Build_Progress_Writing_PWA_Files"));
        writePWADrawableResurces();
        writePWAFirebase();
        String syncResult = null;

        // Data builds only sync the assets into the developer repo's data folder; no build script
        // is written on this path.
        if (getBuildType() == AppBuildType.PWA_DATA) {
            copyPWADataToDeveloperDir();            // For PWA data builds, just copy data to the developer pwa repo
        } else {
            if (getAppDefinition().getPwaSettings().isUseDefaultRepository()) {
                // The default repository uses the local PWA source with no git sync, so syncResult
                // stays null for the build script.
                mPwaRepoDir = fileSep(getSettings().getBuildEnv().getPwaDir(), "src");
            } else {
                syncResult = syncPWASourceFiles();  // if using custom PWA url, sync files to build directory
            }
            copyPWADataToBuildDir();                // Copy data to the build directory
            writePWABuildScript(scriptName, syncResult);    // and create the build script.
        }
    }

    protected void copyPWADataToDeveloperDir() {
        String pwaRepo = getSettings().getBuildEnv().getFolder("pwa-repo");
        String pwaData = fileSep(pwaRepo, "data");
        FileUtils.syncFolders(getAssetsDir(), pwaData);
    }

    protected void copyPWADataToBuildDir() {
        String projectDir = getProjectDir();
        String pwaDir = fileSep(projectDir, "appbuilder-pwa");
        if (FileUtils.folderExists(mPwaRepoDir)) {
            // The repo is synced first and the data moved in afterwards, so the app data lands on
            // top of the synced source.
            FileUtils.syncFolders(mPwaRepoDir, pwaDir);
            FileUtils.moveFolders(getAssetsDir(), fileSep(pwaDir, "data"));
        }
        else
        {
            // When the repo folder is missing, nothing is copied and the build continues after
            // this message.
            System.out.printf("Build PWA: Error copying PWA data to build directory. Source directory '%s' not found.\n", mPwaRepoDir);
        }
    }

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
        // A custom branch is used only with a non-blank custom URL; otherwise the default repo and
        // "main" are used.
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
        // The PWA clones sit beside the build dir: a build dir of /x/build gives /x/pwa.
        String pwaDir = fileSep(FileUtils.getParentDir(buildDir), "pwa");

        String appbuilderPwaDir = null;

        // Get the local directory to see if the folder exists
        try {
            // Determine the URL
            URL repoUrl = new URL(gitRepo);
            String repoPath = repoUrl.getHost() + repoUrl.getPath();
            appbuilderPwaDir = fileSep(pwaDir, repoPath);

            // Try, if it doesn't work, then delete the folder and try again
            if (FileUtils.directoryExists(fileSep(appbuilderPwaDir, ".git"))) {
                try {
                    long startTime = System.currentTimeMillis();

                    // Open a git repository
                    Git git = Git.open(new File(appbuilderPwaDir));
                    String targetName = "origin";

                    // Verify that the branch we are interested in is in the list
                    List<String> branches = new ArrayList<>();
                    // ListMode.ALL also returns remote-tracking refs, but the filter keeps only
                    // refs/heads/. So a branch must exist locally, as the single-branch clone
                    // below creates it. After the branch setting changes, the pull is skipped and
                    // the folder is deleted and recloned.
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
                        // Pulls from origin with a rebase, using the recursive merge strategy.
                        pullCommand.setRebase(true);
                        pullCommand.call();

                        // Get current hash
                        result = git.getRepository().newObjectReader().abbreviate(git.getRepository().resolve("HEAD")).name();
                    }

                    long endTime = System.currentTimeMillis();
                    System.out.printf("Build PWA:\n* Git pull took %d ms\n", (endTime - startTime));
                } catch (Exception ex) {
                    System.out.printf("Build PWA:\n* Git folder '%s' not valid. Delete and retry.\n", appbuilderPwaDir);
                } finally {
                    // A null result covers both a thrown error and a branch missing locally. In
                    // either case the folder is deleted so that the clone below starts empty.
                    if (result == null) {
                        // Something happened so delete the folder and retry
                        FileUtils.deleteFolder(appbuilderPwaDir);
                    }
                }
            }

            if (result == null){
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

                    // The abbreviated HEAD hash is returned; a non-null result is what marks the
                    // sync as successful.
                    result = git.getRepository().newObjectReader().abbreviate(git.getRepository().resolve("HEAD")).name();
                long endTime = System.currentTimeMillis();
                System.out.printf("Build PWA:\n* Git clone took %d ms\n\n", (endTime - startTime));
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a failed clone, ends the build with the
            // repo and branch in the message.
            e.printStackTrace();
            throw new RuntimeException(String.format("Failed to Sync files.\nRepo: %s\nBranch: %s", gitRepo, gitBranch));
        }

        // Save the path so it can be used properly
        mPwaRepoDir = (result != null) ? appbuilderPwaDir : null;
        return result;
    }

}
