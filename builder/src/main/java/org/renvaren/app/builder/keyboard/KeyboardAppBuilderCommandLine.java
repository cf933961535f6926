/*
 * Runs the keyboard app builder from the command line. A static entry point builds a headless
 * keyboard core, registers this class as its callback, turns the arguments into parameters and
 * hands them to the inherited run. For a new project with an existing Keyman package, the
 * package's keyboard details are read, its files and any welcome docs are copied into the app data
 * folder, and the keyboard is added to the app config. Only after that does the shared option
 * handling run. The help text lists the options, and shows the iOS resigning options only on a Mac
 * when the core reports an iOS app.
 */
package org.renvaren.app.builder.keyboard;

import org.renvaren.app.builder.common.AppBuilderCommandLine;
import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.keyboard.settings.KabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.utils.Params;

public class KeyboardAppBuilderCommandLine extends AppBuilderCommandLine {
	/**
	 * The same core is held here as well as in the superclass, so the help text can ask it whether
	 * the iOS options apply.
	 */
	private AppBuilderCore mCore;
	
	public KeyboardAppBuilderCommandLine(AppBuilderCore core) {
		super(core);
		mCore = core;
	}

	/**
	 * Headless mode: the core is created without a user interface, and the command line is
	 * registered as its callback so progress and messages reach the console.
	 */
	private static KeyboardAppBuilderCommandLine createAppBuilder() {
		
		KabSettings settings = new KabSettings();
		// The false flag makes the core headless, so loading a project does not notify a user
		// interface.
		KeyboardAppBuilderCore core = new KeyboardAppBuilderCore(settings, false);
		KeyboardAppBuilderCommandLine cmdline = new KeyboardAppBuilderCommandLine(core);
		// The callback is set after construction because the command line needs the core to be
		// built first.
		core.setCallBack(cmdline);
		return cmdline;
	}

	/**
	 * Each call builds a fresh core and command line, so no state carries over between runs.
	 */
	static void run(String[] args) {
		KeyboardAppBuilderCommandLine kab = createAppBuilder();
		// Raw arguments are first turned into parameters by the shared parser, then run by this
		// instance.
		kab.run(AppBuilderCommandLine.getParams(args));
	}

	/**
	 * A new project takes its keyboard from the Keyman package given with -keyboard, read and
	 * copied as the New App wizard's keyboard page does it.
	 */
	@Override
	protected void processAppConfigParams(AppDefinition app, Params params, ImageManager imgManager) {
		String kmpFilename = params.getOptionValue("keyboard");
		// Both conditions must hold. With -new but no existing package file, no keyboard is added
		// and only the shared processing below runs.
		if (params.hasOption("new") && FileUtils.fileExists(kmpFilename)) {
			// The new app folder is prepared before the package manager copies files into the app
			// data folder.
			FileManager.prepareNewAppFolder();
			KeyboardPackageManager kbMgr = new KeyboardPackageManager(app, getSettings());
			Keyboard keyboard = new Keyboard();
			// Only the package file name is stored, without its folder, because the package is
			// copied into the app's own data folder.
			keyboard.setPackageFilename(FileUtils.filenameWithoutPath(kmpFilename));
			// This read must come before the next line, which uses the keyboard's JS file name and
			// the folder the package was unpacked to.
			kbMgr.readKeyboardInfo(kmpFilename, keyboard);
			// The JS path is built inside the unpack folder, so it points at the extracted copy,
			// not at a file beside the original package.
			String jsFilename = FileUtils.fileSep(kbMgr.getUnzipDir(), keyboard.getJsFilename());
			kbMgr.copyKeymanFilesToAppDataDir(kmpFilename, jsFilename);
			if (kbMgr.hasWelcomeDocs()) {
				// The docs are copied under the keyboard id, and the same id builds the help link
				// stored on the keyboard below.
				kbMgr.copyKeyboardDocsToAppDataDir(keyboard.getKeyboardId());
				keyboard.put("CustomHelpLink", KeyboardPackageManager.getKeyboardDocsLink(keyboard.getKeyboardId()));
				// The ADD_ONLY policy is passed together with the link just stored, so the help
				// menu entry can refer to the keyboard docs.
				KeyboardPackageManager.syncHelpMenuItem(app, keyboard, KeyboardPackageManager.HelpMenuItemPolicy.ADD_ONLY, false);
			}
			// The keyboard joins the app config only after its fields, files and help link are set
			// up.
			app.getAppConfig().getKeyboards().add(keyboard);
			sysOut("Keyboard:      " + kmpFilename);
		}
		// Shared option processing runs in every case, after any keyboard setup, whether or not
		// -new was given.
		super.processAppConfigParams(app, params, imgManager);
	}

	@Override
	protected void showCommandLineHelp() {
		sysOut("Command line syntax:");
		sysOut("");
		sysOut(" kab <params>");
		sysOut("");
		sysOut("  -new                Create new app project");
		sysOut("  -keyboard <filename> Keyman package (.kmp) for the new app project");
		sysOut("  -load <project>     Load an existing app project");
		sysOut("  -build              Build app project (use with either -new or -load)");
		sysOut("  -offline            Do build offline (will not try to download libraries)");
		sysOut("  -login              Login to Scriptoria and prints out Token:<token>");
		sysOut("  -send <token>       Send project to Scriptoria (use with -load)");
		sysOut("  -receive <token>    Update project from Scriptoria (use with -load)");
		sysOut("  -download <scriptoria-url>;<token> or <scriptoria-url> when used with -login");
		sysOut("                      Download project from Scriptoria");
		// Same condition as the iOS signing options further down, so both appear or neither does.
		if (OsUtils.isMac() && mCore.hasiOSApp())
			sysOut("  -resign             Resign iOS Template App (use with either -new or -load");
		sysOut("  -import-google-play-listing <json-key-file>");
		sysOut("                      Import Google Play Listing information by downloading from");
		sysOut("                      Google Play (use with -load) using Fastlane.tools (installed separately)");
		sysOut("  -no-save            Do not save changes to app (use with -load)");
		sysOut("  -?                  Show command line help");
		sysOut("");
		sysOut("  -n <app-name>       Set app name");
		sysOut("  -p <package-name>   Set package name, e.g. com.myorg.language.appname");
		sysOut("  -i <filename>       Include additional parameters file");
		sysOut("");
		sysOut("  -a <filename>       Set about box text, contained in text file");
		sysOut("  -f <fontname>       Set font name or filename, e.g. \"Charis SIL Compact\", \"c:\\fonts\\myfont.ttf\"");
		sysOut("  -g                  Use Grandroid");
		sysOut("  -ic <filename>      Add launcher icon (one or more .png files)");
		sysOut("  -l <lang-code>      Set language for menu items and settings, e.g. en, fr, es");
		sysOut("  -ft <feature=value> Set a feature, e.g. book-select=grid");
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
		if (OsUtils.isMac() && mCore.hasiOSApp()) {
			sysOut("  -si <signing-identity>      Set Signing Identity to use for iOS Resigning");
			sysOut("  -pp <provisioning-profile>  Set Full path to provisioning profile for iOS Resigning");
			sysOut("  -xpp <provisioning profile>  Set Full path to extension app provisioning profile for iOS Resigning");
		}
		sysOut("  -data-safety-csv    Output Google Play Data Safety CSV in the apk.output folder");
		sysOut("");
		sysOut("  -install-sdks-if-needed       Install missing JDK or Android SDK components if needed");
		sysOut("  -jdk-install-folder           Specify the folder where JDK should be installed");
		sysOut("  -android-sdk-install-folder   Specify the folder where Android SDK should be installed");
		sysOut("");
		sysOut("Examples:");
		sysOut("");
		sysOut("  kab -load \"My App\" -build");
		sysOut("");
		sysOut("");
	}
}
