/*
 * Provides the shared core of the app builder. On construction it locates the native library
 * folder, loads settings, interface translations and default folders. It then lets callers create,
 * save, rename, reload, check and build app projects. Subclasses supply app loading, the
 * definition factory, the writer and the checker through abstract methods, and can hook into
 * saving through doBeforeSavingNewApp and doBeforeSavingApp. New and downloaded apps are both
 * saved through saveApp. Builds go through isReadyToBuildApp and then the callback set by
 * setCallBack, so that callback must be set before any check or build; without a user interface, a
 * nonzero build status ends the process.
 */
package org.renvaren.app.builder.common;

import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.FontGroupsParser;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.settings.SettingsParser;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AnalyticsProvider;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public abstract class AppBuilderCore {
    /**
     * Settings are assigned in the constructor before loadSettings runs, because loadSettings
     * reads them back through getSettings.
     */
    protected Settings mSettings;
    /**
     * Receives build requests, warning displays and the IP check; it is used without a null check,
     * so it must be set before building or checking an app.
     */
    protected AppBuilderCallback mCallback;
    private final boolean mHasUserInterface;

    /**
     * The list is returned directly by getApps, so callers add and remove entries in place;
     * reloadApp and the build methods look apps up in it by identity through indexOf.
     */
    private final List<AppDefinition> mApps;
    private AppDefinition mCurrentApp;
    /**
     * Only makeAppDirectory sets this, and only saveNewApp clears it first, so after other calls
     * it may still hold an older failure.
     */
    private String mErrorMessage;

    /**
     * The library path is set from the passed settings before anything else. loadSettings runs
     * before mHasUserInterface and mApps are assigned, so an override of loadSettings must not
     * rely on those two fields.
     */
    public AppBuilderCore(Settings settings, boolean withUI) {
        setLibraryPath(settings);
        mSettings = settings;
        loadSettings();
        mHasUserInterface = withUI;
        mApps = new ArrayList<>();
        mCurrentApp = null;
    }

    public void setCallBack(AppBuilderCallback callback) {
        mCallback = callback;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public boolean hasUserInterface() {
        return mHasUserInterface;
    }

    public boolean hasiOSApp() {
        // Must be overridden in derived classes that support iOS app
        return false;
    }

    /**
     * Returns true only when the running architecture reports arm64.
     */
    public boolean hasSimulator() {
        // simulator only supported on arm64
        return (OsUtils.getArchitecture() == OsUtils.Architecture.arm64);
    }

    public List<AppDefinition> getApps() {
        return mApps;
    }

    public void setCurrentApp(AppDefinition app) {
        mCurrentApp = app;
    }

    public AppDefinition getCurrentApp() {
        return mCurrentApp;
    }

    private void clearErrorMessage() {
        mErrorMessage = null;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Sets up shared settings in a fixed order. The interface language is forced to English before
     * the mappings are installed. The settings file is parsed before the app builder folder is
     * resolved and translations are loaded. Missing default folders are filled in, and the fonts
     * and the country, language and script lists are loaded last.
     */
    protected void loadSettings() {
        Settings settings = getSettings();
        BuildEnvironment build = settings.getBuildEnv();
        TranslationMappings mappings = settings.getTranslationMappings();
        mappings.setLanguage("en");
        StringManager.INSTANCE.setMappings(mappings);
        String filename = settings.getSettingsFilename();
        // If the configured settings file is missing, start.xml in the settings folder is tried;
        // if neither exists, the settings keep their current values.
        if (!FileUtils.fileExists(filename)) {
            // fall back to start.xml in the settings folder
            filename = FileUtils.fileSep(settings.getSettingsDir(), "start.xml");
        }
        if (FileUtils.fileExists(filename)) {
            SettingsParser parser = new SettingsParser(settings);
            // The app filename list is cleared before parsing, so it holds only the entries read
            // from the file rather than adding to older ones.
            settings.getAppFilenames().clear();
            parser.readFromFile(filename);
        }
        // This is resolved after parsing, so a folder read from the settings file can be checked
        // and replaced if it is invalid.
        initAppBuilderFolder(settings, build);
        // load interface translation files
        List<String> translationFilenames = settings.getInterfaceStringsFilenames();
        for (String translationFilename : translationFilenames) {
            FileManager.loadLocalisationStrings(mappings, translationFilename);
        }
        // The file name is the lowercased program abbreviation plus "-interface.txt" in the info
        // folder; for an abbreviation "ABC" it reads "abc-interface.txt".
        String interfaceStringsFilename = FileUtils.fileSep(settings.getInfoDir(), (settings.getProgramAbbrev().toLowerCase() + "-interface.txt"));
        FileManager.loadLocalisationLanguages(settings.getAppBuilderInterfaceLanguages(), interfaceStringsFilename);

        build.initJdkFolderIfNotAlready();
        build.initAndroidSdkFolderIfNotAlready();

        String appBuilderDir = settings.getAppBuilderDirInUserDocuments();
        // A blank app.def default becomes <appBuilderDir>/<default apps folder name>/App Projects,
        // and that folder is created at once so new projects have somewhere to go.
        if (StringUtils.isBlank(settings.getDefaultFolder("app.def"))) {
            String appProjDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "App Projects"));
            settings.setDefaultFolder("app.def", appProjDir);
            FileUtils.makeDirectories(appProjDir);
        }
        String themesDir = settings.getDefaultFolder("themes");
        if (StringUtils.isBlank(themesDir)) {
            themesDir = fileSep(appBuilderDir, "Themes");
            settings.setDefaultFolder("themes", themesDir);
        }
        // The themes folder is created whether it came from settings or from the default.
        FileUtils.makeDirectories(themesDir);
        String buildDir = settings.getBuildEnv().getBuildDir();
        // A build folder that is blank or no longer exists on disk is replaced by the default
        // build folder, which is then created.
        if (StringUtils.isBlank(buildDir) || !FileUtils.directoryExists(buildDir)) {
            buildDir = FileManager.getDefaultBuildDir();
            settings.getBuildEnv().setFolder("build", buildDir);
            FileUtils.makeDirectories(buildDir);
        }
        // The ipa, sim, apk, HTML, EPUB and PWA output folders below are only recorded when blank;
        // unlike the folders above, they are not created here.
        if (StringUtils.isBlank(build.getFolder("ipa.output"))) {
            String ipaDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "Ipa Output"));
            settings.getBuildEnv().setFolder("ipa.output", ipaDir);
        }
        if (StringUtils.isBlank(build.getFolder("sim.output"))) {
            String simDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "Sim Output"));
            settings.getBuildEnv().setFolder("sim.output", simDir);
        }
        if (StringUtils.isBlank(build.getFolder("apk.output"))) {
            String apkDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "Apk Output"));
            settings.getBuildEnv().setFolder("apk.output", apkDir);
        }
        if (StringUtils.isBlank(build.getHtmlOutputDir())) {
            String htmlDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "HTML Output"));
            settings.getBuildEnv().setFolder("html.output", htmlDir);
        }
        if (StringUtils.isBlank(build.getEpubOutputDir())) {
            String epubDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "Epub Output"));
            settings.getBuildEnv().setFolder("epub.output", epubDir);
        }
        if (StringUtils.isBlank(build.getPwaOutputDir())) {
            String pwaDir = fileSep(appBuilderDir, fileSep(settings.getDefaultAppsFolderName(), "PWA Output"));
            settings.getBuildEnv().setFolder("pwa.output", pwaDir);
        }
        // The downloads default is set only when the user home is known and a Downloads folder
        // already exists there; otherwise it stays blank.
        if (StringUtils.isBlank(settings.getDefaultFolder("downloads"))) {
            String userDir = System.getProperty("user.home");
            if (StringUtils.isNotBlank(userDir)) {
                String downloadsDir = FileUtils.fileSep(userDir, "Downloads");
                if (FileUtils.directoryExists(downloadsDir)) {
                    settings.setDefaultFolder("downloads", downloadsDir);
                }
            }
        }

        loadFontSettings();
        settings.loadCountryList();
        settings.loadLanguageCodes();
        settings.loadLanguageScripts();
    }

    /**
     * Falls back to the program's own folder when the configured app builder folder is blank or
     * invalid, or when running from a Mac bundle or a Linux flatpak, where the program folder
     * takes precedence. The change is made only if the program folder itself passes the validity
     * check.
     */
    private void initAppBuilderFolder(Settings settings, BuildEnvironment build) {
        String progDir = settings.getDefaultAppBuilderDir();
        String appBuilderDir = build.getFolder("app.builder");
        if (StringUtils.isBlank(appBuilderDir) || !build.isAppBuilderDirValid(appBuilderDir) || OsUtils.isMacBundle(progDir) || OsUtils.isLinuxFlatpak()) {
            if (build.isAppBuilderDirValid(progDir)) {
                build.setFolder("app.builder", progDir);
            }
        }
    }

    public void loadFontSettings() {
        String fontSettingsFilename = getSettings().getFontSettingsFilename();
        // The font groups are cleared only when the font settings file exists, so a missing file
        // leaves the current groups in place instead of emptying them.
        if (FileUtils.fileExists(fontSettingsFilename)) {
            getSettings().getFontGroups().clear();
            FontGroupsParser parser = new FontGroupsParser(getSettings().getFontGroups());
            parser.readFromFile(fontSettingsFilename);
        }
    }

    /**
     * Works out the native library folder from where the AppBuilderFrame class was loaded,
     * checking install layouts in turn. For example, a jar at /usr/share/foo/lib/app.jar takes its
     * grandparent folder name "foo" and gives /usr/lib/foo/libs. Flatpak paths and jars named
     * "*-app-builder.jar" use a libs folder next to the jar. Build-output layouts climb a fixed
     * number of parents to a per-OS fontmanager folder. Returns null when no layout matches.
     */
    private static Path getArchPath() throws URISyntaxException {
        // Get the location of the JAR file
        URI jarURI = AppBuilderFrame.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        // Get the system-independent path to the JAR file
        Path jarPath = Paths.get(jarURI);
        Path libPath = null;
        Path archPath = null;
        String os = OsUtils.getOS().toString().toLowerCase();
        String userHome = System.getProperty("user.home");
        if (jarPath.startsWith("/usr/share")) {
            // .deb package installation
            String packageName = jarPath.getParent().getParent().getFileName().toString();
            libPath = Paths.get("/usr/lib", packageName, "libs");
        } else if (jarPath.startsWith("/app-builders") || jarPath.startsWith("/var/lib/flatpak") ||
                jarPath.startsWith(FileUtils.fileSep(userHome, ".local/share/flatpak"))) {
            libPath = jarPath.getParent().resolve("libs");  // 'libs' is located in same dir as jar file
        } else if (jarPath.getFileName().toString().toLowerCase().endsWith("-app-builder.jar")) {
            libPath = jarPath.getParent().resolve("libs");  // 'libs' is located in same dir as jar file
        } else if (jarPath.endsWith("bin")) {
            libPath = jarPath.getParent().getParent().getParent().getParent().resolve("source/libraries/fontmanager/" + os);
        } else if (jarPath.getFileName().toString().toLowerCase().endsWith("app-builder-common.jar")) {
            libPath = jarPath.getParent().getParent().getParent().getParent().getParent().getParent().resolve("source/libraries/fontmanager/" + os);
        } else if (jarPath.endsWith(FileUtils.fileSep("out", "production", "classes"))) {
            libPath = jarPath.getParent().getParent().getParent().getParent().getParent().getParent().resolve("source/libraries/fontmanager/" + os);
        } else if (jarPath.endsWith(FileUtils.fileSep("app-builder-common", "build", "classes", "java", "main"))) {
            libPath = jarPath.getParent().getParent().getParent().getParent().getParent().getParent().resolve("libraries/fontmanager/" + os);
        }
        if (libPath != null) {
            archPath = libPath;
            // On Linux, libraries sit one level deeper in a folder named after the architecture.
            if (OsUtils.isLinux()) {
                String arch = OsUtils.getArchitecture().toString();
                archPath = libPath.resolve(arch);
            }
            // A missing folder is only reported on standard output; the path is still returned and
            // used.
            if (!Files.exists(archPath)) {
                System.out.println("Architecture path not found: " + archPath);
            }
        }
        return archPath;
    }

    /**
     * A null path is stored as an empty string. Any exception, such as a malformed code-source
     * URI, is printed, and the settings' library path is left untouched.
     */
    private static void setLibraryPath(Settings settings) {
        try {
            Path archPath = getArchPath();
            String path = (archPath != null) ? archPath.toString() : "";
            settings.setLibraryPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract AppDefinition createAppDefinition();
    protected abstract String getDefaultFontName();

    protected abstract AppDefinition loadApp(String fullFilename);

    /**
     * Creates and saves a project for a new app. Blank app and project names are filled in first,
     * the project name being derived from the app name with invalid characters removed. A unique
     * project folder is then created, and the project file is named after the project inside it.
     * Returns false, with the error message set, when the folder cannot be created; nothing else
     * is done in that case.
     */
    public boolean saveNewApp(AppDefinition app, ImageManager imgManager) {
        boolean success = false;
        clearErrorMessage();
        if (StringUtils.isBlank(app.getAppName())) {
            String appName = getNextAvailableAppName();
            app.setAppName(appName);
        }
        if (StringUtils.isBlank(app.getProjectName())) {
            String projectName = getSettings().getBuildEnv().removeInvalidCharsFromProjectName(app.getAppName());
            app.setProjectName(projectName);
        }
        String baseDir = makeAppDirectory(app.getProjectName());
        if (baseDir != null) {
            app.setFilename(fileSep(baseDir, app.getProjectName() + BuildEnvironment.APP_PROJECT_EXT));
            // Data prepared for the new app is moved into its data folder before the images
            // subfolder is created and the queued images are written into it.
            FileManager.moveDataFromNewAppFolder(app.getDataDir());
            String imagesDir = fileSep(app.getDataDir(), "images");
            FileUtils.makeDirectories(imagesDir);
            if (imgManager != null) {
                // process the queued images in order
                imgManager.processQueuedIcons();
                imgManager.processQueuedIllustrations();
                imgManager.processQueuedBackgroundImages();
                // create the adaptive icon from the legacy icon if not defined
                if (!app.getAppConfig().getAdaptiveIcon().isDefined()) {
                    imgManager.initAdaptiveAndroidIconFromLegacyIcon();
                }
            }
            // Each font in the app configuration is copied into the project's data folder so the
            // saved project carries its own font files.
            for (Font font : app.getAppConfig().getFonts()) {
                FileManager.copyFontIntoAppDefDir(font, app.getDataDir());
            }
            doBeforeSavingNewApp(app, imgManager);
            saveApp(app);
            success = true;
        }
        return success;
    }

    public String fileSep(String dir, String name) {
        return FileUtils.fileSep(dir, name);
    }

    public String fileSep(String dir, String name1, String name2) {
        return FileUtils.fileSep(dir, name1, name2);
    }

    /**
     * Counts up from 1 and returns the first "New App N" for which neither a "New App N.appDef"
     * file nor a "New App N" folder exists in the app.def folder; with "New App 1" taken, it
     * returns "New App 2".
     */
    public String getNextAvailableAppName() {
        final String appDefDir = getSettings().getDefaultFolder("app.def");
        int i = 1;
        String result;
        String appDefFolder;
        String appDefFilename;
        do {
            result = "New App " + i;
            appDefFolder = fileSep(appDefDir, result);
            appDefFilename = fileSep(appDefDir, result + ".appDef");
            i += 1;
        } while (FileUtils.fileExists(appDefFilename) || FileUtils.directoryExists(appDefFolder));
        return result;
    }

    /**
     * Never reuses an existing folder. If "MyApp" exists, it tries "MyApp (2)", then "MyApp (3)"
     * and so on. Files.createDirectories also creates any missing parent folders. On an
     * IOException, returns null and records the folder and exception in the error message.
     */
    public String makeAppDirectory(String projectName) {
        String resultFolder = null;
        String projectsFolder = getSettings().getDefaultFolder("app.def");
        String folder = fileSep(projectsFolder, projectName);
        int index = 1;
        while (FileUtils.directoryExists(folder)) {
            index += 1;
            folder = fileSep(projectsFolder, projectName + " (" + index + ")");
        }
        try {
            Path path = Paths.get(folder);
            Files.createDirectories(path);
            resultFolder = folder;
        } catch (IOException e) {
            mErrorMessage = "Error creating project folder '" + folder + "':\n";
            mErrorMessage += e.toString();
            e.printStackTrace();
        }
        return resultFolder;
    }

    protected void doBeforeSavingNewApp(AppDefinition app, ImageManager imgManager) {

    }

    /**
     * The app-level strings go into the app's own translation mappings, not the builder's. Its
     * interface languages are then set up using the builder's current interface language.
     */
    public void initAppInterfaceTranslations(AppDefinition app) {
        TranslationMappings mappings = app.getAppConfig().getTranslationMappings();
        FileManager.loadLocalisationStrings(mappings, getSettings().getAppStringsFilename());
        String currentLang = getSettings().getTranslationMappings().getLanguage();
        app.getAppConfig().initInterfaceLanguagesFromTranslationMappings(currentLang);
    }

    /**
     * Copies a downloaded project into a fresh, uniquely named project folder. It then loads the
     * project from <project name> plus the project extension in that folder, so the copied files
     * must include a project file of that name. Saving afterwards writes the publishing files and
     * applies any rename.
     */
    public AppDefinition saveDownloadedApp(String projectName, String downloadLocation) {
        final String projDir = makeAppDirectory(projectName);
        String newAppFilename = fileSep(projDir, projectName + BuildEnvironment.APP_PROJECT_EXT);
        FileUtils.copyFolders(downloadLocation, projDir);
        AppDefinition app = loadApp(newAppFilename);
        app.setProjectName(projectName);
        saveApp(app);
        return app;
    }

    /**
     * The rename runs first so the writer writes to the project's final location. The video save
     * state is set only after the definition is written, and files marked for deletion, such as
     * those marked by upgradeFromOlderConfigurations, are removed only after the definition and
     * publishing files are written.
     */
    public void saveApp(AppDefinition app) {
        renameFilesAndFoldersIfAppProjectNameChanged(app);
        app.getAppConfig().setProgram(getSettings().getProgram());
        doBeforeSavingApp(app);
        AppWriter writer = getAppWriter();
        writer.setAppDefinition(app);
        writer.writeAppDefinition();
        // after writing the app to file, mark the videos as saved
        app.getVideos().setSaved(true);
        app.getVideos().saveState();
        PublishFilesManager pm = new PublishFilesManager(app);
        pm.writeAppPublishingFiles();
        FileManager.deleteFilesMarkedForDeletion(app.getDataDir());
        app.setModified(false);
    }

    /**
     * Loads the app again from its file and swaps the new object into the same list position, also
     * updating the current app if it was this one; when loading returns null, nothing changes.
     */
    public void reloadApp(AppDefinition app) {
        AppDefinition reloadedApp = loadApp(app.getFilename());
        if (reloadedApp != null) {
            int index = mApps.indexOf(app);
            mApps.set(index, reloadedApp);
            if (mCurrentApp == app) {
                mCurrentApp = reloadedApp;
            }
        }
    }

    protected void doBeforeSavingApp(AppDefinition app) {

    }

    /**
     * Only the first Firebase analytics provider is looked at. A legacy "config-file" parameter
     * that names an existing file in the data folder is copied to the Android Firebase config
     * location, and the old file is marked for deletion on the next save. The parameter is then
     * dropped. The firebase-analytics feature is switched on exactly when a Firebase provider
     * exists.
     */
    protected void upgradeFromOlderConfigurations(AppDefinition app) {
        AnalyticsProvider provider = app.getAppConfig().getAnalytics().getProviders().getFirstByType(AnalyticsProviderType.FIREBASE);
        if (provider != null) {
            // upgrade older config settings
            String configFilename = provider.getParameters().get("config-file");
            if (StringUtils.isNotBlank(configFilename)) {
                String projectConfigFilename = fileSep(app.getDataDir(), configFilename);
                if (FileUtils.fileExists(projectConfigFilename)) {
                    String destFilename = FileManager.getFirebaseAndroidConfigFilename(app.getDataDir());
                    FileUtils.makeDirectories(FileUtils.filePath(destFilename));
                    FileUtils.copy(projectConfigFilename, destFilename);
                    FileManager.markFileForDeletion(projectConfigFilename);
                    // the config file has been copied, so remove the "config-file" parameter
                    provider.getParameters().remove("config-file");
                }
            }
            app.getAppConfig().getFirebaseConfig().getFeatures().setBooleanValue("firebase-analytics", true);
        }
        else {
            app.getAppConfig().getFirebaseConfig().getFeatures().setBooleanValue("firebase-analytics", false);
        }
    }

    /**
     * Runs only when the project file exists and its name differs from the project name plus
     * extension, ignoring case, so a case-only rename moves nothing. For project "New", the file
     * is moved into a new "New" folder, or "New (2)" if that folder is taken. The data folder goes
     * to "New_data" there, along with the .git and "source files" folders. The stored filename is
     * updated only if the moved file is found at the destination.
     */
    private void renameFilesAndFoldersIfAppProjectNameChanged(AppDefinition app) {
        // make sure the file exists
        if (FileUtils.fileExists(app.getFilename())) {
            final String defsDir = FileUtils.filePath(app.getFilename());
            final String filename = app.getProjectName() + BuildEnvironment.APP_PROJECT_EXT;
            if (!filename.equalsIgnoreCase(FileUtils.filenameWithoutPath(app.getFilename()))) {
                final String destDir = makeAppDirectory(app.getProjectName());
                final String destFilename = fileSep(destDir, filename);
                FileUtils.move(app.getFilename(), destFilename);
                if (FileUtils.fileExists(destFilename)) {
                    final String destFolder = fileSep(destDir, app.getProjectName() + "_data");
                    FileUtils.moveFolders(app.getDataDir(), destFolder);
                    renameFilesHandleSubFolders(defsDir, destDir);
                    app.setFilename(destFilename);
                }
                // if the old folder is empty, delete it
                FileUtils.deleteEmptyFolder(defsDir);
            }
        }
    }

    /**
     * Handles a project file renamed outside the builder: when the stored file is gone, the first
     * project file in the same folder is taken. Its name, without extension, becomes the project
     * name. The file, its "<name>_data" folder and the .git and "source files" folders are moved
     * into a new project folder of that name.
     */
    public void renameFilesAndFoldersIfProjectFilenameChanged(AppDefinition app) {
        // only when the app file is no longer found
        if (!FileUtils.fileExists(app.getFilename())) {
            String parentDir = FileUtils.filePath(app.getFilename());
            // The first character of APP_PROJECT_EXT is dropped before it is passed to the
            // extension-filtered listing.
            String ext = BuildEnvironment.APP_PROJECT_EXT.substring(1);
            List<String> filenames = FileUtils.getFilenameListWithExt(parentDir, ext);
            String filename = null;  // TODO: pick the name that matches the one in the appDef file
            if (filenames.size() > 0) {
                filename = filenames.get(0);
            }
            if (filename != null && StringUtils.isNotBlank(filename)) {
                String projectName = StringUtils.filenameWithoutExt(filename);
                final String destDir = makeAppDirectory(projectName);
                String destFilename = fileSep(destDir, filename);
                FileUtils.move(fileSep(parentDir, filename), destFilename);
                if (FileUtils.fileExists(destFilename)) {
                    final String destFolder = fileSep(destDir, (projectName + "_data"));
                    FileUtils.moveFolders(fileSep(parentDir, (projectName + "_data")), destFolder);
                    renameFilesHandleSubFolders(parentDir, destDir);
                    app.setFilename(destFilename);
                }
                // if the old folder is empty, delete it
                FileUtils.deleteEmptyFolder(parentDir);
            }
        }
    }

    /**
     * Only the .git and "source files" subfolders are carried over; other folders left in the
     * source stay there, and they then stop deleteEmptyFolder from removing it.
     */
    private void renameFilesHandleSubFolders(String srcDir, String destDir) {
        String gitFolder = fileSep(srcDir, ".git");
        if (FileUtils.directoryExists(gitFolder)) {
            String destGitFolder = fileSep(destDir, ".git");
            FileUtils.moveFolders(gitFolder, destGitFolder);
        }
        String sourceFilesFolder = fileSep(srcDir, "source files");
        if (FileUtils.directoryExists(sourceFilesFolder)) {
            String destSourceFilesFolder = fileSep(destDir, "source files");
            FileUtils.moveFolders(sourceFilesFolder, destSourceFilesFolder);
        }
    }

    public void clearThumbnailCache(AppDefinition app) {
        // Thumbnails are cached by package name, so apps sharing a package name share this cache.
        FileManager.deleteThumbnailImagesForApp(app.getPackageName());
    }

    public void buildAndroidApp(AppDefinition app, AppBuildType buildType) {
        // App bundle builds export the data safety CSV first; the export result is not checked and
        // does not stop the build.
        if (buildType == AppBuildType.ANDROID_APP_BUNDLE) {
            exportDataSafety(app);
        }
        buildApp(app, AppPlatform.ANDROID, buildType);
    }

    public void buildiOSApp(AppDefinition app, AppBuildType buildType) {
        AppBuildType runBuildType = buildType;
        // Apps using the assets container are always built as asset packages, whatever build type
        // was requested.
        if (app.getAppContainerType() == AppContainerType.ASSETS) {
            runBuildType = AppBuildType.ASSET_PACKAGE;
        }
        buildApp(app, AppPlatform.IOS, runBuildType);
    }

    public void buildPWAApp(AppDefinition app, AppBuildType buildType) {
        buildApp(app, AppPlatform.PWA, buildType);
    }

    public void buildApp(AppDefinition app, AppPlatform platform, AppBuildType buildType) {
        int buildStatus;
        if (app != null) {
            // Asset package and PWA data builds are checked in assets mode; every other build type
            // gets the full build check.
            AppCheckerMode checkerMode = (buildType == AppBuildType.ASSET_PACKAGE || buildType == AppBuildType.PWA_DATA) ? AppCheckerMode.ASSETS : AppCheckerMode.BUILD;
            if (isReadyToBuildApp(checkerMode, platform, app, null, true)) {
                // The index is the app's position in the list, or -1 if the app is not in it.
                int index = (mApps != null) ? mApps.indexOf(app) : 0;
                buildStatus = mCallback.buildApp(app, platform, buildType, index);
            }
            else {
                // not ready to build app
                buildStatus = 1;
            }
        }
        else {
            // no app found
            buildStatus = 3;
        }
        // Status 1 means the checks failed and 3 means no app was given; the callback supplies any
        // other status. Without a user interface, any nonzero status ends the process with that
        // code.
        if (buildStatus != 0 && !hasUserInterface()) {
            // exit with a fail code
            System.exit(buildStatus);
        }
    }

    /**
     * Checks the app in simulator mode, has the writer produce a build script for the platform,
     * and runs that script with message filtering on. The window closes on success only when the
     * after-build-close-window feature is set. The same status codes as buildApp are used, and the
     * status is returned as well.
     */
    public int packageSimApp(AppDefinition app, AppPlatform platform) {
        int buildStatus;
        if (app != null) {
            if (isReadyToBuildApp(AppCheckerMode.SIM, platform, app, null, true)) {
                AppWriter writer = getAppWriter();
                writer.setPlatform(platform);
                writer.setBuildType(AppBuildType.DEFAULT);
                int index = (mApps != null) ? mApps.indexOf(app) : 0;
                String scriptFilename = writer.writeFilesForSimAppBuild(app, platform, index);
                String dialogTitle = StringManager.INSTANCE.getString("Toolbar_Build_iOS_App") + " - " + app.getProjectName();
                boolean closeOnSuccess = getSettings().getBuildEnv().getFeatures().hasFeature("after-build-close-window");
                buildStatus = executeAppScript(scriptFilename, null, dialogTitle, closeOnSuccess, true );
            } else {
                // not ready to build app
                buildStatus = 1;
            }
        }
        else {
            // no app found
            buildStatus = 3;
        }
        if (buildStatus != 0 && !hasUserInterface()) {
            // exit with a fail code
            System.exit(buildStatus);
        }
        return buildStatus;
    }

    protected abstract AppWriter getAppWriter();
    protected abstract AppChecker getAppChecker();

    /**
     * The base versions of the three audio methods do nothing and report 0; subclasses that handle
     * audio override them.
     */
    public int downloadMissingAssetAudioFromFCBH(AppDefinition app, String url, String updateKey, String codec, String bitrate) {
        return 0;
    }

    public int downloadMissingAssetAudioFromSource(AppDefinition app, String fileSource, String codec) {
        return 0;
    }

    public int reassignAudioSource(AppDefinition app, String fromSource, String toSource) {
        return 0;
    }

    /**
     * folder and filename are filled in only when success is true; otherwise they stay null.
     */
    public class ExportDataSafetyResult {
        boolean success;
        String folder;
        String filename;
    }

    /**
     * The CSV goes to the apk output folder and is named after the app's APK file name, or the
     * default "apk" filename when none is set. For "MyApp.apk", the result is
     * "MyApp_data_safety.csv".
     */
    public ExportDataSafetyResult exportDataSafety(AppDefinition app) {
        DataSafetyManager dataSafetyManager = getSettings().getObjectBuilder().createDataSafetyManager(getSettings());
        dataSafetyManager.buildDataSafetyForApp(app);
        String folder = getSettings().getBuildEnv().getFolder("apk.output");
        String apkFilename = app.getApkFilename();
        if (StringUtils.isBlank(apkFilename)) {
            apkFilename = app.getDefaultAppFilename("apk");
        }
        String filename = FileUtils.filenameWithoutExt(apkFilename) + "_data_safety.csv";
        ExportDataSafetyResult result = new ExportDataSafetyResult();
        result.success = dataSafetyManager.saveToCsvFile(FileUtils.fileSep(folder, filename));
        if (result.success) {
            result.folder = folder;
            result.filename = filename;
        }
        return result;
    }

    /**
     * Runs the checker in the given mode for the platform; options may be null, as in buildApp.
     * Warnings are shown through the callback only when the app is not ready and showMessage is
     * true. The IP check runs only after the checker passes, and it can still turn the result to
     * false.
     */
    public boolean isReadyToBuildApp(AppCheckerMode mode, AppPlatform platform, AppDefinition app, AppCheckerOptions options, boolean showMessage) {
        // Create list of warning messages
        BuildWarnings warnings = new BuildWarnings();
        AppChecker checker = getAppChecker();
        checker.setAppDefinition(app);
        checker.setMode(mode);
        // Add the actions required to the warnings list
        boolean isReady = checker.buildActionsRequiredList(platform, warnings, options);
        if (!isReady && showMessage) {
            // Display the warnings
            String msg = checker.getActionsRequiredMessage(warnings, hasUserInterface());
            mCallback.displayWarnings(msg, checker, warnings, app);
        }
        if (isReady) {
            // Final IP check before building the app
            IPChecker ipChecker = getSettings().getObjectBuilder().createIPChecker(app, getSettings());
            isReady = ipChecker.verifyAppIP(mCallback);
        }
        return isReady;
    }

    /**
     * Both overloads hand the script to the build environment along with the current settings and
     * whether a user interface is present.
     */
    public int executeAppScript(String fullScriptFilename, Window window, String dialogTitle, boolean closeWhenDone, boolean filterMessages) {
        return getSettings().getBuildEnv().executeScript(fullScriptFilename, hasUserInterface(), getSettings(), window, dialogTitle, closeWhenDone, filterMessages);
    }


    /**
     * Same as the shorter overload, with a caption and an action passed on for the build
     * environment to run on success.
     */
    public int executeAppScript(String fullScriptFilename, Window window, String dialogTitle, boolean closeWhenDone,
                                boolean filterMessages, String successActionText, Runnable successAction) {
        return getSettings().getBuildEnv().executeScript(fullScriptFilename, hasUserInterface(), getSettings(), window,
                dialogTitle, closeWhenDone, filterMessages, successActionText, successAction);
    }
}
