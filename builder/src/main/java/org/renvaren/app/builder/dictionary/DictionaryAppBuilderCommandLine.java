/*
 * Sets up the command-line dictionary builder and shows its help text. run makes a fresh
 * DabSettings and a DictionaryAppBuilderCore without a user interface, then passes the parsed
 * arguments to the inherited run. When -new names an existing lexicon file, processAppConfigParams
 * loads that lexicon before the general options are applied. showCommandLineHelp only prints text,
 * and its iOS resigning lines appear only when running on macOS and the core reports an iOS app.
 */
package org.renvaren.app.builder.dictionary;

import org.renvaren.app.builder.common.AppBuilderCommandLine;
import org.renvaren.app.builder.common.AppBuilderCore;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.Params;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Command-line front end for the dictionary builder. It supplies the dictionary-specific help
 * text.
 */
public class DictionaryAppBuilderCommandLine extends AppBuilderCommandLine {

    /**
     * Kept so that showCommandLineHelp can ask the core whether iOS options apply. The same core
     * is also handed to the superclass.
     */
    private final AppBuilderCore mCore;

    public DictionaryAppBuilderCommandLine(AppBuilderCore core) {
        super(core);
        mCore = core;
    }

    /**
     * The core is built without a user interface, so loading an app skips the onNewApp callback.
     */
    private static DictionaryAppBuilderCommandLine createAppBuilder() {
        // Each run gets its own settings and core, so nothing is shared between separate
        // invocations.
        DabSettings settings = new DabSettings();
        DictionaryAppBuilderCore core = new DictionaryAppBuilderCore(settings, false);
        DictionaryAppBuilderCommandLine cmdline = new DictionaryAppBuilderCommandLine(core);
        // The callback is set after construction because the command line needs the core in its
        // own constructor. The two refer to each other.
        core.setCallBack(cmdline);
        return cmdline;
    }

    /**
     * Package-private entry point reached from DictionaryAppBuilder.main when arguments are given.
     */
    static void run(String[] args) {
        DictionaryAppBuilderCommandLine dab = createAppBuilder();
        // The raw arguments are turned into Params by the inherited getParams before the inherited
        // run uses them.
        dab.run(getParams(args));
    }

    /**
     * A new project takes its lexicon (LIFT, FLEx XHTML or FieldWorks file) from -lexicon, loaded
     * as the New App wizard loads it.
     */
    @Override
    protected void processAppConfigParams(AppDefinition app, Params params, ImageManager imgManager) {
        String lexiconFilename = params.getOptionValue("lexicon");
        // Both conditions are needed. Without -new, or when the named lexicon file does not exist,
        // this block is skipped without any message and only the general options are processed.
        if (params.hasOption("new") && FileUtils.fileExists(lexiconFilename)) {
            // The cast holds because the dictionary core builds its app definitions as Lexicon
            // objects.
            Lexicon lexicon = (Lexicon)app;
            FileManager.prepareNewAppFolder();
            // The database path is set and the old entries and writing systems are cleared before
            // loading. This keeps anything left in the app definition from mixing with the newly
            // loaded lexicon.
            lexicon.setLexiconDb(lexiconFilename);
            lexicon.clearEntriesAndWritingSystems();
            DabFileManager fileManager = new DabFileManager();
            // NEW_APP tells the file manager to load the lexicon as the New App wizard does.
            if (fileManager.loadLexicon(lexicon, DabFileManager.NEW_APP)) {
                sysOut("Lexicon:       " + lexiconFilename);
            } else {
                sysOut("Failed to load lexicon: " + lexiconFilename + " " + fileManager.getErrorMessage());
                // The process ends with status 1, so the general options below are never applied
                // to an app whose lexicon failed to load.
                System.exit(1);
            }
        }
        // This runs after any lexicon load, so options such as -n or -p act on an app that already
        // holds its lexicon.
        super.processAppConfigParams(app, params, imgManager);
    }

    @Override
    protected void showCommandLineHelp() {
        // Help is written through sysOut, one line per call. The options themselves are read
        // elsewhere.
        sysOut("Command line syntax:");
        sysOut("");
        sysOut(" dab <params>");
        sysOut("");
        sysOut("  -new                Create new app project");
        sysOut("  -lexicon <filename> Lexicon for the new app project (.lift, .xhtml, .fwdata)");
        sysOut("  -load <project>     Load an existing app project");
        sysOut("  -build              Build app project (use with either -new or -load)");
        sysOut("  -offline            Do build offline (will not try to download libraries)");
        sysOut("  -login              Login to Scriptoria and prints out Token:<token>");
        sysOut("  -send <token>       Send project to Scriptoria (use with -load)");
        sysOut("  -receive <token>    Update project from Scriptoria (use with -load)");
        // The token is joined to the URL with a semicolon. With -login only the URL is given,
        // because the token comes from the login.
        sysOut("  -download <scriptoria-url>;<token> or <scriptoria-url> when used with -login");
        sysOut("                      Download project from Scriptoria");
        // The core created here always reports an iOS app, so in practice the iOS options depend
        // only on running on macOS.
        if (OsUtils.isMac() && mCore.hasiOSApp()) {
            sysOut("  -resign             Resign iOS Template App (use with either -new or -load");
        }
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
        // For example, a current version code of 4 with -vc +1 gives 5. The "+" forms add to the
        // existing value.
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
        // Same condition as the -resign line, so all iOS resigning options appear or disappear
        // together.
        if (OsUtils.isMac() && mCore.hasiOSApp()) {
            sysOut("  -si <signing-identity-name> Set Signing Identity Name to use for iOS Resigning");
            sysOut("  -si <signing-identity-hash> Set Signing Identity Hash to use for iOS Resigning (if more than one matching the name)");
            sysOut("  -pp <provisioning-profile>  Set Full path to provisioning profile for iOS Resigning");
        }
        // These options apply whatever the platform is, unlike the iOS block above.
        sysOut("  -app-bundle         Enforce the generation of an App bundle instead of an APK");
        sysOut("  -data-safety-csv    Output Google Play Data Safety CSV in the apk.output folder");
        sysOut("");
        sysOut("  -install-sdks-if-needed       Install missing JDK or Android SDK components if needed");
        sysOut("  -jdk-install-folder           Specify the folder where JDK should be installed");
        sysOut("  -android-sdk-install-folder   Specify the folder where Android SDK should be installed");
        sysOut("");
        sysOut("Examples:");
        sysOut("");
        // The project name is quoted because it contains a space.
        sysOut("  dab -load \"My App\" -build");
        sysOut("");
        sysOut("");
    }
}
