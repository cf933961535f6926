/*
 * Runs the builder from command-line options. run() prints a banner, merges options from any -i
 * include files, then handles each recognised option in a fixed order against the shared
 * AppBuilderCore and its Settings. Remote exchanges and SDK installs finish on other threads, so
 * each one's callback counts down a CountDownLatch and the calling thread waits on it before
 * choosing an exit code. Several branches end the process with System.exit, so options handled
 * later in run() only take effect when no earlier branch has exited. The app created with -new or
 * loaded with -load is the one most later options edit, save, build or export; subclasses supply
 * the help text and can replace the export, slideshow and aeneas hooks.
 */
package org.renvaren.app.builder.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkDownloadInstaller;
import org.renvaren.app.builder.common.dialog.androidsdk.AndroidSdkInfo;
import org.renvaren.app.builder.common.dialog.jdk.JdkDownloadInstaller;
import org.renvaren.app.builder.common.dialog.jdk.JdkInstallInfo;
import org.renvaren.app.builder.common.publish.AppPublishing;
import org.renvaren.app.builder.common.publish.AppPublishingWorker;
import org.renvaren.app.builder.common.publish.AppRepositoryCallback;
import org.renvaren.app.builder.common.publish.ImportGooglePlayListing;
import org.renvaren.app.builder.common.publish.PublishFilesManager;
import org.renvaren.app.builder.common.publish.ScriptoriaEndpoint;
import org.renvaren.app.builder.common.publish.ScriptoriaToken;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.BuildWarnings;
import org.renvaren.app.builder.common.settings.FontGroupsParser;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.settings.SettingsWriter;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AppContainerType;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.Param;
import org.renvaren.app.lib.common.utils.Params;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Implements the builder callbacks by printing to standard output, so messages, warnings and
 * license failures never wait for user input.
 */
public abstract class AppBuilderCommandLine implements AppBuilderCallback
{
    /**
     * Cached from core.getSettings() at construction; every settings read and write in this class
     * goes through this reference.
     */
    private final Settings mSettings;
    /**
     * Core that loads, saves and builds apps; its app list is what SettingsWriter receives
     * whenever this class writes settings.
     */
    private final AppBuilderCore mCore;

    /**
     * The core must be non-null, because its settings are read right away.
     */
    public AppBuilderCommandLine(AppBuilderCore core)
    {
        mCore = core;
        mSettings = core.getSettings();
    }

    protected AppBuilderCore getCore()
    {
        return mCore;
    }

    @Override
    public void printMessage(String output)
    {
        sysOut(output);
    }

    /**
     * There is no dialog on the command line, so a shown message is just printed.
     */
    @Override
    public void showMessage(String output)
    {
        printMessage(output);
    }

    /**
     * Only the prepared text is printed; the checker, the warning list and the app are not used
     * here.
     */
    @Override
    public void displayWarnings(String output, AppChecker appChecker, BuildWarnings warnings, AppDefinition app)
    {
        printMessage(output);
    }

    @Override
    public boolean onIPCheckFailure(AppDefinition app, IPCheckerInfo info)
    {
        printMessage("License Key not found for:");
        printMessage(info.getName() + " (" + info.getCopyright() + ")");
        return false;
    }

    public Settings getSettings()
    {
        return mSettings;
    }

    /**
     * Appends each app listed in settings whose file exists and whose load gives a non-null
     * definition. The core's list is not cleared first, so a caller that needs a fresh list clears
     * it beforehand, as saveBuildFolder does.
     */
    private void loadAllApps()
    {
        for (String filename : getSettings().getAppFilenames())
        {
            if (FileUtils.fileExists(filename))
            {
                AppDefinition anApp = mCore.loadApp(filename);
                if (anApp != null)
                    mCore.getApps().add(anApp);
            }
        }
    }


    /**
     * Handles options in this order: include files, help, login, reset, new or load, send,
     * receive, download, slideshow conversion, listing import, audio edits, data safety CSV,
     * builds, exports, and finally the JDK, SDK and aeneas installs.
     */
    public void run(Params params)
    {
        // One-element array so the login callback, an anonymous class, can pass its token to the
        // send, receive and download branches; null means there was no login or no token came
        // back.
        final String[] loginToken = new String[] {null};

        sysOut("");
        sysOut(getSettings().getProgramName().toUpperCase());
        sysOut("Version " + getSettings().getVersion());
        sysOut("Build " + getSettings().getVersionBuild());
        sysOut("");


        // Include files are read first, so the options they hold count in the required-option test
        // and in every branch below; the returned success flag is not checked.
        readParamsFromIncludeFiles(params);
        AppDefinition app = null;

        // Without one of these main actions there is nothing to do, so '?' is added and help is
        // shown. For example, -build with no -load still prints help, and the build branch is then
        // skipped because app is null.
        String[] requiredOptions = new String[]{"new", "load", "reset", "login", "download", "convert-slideshows", "install-sdks-if-needed", "install-aeneas"};
        if (!params.hasOneOfOptions(requiredOptions))
        {
            params.add("?");
        }

        // Showing help does not end the run; the branches below still check their options.
        if (params.hasOption("?"))
        {
            showCommandLineHelp();
        }


        // Requests a token from the remote service and prints it, so a later call can pass it as
        // the value of -send, -receive or -download.
        if (params.hasOption("login"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Login to Scriptoria:");
            sysOut("");
            AppPublishing appPublishing = mSettings.getAppPublishing();
            final ScriptoriaEndpoint endpoint = new ScriptoriaEndpoint(appPublishing);
            // Counted down once by the token callback; the main thread waits on it for at most 60
            // seconds.
            final CountDownLatch loginLatch = new CountDownLatch(1);
            endpoint.requestToken(new Runnable() {
                @Override
                public void run() {
                    ScriptoriaToken token = endpoint.getToken();
                    // A missing token is stored as null, so the send, receive and download
                    // branches fall back to their own option values.
                    loginToken[0] = (token != null) ? token.IdToken : null;
                    sysOut("Token:" + loginToken[0]);
                    loginLatch.countDown();
                }
            });
            // Exit code 0 when the callback ran in time, 1 when the 60 seconds ran out first, and
            // 2 when the wait was interrupted.
            int retVal = 0;
            try {
                if (!loginLatch.await(60L, TimeUnit.SECONDS))
                {
                    retVal = 1;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                retVal = 2;
            }

            // When -send, -receive or -download follows, the run continues so they can reuse the
            // token; otherwise the process ends here with the wait's code.
            if (!params.hasOption("send") && !params.hasOption("receive") && !params.hasOption("download")) {
                System.exit(retVal);
            }
        }

        // Points the app.builder folder back at the default, rewrites settings with the apps
        // reloaded from disk and exits with 0, so -reset never combines with later options.
        if (params.hasOption("reset"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Reset App Builder Folder:");
            sysOut("");
            String defaultAppBuilderDir = mSettings.getDefaultAppBuilderDir();
            mSettings.getBuildEnv().setFolder("app.builder", defaultAppBuilderDir);
            sysOut(defaultAppBuilderDir);
            sysOut("");
            // SettingsWriter is given the apps read from their files, so the rewritten settings
            // keep their app list.
            SettingsWriter writer = new SettingsWriter(mSettings);
            loadAllApps();
            writer.setApps(mCore.getApps());
            writer.write();
            System.exit(0);
        }

        // A new project is created, given interface translations, changed by the config options,
        // and then saved together with the image manager that collected any -ic icons.
        if (params.hasOption("new"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Create New App Project:");
            sysOut("");
            app = mCore.createAppDefinition();
            ImageManager imgManager = new ImageManager(app);
            mCore.initAppInterfaceTranslations(app);
            processAppConfigParams(app, params, imgManager);
            mCore.saveNewApp(app, imgManager);
        }
        else if (params.hasOption("load"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Load App Project:");
            sysOut("");
            // A name without an extension gets .appDef added, so 'MyApp' becomes 'MyApp.appDef'.
            String appProjFilename = params.getOptionValue("load");
            if (StringUtils.isBlank(StringUtils.getFilenameExt(appProjFilename)))
            {
                appProjFilename += ".appDef";
            }
            // Lookup order is the path as given, then the bare file name in the default app.def
            // folder, then a project subfolder named after the file. For example, 'MyApp.appDef'
            // is tried as app.def/MyApp.appDef and then as app.def/MyApp/MyApp.appDef.
            if (!FileUtils.fileExists(appProjFilename))
            {
                // try the filename in the app.def dir
                String dir = getSettings().getDefaultFolders().getValue("app.def");
                String fname = mCore.fileSep(dir, StringUtils.filenameWithoutPath(appProjFilename));
                if (FileUtils.fileExists(fname))
                {
                    appProjFilename = fname;
                }
                else
                {
                    // else try a project folder
                    String projName = StringUtils.filenameWithoutPathAndExt(appProjFilename);
                    fname = mCore.fileSep(dir, mCore.fileSep(projName, appProjFilename));
                    if (FileUtils.fileExists(fname))
                    {
                        appProjFilename = fname;
                    }
                }
            }
            // A path that is still not found after all three tries ends the process with code 1.
            if (FileUtils.fileExists(appProjFilename))
            {
                sysOut("Loading: " + appProjFilename);
                app = mCore.loadApp(appProjFilename);
            }
            else
            {
                sysOut("Not recognised: " + appProjFilename);
                System.exit(1);
            }

            // loadApp can return null; then the config options and the save are skipped, and later
            // branches that need an app see null.
            if (app != null)
            {
                ImageManager imgManager = new ImageManager(app);
                processAppConfigParams(app, params, imgManager);
            }

            // Save any parameter changes.
            if (!params.hasOption("no-save") && app != null)
            {
                mCore.saveApp(app);
            }
        }

        // Pushes the current app to the remote repository and always ends the process afterwards.
        if (params.hasOption("send"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Send Project to Scriptoria:");
            sysOut("");
            // The login token takes priority; the -send value is only read when login gave none,
            // and a blank result exits with 3.
            String idToken = loginToken[0] != null ? loginToken[0] : params.getOptionValue("send");
            if (StringUtils.isBlank(idToken))
            {
                sysOut("Invalid argument. Use token from -login as value to -send");
                System.exit(3);
            }
            // Only onComplete releases this latch; onError records the exception so a finished
            // exchange can still exit with 6.
            final CountDownLatch sendLatch = new CountDownLatch(1);
            AppPublishingWorker worker = new AppPublishingWorker(getSettings());
            worker.setIdToken(idToken);
            // Array holder so the callback can hand an error back to the waiting thread.
            final Exception[] sendError = new Exception[] {null};
            worker.sendApp(app, false, new AppRepositoryCallback() {
                @Override
                public boolean shouldIncludeFile(Path filepath) {
                    return true;
                }

                @Override
                public void onStatus(String message) {
                    sysOut(message);
                }

                @Override
                public void onComplete() {
                    sysOut("COMPLETE");
                    sendLatch.countDown();
                }

                @Override
                public void onTimeout() {
                    sysOut("TIMEOUT");
                }

                @Override
                public void onError(Exception e) {
                    sysOut("ERROR");
                    sendError[0] = e;
                    e.printStackTrace();
                }
            });
            int retVal = 0;
            try {
                // Send, receive and download each wait up to 5 minutes. Exit code 1 means a
                // timeout and 2 means an interruption. The repository ends every exchange with
                // onComplete, after an error too, which releases the latch.
                if (!sendLatch.await(5L, TimeUnit.MINUTES))
                {
                    retVal = 1;
                }
                else if (sendError[0] != null)
                {
                    // An exchange that finished but logged an error exits with 6 instead of 0.
                    retVal = 6;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                retVal = 2;
            }
            // The exit is unconditional, so no option handled after -send runs in the same call.
            System.exit(retVal);
        }

        // Follows the same steps as send, but pulls the project from the repository into the
        // current app; it exits with 3 on a blank token and otherwise with 0, 1, 2 or 6.
        if (params.hasOption("receive"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Receive Project from Scriptoria:");
            sysOut("");
            String idToken = loginToken[0] != null ? loginToken[0] : params.getOptionValue("receive");
            if (StringUtils.isBlank(idToken))
            {
                sysOut("Invalid argument. Use token from -login as value to -receive");
                System.exit(3);
            }
            // The latch only waits for this receive, despite its name.
            final CountDownLatch sendLatch = new CountDownLatch(1);
            AppPublishingWorker worker = new AppPublishingWorker(getSettings());
            worker.setIdToken(idToken);
            final Exception[] receiveError = new Exception[] {null};
            worker.receiveApp(app, new AppRepositoryCallback() {
                @Override
                public boolean shouldIncludeFile(Path filepath) {
                    return true;
                }

                @Override
                public void onStatus(String message) {
                    sysOut(message);
                }

                @Override
                public void onComplete() {
                    sysOut("COMPLETE");
                    sendLatch.countDown();
                }

                @Override
                public void onTimeout() {
                    sysOut("TIMEOUT");
                }

                @Override
                public void onError(Exception e) {
                    sysOut("ERROR");
                    receiveError[0] = e;
                    e.printStackTrace();
                }
            });
            int retVal = 0;
            try {
                if (!sendLatch.await(5L, TimeUnit.MINUTES))
                {
                    retVal = 1;
                }
                else if (receiveError[0] != null)
                {
                    retVal = 6;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                retVal = 2;
            }
            System.exit(retVal);
        }

        // Fetches a project by URL into a temporary folder, saves it as a new local project and
        // adds it to the app list in settings.
        if (params.hasOption("download"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Download Project from Scriptoria:");
            sysOut("");
            // Without a login the value must be 'url;token'; after a login it is just the URL.
            String downloadParams = params.getOptionValue("download");
            if (StringUtils.isBlank(downloadParams))
            {
                sysOut("Invalid argument. Specify URL and use token from -login as value to -download");
                System.exit(3);
            }
            String idToken = loginToken[0];
            String projectUrl;
            if (loginToken[0] == null) // Use idToken from -download
            {
                // Splits at the first ';' only, so 'URL;abc;d' gives the URL and the token
                // 'abc;d'. A value without two non-blank parts exits with 4.
                String[] parts = downloadParams.split(";", 2);
                if (parts.length != 2 || StringUtils.isBlank(parts[0]) || StringUtils.isBlank(parts[1]))
                {
                    sysOut("Invalid argument. Specify URL and use token from -login as value to -download");
                    System.exit(4);
                }
                projectUrl = parts[0];
                idToken = parts[1];
            }
            else
            {
                projectUrl = downloadParams;
            }
            final CountDownLatch sendLatch = new CountDownLatch(1);
            final Exception[] downloadError = new Exception[] {null};
            AppPublishingWorker worker = new AppPublishingWorker(getSettings());
            // A URL from which no project number can be read exits with 5, and the message shows
            // the expected URL prefix.
            String projectNumber = worker.verifyUrlAndGetProjectNumber(projectUrl);
            if (StringUtils.isBlank(projectNumber))
            {
                sysOut(String.format("Invalid argument. Specify Scriptoria URL in the format: %s/number", worker.getProjectUrlPrefix()));
                System.exit(5);
            }
            // Each project number downloads into its own subfolder under the temporary directory.
            final String tmpDir = FileUtils.fileSep(FileUtils.getTempDir(), "scriptoria", "receive", projectNumber);
            worker.setIdToken(idToken);
            worker.getApp(projectUrl, tmpDir, new AppRepositoryCallback() {
                @Override
                public boolean shouldIncludeFile(Path filepath) {
                    return true;
                }

                @Override
                public void onStatus(String message) {
                    sysOut(message);
                }

                @Override
                public void onComplete() {
                    sysOut("COMPLETE");
                    sendLatch.countDown();
                }

                @Override
                public void onTimeout() {
                    sysOut("TIMEOUT");
                }

                @Override
                public void onError(Exception e) {
                    sysOut("ERROR");
                    downloadError[0] = e;
                    e.printStackTrace();
                }
            });
            int retVal = 0;
            try {
                if (!sendLatch.await(5L, TimeUnit.MINUTES))
                {
                    retVal = 1;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                retVal = 2;
            }

            // Save and move the new project, only when it came down whole:
            String projectName = worker.getProjectName(tmpDir);
            // A timeout or interrupt keeps its code 1 or 2; a recorded error or a project name
            // that cannot be read exits with 6, and nothing is saved or registered.
            if (retVal != 0 || downloadError[0] != null || projectName == null) {
                System.exit(retVal != 0 ? retVal : 6);
            }
            // Reached only after a clean download: the project is saved from the temporary folder
            // and added to the reloaded app list before settings are written, so the settings list
            // it.
            AppDefinition downloadedApp = mCore.saveDownloadedApp(projectName, tmpDir);
            SettingsWriter writer = new SettingsWriter(mSettings);
            loadAllApps();
            mCore.getApps().add(downloadedApp);
            writer.setApps(mCore.getApps());
            writer.write();
            System.exit(retVal);
        }

        // The default hook does nothing; a subclass decides what the conversion writes to the
        // output folder.
        if (params.hasOption("convert-slideshows"))
        {
            String outputFolder = params.getOptionValue("convert-slideshows");
            processConvertSlideshows(outputFolder);
        }

        // Needs the external listing tool installed and a key file ending in .json; failing either
        // check exits with 3.
        if (params.hasOption("import-google-play-listing"))
        {
            sysOut("----------------------------------------------------------------------");
            sysOut("Import Google Play Listing:");
            sysOut("");
            if (!getSettings().getBuildEnv().isFastlaneInstalled())
            {
                sysOut("Fastlane is not installed. See https://docs.fastlane.tools to learn how to install.");
                System.exit(3);
            }
            String jsonKey = params.getOptionValue("import-google-play-listing");
            if (StringUtils.isBlank(jsonKey) || !jsonKey.endsWith(".json"))
            {
                sysOut("Invalid argument. Specify .json file used to publish apps with Scriptoria");
                System.exit(3);
            }
            // Writes an import script for the app's package name with output in <data
            // dir>/publish/play-listing, runs it, and then exits with 0 whatever the script
            // returned.
            PublishFilesManager manager = new PublishFilesManager(app);
            ImportGooglePlayListing importGooglePlayListing = new ImportGooglePlayListing();
            importGooglePlayListing.setPackageName(app.getPackageName());
            importGooglePlayListing.setJsonKeyFilepath(jsonKey);
            String projectDir = FileUtils.fileSep(app.getDataDir(), "publish", "play-listing");
            importGooglePlayListing.setOutputDir(projectDir);
            String scriptFilename = manager.getImportFromGooglePlayScript(importGooglePlayListing);
            String dialogTitle = StringManager.INSTANCE.getString("Publish_App_Publishing_Import_From_Google_Play");
            mCore.executeAppScript(scriptFilename, null, dialogTitle, false, false);
            System.exit(0);
        }


        // Modify parameters:

        if (params.hasOption("audio-update-source") && app != null)
        {
            // The value has the form old=new; a value that does not split into exactly two parts
            // changes nothing, but the project is still saved below unless -no-save is given.
            String replacement = params.getOptionValue("audio-update-source");
            if (StringUtils.isNotBlank(replacement))
            {
                List<String> parts = StringUtils.split(replacement, '=');
                if (parts.size() == 2)
                {
                    sysOut("");
                    sysOut("----------------------------------------------------------------------");
                    sysOut("Update Audio Source:");
                    sysOut("old: " + parts.get(0));
                    sysOut("new: " + parts.get(1));
                    sysOut("");
                    // A non-zero result ends the process with that same code, before any save.
                    int result = mCore.reassignAudioSource(app, parts.get(0), parts.get(1));
                    if (result != 0) System.exit(result);
                }
            }
            // Save any parameter changes.
            if (!params.hasOption("no-save") && app != null)
            {
                mCore.saveApp(app);
            }
        }

        if (params.hasOption("audio-download-missing-assets-key") && app != null)
        {
            // Defaults are codec mp3, bitrate 64 and no URL; each can be replaced by its own
            // option.
            String bitrate = "64";
            String codec = "mp3";
            String url = null;
            if (params.hasOption("audio-download-bitrate"))
            {
                bitrate = params.getOptionValue("audio-download-bitrate");
            }
            if (params.hasOption("audio-download-codec"))
            {
                codec = params.getOptionValue("audio-download-codec");
            }
            if (params.hasOption("audio-download-url"))
            {
                url = params.getOptionValue("audio-download-url");
            }
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Update Audio from FCBH:");
            if (null != url)
            {
                sysOut("Url: " + url);
            }
            sysOut("Codec: " + codec);
            sysOut("Bitrate: " + bitrate);
            sysOut("");
            String updateKey = params.getOptionValue("audio-download-missing-assets-key");
            // A non-zero result exits with that code and skips the save below.
            int result = mCore.downloadMissingAssetAudioFromFCBH(app, url, updateKey, codec, bitrate);
            if (result != 0) System.exit(result);
            // The chapters now name the downloaded files: save the project.
            if (!params.hasOption("no-save"))
            {
                mCore.saveApp(app);
            }
        }

        if (params.hasOption("audio-download-missing-assets-source") && app != null)
        {
            // Same pattern for a file source: the codec defaults to mp3, a non-zero result exits
            // with that code, and otherwise the project is saved unless -no-save is given.
            String fileSource = params.getOptionValue("audio-download-missing-assets-source");
            String codec = "mp3";
            if (params.hasOption("audio-download-codec"))
            {
                codec = params.getOptionValue("audio-download-codec");
            }
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Update Audio from Source:");
            sysOut("Source: " + fileSource);
            sysOut("Codec: " + codec);
            sysOut("");
            int result = mCore.downloadMissingAssetAudioFromSource(app, fileSource, codec);
            if (result != 0) System.exit(result);
            if (!params.hasOption("no-save"))
            {
                mCore.saveApp(app);
            }
        }


        if (params.hasOption("data-safety-csv") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Data Safety CSV:");
            sysOut("");
            // The path of the written file is printed only on success; a failure prints nothing
            // more and the run goes on.
            AppBuilderCore.ExportDataSafetyResult result = mCore.exportDataSafety(app);
            if (result.success) {
                sysOut(FileUtils.fileSep(result.folder, result.filename));
                sysOut("");
            }
        }


        // Build, Export, and resign options all require the app object:

        if (params.hasOption("build") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Build App:");
            sysOut("");
            // -app-bundle selects an Android App Bundle; without it an APK is built.
            if (params.hasOption("app-bundle"))
            {
                mCore.buildAndroidApp(app, AppBuildType.ANDROID_APP_BUNDLE);
            }
            else
            {
                mCore.buildAndroidApp(app, AppBuildType.ANDROID_APK);
            }
        }

        // Resigning only runs on macOS; on other systems the option is skipped with no message.
        if (params.hasOption("resign") && OsUtils.isMac() && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Resign App:");
            sysOut("");
            mCore.buildiOSApp(app, AppBuildType.DEFAULT);
        }

        // An asset package is built only for apps whose container type is ASSETS.
        if (params.hasOption("build-assets") && app != null && app.getAppContainerType() == AppContainerType.ASSETS)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Build App Asset Package:");
            sysOut("");
            mCore.buildiOSApp(app, AppBuildType.ASSET_PACKAGE);
        }

        if (params.hasOption("build-modern-pwa") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Build PWA:");
            sysOut("Sub Directory: " + app.getPwaSettings().getSubDirectory());
            sysOut("Use Included Repo: " + (app.getPwaSettings().isUseDefaultRepository() ? "True" : "False"));
            // The repository URL and branch are printed only when the default repository is not
            // used.
            if (!app.getPwaSettings().isUseDefaultRepository() )
            {
                sysOut("Repository: " + app.getPwaSettings().getRepositoryUrl());
                sysOut("Branch: " + app.getPwaSettings().getRepositoryBranch());
            }
            sysOut("");
            mCore.buildPWAApp(app, AppBuildType.DEFAULT);
        }
        if (params.hasOption("build-modern-pwa-data-files") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Build PWA Data Files:");
            sysOut("");
            mCore.buildPWAApp(app, AppBuildType.PWA_DATA);
        }

        // -html and -pwa both call the same hook with the same arguments, so any difference
        // between the two exports has to come from params; the default hook does nothing.
        if (params.hasOption("html") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Export to HTML:");
            sysOut("");
            processAppExportParams(app, params);
        }

        if (params.hasOption("pwa") && app != null)
        {
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Export to Progress Web App:");
            sysOut("");
            processAppExportParams(app, params);
        }

        // -jdk-install-folder is required; without it the process exits with 1.
        if (params.hasOption("install-sdks-if-needed"))
        {
            String jdkInstallFolder = params.getOptionValue("jdk-install-folder");
            if (StringUtils.isBlank(jdkInstallFolder))
            {
                sysOut("Missing required argument: -jdk-install-folder <path>");
                System.exit(1);
            }

            // Verify that a JDK is installed in the given folder, and if not, install it
            sysOut("");
            sysOut("----------------------------------------------------------------------");
            sysOut("Install SDKs:");
            sysOut("");
            BuildEnvironment build = getSettings().getBuildEnv();
            // A valid JDK already in the folder is recorded in settings instead of being installed
            // again; otherwise the install runs and a non-zero result ends the process with that
            // code.
            String existingJdkFolder = build.findValidJdkInFolder(jdkInstallFolder);
            if (StringUtils.isBlank(existingJdkFolder)) {
                sysOut("Install JDK:");
                sysOut("");
                sysOut("JDK folder: " + jdkInstallFolder);
                sysOut("");
                int exitCode = installJdkCommandLine(jdkInstallFolder);
                if (exitCode != 0) {
                    sysOut("JDK installation failed with exit code: " + exitCode);
                    sysOut("Please check the installation logs for more details.");
                    sysOut("Exiting...");
                    System.exit(exitCode);
                }
            }
            else {
                saveBuildFolder("jdk", existingJdkFolder);
                String jdkVersion = build.getJdkVersionString(existingJdkFolder);
                sysOut("JDK folder is already installed with version: " + jdkVersion);
                sysOut("JDK folder: " + existingJdkFolder);
            }
            // The Android SDK step is optional and only runs when its folder option is given; it
            // uses the same install-or-record pattern as the JDK.
            if (params.hasOption("android-sdk-install-folder")) {
                String androidSdkInstallFolder = params.getOptionValue("android-sdk-install-folder");
                if (!build.isAndroidSdkDirValid(androidSdkInstallFolder)) {
                    sysOut("");
                    sysOut("----------------------------------------------------------------------");
                    sysOut("Install Android SDK:");
                    sysOut("");
                    sysOut("Android SDK folder: " + androidSdkInstallFolder);
                    sysOut("");
                    int exitCode = installAndroidSdkCommandLine(androidSdkInstallFolder);
                    if (exitCode != 0) {
                        sysOut("Android SDK installation failed with exit code: " + exitCode);
                        sysOut("Please check the installation logs for more details.");
                        sysOut("Exiting...");
                        System.exit(exitCode);
                    }
                }
                else {
                    saveBuildFolder("android.sdk", androidSdkInstallFolder);
                    sysOut("Android SDK is already installed at: " + androidSdkInstallFolder);
                }
            }
        }

        if (params.hasOption("install-aeneas"))
        {
            // The option value is passed on as the mode; the default hook returns 1, so without an
            // override this option always exits with 1.
            String mode = params.getOptionValue("install-aeneas");

            int exitCode = installAeneasCommandLine(mode);
            if (exitCode != 0)
            {
                sysOut("Aeneas installation failed with exit code: " + exitCode);
                System.exit(exitCode);
            }
        }
    }


    /**
     * Subclasses print their own usage text.
     */
    protected abstract void showCommandLineHelp();

    /**
     * Static so the static parameter readers below can print as well.
     */
    protected static void sysOut(String output)
    {
        System.out.println(output);
    }

    /**
     * Applies each option that is present and non-blank to the app, and a few build options to the
     * shared settings; absent options leave current values as they are. Most applied values are
     * echoed, but passwords and resigning values are not.
     */
    protected void processAppConfigParams(AppDefinition app, Params params, ImageManager imgManager)
    {
        Settings settings = getSettings();

        // -a names a file whose text replaces the about box; a missing file is skipped without a
        // message.
        String aboutFilename = params.getOptionValue("a");
        if (FileUtils.fileExists(aboutFilename))
        {
            String aboutText = FileUtils.readFileToString(aboutFilename);
            app.getAbout().setText(aboutText);
            sysOut("About box:     " + aboutFilename);
        }
        String appName = params.getOptionValue("n");
        if (StringUtils.isNotBlank(appName))
        {
            app.setAppName(appName);
            sysOut("App name:      " + appName);
        }
        String pkgName = params.getOptionValue("p");
        if (StringUtils.isNotBlank(pkgName))
        {
            app.setPackageName(pkgName);
            sysOut("Package name:  " + pkgName);
        }
        // -vc sets the version code, and a value starting with '+' is added to the current code
        // instead, so an increment of 1 on code 12 gives 13. Values that parse to 0 or less are
        // ignored.
        String versionCode = params.getOptionValue("vc");
        if (StringUtils.isNotBlank(versionCode))
        {
            int vc = StringUtils.getIntFromString(versionCode);
            if (vc > 0)
            {
                if (versionCode.startsWith("+"))
                {
                    vc += app.getVersionCode();
                }
                app.setVersionCode(vc);
                sysOut("Version code:  " + vc);
            }
        }
        String versionName = params.getOptionValue("vn");
        if (StringUtils.isNotBlank(versionName))
        {
            // '+1', '+0.1' and '+0.0.1' bump the major, minor or patch part of the current app
            // version name and zero the parts below it, so '2.3.4' becomes '3.0', '2.4' or
            // '2.3.5'. A patch part of 0 is left out of the result, and any other '+' value just
            // rebuilds the name.
            if (versionName.startsWith("+"))
            {
                String[] strs = app.getVersionName().split("\\.");
                int v1 = strs.length > 0 ? StringUtils.getIntFromString(strs[0]) : 0;
                int v2 = strs.length > 1 ? StringUtils.getIntFromString(strs[1]) : 0;
                int v3 = strs.length > 2 ? StringUtils.getIntFromString(strs[2]) : 0;
                if (versionName.startsWith("+1"))
                {
                    v1++;
                    v2 = 0;
                    v3 = 0;
                }
                else if (versionName.startsWith("+0.1"))
                {
                    v2++;
                    v3 = 0;
                }
                else if (versionName.startsWith("+0.0.1"))
                {
                    v3++;
                }
                versionName = v1 + "." + v2;
                if (v3 > 0)
                {
                    versionName += "." + v3;
                }
            }

            // With -build-assets the result goes to the asset package version name instead, even
            // though a '+' bump above started from the app version name.
            if (params.hasOption("build-assets"))
            {
                app.setIpaVersionName(versionName);
                sysOut("Asset Package Version name: " + versionName);
            }
            else {
                app.setVersionName(versionName);
                sysOut("Version name:  " + versionName);
            }
        }

        Features features = app.getAppConfig().getFeatures();
        // -ft name=value may repeat; only features that already exist are set, and entries not in
        // exactly that form, such as 'a=b=c', are skipped without a message.
        for (Param param : params.getAllFromOption("ft"))
        {
            String[] strs = param.getValue().split("=");
            if ((strs.length == 2) && StringUtils.isNotBlank(strs[0]) && StringUtils.isNotBlank(strs[1]))
            {
                if (features.featureExists(strs[0]))
                {
                    features.setValue(strs[0], strs[1]);
                    sysOut("Feature: " + strs[0] + " = " + strs[1]);
                }
                else
                {
                    sysOut("Feature does not exist: " + strs[0]);
                }
            }
        }

        Fonts fonts = app.getAppConfig().getFonts();
        // Any -f replaces all text fonts with the listed ones, in order; with no -f, the default
        // font is added only when the app has no fonts.
        if (params.hasOption("f"))
        {
            FontFileManager ffMgr = new FontFileManager(app, getSettings());

            // Remove all current text fonts:
            ffMgr.removeAllTextFonts(fonts);

            for(Param param : params.getAllFromOption("f"))
            {
                String fontName = param.getValue();
                addFont(fontName, fonts, app, settings);
            }
        }
        else if (fonts.isEmpty())
        {
            addFont(mCore.getDefaultFontName(), fonts, app, settings);
        }

        if (params.hasOption("cs"))
        {
            String colorSchemeName = params.getOptionValue("cs");
            if ((null != app.getColorSchemes().getFromName(colorSchemeName)))
            {
                app.getAppConfig().setColorScheme(colorSchemeName);
                app.addDefaultColors();
                sysOut("Color Scheme:  " + colorSchemeName);
            }
        }

        // Signing values are applied one by one, so -ksp alone changes only the keystore password;
        // neither password is ever echoed.
        String keystore = params.getOptionValue("ks");
        String ksPassword = params.getOptionValue("ksp");
        String ksAlias = params.getOptionValue("ka");
        String ksAliasPsd = params.getOptionValue("kap");
        if (StringUtils.isNotBlank(keystore))
        {
            sysOut("Keystore:      " + keystore);
            app.getSigning().setKeystoreFilename(keystore);
        }
        if (StringUtils.isNotBlank(ksPassword))
        {
            app.getSigning().setKeystorePassword(ksPassword);
        }
        if (StringUtils.isNotBlank(ksAlias))
        {
            sysOut("Key Alias:     " + ksAlias);
            app.getSigning().setAlias(ksAlias);
        }
        if (StringUtils.isNotBlank(ksAliasPsd))
        {
            app.getSigning().setAliasPassword(ksAliasPsd);
        }

        // Resigning identity, identity hash and provisioning profile are each applied only when
        // non-blank.
        String signingIdentity = params.getOptionValue("si");
        String signingIdentityHash = params.getOptionValue("sh");
        String provisionProfile = params.getOptionValue("pp");
        if (StringUtils.isNotBlank(signingIdentity))
        {
            app.getResigning().setSigningIdentity(signingIdentity);
        }
        if (StringUtils.isNotBlank(signingIdentityHash))
        {
            app.getResigning().setSigningIdentityHash(signingIdentityHash);
        }
        if (StringUtils.isNotBlank(provisionProfile))
        {
            app.getResigning().setProvisioningProfile(provisionProfile);
        }
        // The extension provisioning profile -xpp is only read when settings report isKab.
        if (getSettings().isKab())
        {


            String extensionAppProvisioningProfile = params.getOptionValue("xpp");
            if (StringUtils.isNotBlank(extensionAppProvisioningProfile))
            {
                app.getResigning().setExtensionAppProvisioningProfile(extensionAppProvisioningProfile);
            }
        }

        // -bn follows the -vc rule: a '+' value is added to the current IPA build number, and
        // values below 1 are ignored.
        String ipaBuild = params.getOptionValue("bn");
        if (StringUtils.isNotBlank(ipaBuild))
        {
            int build = StringUtils.getIntFromString(ipaBuild);
            if (build > 0)
            {
                if (ipaBuild.startsWith("+"))
                {
                    build += app.getIpaBuildNumber();
                }
                app.setIpaBuildNumber(build);
                sysOut("IPA Build:  " + build);
            }
        }
        // -vs uses the same '+' bump rules as -vn, but starts from and always stores into the IPA
        // version name.
        String versionString = params.getOptionValue("vs");
        if (StringUtils.isNotBlank(versionString))
        {
            if (versionString.startsWith("+"))
            {
                String[] strs = app.getIpaVersionName().split("\\.");
                int v1 = strs.length > 0 ? StringUtils.getIntFromString(strs[0]) : 0;
                int v2 = strs.length > 1 ? StringUtils.getIntFromString(strs[1]) : 0;
                int v3 = strs.length > 2 ? StringUtils.getIntFromString(strs[2]) : 0;
                if (versionString.startsWith("+1"))
                {
                    v1++;
                    v2 = 0;
                    v3 = 0;
                }
                else if (versionString.startsWith("+0.1"))
                {
                    v2++;
                    v3 = 0;
                }
                else if (versionString.startsWith("+0.0.1"))
                {
                    v3++;
                }
                versionString = v1 + "." + v2;
                if (v3 > 0)
                {
                    versionString += "." + v3;
                }
            }
            app.setIpaVersionName(versionString);
            sysOut("IPA Version string:  " + versionString);
        }

        String lang = params.getOptionValue("l");
        if (StringUtils.isNotBlank(lang))
        {
            app.getAppConfig().getTranslationMappings().setLanguage(lang);
            sysOut("UI Language:   " + lang);
        }
        // Add/Replace images

        for (Param param : params)
        {
            // All params are walked because -ic can repeat; each existing file is added to the
            // launcher image set and its density is echoed, and a missing one is reported.
            if (param.getOption().equals("ic")) // icon filename
            {
                String iconFilename = param.getValue();
                if (FileUtils.fileExists(iconFilename))
                {
                    Images images = app.getAppConfig().getImageCollections().getImages("launcher");
                    imgManager.addImage(images, iconFilename);
                    String dd = imgManager.getImageDrawableDensityAsString(images, iconFilename);
                    sysOut("Launcher icon:  " + iconFilename + " (" + dd + ")");
                }
                else
                {
                    sysOut("File not found: " + iconFilename);
                }
            }
        }

        // -ta and -offline change the shared build environment settings, not the app.
        String targetApi = params.getOptionValue("ta");
        if (StringUtils.isNotBlank(targetApi))
        {
            settings.getBuildEnv().setTargetApi(targetApi);
        }
        boolean buildOffline = params.hasOption("offline");
        if (buildOffline)
        {
            settings.getBuildEnv().setOffline(true);
        }

        // Allow internal paths to be changed:
        for (Param param : params.getAllFromOption("fp"))
        {
            // -fp key=value sets a settings folder; entries not in that form are skipped without a
            // message.
            String[] folder = param.getValue().split("=");
            if ((folder.length == 2) && StringUtils.isNotBlank(folder[0]) && StringUtils.isNotBlank(folder[1]))
            {
                settings.setFolder(folder[0], folder[1]);
                sysOut("Folder: " + folder[0] + " = " + folder[1]);
            }
        }

        // When both -universal-apk and -multiple-apks are given, the second check wins and
        // multiple APKs are used.
        boolean universalApk = params.hasOption("universal-apk");
        if (universalApk)
        {
            app.setMultipleApks(false);
        }
        boolean multipleApks = params.hasOption("multiple-apks");
        if (multipleApks)
        {
            app.setMultipleApks(true);
        }

        // -install turns on the after-build-install feature in the build environment settings.
        if (params.hasOption("install"))
        {
            settings.getBuildEnv().getFeatures().setBooleanValue("after-build-install", true);
            sysOut("Install after build: on");
        }
    }

    /**
     * Empty default for the -html and -pwa exports; subclasses supply the work.
     */
    protected void processAppExportParams(AppDefinition app, Params params)
    {
    }

    /**
     * Empty default for -convert-slideshows.
     */
    protected void processConvertSlideshows(String outputFolder)
    {
    }

    /**
     * Adds one font spec: a blank name falls back to the default font, a .ttf path adds that file,
     * a .xml path adds each group the file defines, and any other value is looked up as a known
     * font group. Missing files and unknown names are only reported.
     */
    private void addFont(String fName, Fonts fonts, AppDefinition app, Settings settings)
    {
        String fontName = fName;
        FontFileManager ffMgr = new FontFileManager(app, settings);
        if (StringUtils.isBlank(fontName))
        {
            fontName = mCore.getDefaultFontName();
        }
        if (StringUtils.isNotBlank(fontName))
        {
            sysOut("Font:          " + fontName);

            // The extension test ignores case, so 'Font.TTF' also counts as a font file.
            if (fontName.toLowerCase().endsWith(".ttf")) // font filename
            {
                if (FileUtils.fileExists(fontName))
                {
                    ffMgr.addFontFile(fonts, fontName);
                }
                else
                {
                    sysOut("File not found: " + fontName);
                }
            }
            else if (fontName.toLowerCase().endsWith(".xml")) // font-groups.xml
            {
                if (FileUtils.fileExists(fontName))
                {
                    FontGroups groups = new FontGroups();

                    FontGroupsParser parser = new FontGroupsParser(groups);
                    boolean success = parser.readFromFile(fontName);
                    if (success)
                    {
                        // The current working directory is passed as the folder for each group's
                        // font files.
                        String fontsDir = System.getProperty("user.dir");
                        for (FontGroup group : groups)
                        {
                            ffMgr.addFontGroupAndCopyFiles(fonts, group, fontsDir);
                        }
                    }
                    else
                    {
                        sysOut("Error reading " + fontName + ": " + parser.getErrorMessage());
                    }
                }
                else
                {
                    sysOut("File not found: " + fontName);
                }
            }
            else // Known font group name
            {
                // A name matching no group known to settings is reported and nothing is added.
                FontGroup group = settings.getFontGroups().getFromName(fontName);
                if (group != null)
                {
                    ffMgr.addKnownFontGroupAndCopyFiles(fonts, group);
                }
                else
                {
                    sysOut("Font not found: " + fontName);
                }
            }
        }
    }

    /**
     * Writes the build files and runs the returned script; a blank script name means nothing runs
     * and 0 is returned. Otherwise the script's result is returned, with closeOnSuccess taken from
     * the after-build-close-window feature.
     */
    @Override
    public int buildApp(AppDefinition app, AppPlatform platform, AppBuildType buildType, int index)
    {
        AppWriter writer = mCore.getAppWriter();
        String scriptFilename = writer.writeFilesForAppBuild(app, platform, buildType, index);

        int retval = 0;
        if (StringUtils.isNotBlank(scriptFilename))
        {
            String dialogTitle = StringUtils.format(StringManager.INSTANCE.getString("Message_Build_App"), app.getProjectName());
            boolean closeOnSuccess = getSettings().getBuildEnv().getFeatures().hasFeature("after-build-close-window");
            retval = mCore.executeAppScript(scriptFilename, null, dialogTitle, closeOnSuccess, true);
        }
        return retval;
    }

    /**
     * A token starting with '-' starts an option, the next token becomes its value, and more
     * tokens add further entries with the same option. For example '-f A B -n X' gives f=A, f=B
     * and n=X; tokens before the first option are dropped.
     */
    protected static Params getParams(String[] args)
    {
        Params params = new Params();
        Param param = null;
        for (String str : args)
        {
            if (str.startsWith("-"))
            {
                param = params.add(str);
            }
            else if (param != null)
            {
                if (param.hasValue())
                {
                    Param prevParam = param;
                    // The current option already has a value, so a new entry with the same option
                    // is added, which makes options repeatable.
                    param = params.add(prevParam.getOption(), str);
                }
                else
                {
                    param.setValue(str);
                }
            }
        }
        return params;
    }

    /**
     * Uses the getParams rules on each line's arguments, except that '/' also starts an option.
     * The current option carries over between lines, so a value on the next line attaches to the
     * last option. A missing file prints hints and returns false.
     */
    protected static boolean readParamsFromFile(String filename, Params params)
    {
        boolean success = true;
        Param param = null;
        if (FileUtils.fileExists(filename))
        {
            List<String> lines = FileUtils.readFileToStringList(filename);
            for (String line : lines)
            {
                List<String> strs = StringUtils.getArgsFromString(line);
                for (String str : strs)
                {
                    // Here '/' starts an option too, unlike on the real command line.
                    if (str.startsWith("-") || str.startsWith("/"))
                    {
                        param = params.add(str);
                    }
                    else if (param != null)
                    {
                        if (param.hasValue())
                        {
                            Param prevParam = param;
                            param = params.add(prevParam.getOption(), str);
                        }
                        else
                        {
                            param.setValue(str);
                        }
                    }
                }
            }
        }
        else
        {
            sysOut("File not found: " + filename);
            sysOut("Please ensure that you specify the full path correctly.");
            sysOut("");
            success = false;
        }
        return success;
    }

    /**
     * Collects the -i names first and then reads the files in order, stopping after the first
     * missing one; -i options that an include file adds are not read in turn.
     */
    protected static boolean readParamsFromIncludeFiles(Params params)
    {
        boolean success = true;
        List<String> inclFilenames = new ArrayList<String>();
        for (Param param : params)
        {
            if (param.getOption().equals("i")) // includes filename
            {
                inclFilenames.add(param.getValue());
            }
        }
        for (String inclFilename : inclFilenames)
        {
            if (success)
            {
                success = readParamsFromFile(inclFilename, params);
            }
        }
        return success;
    }

    /**
     * Runs the JDK installer on its own thread and blocks with no timeout until onSuccess or
     * onError. Returns 0 on success after saving the jdk folder, 1 on error, and 2 if interrupted.
     */
    protected int installJdkCommandLine(final String jdkPath) {
        final JdkInstallInfo info = new JdkInstallInfo();
        info.setJdkFolder(jdkPath);

        final int[] exitCode = new int[] { 0 };
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // Starts at -1 so the first report always prints; after that only a change of whole
        // percent prints, so 455 and 459 out of 1000 both give 45% and print once.
        final int[] lastPrintedPercent = new int[] { -1 };

        JdkDownloadInstaller installer = new JdkDownloadInstaller(info, new JdkDownloadInstaller.ProgressListener() {
            @Override
            public void onDownloadProgress(int progressOutOf1000, long totalBytes) {
                int percent = progressOutOf1000 / 10;
                if (percent != lastPrintedPercent[0]) {
                    lastPrintedPercent[0] = percent;
                    // Size is shown in whole units of 1048576 bytes; a total of 0 or less shows no
                    // size.
                    String sizeInfo = totalBytes > 0 ? " (" + (totalBytes / 1048576) + " MB)" : "";
                    sysOut("Downloading JDK" + sizeInfo + "... " + percent + "%");
                }
            }
            @Override
            public void onUnzipping() {
                sysOut("Extracting JDK...");
            }
            @Override
            public void onSuccess() {
                sysOut("JDK installed successfully.");
                sysOut("JDK folder: " + info.getJdkFolder());
                saveBuildFolder("jdk", info.getJdkFolder());
                latch.countDown();
            }
            @Override
            public void onError(String errorMessage) {
                sysOut("ERROR: " + errorMessage);
                exitCode[0] = 1;
                latch.countDown();
            }
        });

        Thread thread = new Thread(installer::run, "jdk-installer");
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before returning 2; the installer thread is not stopped
            // here.
            Thread.currentThread().interrupt();
            sysOut("Interrupted while waiting for JDK installation.");
            return 2;
        }

        return exitCode[0];
    }

    /**
     * Same pattern as the JDK install, except that success takes two onSuccess calls.
     */
    protected int installAndroidSdkCommandLine(String androidSdkPath) {
        AndroidSdkInfo info = new AndroidSdkInfo();
        info.setAndroidSdkFolder(androidSdkPath);
        info.setDownloaded(false);
        info.setUnzipped(false);

        final int[] exitCode = new int[] { 0 };
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final int[] lastPrintedPercent = new int[] { -1 };
        // The first onSuccess only marks the tools phase as done and returns; the latch is
        // released by the second onSuccess, which also saves the folder, or by onError.
        final boolean[] toolsPhaseComplete = new boolean[] { false };

        AndroidSdkDownloadInstaller installer = new AndroidSdkDownloadInstaller(info, new AndroidSdkDownloadInstaller.ProgressListener() {
            @Override
            public void onDownloadProgress(String packageName, int progressOutOf1000, long totalBytes) {
                int percent = progressOutOf1000 / 10;
                if (percent != lastPrintedPercent[0]) {
                    lastPrintedPercent[0] = percent;
                    String sizeInfo = totalBytes > 0 ? " (" + (totalBytes / 1048576) + " MB)" : "";
                    sysOut("Downloading " + packageName + sizeInfo + "... " + percent + "%");
                }
            }
            @Override
            public void onInstalling(String packageName) {
                // Reset for each package so the next package's download prints from its first
                // report.
                lastPrintedPercent[0] = -1;
                sysOut("Installing " + packageName + "...");
            }
            @Override
            public void onSuccess() {
                if (!toolsPhaseComplete[0]) {
                    toolsPhaseComplete[0] = true;
                    return;
                }
                sysOut("Android SDK installed successfully.");
                sysOut("Android SDK folder: " + androidSdkPath);
                saveBuildFolder("android.sdk", androidSdkPath);
                latch.countDown();
            }
            @Override
            public void onError(String errorMessage) {
                sysOut("ERROR: " + errorMessage);
                exitCode[0] = 1;
                latch.countDown();
            }
        });

        Thread thread = new Thread(installer::run, "android-sdk-installer");
        thread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sysOut("Interrupted while waiting for Android SDK installation.");
            return 2;
        }

        return exitCode[0];
    }

    /**
     * Writes settings only when the folder actually changed; the app list is cleared and reloaded
     * first, so SettingsWriter gets the apps currently on disk.
     */
    protected void saveBuildFolder(String folderName, String folder)
    {
        BuildEnvironment build = mSettings.getBuildEnv();
        if (!folder.equals(build.getFolder(folderName))) {
            build.setFolder(folderName, folder);
            SettingsWriter writer = new SettingsWriter(mSettings);
            mCore.getApps().clear();
            loadAllApps();
            writer.setApps(mCore.getApps());
            writer.write();
        }
    }

    /**
     * Returns 1, which run reports as a failed install and uses as the exit code.
     */
    protected int installAeneasCommandLine(String modeOption) {
        // Default implementation for projects that don't override aeneas installation
        sysOut("Aeneas installation is not supported for this App Builder.");
        return 1;
    }

}
