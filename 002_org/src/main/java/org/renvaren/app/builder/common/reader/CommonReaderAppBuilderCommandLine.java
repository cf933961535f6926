/*
 * Adds the reader-specific command-line options to the shared handler: printing help, adding book
 * files, downloading story images, creating contents menu items, exporting books to plain HTML or
 * a Progressive Web App, converting slideshows, and installing Aeneas in one of two program modes.
 * processAppConfigParams and processAppExportParams both call their base version first. They then
 * act on the parsed Params, casting the app to AppLibrary and working on its first book
 * collection. Export passes the chosen books to the reader core, which rejects encrypted books
 * before writing anything. The Aeneas installer runs on its own thread while the calling thread
 * waits on a latch until the success or error callback fires.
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
		// The help text uses the program name that matches the settings, "sab" when isSab is true
		// and otherwise "rab", so the examples at the end show the same name.
		String progName = getSettings().isSab() ? "sab" : "rab";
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
		// The resign option and the iOS signing options further down are listed only on macOS;
		// other platforms leave them out of the help.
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
	protected void processAppConfigParams(AppDefinition app, Params params,
			ImageManager imgManager) {
		super.processAppConfigParams(app, params, imgManager);	// always do this first

		// The cast assumes the core built an AppLibrary, and every book option below works on its
		// first book collection, which createAppDefinition adds to each new project.
		AppLibrary library = (AppLibrary) app;
		BookCollection bc = library.getFirstBookCollection(); 
		// One BookManager serves the -b, -dsi and -csm steps, and -b runs first, so books added in
		// this same run are already in bc when the later options look at it.
		BookManager bm = new BookManager(library, bc, null, getSettings());
		// -b (book-data)
		// add book(s) to library
		for (Param param : params.getAllFromOption("b")) {
			String bookFilename = param.getValue();
			// A blank -b value is skipped silently, and a name that is not an existing file only
			// prints a message; neither case stops the remaining -b files from being added.
			if (StringUtils.isNotBlank(bookFilename)) {
				if (FileUtils.fileExists(bookFilename)) {
					sysOut("Book filename: " + bookFilename);
					bm.addBooksToLibrary(bookFilename);
				} else {
					sysOut("Book file not found: " + bookFilename);
				}
			}
		}

		// -dsi (download story images)
		// downloads remote story images of the story books and reports the counts
		if (params.hasOption("dsi")) {
			String dataDir = app.hasDataDir() ? app.getDataDir() : FileManager.getTempNewAppFolder();
			sysOut("Downloading story images...");
			int totalAttempted = 0;
			int totalDownloaded = 0;
			for (Book book : bc.getBooks()) {
				// Only story books are handled, and each is loaded first if needed so its content
				// exists before remote images are localised; the progress callback does nothing
				// because only counts are reported.
				if (!book.isStoryBook()) continue;
				bm.loadBookIfNotAlready(bc, book);
				BookManager.StoryImageDownloadResult result = bm.localiseRemoteStoryImagesForBook(
					bc, book, null, (imageUrl, successful) -> {});
				// A book with no remote images prints nothing; otherwise failures are the
				// difference, e.g. 5 attempted and 3 downloaded prints "3 downloaded, 2 failed".
				if (result.getAttemptedCount() > 0) {
					int failed = result.getAttemptedCount() - result.getDownloadedCount();
					sysOut("  " + book.getName() + ": " + result.getDownloadedCount() + " downloaded" +
						(failed > 0 ? ", " + failed + " failed" : ""));
					totalAttempted += result.getAttemptedCount();
					totalDownloaded += result.getDownloadedCount();
				}
			}
			// If no story book had any remote image, a single "none found" line replaces the
			// summary; otherwise the totals are printed, e.g. "Done: 7/9 images downloaded."
			if (totalAttempted == 0) {
				sysOut("  No remote story images found.");
			} else {
				sysOut("Done: " + totalDownloaded + "/" + totalAttempted + " images downloaded.");
			}
		}

		// -csm (create story menu items)
		// builds contents menu items for the books and adds them to the library
		if (params.hasOption("csm")) {
			// Without a data directory on the app, the temporary new-app folder is used as the
			// base folder when building the items.
			String dataDir = app.hasDataDir() ? app.getDataDir() : FileManager.getTempNewAppFolder();
			sysOut("Creating story menu items...");
			// Items are first built into a separate list and then committed to the library in one
			// step; the count printed is the size of that list, read after the commit.
			ContentsItems pendingItems = new ContentsItems();
			bm.buildContentsItemsForBooks(bc, bc.getBooks(), pendingItems, dataDir, null);
			bm.commitContentsItemsToLibrary(library, pendingItems);
			sysOut("  " + pendingItems.size() + " menu item(s) added.");
		}
	}

	@Override
	protected void processAppExportParams(AppDefinition app, Params params) {
		super.processAppExportParams(app, params);
		
		CommonReaderAppBuilderCore core = (CommonReaderAppBuilderCore) getCore();
		AppLibrary library = (AppLibrary) app;
		
		// The selection starts empty. Each -html or -pwa option may replace or extend it, and if
		// no id matches it stays empty, so nothing is exported.
		Books books = new Books();

		// -html
		for (Param param : params.getAllFromOption("html")) {
			String id = param.getValue();
			// An id is tried first as a book collection id, whose book list then replaces the
			// selection; otherwise it is looked up as a book id in the first collection and added.
			// An unknown id changes nothing apart from the feature flag.
			BookCollection bc = library.getBookCollection(id);
			if (bc != null) {
				books = bc.getBooks();
			} else {
				Book book = library.getFirstBookCollection().getBook(id);
				if (book != null) {
					books.add(book);
				}
			}
			// export as plain HTML
			app.getAppConfig().getFeatures().setBooleanValue("export-html-pwa", false);
		}
		
		// -pwa
		for (Param param : params.getAllFromOption("pwa")) {
			String id = param.getValue();
			if (StringUtils.isBlank(id)) {
				BookCollection bc = library.getFirstBookCollection();
				books = bc.getBooks();
			} else {
				BookCollection bc = library.getBookCollection(id);
				if (bc != null) {
					books = bc.getBooks();
				}
	
			}
			// export as Progressive Web App
			app.getAppConfig().getFeatures().setBooleanValue("export-html-pwa", true);
		}
		// failIfHasEncryptedBooks and exportToHtml both read the core's current app library, so it
		// must point at this app before they run.
		core.setCurrentApp(app);	// ensure currentApp is set
		// Encrypted books are checked before anything is written; exportToHtml then does nothing
		// if the selection is empty.
		core.failIfHasEncryptedBooks(books);
		core.exportToHtml(books);
	}
	
	@Override
	protected void processConvertSlideshows(String outputFolder) {
		SlideshowConverter converter = new SlideshowConverter(getSettings());
		
		// The input is always the default slideshows folder from settings; only the output
		// location comes from the caller.
		String slideshowsFolder = getSettings().getDefaultFolder("slideshows");
		
		// if outputFolder does not exist and is not absolute, prefix it with
		// the parent folder of slideshowsFolder
		if (!FileUtils.folderExists(outputFolder)) {
			Path p = Paths.get(outputFolder);
			if (p.isAbsolute()) {
				FileUtils.makeDirectories(outputFolder);
			} else {
				String slideshowsParentFolder = FileUtils.getParentDir(slideshowsFolder);
				outputFolder = FileUtils.fileSep(slideshowsParentFolder, outputFolder);
				FileUtils.makeDirectories(outputFolder);
			}
		}
			
		converter.convert(slideshowsFolder, outputFolder);
	}

	@Override
	protected int installAeneasCommandLine(String modeOption) {
		// Linux is rejected with 1 before the mode is parsed. Exit codes are 0 for success, 1 for
		// any reported failure, and 2 when the wait is interrupted.
		if (OsUtils.isLinux()) {
			sysOut("Aeneas installer is currently only available on Mac and Windows.");
			return 1;
		}

		AeneasProgramMode mode = parseAeneasMode(modeOption);
		// DIDO mode uses the Dido default installer folder, and every other mode uses the Aeneas
		// default folder.
		String installFolder = (mode == AeneasProgramMode.DIDO)
				? CommonReaderSettings.getDefaultDidoInstallerFolder()
				: CommonReaderSettings.getDefaultAeneasInstallerFolder();

		// A blank default folder ends the command with 1 before any download starts.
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

		// One-element arrays let the anonymous listener, which can only capture effectively final
		// locals, update the exit code and the last printed percent. The latch has a count of 1
		// and is released by either onSuccess or onError.
		int[] exitCode = {0};
		CountDownLatch latch = new CountDownLatch(1);
		int[] lastPrintedPercent = {-1};

		AeneasDownloadInstaller installer = new AeneasDownloadInstaller(info,
			new AeneasDownloadInstaller.ProgressListener() {
				@Override
				public void onDownloadProgress(int progressOutOf1000, long totalBytes) {
					// Integer division turns progress out of 1000 into a whole percent, e.g. 537
					// gives 53, and a line is printed only when that percent changes. Size is
					// shown in whole megabytes, e.g. 52428800 bytes shows as 50 MB, and is left
					// out when the total is 0 or less.
					int percent = progressOutOf1000 / 10;
					if (percent != lastPrintedPercent[0]) {
						lastPrintedPercent[0] = percent;
						String sizeInfo = totalBytes > 0 ? " (" + (totalBytes / (1024 * 1024)) + " MB)" : "";
						sysOut("Downloading" + sizeInfo + "... " + percent + "%");
					}
				}

				@Override
				public void onExtracting() {
					sysOut("Extracting archive...");
				}

				@Override
				public void onSuccess() {
					// On success the install folder is stored as the default "dido" or "aeneas"
					// folder according to the mode, and the mode is saved as the aeneas-mode
					// preference. The espeak voices file is generated before the latch is
					// released, so it already exists when the command returns.
					sysOut("Installation complete.");
					sysOut("Installed to: " + info.getInstallFolder());
					if (info.getMode() == AeneasProgramMode.DIDO) {
						getSettings().setDefaultFolder("dido", info.getInstallFolder());
					} else {
						getSettings().setDefaultFolder("aeneas", info.getInstallFolder());
					}
					getSettings().setPreference("aeneas-mode", info.getMode().getText());
					CommonReaderFileManager.generateEspeakVoicesJson(info.getInstallFolder());
					latch.countDown();
				}

				@Override
				public void onError(String errorMessage) {
					sysOut("ERROR: " + errorMessage);
					// The exit code is set before countDown, so the waiting thread reads 1 once
					// await returns.
					exitCode[0] = 1;
					latch.countDown();
				}
			});

		// The installer runs on a separate, named thread while this thread blocks on the latch
		// until a final callback arrives.
		Thread thread = new Thread(installer::run, "aeneas-installer");
		thread.start();

		try {
			latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared, so callers can still see it, then
			// returns 2. The installer thread is not stopped here.
			Thread.currentThread().interrupt();
			sysOut("Interrupted while waiting for Aeneas installation.");
			return 2;
		}

		return exitCode[0];
	}

	/**
	 * Maps the option text to a mode: "dbs" or "dido" in any letter case gives DIDO, and blank or
	 * any other text, e.g. "readbeyond" or a typo, gives READ_BEYOND, so an unrecognised value
	 * never fails.
	 */
	private AeneasProgramMode parseAeneasMode(String modeOption) {
		if (StringUtils.isBlank(modeOption)) {
			return AeneasProgramMode.READ_BEYOND;
		}
		if (modeOption.equalsIgnoreCase("dbs") || modeOption.equalsIgnoreCase("dido")) {
			return AeneasProgramMode.DIDO;
		}
		return AeneasProgramMode.READ_BEYOND;
	}
}
