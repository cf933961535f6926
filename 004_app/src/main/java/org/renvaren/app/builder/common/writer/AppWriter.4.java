package org.renvaren.app.builder.common.writer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

public abstract class AppWriter implements ConfigWriterCallback {

	//========================================================================================================
	// Member variables
	//========================================================================================================
	protected Settings mSettings;
	private final BuildEnvironment mBuild;
	private AppDefinition mApp;
	private AppBuildType mAppBuildType;
	private String mProjectDir;

	//========================================================================================================
	// Member functions
	//========================================================================================================
	private void addDoApkExistsSub(ScriptWriter s, List<String> abiList) {
		// Writes the DO_APK_EXISTS sub. It copies the APK(s) and ProGuard mapping to the output
		// folder, lists them, and then runs any configured install, cleanup and window-close
		// steps.
		boolean runAfterInstall;
		s.add("");
		s.add(s.beginSub("DO_APK_EXISTS"));
		s.addBlankMessage();
		s.addMessage("Copying APK to output folder");
		s.addBlankMessage();
		// Split APKs are copied once per ABI. With no split, only the single universal APK is
		// copied.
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
			// With split APKs there is one file per ABI, so the "*" wildcard lists all of them
			// with a single dir command.
			String targetApkFilename = fileSep(mBuild.getApkOutputDir(), mApp.getTargetApkFilename("*"));
			s.add(s.dir(targetApkFilename));
		}
		else
		{
			String targetApkFilename = getTargetApkFilename();
			s.add(s.dir(targetApkFilename));
		}
		s.addBlankMessage();
		// Installing needs after-build-install. Running the app also needs after-build-run and is
		// never done on its own.
		if (mBuild.getFeatures().hasFeature("after-build-install"))
		{
			runAfterInstall = mBuild.getFeatures().hasFeature("after-build-run");
			addInstallAndRunApkToScript(s, runAfterInstall, "");
		}
		// The build and .gradle folders are kept for a fast rebuild. The app bundle sub always
		// removes them.
		if (!isFastAndroidApkRebuild())
		{
			s.add("");
			s.add(s.rmdir(fileSep(mProjectDir, "build")));
			s.add(s.rmdir(fileSep(mProjectDir, ".gradle")));
		}
		s.add(s.chdir(mBuild.getFolder("apk.output")));
		// The window is closed only for a single build.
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
		s.add("");
		s.addBlankMessage();
		s.addHeaderMessage("Installing APK on attached device");
		s.addBlankMessage();
		s.add(s.chdir(mBuild.getAndroidSdkPlatformToolsDir()));
		// The adb in platform-tools may lack execute permission on Unix-like systems. It is run as
		// ./adb because the current folder is not searched there.
		if (!OsUtils.isWindows())
			s.add("chmod +x adb");
		String adbCommand = OsUtils.isWindows() ? "adb" : "./adb";
		// -s targets one device when a serial is given. The "adb devices" listing below still uses
		// the plain command, so it shows every attached device.
		String adbDeviceCommand = adbCommand +
			(StringUtils.isNotBlank(deviceSerial) ? " -s " + deviceSerial : "");
		s.add(adbCommand + " devices");
		String arch = mBuild.getFeatures().getValue("after-build-device-architecture");
		String targetApkFilename = getTargetApkFilenameToInstall(arch);
		// install -r replaces an already installed copy of the app.
		s.add(adbDeviceCommand + " install -r \"" + targetApkFilename + "\"");
		if (runAfterInstall)
		{
			s.addBlankMessage();
			s.addHeaderMessage("Starting app on attached device");
			s.addBlankMessage();
			s.add(adbDeviceCommand + " shell am start -n " + mApp.getPackageName() + "/" + getStartActivityName());
		}
	}

	public String getTargetApkFilenameToInstall(String arch) {
		List<String> abiList = getAbiListForSplittingApks();
		// The ABI-specific file is used only when APKs are split and an architecture is
		// configured. Otherwise the single APK name is used, even if splitting is on.
		return (!abiList.isEmpty() && !StringUtils.isBlank(arch)) ? getTargetApkFilename(arch) : getTargetApkFilename();
	}

	public List<String> getExistingAppBuildOutputFilenames() {
		List<String> filenames = new ArrayList<String>();
		List<String> abiList = getAbiListForSplittingApks();
		// Either the single APK or every per-ABI APK is checked, never both. The app bundle and
		// IPA are checked in either case. Only files that exist are returned.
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

	private void addDoNoApkExistsSub(ScriptWriter s) {
		s.add("");
		s.add(s.beginSub("DO_NO_APK_EXISTS"));
		s.addBlankMessage();
		s.addMessage(getString("Message_Build_Apk_Build_Failed"));
		s.addMessage(getString("Message_Build_Apk_Build_Failed_Info"));
		s.addBlankMessage();
		s.add("");
		// A value of 1 marks the build as failed.
		s.add(s.setLocalVariable("ERROR_CODE", 1));
		s.add(s.endSub("DO_NO_APK_EXISTS"));
	}

	private void addDoAppBundleExistsSub(ScriptWriter s) {
		s.add("");
		s.add(s.beginSub("DO_APP_BUNDLE_EXISTS"));
		s.addBlankMessage();
		// With asset packs only the bundle is copied. Without them the release APK is copied and
		// listed too.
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
	 * Writes an install script for the app at the given index and returns the script's path. The
	 * install and run steps always run, and a blank serial installs to the default device.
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
		// The script's exit status is whatever ERROR_CODE holds at this point.
		s.add(s.exit(s.localVariableReference("ERROR_CODE")));
		s.endScript(false);
		String scriptFilename = fileSep(mProjectDir, s.getScriptFileName("installapk"));
		s.writeToFile(scriptFilename);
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

	private String getTargetProGuardMappingFilename() {
		// For example, package org.example.app at version 1.2 gives
		// mappings/org.example.app-1.2-mapping.txt under the APK output folder.
		String filename = mApp.getPackageName() + "-" + mApp.getVersionName() + "-mapping.txt";
		return fileSep(getTargetProGuardMappingDir(), filename);
	}

	private String getTargetProGuardMappingDir() {
		return fileSep(mBuild.getApkOutputDir(), "mappings");
	}

	private String getTargetApkLogFilename() {
		// Every ".apk" in the name is replaced, so MyApp-1.0.apk becomes MyApp-1.0-output.log.
		String filename = mApp.getTargetApkFilename().replace(".apk", "-output.log");
		return fileSep(mBuild.getApkOutputDir(), filename);
	}

	private String getTargetIpaLogFilename() {
		// Every ".ipa" in the name is replaced, so MyApp.ipa becomes MyApp-output.log.
		String filename = mApp.getTargetIpaFilename().replace(".ipa", "-output.log");
		return fileSep(mBuild.getIpaOutputDir(), filename);
	}

	// Creates a command string to set a plist value using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistSet(String name, String value, String filename) {
		// The value is not quoted inside the -c command, so callers escape it first, as
		// escapePlistValue does.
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
		// If an LGIcon folder exists, both catalogs are compiled and LGIcon becomes the app icon.
		// Both branches target deployment version 15.0 on iPhone and iPad.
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
		// The trailing colon with no index adds the element at the end of the named array.
		return String.format("/usr/libexec/PlistBuddy -c \"Add :%s: %s %s\" \"%s\"", arrayname, type, value, filename);
	}

	// Creates a command string to add a plist dict using PlistBuddy.
	// The name can be formatted as needed.
	private String macPlistAddDict(String name, String filename) {
		return String.format("/usr/libexec/PlistBuddy -c \"Add %s dict\" \"%s\"", name, filename);
	}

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
		// Every ".ipa" in the name is replaced, so MyApp.ipa becomes MyApp.dSYM.
		return mApp.getTargetIpaFilename().replace(".ipa", ".dSYM");
	}

	protected String getTemplateAppSymbolZippedFilename() {
		// This gives TemplateApp.app.dSYM.bz2.
		return getTemplateAppSymbolFilename() + ".bz2";
	}

	protected String getTemplateAppAssetFilename() {
		return "TemplateApp.assets.zip";
	}

	protected String getTemplateAppBaseName() {
		return "TemplateApp";
	}

	protected String escapePlistValue(String displayName) {
		// Inside the double-quoted shell argument that PlistBuddy gets, a double quote becomes
		// \\\", which the shell turns into \" so PlistBuddy reads a literal quote. An apostrophe
		// becomes \', which the shell passes on unchanged. For example, Bob's "App" becomes Bob\'s
		// \\\"App\\\".
		return displayName.replace("\"", "\\\\\\\"").replace("'", "\\'");
	}

	private void writeiOSAssetPackage() {
		AppDefinition app = getAppDefinition();
		String assetsSrc = fileSep(getProjectDir(), "assets");
		try {
			String targetAssetFilename = fileSep(mBuild.getIpaOutputDir(), app.getTargetAssetFilename());
			// A failed zip is only printed, so the caller carries on, and the asset filename is
			// printed only on success.
			ZipUtils.zip(assetsSrc, targetAssetFilename);
			System.out.println(targetAssetFilename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
