package org.renvaren.app.builder.common.settings;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;

import org.renvaren.app.builder.common.dialog.ExecuteCommandDialog;
import org.renvaren.app.builder.common.dialog.jdk.JdkStatusPage;
import com.google.gson.Gson;

import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.HttpUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * The build environment of a builder: the build and output folders, the JDK, the Android SDK,
 * Gradle, Xcode and the other tools a build runs, the program folder check and the build
 * features. Its folders and features are saved in the build element of the settings file.
 */
public class BuildEnvironment {

	public static final String APP_PROJECT_EXT = ".appDef";

	/**
	 * The oldest JDK major version accepted; getJdkDownloadZipFileUrl also downloads this version.
	 */
	private static final int MIN_JDK_VERSION = 17;
	/**
	 * The lowest target API accepted, and the target used when none is set.
	 */
	private static final int TARGET_API = 36;
	/**
	 * The lowest build-tools version hasUsableBuildTools accepts, compared with
	 * StringUtils.compareVersions.
	 */
	private static final String MIN_BUILD_TOOLS_VERSION = "36.0.0";
	private static final String FEATURE_GRADLE_HEAP_SIZE = "gradle-heap-size";
	private static final String FEATURE_JAVA_HEAP_SIZE = "java-max-heap-size";
	/**
	 * Indexed by API level: entry 34 is "14", entry 36 is "16". Entry 0 is unused. Levels past the
	 * end are named by getApiVersionDisplayName as api - 20.
	 */
	private static final String[] ANDROID_VERSION_NAMES = {
		"", "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1", "2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2",
		"4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1",
		"9", "10", "11", "12", "12L", "13", "14", "15", "16" };

	/**
	 * The result of a tool check: whether it passed, and the version found or needed.
	 */
	public static class CheckVersionResult {
		/**
		 * check is true only when the tool was found. version may be filled in even when check is
		 * false.
		 */
		public boolean check;
		public String version = "";
		public String path = "";
	}

	private final Settings mSettings;
	private final Folders mFolders;
	private final Features mFeatures;
	private boolean mOffline;
	private String mTargetApi;
	private String mError;

	/**
	 * A build environment on its own, for the checks of folders and tools that need no settings.
	 */
	public BuildEnvironment() {
		// With no settings, the methods that read the program folder or program name cannot be
		// used.
		this(null);
	}

	public BuildEnvironment(Settings settings) {
		mSettings = settings;
		mFolders = new Folders();
		mFolders.add(Folder.JDK);
		mFolders.add(Folder.ANDROID_SDK);
		mFolders.add(Folder.APP_BUILDER);
		mFolders.add(Folder.BUILD);
		mFolders.add(Folder.APK_OUTPUT);
		mFolders.add(Folder.IPA_OUTPUT);
		mFolders.add(Folder.SIM_OUTPUT);
		mFolders.add(Folder.HTML_OUTPUT);
		mFolders.add(Folder.EPUB_OUTPUT);
		mFolders.add(Folder.PWA_OUTPUT);
		mFeatures = new Features();
		mTargetApi = Integer.toString(TARGET_API);
		mError = "";
	}

	//region Folders and features

	public Folders getFolders() {
		return mFolders;
	}

	public String getFolder(String name) {
		return mFolders.getValue(name);
	}

	public void setFolder(String name, String value) {
		// Null is stored as an empty string.
		mFolders.setValue(name, value != null ? value : "");
	}

	public Features getFeatures() {
		return mFeatures;
	}

	public boolean isOffline() {
		return mOffline;
	}

	public void setOffline(boolean offline) {
		mOffline = offline;
	}

	public String getError() {
		return mError;
	}

	public String getBuildDir() {
		return getFolder(Folder.BUILD);
	}

	public String getApkOutputDir() {
		return getFolder(Folder.APK_OUTPUT);
	}

	public String getIpaOutputDir() {
		return getFolder(Folder.IPA_OUTPUT);
	}

	public String getSimOutputDir() {
		return getFolder(Folder.SIM_OUTPUT);
	}

	public String getHtmlOutputDir() {
		return getFolder(Folder.HTML_OUTPUT);
	}

	public String getEpubOutputDir() {
		return getFolder(Folder.EPUB_OUTPUT);
	}

	public String getPwaOutputDir() {
		return getFolder(Folder.PWA_OUTPUT);
	}

	public String getGradleCacheDir() {
		return getFolder(Folder.GRADLE_CACHE);
	}

	//endregion
	//region Program folder

	private String getAppBuilderSubDir(String name) {
		// Needs the settings, for the program folder.
		return FileUtils.fileSep(mSettings.getAppBuilderDir(), name);
	}

	public String getAdkHtmlDir() {
		return getAppBuilderSubDir("html");
	}

	public String getAdkAudioDir() {
		return getAppBuilderSubDir("audio");
	}

	public String getAdkIOSDir() {
		return getAppBuilderSubDir("ios");
	}

	public String getAppBuilderDocsDir() {
		return getAppBuilderSubDir("docs");
	}

	public String getPwaDir() {
		return getAppBuilderSubDir("pwa");
	}

	public String getGradleDir() {
		return getAppBuilderSubDir("gradle");
	}

	public String getMavenDir() {
		return getAppBuilderSubDir("maven");
	}

	public String getSimCtlPath() {
		return FileUtils.fileSep(getAdkIOSDir(), "simctl");
	}

	/**
	 * A program folder holds at least the info folder (interface strings and lists).
	 */
	public boolean isAppBuilderDirValid(String dir) {
		// Both the folder and its info sub-folder must exist.
		return FileUtils.directoryExists(dir) && FileUtils.directoryExists(FileUtils.fileSep(dir, "info"));
	}

	public boolean isAppBuilderDirValid() {
		return isAppBuilderDirValid(getFolder(Folder.APP_BUILDER));
	}

	/**
	 * The build folder must be set and exist or be creatable.
	 */
	public boolean isBuildDirValid() {
		String dir = getBuildDir();
		if (StringUtils.isBlank(dir)) {
			return false;
		}
		if (!FileUtils.directoryExists(dir)) {
			// Checking creates a missing build folder as a side effect. The result is false when
			// it cannot be created or is not writable.
			FileUtils.makeDirectories(dir);
		}
		return FileUtils.directoryExists(dir) && new File(dir).canWrite();
	}

	/**
	 * A PWA source folder holds the package.json of the web app.
	 */
	public boolean isPWADirValid(String dir) {
		return FileUtils.directoryExists(dir) && FileUtils.fileExists(FileUtils.fileSep(dir, "package.json"));
	}

	//endregion
	//region Names

	/**
	 * A package name has two or more parts separated by dots; each part starts with a letter and
	 * holds only letters, digits and underscores, and is not a Java keyword.
	 */
	public boolean isPackageNameValid(String packageName) {
		// Each check clears the error first, so getError reports only the failure of the last
		// check.
		mError = "";
		if (StringUtils.isBlank(packageName)) {
			mError = getString("Build_Error_Package_Name_Blank", "The package name is blank.");
			return false;
		}
		// The -1 limit keeps empty parts, so "org..app" or a trailing dot gives an empty part that
		// fails the pattern instead of being dropped.
		String[] parts = packageName.split("\\.", -1);
		// A single name such as "app" is rejected.
		if (parts.length < 2) {
			mError = getString("Build_Error_Package_Name_Parts", "The package name needs at least two parts separated by dots.");
			return false;
		}
		for (String part : parts) {
			// Only ASCII letters count: "my_app" passes, while "1app" and "my-app" fail.
			if (!part.matches("[A-Za-z][A-Za-z0-9_]*")) {
				mError = getString("Build_Error_Package_Name_Part", "Each part must start with a letter and contain only letters, digits and underscores:") + " " + part;
				return false;
			}
			// isKeyword also counts the literals true, false and null, so "org.example.class" and
			// "org.true.app" are rejected.
			if (javax.lang.model.SourceVersion.isKeyword(part)) {
				mError = getString("Build_Error_Package_Name_Keyword", "A part of the package name is a reserved word:") + " " + part;
				return false;
			}
		}
		return true;
	}

	public boolean isApkFilenameValid(String filename) {
		return isAppFilenameValid(filename, ".apk");
	}

	public boolean isIpaFilenameValid(String filename) {
		return isAppFilenameValid(filename, ".ipa");
	}

	private boolean isAppFilenameValid(String filename, String ext) {
		mError = "";
		if (StringUtils.isBlank(filename)) {
			mError = getString("Build_Error_Filename_Blank", "The file name is blank.");
			return false;
		}
		// The extension is matched without regard to case, so "App.APK" passes.
		if (!filename.toLowerCase().endsWith(ext)) {
			mError = getString("Build_Error_Filename_Extension", "The file name must end with") + " " + ext;
			return false;
		}
		// App file names may not hold spaces, unlike project names.
		if (containsInvalidFilenameChars(filename) || filename.contains(" ")) {
			mError = getString("Build_Error_Filename_Characters", "The file name contains characters that are not allowed.");
			return false;
		}
		return true;
	}

	public boolean isProjectNameValid(String projectName) {
		mError = "";
		if (StringUtils.isBlank(projectName)) {
			mError = getString("Build_Error_Project_Name_Blank", "The project name is blank.");
			return false;
		}
		if (containsInvalidFilenameChars(projectName)) {
			mError = getString("Build_Error_Project_Name_Characters", "The project name contains characters that are not allowed.");
			return false;
		}
		return true;
	}

	public String removeInvalidCharsFromProjectName(String name) {
		// Removes the same characters containsInvalidFilenameChars rejects, then trims: "My:App? "
		// gives "MyApp". Null gives "".
		return (name != null) ? name.replaceAll("[\\\\/:*?\"<>|]", "").trim() : "";
	}

	private static boolean containsInvalidFilenameChars(String name) {
		// matches needs the whole string to match, hence the .* on both sides.
		return name.matches(".*[\\\\/:*?\"<>|].*");
	}

	private static String getString(String id, String defaultText) {
		String text = StringManager.INSTANCE.getString(id);
		// A blank text, or one equal to its id, counts as missing, and the English default is
		// used.
		return (StringUtils.isBlank(text) || text.equals(id)) ? defaultText : text;
	}

	//endregion
	//region JDK

	public String getJdkBinDir() {
		return FileUtils.fileSep(getFolder(Folder.JDK), "bin");
	}

	public boolean isJdkDirValid() {
		return isJdkDirValid(getFolder(Folder.JDK));
	}

	/**
	 * A JDK folder has bin/java and bin/javac.
	 */
	public boolean isJdkDirValid(String dir) {
		if (!FileUtils.directoryExists(dir)) {
			return false;
		}
		String bin = FileUtils.fileSep(dir, "bin");
		// Executable names come from OsUtils for this system.
		return FileUtils.fileExists(FileUtils.fileSep(bin, OsUtils.getExecutableName("java")))
				&& FileUtils.fileExists(FileUtils.fileSep(bin, OsUtils.getExecutableName("javac")));
	}

	public boolean isJdkVersionValid() {
		return isJdkVersionValid(getFolder(Folder.JDK));
	}

	public boolean isJdkVersionValid(String dir) {
		// A version that cannot be read counts as 0 and fails.
		return getJdkMajorVersion(getJdkVersionString(dir)) >= MIN_JDK_VERSION;
	}

	private static int getJdkMajorVersion(String version) {
		if (StringUtils.isBlank(version)) {
			return 0;
		}
		// Only the leading numbers are read: "17.0.2" gives 17, "21" gives 21, and "1.8.0_392"
		// gives 8 through the rule below.
		Matcher m = Pattern.compile("^(\\d+)(?:\\.(\\d+))?").matcher(version);
		if (!m.find()) {
			return 0;
		}
		int major = Integer.parseInt(m.group(1));
		// "1.8.0" style versions
		if (major == 1 && m.group(2) != null) {
			major = Integer.parseInt(m.group(2));
		}
		return major;
	}

	/**
	 * The JAVA_VERSION of the JDK's release file, or else the version that "java -version" prints.
	 */
	public String getJdkVersionString(String dir) {
		String version = "";
		String releaseFilename = FileUtils.fileSep(dir, "release");
		if (FileUtils.fileExists(releaseFilename)) {
			Properties props = readProperties(releaseFilename);
			// The value is quoted in the release file (JAVA_VERSION="17.0.2"), so the speech marks
			// are removed.
			version = StringUtils.removeMatchingStartAndEndSpeechMarks(props.getProperty("JAVA_VERSION", "").trim());
		}
		// Java is run only when the release file gives no version. The first quoted version found
		// is used.
		if (StringUtils.isBlank(version) && isJdkDirValid(dir)) {
			String java = FileUtils.fileSep(dir, "bin", OsUtils.getExecutableName("java"));
			for (String line : FileUtils.executeCommandToStringList(new String[] { java, "-version" })) {
				Matcher m = Pattern.compile("version \"([^\"]+)\"").matcher(line);
				if (m.find()) {
					version = m.group(1);
					break;
				}
			}
		}
		return version;
	}

	/**
	 * On the Mac a JDK folder holds its files under Contents/Home.
	 */
	public String getMacJdkFolder(String dir) {
		if (isJdkDirValid(dir)) {
			return dir;
		}
		String home = FileUtils.fileSep(dir, "Contents", "Home");
		if (isJdkDirValid(home)) {
			return home;
		}
		// When the folder itself is no JDK, a search of its sub-folders follows; unlike the checks
		// above, this one also requires the version. If nothing is found, the folder is given back
		// unchanged.
		String found = findValidJdkInFolder(dir);
		return StringUtils.isNotBlank(found) ? found : dir;
	}

	/**
	 * The folder itself or the first folder below it (two levels down at most) holding a JDK of the
	 * required version; null when there is none.
	 */
	public String findValidJdkInFolder(String folder) {
		if (isJdkDirValid(folder) && isJdkVersionValid(folder)) {
			return folder;
		}
		List<String> subDirs = FileUtils.getSubDirectoryList(folder);
		if (subDirs != null) {
			// The names are sorted as text and reversed, so later names are tried first. The order
			// is by text, not by number.
			Collections.sort(subDirs);
			Collections.reverse(subDirs);
			for (String subDir : subDirs) {
				String dir = FileUtils.fileSep(folder, subDir);
				// Each sub-folder is tried as it is and as a Mac bundle's Contents/Home.
				for (String candidate : new String[] { dir, FileUtils.fileSep(dir, "Contents", "Home") }) {
					if (isJdkDirValid(candidate) && isJdkVersionValid(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gives the folder back when it holds a JDK of the required version, otherwise tells the user
	 * on the page and gives null.
	 */
	public String validateJdkFolder(JdkStatusPage page, String dir) {
		if (isJdkDirValid(dir) && isJdkVersionValid(dir)) {
			return dir;
		}
		// The message tells a JDK that is too old apart from a folder that holds no JDK.
		String message = isJdkDirValid(dir)
				? StringUtils.format(getString("Message_Build_Valid_JDK_Version", "JDK version %s or later is needed."), MIN_JDK_VERSION)
				: getString("Message_Build_Valid_JDK_Folder", "The folder does not hold a JDK.");
		// Needs the settings, for the program name.
		JOptionPane.showMessageDialog(page, message + "\n" + dir, mSettings.getProgramName(), JOptionPane.WARNING_MESSAGE);
		return null;
	}

	/**
	 * With no JDK folder set, uses JAVA_HOME or the running Java when either is a JDK of the
	 * required version.
	 */
	public void initJdkFolderIfNotAlready() {
		// Only the folder's contents are checked here, not its version. A folder already set that
		// holds a JDK is kept.
		if (isJdkDirValid()) {
			return;
		}
		// JAVA_HOME is tried before the running Java. The first that is a JDK of the required
		// version is taken.
		for (String candidate : new String[] { System.getenv("JAVA_HOME"), System.getProperty("java.home") }) {
			if (StringUtils.isNotBlank(candidate) && isJdkDirValid(candidate) && isJdkVersionValid(candidate)) {
				setFolder(Folder.JDK, candidate);
				return;
			}
		}
	}

	/**
	 * The folder new JDKs are installed into.
	 */
	public String getJdksInstallFolder() {
		if (OsUtils.isMac()) {
			return FileUtils.fileSep(System.getProperty("user.home"), "Library", "Java", "JavaVirtualMachines");
		}
		return FileUtils.fileSep(System.getProperty("user.home"), ".jdks");
	}

	public static String getJdkDownloadZipFileUrl() {
		// On an arm64 Mac the URL ends
		// "/v3/binary/latest/17/ga/mac/aarch64/jdk/hotspot/normal/eclipse".
		String os = OsUtils.isWindows() ? "windows" : (OsUtils.isMac() ? "mac" : "linux");
		// Every architecture other than arm64 gets the x64 build.
		String arch = (OsUtils.getArchitecture() == OsUtils.Architecture.arm64) ? "aarch64" : "x64";
		// The download server can be set with the system property "jdk.download.url".
		return System.getProperty("jdk.download.url", "https://api.adoptium.net") + "/v3/binary/latest/" + MIN_JDK_VERSION + "/ga/" + os + "/" + arch + "/jdk/hotspot/normal/eclipse";
	}

	public static String getJdkDownloadZipFileSize() {
		// A fixed text for the user, not read from the download.
		return "190 MB";
	}

	//endregion
	//region Android SDK

	private String getAndroidSdkDir() {
		return getFolder(Folder.ANDROID_SDK);
	}

	public boolean isAndroidSdkDirValid() {
		return isAndroidSdkDirValid(getAndroidSdkDir());
	}

	/**
	 * An SDK folder holds at least one of platforms, build-tools, platform-tools or cmdline-tools.
	 */
	public boolean isAndroidSdkDirValid(String dir) {
		if (!FileUtils.directoryExists(dir)) {
			return false;
		}
		// The older tools folder also counts.
		for (String sub : new String[] { "platforms", "build-tools", "platform-tools", "cmdline-tools", "tools" }) {
			if (FileUtils.directoryExists(FileUtils.fileSep(dir, sub))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no SDK folder set, uses ANDROID_HOME, ANDROID_SDK_ROOT or the usual install folder.
	 */
	public void initAndroidSdkFolderIfNotAlready() {
		if (isAndroidSdkDirValid()) {
			return;
		}
		String home = System.getProperty("user.home");
		List<String> candidates = new ArrayList<>();
		// ANDROID_HOME is tried first. Unset variables add nulls, which the blank check below
		// skips.
		candidates.add(System.getenv("ANDROID_HOME"));
		candidates.add(System.getenv("ANDROID_SDK_ROOT"));
		if (OsUtils.isWindows()) {
			candidates.add(FileUtils.fileSep(System.getenv("LOCALAPPDATA"), "Android", "Sdk"));
		} else if (OsUtils.isMac()) {
			candidates.add(FileUtils.fileSep(home, "Library", "Android", "sdk"));
		} else {
			candidates.add(FileUtils.fileSep(home, "Android", "Sdk"));
		}
		for (String candidate : candidates) {
			if (StringUtils.isNotBlank(candidate) && isAndroidSdkDirValid(candidate)) {
				setFolder(Folder.ANDROID_SDK, candidate);
				return;
			}
		}
	}

	public String getAndroidSdkPlatformToolsDir() {
		return FileUtils.fileSep(getAndroidSdkDir(), "platform-tools");
	}

	/**
	 * The bin folder of the command-line tools (cmdline-tools/latest, or the old tools folder).
	 */
	public String getAndroidSdkToolsDir(String sdkDir) {
		String latest = FileUtils.fileSep(sdkDir, "cmdline-tools", "latest", "bin");
		// cmdline-tools/latest is preferred. Otherwise the last name of the version folders,
		// sorted as text, is used. Failing both, it is tools/bin, even when that folder does not
		// exist.
		if (FileUtils.directoryExists(latest)) {
			return latest;
		}
		List<String> versions = FileUtils.getSubDirectoryList(FileUtils.fileSep(sdkDir, "cmdline-tools"));
		if (versions != null && !versions.isEmpty()) {
			Collections.sort(versions);
			return FileUtils.fileSep(sdkDir, "cmdline-tools", versions.get(versions.size() - 1), "bin");
		}
		return FileUtils.fileSep(sdkDir, "tools", "bin");
	}

	public boolean hasSdkManagerCommandLineTool(String sdkDir) {
		String name = OsUtils.isWindows() ? "sdkmanager.bat" : "sdkmanager";
		// False when none of the folders above holds sdkmanager.
		return FileUtils.fileExists(FileUtils.fileSep(getAndroidSdkToolsDir(sdkDir), name));
	}

	public static String getAndroidCommandLineToolsFilename() {
		String os = OsUtils.isWindows() ? "win" : (OsUtils.isMac() ? "mac" : "linux");
		// Only the OS part of the file name varies.
		return "commandlinetools-" + os + "-13114758_latest.zip";
	}

	public static String getAndroidCommandLineToolsFileSize() {
		return "150 MB";
	}

	public boolean hasAndroidPlatforms() {
		return hasAvailablePlatforms(getAndroidSdkDir());
	}

	public boolean hasAvailablePlatforms(String sdkDir) {
		return !getInstalledPlatformApis(sdkDir).isEmpty();
	}

	private List<Integer> getInstalledPlatformApis(String sdkDir) {
		List<Integer> apis = new ArrayList<>();
		String platformsDir = FileUtils.fileSep(sdkDir, "platforms");
		List<String> subDirs = FileUtils.getSubDirectoryList(platformsDir);
		if (subDirs != null) {
			for (String subDir : subDirs) {
				int api = getApiLevelFromPlatformsSubDir(platformsDir, subDir);
				// A platform counts only when its android.jar is present.
				if (api > 0 && FileUtils.fileExists(FileUtils.fileSep(platformsDir, subDir, "android.jar"))) {
					apis.add(api);
				}
			}
		}
		// Ascending order, so the last entry is the highest API; getTargetApi(String) relies on
		// this.
		Collections.sort(apis);
		return apis;
	}

	/**
	 * The API level of a platforms sub-folder: from its source.properties, else from an
	 * "android-NN" folder name; 0 when neither gives one.
	 */
	public int getApiLevelFromPlatformsSubDir(String platformsDir, String subDir) {
		Properties props = readProperties(FileUtils.fileSep(platformsDir, subDir, "source.properties"));
		// Null when there is no source.properties, since readProperties then gives empty
		// properties.
		String api = props.getProperty("AndroidVersion.ApiLevel");
		if (StringUtils.isBlank(api) && subDir.startsWith("android-")) {
			api = subDir.substring("android-".length());
		}
		// A null or non-numeric value ends in a RuntimeException and gives 0. "android-34" with no
		// source.properties gives 34, while "android-UpsideDownCake" gives 0.
		try {
			return Integer.parseInt(api.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Renames platform folders not called "android-NN" after their API level.
	 */
	public void checkPlatformsFolderNames() {
		String platformsDir = FileUtils.fileSep(getAndroidSdkDir(), "platforms");
		List<String> subDirs = FileUtils.getSubDirectoryList(platformsDir);
		if (subDirs != null) {
			for (String subDir : subDirs) {
				int api = getApiLevelFromPlatformsSubDir(platformsDir, subDir);
				String expected = "android-" + api;
				// A folder is renamed only when the expected name is free, so no folder is
				// overwritten. Folders of API 0 are left alone.
				if (api > 0 && !subDir.equals(expected) && !FileUtils.directoryExists(FileUtils.fileSep(platformsDir, expected))) {
					FileUtils.renameDirectory(FileUtils.fileSep(platformsDir, subDir), expected);
				}
			}
		}
	}

	public String getTargetApi() {
		return mTargetApi;
	}

	public void setTargetApi(String api) {
		// A blank value puts back the required target API.
		mTargetApi = StringUtils.isNotBlank(api) ? api.trim() : Integer.toString(TARGET_API);
	}

	/**
	 * The highest platform API installed in the SDK, or "" when there is none.
	 */
	public String getTargetApi(String sdkDir) {
		List<Integer> apis = getInstalledPlatformApis(sdkDir);
		return apis.isEmpty() ? "" : Integer.toString(apis.get(apis.size() - 1));
	}

	public void updateTargetApi() {
		updateTargetApi(getAndroidSdkDir());
	}

	/**
	 * Targets the highest installed platform when it is at least the required target API.
	 */
	public void updateTargetApi(String sdkDir) {
		String api = getTargetApi(sdkDir);
		// The target is only ever raised here. With 34 and 36 installed it becomes 36; with only
		// 35 installed it stays as it is.
		if (StringUtils.isNotBlank(api) && Integer.parseInt(api) >= TARGET_API) {
			mTargetApi = api;
		}
	}

	/**
	 * The target API is at least the required one and its platform is installed.
	 */
	public boolean isValidTargetApi() {
		int api;
		try {
			api = Integer.parseInt(mTargetApi);
		} catch (RuntimeException e) {
			return false;
		}
		// The target must be a number, be at least the required API and have its platform
		// installed.
		return api >= TARGET_API && getInstalledPlatformApis(getAndroidSdkDir()).contains(api);
	}

	public String getApiVersionDisplayName(int api) {
		// Past the table the version is api - 20, so 37 gives "Android 17 (API 37)". 0 and
		// negative levels take the same path.
		String version = (api > 0 && api < ANDROID_VERSION_NAMES.length) ? ANDROID_VERSION_NAMES[api] : Integer.toString(api - 20);
		return "Android " + version + " (API " + api + ")";
	}

	public String getApiVersionDisplayName(String api) {
		try {
			// A non-numeric value comes back unchanged. Null comes back as null.
			return getApiVersionDisplayName(Integer.parseInt(api.trim()));
		} catch (RuntimeException e) {
			return api;
		}
	}

	/**
	 * The API level in a display name such as "Android 14 (API 34)"; 0 when there is none.
	 */
	public int getApiVersionFromDisplayName(String displayName) {
		// The first "API n" in the name is read. Null gives 0.
		Matcher m = Pattern.compile("API (\\d+)").matcher(displayName != null ? displayName : "");
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	public List<String> getAllAndroidPlatforms(int minApi, int maxApi) {
		List<String> names = new ArrayList<>();
		// Both ends are included. A minApi above maxApi gives an empty list.
		for (int api = minApi; api <= maxApi; api++) {
			names.add(getApiVersionDisplayName(api));
		}
		return names;
	}

	public boolean hasAndroidBuildTools() {
		return hasAndroidBuildTools(getAndroidSdkDir());
	}

	public boolean hasAndroidBuildTools(String sdkDir) {
		return StringUtils.isNotBlank(getBuildToolsVersion(sdkDir));
	}

	public String getBuildToolsVersion() {
		return getBuildToolsVersion(getAndroidSdkDir());
	}

	/**
	 * The highest build-tools version installed, or "".
	 */
	public String getBuildToolsVersion(String sdkDir) {
		String buildToolsDir = FileUtils.fileSep(sdkDir, "build-tools");
		String best = "";
		List<String> subDirs = FileUtils.getSubDirectoryList(buildToolsDir);
		if (subDirs != null) {
			for (String subDir : subDirs) {
				String version = getVersionFromBuildToolsSubDir(buildToolsDir, subDir);
				// Versions are compared, not names, so "36.0.0" beats "35.0.1".
				if (StringUtils.isNotBlank(version) && (best.isEmpty() || StringUtils.compareVersions(version, best) > 0)) {
					best = version;
				}
			}
		}
		return best;
	}

	/**
	 * The Pkg.Revision of a build-tools sub-folder, else the folder name when it is a version.
	 */
	public String getVersionFromBuildToolsSubDir(String buildToolsDir, String subDir) {
		Properties props = readProperties(FileUtils.fileSep(buildToolsDir, subDir, "source.properties"));
		String version = props.getProperty("Pkg.Revision", "").trim();
		// Names such as "36.0.0" or "36.0.0-rc1" count as versions; "android-4.4W" does not.
		if (StringUtils.isBlank(version) && subDir.matches("\\d+(\\.\\d+)*(-.*)?")) {
			version = subDir;
		}
		return version;
	}

	public boolean hasUsableBuildTools() {
		return hasUsableBuildTools(getAndroidSdkDir());
	}

	public boolean hasUsableBuildTools(String sdkDir) {
		String version = getBuildToolsVersion(sdkDir);
		// "35.0.1" fails and "36.0.0" passes.
		return StringUtils.isNotBlank(version) && StringUtils.compareVersions(version, MIN_BUILD_TOOLS_VERSION) >= 0;
	}

	/**
	 * Renames build-tools folders not called after their version.
	 */
	public void checkBuildToolsFolderNames() {
		String buildToolsDir = FileUtils.fileSep(getAndroidSdkDir(), "build-tools");
		List<String> subDirs = FileUtils.getSubDirectoryList(buildToolsDir);
		if (subDirs != null) {
			for (String subDir : subDirs) {
				String version = getVersionFromBuildToolsSubDir(buildToolsDir, subDir);
				// Renamed only when the version name is free, so no folder is overwritten.
				if (StringUtils.isNotBlank(version) && !subDir.equals(version) && !FileUtils.directoryExists(FileUtils.fileSep(buildToolsDir, version))) {
					FileUtils.renameDirectory(FileUtils.fileSep(buildToolsDir, subDir), version);
				}
			}
		}
	}

	public boolean hasAndroidPlatformTools() {
		return hasAndroidPlatformTools(getAndroidSdkDir());
	}

	public boolean hasAndroidPlatformTools(String sdkDir) {
		return FileUtils.fileExists(FileUtils.fileSep(sdkDir, "platform-tools", OsUtils.getExecutableName("adb")));
	}

	public String getPlatformToolsVersion() {
		return getPlatformToolsVersion(getAndroidSdkDir());
	}

	public String getPlatformToolsVersion(String sdkDir) {
		return readProperties(FileUtils.fileSep(sdkDir, "platform-tools", "source.properties")).getProperty("Pkg.Revision", "").trim();
	}

	public String getSdkToolsVersion() {
		return getSdkToolsVersion(getAndroidSdkDir());
	}

	public String getSdkToolsVersion(String sdkDir) {
		// source.properties sits one level above the bin folder.
		String toolsDir = FileUtils.getParentDir(getAndroidSdkToolsDir(sdkDir));
		return readProperties(FileUtils.fileSep(toolsDir, "source.properties")).getProperty("Pkg.Revision", "").trim();
	}

	private static Properties readProperties(String filename) {
		Properties props = new Properties();
		if (FileUtils.fileExists(filename)) {
			// Any IOException leaves the properties empty.
			try (InputStream in = new FileInputStream(filename)) {
				props.load(in);
			} catch (IOException e) {
				// an unreadable file gives no properties
			}
		}
		return props;
	}

	//endregion
	//region Gradle

	public String getGradleHeapSize() {
		return mFeatures.getValue(FEATURE_GRADLE_HEAP_SIZE);
	}

	public void setGradleHeapSize(String size) {
		if (StringUtils.isBlank(size)) {
			// A blank size removes the feature rather than storing an empty value.
			mFeatures.removeFeature(FEATURE_GRADLE_HEAP_SIZE);
		} else {
			mFeatures.addOrModify(FEATURE_GRADLE_HEAP_SIZE, size.trim());
		}
	}

	public String getMaxJavaHeapSize() {
		// "4g" when the feature is not set.
		return mFeatures.getValueOrDefault(FEATURE_JAVA_HEAP_SIZE, "4g");
	}

	/**
	 * Gradle output lines that are not worth showing: each with how many following lines go with it.
	 */
	public BuildFilterMessage[] getFilteredBuildMessages() {
		return new BuildFilterMessage[] {
			new BuildFilterMessage("Note: Some input files use or override a deprecated API."),
			new BuildFilterMessage("Note: Recompile with -Xlint:deprecation for details."),
			new BuildFilterMessage("Note: Some input files use unchecked or unsafe operations."),
			new BuildFilterMessage("Note: Recompile with -Xlint:unchecked for details."),
			new BuildFilterMessage("warning: [options] source value 8 is obsolete", 2),
		};
	}

	//endregion
	//region Other tools

	/**
	 * The ffmpeg (or ffprobe) program in the program's tools folder, else the name alone so that it
	 * is found on the PATH.
	 */
	public String getFfmpegCommandPath(String command) {
		String exe = OsUtils.getExecutableName(command);
		String local = FileUtils.fileSep(mSettings.getAppBuilderDir(), "tools", "ffmpeg", exe);
		return FileUtils.fileExists(local) ? local : findOnPath(exe, exe);
	}

	public String getNodePath() {
		return findOnPath(OsUtils.getExecutableName("node"), "node");
	}

	public boolean isFastlaneInstalled() {
		String folder = getFolder(Folder.FASTLANE);
		if (FileUtils.directoryExists(folder)) {
			return true;
		}
		// Both the script name and the bare name are looked up. Null means not found.
		return findOnPath(OsUtils.getScriptName("fastlane"), null) != null || findOnPath("fastlane", null) != null;
	}

	public String getStoryBuilderLocation() {
		if (OsUtils.isWindows()) {
			for (String env : new String[] { "ProgramFiles", "ProgramFiles(x86)" }) {
				String base = System.getenv(env);
				if (StringUtils.isNotBlank(base)) {
					String exe = FileUtils.fileSep(base, "StoryBuilder", "StoryBuilder.exe");
					if (FileUtils.fileExists(exe)) {
						return exe;
					}
				}
			}
		}
		// "" when not found, not null.
		return findOnPath(OsUtils.getExecutableName("StoryBuilder"), "");
	}

	public String getSupportDataCollectorLocation() {
		return FileUtils.fileSep(mSettings.getAppBuilderDir(), "tools", OsUtils.getScriptName("collect-support-data"));
	}

	/**
	 * The latest tag of the StoryBuilder templates repository, read from the GitHub tags list of
	 * the repository named by the system property "storybuilder.templates.repo" (owner/name);
	 * null when it is not set or cannot be read.
	 */
	public static GitHubTag getStoryBuilderDownloadInfo() {
		String repo = System.getProperty("storybuilder.templates.repo", "");
		if (StringUtils.isBlank(repo)) {
			return null;
		}
		String json = HttpUtils.downloadContent("https://api.github.com/repos/" + repo.trim() + "/tags", "application/vnd.github+json");
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			// The first tag listed is taken. JSON that cannot be parsed gives null rather than an
			// exception.
			GitHubTags tags = new Gson().fromJson(json, GitHubTags.class);
			return (tags != null && !tags.isEmpty()) ? tags.get(0) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The size (in MB) given to the user for the templates download.
	 */
	public static int getStoryBuilderTemplateZipFileSize() {
		return 25;
	}

	private static String findOnPath(String exe, String defaultValue) {
		String path = System.getenv("PATH");
		if (path != null) {
			// The first PATH folder holding the file wins. exe must be the full file name, with
			// its extension where the system needs one.
			for (String dir : path.split(File.pathSeparator)) {
				String candidate = FileUtils.fileSep(dir, exe);
				if (FileUtils.fileExists(candidate)) {
					return candidate;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Writes a script that runs workbox to make the service worker of the web app in destDir,
	 * and gives its file name.
	 */
	public String getWorkboxScript(String destDir, String configFilename) {
		ScriptWriter s = AppWriter.createScriptWriter();
		s.add(s.getBeginScript());
		s.add(s.chdir(s.quote(destDir)));
		// This runs after the chdir, so a relative configFilename is taken from destDir.
		s.add(s.call("npx workbox-cli generateSW " + configFilename));
		s.add(s.getEndScript(true));
		String scriptFilename = FileUtils.fileSep(destDir, s.getScriptFileName("workbox"));
		s.writeToFile(scriptFilename);
		// The script must be executable to run on macOS or Linux.
		FileUtils.setFileExecutable(scriptFilename, true);
		return scriptFilename;
	}

	/**
	 * Runs a script: in a window showing its output when there is a user interface, otherwise
	 * here with the output on the console. Gives the exit status (0 when run in the window, which
	 * shows the outcome itself).
	 */
	public int executeScript(String scriptFilename, boolean hasUserInterface, Settings settings, Window window,
			String dialogTitle, boolean closeWhenDone, boolean filterMessages) {
		return executeScript(scriptFilename, hasUserInterface, settings, window, dialogTitle, closeWhenDone, filterMessages, null, null);
	}

	public int executeScript(String scriptFilename, boolean hasUserInterface, Settings settings, Window window,
			String dialogTitle, boolean closeWhenDone, boolean filterMessages, String successActionText, Runnable successAction) {
		String[] cmd = OsUtils.getCommandArrayForRunScript(scriptFilename);
		// The script runs in its own folder.
		File dir = new File(scriptFilename).getAbsoluteFile().getParentFile();
		if (hasUserInterface) {
			ExecuteCommandDialog dlg = new ExecuteCommandDialog(window, settings, dialogTitle, cmd, dir);
			dlg.closeOnSuccess(closeWhenDone);
			if (filterMessages) {
				dlg.filterMessages(getFilteredBuildMessages());
			}
			if (successAction != null) {
				dlg.setSuccessAction(successActionText, successAction);
			}
			dlg.setVisible(true);
			// The window shows the outcome itself, so 0 is given back here whatever happens.
			return 0;
		}
		// An array so the callback can set it. It stays -1 when no exit status is reported.
		final int[] status = new int[] { -1 };
		String workingDir = (dir != null) ? dir.getPath() : null;
		FileUtils.executeCommand(cmd, workingDir, new FileUtils.ExecuteCommandCallback() {
			@Override
			public void commandOutput(String line) {
				System.out.println(line);
			}

			@Override
			public void commandErrorOutput(String line) {
				System.err.println(line);
			}

			@Override
			public void commandError(Exception exception) {
				System.err.println(exception.getMessage());
			}

			@Override
			public void commandExit(int result) {
				status[0] = result;
			}
		});
		// The success action runs only on exit status 0.
		if (status[0] == 0 && successAction != null) {
			successAction.run();
		}
		return status[0];
	}

	//endregion
	//region Xcode and provisioning profiles

	public CheckVersionResult hasXcode() {
		CheckVersionResult result = new CheckVersionResult();
		if (OsUtils.isMac()) {
			for (String line : FileUtils.executeCommandToStringList(new String[] { "xcodebuild", "-version" })) {
				// A line such as "Xcode 15.4" gives version "15.4".
				if (line.startsWith("Xcode ")) {
					result.check = true;
					result.version = line.substring("Xcode ".length()).trim();
					break;
				}
			}
			if (result.check) {
				List<String> lines = FileUtils.executeCommandToStringList(new String[] { "xcode-select", "-p" });
				// Only the first output line of xcode-select is used.
				result.path = lines.isEmpty() ? "" : lines.get(0).trim();
			}
		}
		return result;
	}

	/**
	 * The exit status of "xcodebuild -checkFirstLaunchStatus": 0 when Xcode is set up.
	 */
	public int getXcodeFirstLaunchStatus() {
		if (!OsUtils.isMac()) {
			// -1 off the Mac, and also when no exit status is reported.
			return -1;
		}
		final int[] status = new int[] { -1 };
		// Output is ignored; only the exit status matters.
		FileUtils.executeCommand(new String[] { "xcodebuild", "-checkFirstLaunchStatus" }, null, new FileUtils.ExecuteCommandCallback() {
			@Override
			public void commandOutput(String line) {
			}

			@Override
			public void commandErrorOutput(String line) {
			}

			@Override
			public void commandError(Exception exception) {
			}

			@Override
			public void commandExit(int result) {
				status[0] = result;
			}
		});
		return status[0];
	}

	public String getXcodeLatestSdkVersion() {
		if (OsUtils.isMac()) {
			List<String> lines = FileUtils.executeCommandToStringList(new String[] { "xcrun", "--sdk", "iphonesimulator", "--show-sdk-version" });
			for (String line : lines) {
				// Only a line made of digits and dots is taken, so other output is skipped.
				if (line.trim().matches("\\d+(\\.\\d+)*")) {
					return line.trim();
				}
			}
		}
		return "";
	}

	/**
	 * Checks that a simulator runtime is installed for the latest iOS SDK; the version is that
	 * SDK's.
	 */
	public CheckVersionResult hasXcodeSimulatorForLatestSdkVersion() {
		CheckVersionResult result = new CheckVersionResult();
		// The SDK version is filled in even when no runtime is found, so the caller can name the
		// one needed.
		result.version = getXcodeLatestSdkVersion();
		if (StringUtils.isNotBlank(result.version)) {
			for (String line : FileUtils.executeCommandToStringList(new String[] { "xcrun", "simctl", "list", "runtimes" })) {
				// A line such as "iOS 17.5 ..." matches version 17.5. A runtime marked unavailable
				// does not count.
				if (line.startsWith("iOS " + result.version) && !line.contains("unavailable")) {
					result.check = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The entries of a provisioning profile, decoded with "security cms" (macOS).
	 */
	private Hashtable<String, Object> readProvisioningProfile(String provisioningProfile) {
		Hashtable<String, Object> dict = new Hashtable<>();
		if (OsUtils.isMac() && FileUtils.fileExists(provisioningProfile)) {
			List<String> lines = FileUtils.executeCommandToStringList(new String[] { "security", "cms", "-D", "-i", provisioningProfile });
			StringBuilder sb = new StringBuilder();
			boolean inPlist = false;
			for (String line : lines) {
				// Lines printed before "<?xml" are dropped, so the parser sees only the plist.
				if (line.startsWith("<?xml")) {
					inPlist = true;
				}
				if (inPlist) {
					sb.append(line).append('\n');
				}
			}
			PListParser parser = new PListParser(dict);
			parser.parseString(sb.toString());
		}
		return dict;
	}

	private String getProfileString(String provisioningProfile, String key) {
		// Each call runs security again. Values that are not strings give "".
		Object value = readProvisioningProfile(provisioningProfile).get(key);
		return (value instanceof String) ? (String) value : "";
	}

	/**
	 * "debug" for development profiles, "enterprise" for in-house ones, "adhoc" for profiles with
	 * devices, otherwise "appstore".
	 */
	public String getProvisioningProfileType(String provisioningProfile) {
		Hashtable<String, Object> dict = readProvisioningProfile(provisioningProfile);
		// The order matters: get-task-allow is checked first, so a profile that has it is "debug"
		// even when it lists devices.
		if (Boolean.TRUE.equals(dict.get("get-task-allow"))) {
			return "debug";
		}
		if (Boolean.TRUE.equals(dict.get("ProvisionsAllDevices"))) {
			return "enterprise";
		}
		if (dict.containsKey("ProvisionedDevices")) {
			return "adhoc";
		}
		return "appstore";
	}

	public String getProvisioningProfileTeamId(String provisioningProfile) {
		return getProfileString(provisioningProfile, "com.apple.developer.team-identifier");
	}

	/**
	 * The app id of the profile without its team prefix ("TEAMID.org.example.app" gives
	 * "org.example.app").
	 */
	public String getProvisioningProfileAppId(String provisioningProfile) {
		String appId = getProfileString(provisioningProfile, "application-identifier");
		int dot = appId.indexOf('.');
		// Only the part before the first dot is removed.
		return (dot >= 0) ? appId.substring(dot + 1) : appId;
	}

	public String getProvisioningProfileGroup(String provisioningProfile) {
		if (OsUtils.isMac() && FileUtils.fileExists(provisioningProfile)) {
			boolean inGroups = false;
			for (String line : FileUtils.executeCommandToStringList(new String[] { "security", "cms", "-D", "-i", provisioningProfile })) {
				String trimmed = line.trim();
				// Reads the raw plist lines and gives the first string after the groups key. The
				// search stops at the end of the array or the next key, and gives "" when there is
				// none.
				if (trimmed.equals("<key>com.apple.security.application-groups</key>")) {
					inGroups = true;
				} else if (inGroups && (trimmed.startsWith("</array>") || trimmed.startsWith("<key>"))) {
					break;
				} else if (inGroups && trimmed.startsWith("<string>")) {
					return trimmed.replace("<string>", "").replace("</string>", "");
				}
			}
		}
		return "";
	}

	public List<String> getProvisioningProfileDeviceIds(String provisioningProfile) {
		List<String> ids = new ArrayList<>();
		if (OsUtils.isMac() && FileUtils.fileExists(provisioningProfile)) {
			boolean inDevices = false;
			for (String line : FileUtils.executeCommandToStringList(new String[] { "security", "cms", "-D", "-i", provisioningProfile })) {
				String trimmed = line.trim();
				if (trimmed.equals("<key>ProvisionedDevices</key>")) {
					inDevices = true;
				} else if (inDevices && trimmed.startsWith("</array>")) {
					break;
				} else if (inDevices && trimmed.startsWith("<string>")) {
					ids.add(trimmed.replace("<string>", "").replace("</string>", ""));
				}
			}
		}
		return ids;
	}

	public boolean hasProvisioningProfileAssociatedDomains(String provisioningProfile) {
		// Only the presence of the key is checked, not its value.
		return readProvisioningProfile(provisioningProfile).containsKey("com.apple.developer.associated-domains");
	}

	public boolean hasProvisioningProfilePushNotifications(String provisioningProfile) {
		return readProvisioningProfile(provisioningProfile).containsKey("aps-environment");
	}

	//endregion
}
