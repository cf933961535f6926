/*
 * Runs the reader app builder from the command line. It prints usage, then adds book files, story
 * images and story menu items after the base class has applied the general app config. It picks
 * books for HTML or PWA export, converts slideshows into an output folder, and downloads and
 * installs Aeneas or DBS Dido. Config handling has a fixed order: books from -b are added first,
 * so -dsi and -csm work on the books just loaded. The Aeneas install runs on its own thread while
 * the calling thread blocks on a latch until a success or error callback releases it.
 */
package org.renvaren.app.builder.common.reader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.renvaren.app.builder.common.AppBuilderCommandLine;
import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.dialog.aeneas.AeneasDownloadInstaller;
import org.renvaren.app.builder.common.reader.dialog.aeneas.AeneasInstallInfo;
import org.renvaren.app.builder.common.reader.dialog.slideshow.SlideshowConverter;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.Param;
import org.renvaren.app.lib.common.utils.Params;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;

public class CommonReaderAppBuilderCommandLine extends AppBuilderCommandLine {

    public CommonReaderAppBuilderCommandLine(AppBuilderCore core) {
        super(core);
    }

    @Override
    protected void showCommandLineHelp() {
        // The program name in the usage text depends on the settings: "sab" when isSab() is true,
        // otherwise "rab".
        String progName = (getSettings().isSab()) ? "sab" : "rab";
        sysOut("Command line syntax:");
        sysOut("");
        sysOut(" " + progName + " <params>");
        sysOut("");
        sysOut("  -new                Create new app project");
        sysOut("  -load <project>     Load an existing app project");
        sysOut("  -build              Build app project (use with either -new or -load)");
        sysOut("  -install            Install app on attached device after build (use with -build)");
        sysOut("  -offline            Do build offline (will not try to download libraries)");
        sysOut("  -login              Login to Scriptoria and prints out Token:<token>");
        sysOut("  -send <token>       Send project to Scriptoria (use with -load)");
        sysOut("  -receive <token>    Update project from Scriptoria (use with -load)");
        sysOut("  -download <scriptoria-url>;<token> or <scriptoria-url> when used with -login");
        sysOut("                      Download project from Scriptoria");
        // The resign option is listed only on macOS.
        if (OsUtils.isMac()) {
        sysOut("  -resign             Resign iOS Template App (use with either -new or -load)");        
        }
        sysOut("  -build-assets       Build iOS asset package project for container app");
        sysOut("  -build-modern-pwa   Build modern PWA using appbuilder-pwa template");
        sysOut("  -import-google-play-listing <json-key-file>");
        sysOut("                      Import Google Play Listing information by downloading from");
        sysOut("                      Google Play (use with -load) using Fastlane.tools (installed separately)");
        sysOut("  -no-save            Do not save changes to app (use with -load)");
        sysOut("  -?                  Show command line help");
        sysOut("");
        sysOut("  -pwa <bc-id>        Export book collection to Progressive Web App");
        sysOut("  -html <bc-id>       Export book collection to HTML");
        sysOut("  -html <book-id>     Export book to HTML");
        sysOut("");
        sysOut("  -n <app-name>       Set app name");
        sysOut("  -p <package-name>   Set package name, e.g. com.myorg.language.appname");
        sysOut("  -b <filename>       Add book or bundle file");
        sysOut("  -dsi                Download story images to illustrations folder (use with -b)");
        sysOut("  -csm                Create story menu items in contents menu (use with -b)");
        sysOut("  -i <filename>       Include additional parameters file");
        sysOut("");
        sysOut("  -a <filename>       Set about box text, contained in text file");
        sysOut("  -f <fontname>       Set font name or filename");
        sysOut("                       e.g. \"Charis SIL Compact\", \"c:\\fonts\\myfont.ttf\"");
        sysOut("  -ic <filename>      Add launcher icon (one or more .png files)");
        sysOut("  -l <lang-code>      Set language for menu items and settings, e.g. en, fr, es");
        sysOut("  -ft <feature=value> Set a feature, e.g. book-select=grid");
        sysOut("  -cs <color-scheme>  Set the color scheme name, e.g. \"Royal Blue\", \"Teal\"");
        sysOut("");
        sysOut("  -vc <integer>       Set version code, e.g. 1, 2, 3, or +1 to increment by 1");
        sysOut("  -vn <string>        Set version name, e.g. 1.0, 2.1.4, or +1, +0.1, +0.0.1");
        sysOut("");
        sysOut("  -ks <filename>      Set keystore filename");
        sysOut("  -ksp <password>     Set keystore password");
        sysOut("  -ka <alias>         Set key alias");
        sysOut("  -kap <password>     Set key alias password");
        sysOut("");
        sysOut("  -fp <folder=path>   Set a folder path, e.g. app.builder, build, apk.output");
        sysOut("  -ta <target-api>    Set Target API");
        // The iOS signing, provisioning, build number and version string options are listed only
        // on macOS.
        if (OsUtils.isMac()) {
        sysOut("  -si <signing-identity-name> Set Signing Identity Name to use for iOS Resigning");
        sysOut("  -si <signing-identity-hash> Set Signing Identity Hash to use for iOS Resigning (if more than one matching the name)");
        sysOut("  -pp <provisioning-profile>  Set Full path to provisioning profile for iOS Resigning");
        sysOut("");
        sysOut("  -bn <integer>       Set build number for ipa file, e.g. 1, 2, 3, or +1 to increment by 1");
        sysOut("  -vs <string>        Set version string for ipa file, e.g. 1.0, 2.1.4, or +1, +0.1, +0.0.1");
        sysOut("");
        }
        sysOut("  -universal-apk      Enforce the generation of all architectures in one APK");
        sysOut("  -multiple-apks      Enforce the generation of architectures into separate APKs");
        sysOut("  -app-bundle         Enforce the generation of an App bundle instead of an APK");
        sysOut("  -data-safety-csv    Output Google Play Data Safety CSV in the apk.output folder");
        sysOut("");
        sysOut("  -install-sdks-if-needed       Install missing JDK or Android SDK components if needed");
        sysOut("  -jdk-install-folder           Specify the folder where JDK should be installed");
        sysOut("  -android-sdk-install-folder   Specify the folder where Android SDK should be installed");
        sysOut("  -install-aeneas [readbeyond|dbs]");
        sysOut("                      Download and install ReadBeyond Aeneas or DBS Dido");
        sysOut("");
        sysOut("Examples:");
        sysOut("");
        sysOut("  " + progName + " -new -n \"My App\" -p com.example.myapp -b MyBookBundle.zip -f \"Charis SIL Compact\" -i keys.txt -build");
        sysOut("");
        sysOut("  " + progName + " -load \"My App\" -build");
        sysOut("");
        sysOut("");
    }

    @Override
    protected void processAppConfigParams(AppDefinition app, Params params, ImageManager imgManager) {
        // The base class handles its options first, so the book handling below sees the app as
        // already configured.
        super.processAppConfigParams(app, params, imgManager);

        // The cast assumes every app handled here is an AppLibrary; any other AppDefinition would
        // throw ClassCastException.
        AppLibrary library = (AppLibrary)app;
        // Every book file given with -b, and all later story work, goes into the first book
        // collection only.
        BookCollection bc = library.getFirstBookCollection();
        BookManager bm = new BookManager(library, bc, null, getSettings());

        // Each -b option is handled in the order given. A blank value is skipped silently. A
        // missing file is reported, and the remaining options are still processed.
        for (Param param : params.getAllFromOption("b")) {
            String bookFilename = param.getValue();
            if (StringUtils.isNotBlank(bookFilename)) {
                if (FileUtils.fileExists(bookFilename)) {
                    sysOut("Book filename: " + bookFilename);
                    bm.addBooksToLibrary(bookFilename);
                } else
                    sysOut("Book file not found: " + bookFilename);
            }
        }

        if (params.hasOption("dsi")) {
            // A project that has no data folder yet, such as a new one, gets its story images in
            // the temporary new-app folder instead.
            String dataDir = app.hasDataDir() ? app.getDataDir() : FileManager.getTempNewAppFolder();
            sysOut("Downloading story images...");
            int totalAttempted = 0;
            int totalDownloaded = 0;
            for (Book book : bc.getBooks()) {
                // Only story books can hold remote story images; all other books are skipped.
                if (!book.isStoryBook())
                    continue;
                // The book's content is loaded before its remote images are localised, so books
                // just added from a file can be scanned.
                bm.loadBookIfNotAlready(bc, book);
                BookManager.StoryImageDownloadResult result =
                        bm.localiseRemoteStoryImagesForBook(bc, book, null, (imageUrl, successful) -> {});
                // Books with no remote images print no line and add nothing to the totals.
                if (result.getAttemptedCount() > 0) {
                    // Example: 5 attempted and 3 downloaded gives failed = 2 and the line "Name: 3
                    // downloaded, 2 failed"; with 0 failed the suffix is left off.
                    int failed = result.getAttemptedCount() - result.getDownloadedCount();
                    sysOut("  " + book.getName() + ": " + result.getDownloadedCount() + " downloaded" +
                            (failed > 0 ? ", " + failed + " failed" : ""));
                    totalAttempted += result.getAttemptedCount();
                    totalDownloaded += result.getDownloadedCount();
                }
            }
            // A total of 0 attempts across all story books gives a single "none found" message
            // instead of a ratio such as "Done: 7/9".
            if (totalAttempted == 0)
                sysOut("  No remote story images found.");
            else
                sysOut("Done: " + totalDownloaded + "/" + totalAttempted + " images downloaded.");
        }

        if (params.hasOption("csm")) {
            sysOut("Creating story menu items...");
            // Menu items are first gathered into a separate list and then committed to the library
            // in one step; the printed count is the size of that list.
            ContentsItems pendingItems = new ContentsItems();
            bm.buildContentsItemsForBooks(bc, bc.getBooks(), pendingItems, null);
            bm.commitContentsItemsToLibrary(library, pendingItems);
            sysOut("  " + pendingItems.size() + " menu item(s) added.");
        }
    }

    @Override
    protected void processAppExportParams(AppDefinition app, Params params) {
        // The base class processes export params first; the books to export are then chosen from
        // the -html and -pwa options.
        super.processAppExportParams(app, params);

        CommonReaderAppBuilderCore core = (CommonReaderAppBuilderCore)getCore();
        AppLibrary library = (AppLibrary)app;
        // The selection starts empty, so with neither option present exportToHtml receives an
        // empty Books.
        Books books = new Books();

        for (Param param : params.getAllFromOption("html")) {
            String id = param.getValue();
            // Each -html id is first looked up as a book collection id, which replaces the
            // selection. Failing that, it is looked up as a book id in the first collection and
            // appended to the selection. An id matching neither changes nothing.
            BookCollection bc = library.getBookCollection(id);
            if (bc != null) {
                books = bc.getBooks();
            } else {
                Book book = library.getFirstBookCollection().getBook(id);
                if (book != null)
                    books.add(book);
            }

            // Every -html option clears the PWA flag, even when its id matched nothing.
            app.getAppConfig().getFeatures()
                    .setBooleanValue("export-html-pwa", false);
        }

        // This loop runs after the -html loop. When both options are given, the PWA flag ends up
        // true, and the last -pwa id that resolves decides the books.
        for (Param pwaParam : params.getAllFromOption("pwa")) {
            String id = pwaParam.getValue();
            // A -pwa option with no id exports the first book collection.
            if (StringUtils.isBlank(id)) {
                BookCollection bc = library.getFirstBookCollection();
                books = bc.getBooks();
            } else {
                BookCollection bc = library.getBookCollection(id);
                // An unknown collection id leaves the earlier selection in place, but the PWA flag
                // is still set below.
                if (bc != null)
                    books = bc.getBooks();
            }

            app.getAppConfig().getFeatures()
                    .setBooleanValue("export-html-pwa", true);
        }

        // The app is made current on the core before the encryption check and export, which both
        // run against it.
        core.setCurrentApp(app);
        // The encryption check runs before any HTML is written.
        core.failIfHasEncryptedBooks(books);
        core.exportToHtml(books);
    }

    @Override
    protected void processConvertSlideshows(String outputFolder) {
        SlideshowConverter converter = new SlideshowConverter(getSettings());
        String slideshowsFolder = getSettings().getDefaultFolder("slideshows");

        // The output folder is created only when it does not exist yet; an existing folder is used
        // as given.
        if (!FileUtils.folderExists(outputFolder)) {
            Path p = Paths.get(outputFolder);
            // An absolute path is created exactly as given.
            if (p.isAbsolute()) {
                FileUtils.makeDirectories(outputFolder);
            } else {
                // Relative paths are resolved against the parent of the slideshows folder
                String slideshowsParentFolder = FileUtils.getParentDir(slideshowsFolder);
                // Example: with slideshows at /work/app/slideshows and the relative output "out",
                // the folder becomes /work/app/out.
                outputFolder = FileUtils.fileSep(slideshowsParentFolder, outputFolder);
                FileUtils.makeDirectories(outputFolder);
            }
        }
        converter.convert(slideshowsFolder, outputFolder);
    }

    /**
     * Downloads and installs Aeneas or DBS Dido.
     * @return 0 on success, 1 on failure, 2 if interrupted
     */
    @Override
    protected int installAeneasCommandLine(String modeOption) {
        // On Linux this returns failure code 1 before parsing the mode or touching any folder.
        if (OsUtils.isLinux()) {
            sysOut("Aeneas installer is currently only available on Mac and Windows.");
            return 1;
        }

        AeneasProgramMode mode = parseAeneasMode(modeOption);

        // The mode picks which default installer folder from CommonReaderSettings is used.
        String installFolder = (mode == AeneasProgramMode.DIDO)
                ? CommonReaderSettings.getDefaultDidoInstallerFolder()
                : CommonReaderSettings.getDefaultAeneasInstallerFolder();

        // A blank folder aborts with code 1 before any download starts.
        if (StringUtils.isBlank(installFolder)) {
            sysOut("Could not determine a valid installation folder.");
            return 1;
        }

        sysOut("");
        sysOut("----------------------------------------------------------------------");
        sysOut("Install " + (mode == AeneasProgramMode.DIDO ? "DBS Dido" : "ReadBeyond Aeneas") + ":");
        sysOut("");
        sysOut("Target folder: " + installFolder);
        sysOut("");

        AeneasInstallInfo info = new AeneasInstallInfo();
        info.setMode(mode);
        info.setInstallFolder(installFolder);

        // Single-element arrays let the anonymous listener, which can only capture effectively
        // final locals, write values read back on this thread. The exit code stays 0 unless
        // onError sets it.
        final int[] exitCode = {0};
        // The latch starts at 1 and is counted down by either onSuccess or onError, which releases
        // the waiting thread below.
        final CountDownLatch latch = new CountDownLatch(1);
        // Starting at -1 makes sure the first progress report, even 0%, is printed.
        final int[] lastPrintedPercent = {-1};

        AeneasDownloadInstaller installer = new AeneasDownloadInstaller(info,
                new AeneasDownloadInstaller.ProgressListener() {
            @Override
            public void onDownloadProgress(int progressOutOf1000, long totalBytes) {
                // Progress arrives in thousandths; integer division gives whole percent, so 537
                // becomes 53%, and reports 530 to 539 print only once.
                int percent = progressOutOf1000 / 10;
                // Only print when the percentage changes
                if (percent != lastPrintedPercent[0]) {
                    lastPrintedPercent[0] = percent;
                    // The size uses integer division by 1,048,576, so 5,500,000 bytes shows as "5
                    // MB". A total of 0 or less, which means unknown, omits the size.
                    String sizeInfo = (totalBytes > 0)
                            ? " (" + (totalBytes / (1024 * 1024)) + " MB)"
                            : "";
                    sysOut("Downloading" + sizeInfo + "... " + percent + "%");
                }
            }

            @Override
            public void onExtracting() {
                sysOut("Extracting archive...");
            }

            @Override
            public void onSuccess() {
                sysOut("Installation complete.");
                sysOut("Installed to: " + info.getInstallFolder());
                // Update settings so the app knows where the program is
                if (info.getMode() == AeneasProgramMode.DIDO) {
                    // The install folder is stored under a folder key that depends on the mode
                    // ("dido" or "aeneas"), so later builds can find the program.
                    getSettings().setDefaultFolder("dido", info.getInstallFolder());
                } else {
                    getSettings().setDefaultFolder("aeneas", info.getInstallFolder());
                }
                // The chosen mode is saved as a preference, so it persists along with the folder.
                getSettings().setPreference("aeneas-mode", info.getMode().getText());
                // Generate espeak voices JSON file
                CommonReaderFileManager.generateEspeakVoicesJson(info.getInstallFolder());
                // The countdown comes last, so settings and the voices file are written before the
                // waiting thread returns success.
                latch.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                sysOut("ERROR: " + errorMessage);
                // The exit code is set before the countdown; the latch makes this write visible to
                // the thread that resumes after await.
                exitCode[0] = 1;
                latch.countDown();
            }
        });

        // The installer runs on a named background thread while this thread only waits.
        Thread thread = new Thread(installer::run, "aeneas-installer");
        thread.start();

        try {
            // The wait has no timeout; it returns only when onSuccess or onError counts the latch
            // down, or when this thread is interrupted.
            latch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the installer thread is
            // left running and code 2 is returned.
            Thread.currentThread().interrupt();
            sysOut("Interrupted while waiting for Aeneas installation.");
            return 2;
        }

        // Returns 0 after onSuccess and 1 after onError.
        return exitCode[0];
    }

    /**
     * A blank option falls back to ReadBeyond. "dbs" or "dido", in any letter case, selects DIDO.
     * Any other value, such as "readbeyond" or a typo like "dbss", also gives ReadBeyond.
     */
    private AeneasProgramMode parseAeneasMode(String modeOption) {
        if (StringUtils.isBlank(modeOption))
            return AeneasProgramMode.READ_BEYOND; // default
        if (modeOption.equalsIgnoreCase("dbs") || modeOption.equalsIgnoreCase("dido")) {
            return AeneasProgramMode.DIDO;
        }
        return AeneasProgramMode.READ_BEYOND;
    }
}
