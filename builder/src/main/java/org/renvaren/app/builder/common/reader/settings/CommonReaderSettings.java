/*
 * Extends the base settings with the reader's extra folder keys, a synchronized cache of available
 * Bible versions, and lookups for the external aeneas and dido tools. Tool detection probes fixed
 * per-OS directories in a set order, and version detection reads a VERSION file or falls back to
 * dist-info metadata.json beside the installed package. checkMinimumAeneasVersion builds on
 * getAeneasVersion, and getAeneasVersion builds on getAeneasPackageFolder. Helper getters resolve
 * documentation, images and plans paths, and loadable assistant tasks for a gallery.
 */
package org.renvaren.app.builder.common.reader.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.settings.AeneasProgramMode;
import org.renvaren.app.builder.common.settings.Folders;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;
import org.renvaren.app.lib.scripture.assistant.AssistantTasksParser;

public abstract class CommonReaderSettings extends Settings {
	/**
	 * Registers the extra folder keys that later getDefaultFolder lookups use, such as "aeneas" in
	 * isAeneasInstalled and isAeneasCliInstalled and "dido" in isDidoInstalled.
	 */
	public CommonReaderSettings() {
		// add SAB specific folders
		Folders folders = getDefaultFolders();
		folders.add("audio");
		folders.add("audio-timing");
		folders.add("books");
		folders.add("book-collections");
		folders.add("contents");
		folders.add("fonts");
		folders.add("images");
		folders.add("aeneas");
		folders.add("dido");
		folders.add("espeak");
		folders.add("libreoffice");
		folders.add("slideshows");
		folders.add("video");
	}
	
	/**
	 * Candidate aeneas locations; the numeric suffixes do not reflect probe order, which is set
	 * separately in getDefaultAeneasFolder and getAeneasPackageFolder.
	 */
	private static final String AENEAS_WINDOWS_FOLDER_1 = "C:\\sync\\aeneas-master";
	private static final String AENEAS_WINDOWS_FOLDER_2 = "C:\\sync\\aeneas";
	private static final String AENEAS_LINUX_FOLDER = "/home/aeneas";
	private static final String AENEAS_LINUX_INSTALL_FOLDER_1 = "/usr/share/python-aeneas";
	private static final String AENEAS_LINUX_INSTALL_FOLDER_2 = "/usr/share/python3-aeneas";
	private static final String AENEAS_MAC_INSTALL_FOLDER_1 = "/Library/Frameworks/Python.framework/Versions/2.7/lib/python2.7/site-packages/aeneas";
	private static final String AENEAS_MAC_INSTALL_FOLDER_3 = "/Library/Frameworks/Python.framework/Versions/3.7/lib/python3.7/site-packages/aeneas";
	private static final String AENEAS_MAC_INSTALL_FOLDER_4 = "/Library/Frameworks/Python.framework/Versions/3.9/lib/python3.9/site-packages/aeneas";
	private static final String AENEAS_MAC_INSTALL_FOLDER_2 = "/usr/local/lib/python2.7/site-packages/aeneas";
	private static final String AENEAS_WINDOWS_INSTALL_FOLDER_1 = "C:\\Python27\\Lib\\site-packages\\aeneas";
	private static final String AENEAS_WINDOWS_INSTALL_FOLDER_2 = "C:\\Python37-32\\Lib\\site-packages\\aeneas";
	private static final String AENEAS_WINDOWS_INSTALL_FOLDER_3 = System.getenv("ProgramFiles") + "\\Python39\\Lib\\site-packages\\aeneas";
	private static final String FLATPAK_APP_LIB_FOLDER = "/app/lib";
	/**
	 * Lower bound for checkMinimumAeneasVersion; a detected version compares at or above it to
	 * pass.
	 */
	private static final String AENEAS_MINIMUM_VERSION = "1.3.0";
	
	/**
	 * Null means the list was never set or was cleared; all access goes through the synchronized
	 * methods below.
	 */
	private List<BiblesManager.BookCollectionInfo> mAvailableBibleVersions;
	
	/**
	 * Returns a fresh copy so callers can modify it without touching the cache, or null when
	 * nothing is cached.
	 */
	public synchronized List<BiblesManager.BookCollectionInfo> getAvailableBibleVersions() {
		List<BiblesManager.BookCollectionInfo> result = null;
		if (mAvailableBibleVersions != null)
			result = new ArrayList<BiblesManager.BookCollectionInfo>(mAvailableBibleVersions);
		return result;
	}
	
	/**
	 * Copies the caller's list so its later changes don't leak into the cache; versions must not
	 * be null, since the ArrayList copy constructor rejects it.
	 */
	public synchronized void setAvailableBibleVersions(List<BiblesManager.BookCollectionInfo> versions) {
		mAvailableBibleVersions = new ArrayList<BiblesManager.BookCollectionInfo>(versions);
	}
	
	public synchronized void clearAvailableBibleVersions() {
		mAvailableBibleVersions = null;
	}
	
	@Override
	public List<String> getInterfaceStringsFilenames() {
		List<String> filenames = super.getInterfaceStringsFilenames();
		// Adds the reader's interface strings file after the base class's filenames.
		filenames.add(FileUtils.fileSep(getInfoDir(), "common-reader-interface.txt"));
		return filenames;
	}
	
	public String getSyncChangesFilename() {
		return FileUtils.fileSep(getInfoDir(), "sync-changes.tab");
	}
	
	/**
	 * The per-user installer folder wins whenever it exists; otherwise the first existing
	 * OS-specific folder is used, and "" is returned when none exists or the OS is unrecognised.
	 */
	public static String getDefaultAeneasFolder() {
		String dir = "";
		String installerDir = getDefaultAeneasInstallerFolder();
		if (FileUtils.directoryExists(installerDir)) {
			return installerDir;
		}
		if (OsUtils.isWindows()) {
			if (FileUtils.directoryExists(AENEAS_WINDOWS_FOLDER_1))
				dir = AENEAS_WINDOWS_FOLDER_1;
			else if (FileUtils.directoryExists(AENEAS_WINDOWS_FOLDER_2))
				dir = AENEAS_WINDOWS_FOLDER_2;
		} else if (OsUtils.isLinux()) {
			if (FileUtils.directoryExists(AENEAS_LINUX_FOLDER))
				dir = AENEAS_LINUX_FOLDER;
		} else if (OsUtils.isMac()) {
			// Mac probe order here is the 2.7 framework, /usr/local 2.7, then 3.7 and 3.9, the
			// reverse of the newest-first order in getAeneasPackageFolder.
			if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_1))
				dir = AENEAS_MAC_INSTALL_FOLDER_1;
			else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_2))
				dir = AENEAS_MAC_INSTALL_FOLDER_2;
			else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_3))
				dir = AENEAS_MAC_INSTALL_FOLDER_3;
			else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_4))
				dir = AENEAS_MAC_INSTALL_FOLDER_4;
		}
		return dir;
	}
	
	/**
	 * Builds <per-user data dir>/SIL/<app>; for example, on Linux with XDG_DATA_HOME unset and
	 * home /home/u, "Aeneas" gives /home/u/.local/share/SIL/Aeneas.
	 */
	protected static String getDefaultInstallFolder(String app) {
		String localAppData = "";
    	if (OsUtils.isWindows()) {
    		localAppData = System.getenv("LOCALAPPDATA");
    		if (StringUtils.isBlank(localAppData)) {
    			// Windows falls back to the home directory when LOCALAPPDATA is missing or blank.
    			localAppData = System.getProperty("user.home");
    		}
    	} else if (OsUtils.isMac()) {
    		localAppData = FileUtils.fileSep(System.getProperty("user.home"), "Library", "Application Support");
    	} else if (OsUtils.isLinux()) {
    		localAppData = System.getenv("XDG_DATA_HOME");
    		if (StringUtils.isBlank(localAppData)) {
    			localAppData = FileUtils.fileSep(System.getProperty("user.home"), ".local", "share");
    		}
    	}
    	// An unrecognised OS leaves the value "", so no SIL/app suffix is appended and "" is
    	// returned.
    	if (StringUtils.isNotBlank(localAppData)) {
    		localAppData = FileUtils.fileSep(localAppData, "SIL", app);
    	}
    	return localAppData;
	}
	
	public static String getDefaultAeneasInstallerFolder() {
		return getDefaultInstallFolder("Aeneas");
	}
	
	public static String getDefaultDidoInstallerFolder() {
		return getDefaultInstallFolder("Dido");
	}
	
	/**
	 * Tries the configured "aeneas" folder first and only falls back to auto-detection when that
	 * folder doesn't exist; true if either one exists.
	 */
	public boolean isAeneasInstalled() {
		boolean result = false;
		String folder = getDefaultFolder("aeneas");
		if (!FileUtils.directoryExists(folder))
			folder = getDefaultAeneasFolder();
		if (FileUtils.directoryExists(folder)) {
			result = true;
		}
		return result;
	}

	/**
	 * True only when getAeneasPackageFolder found a package directory for the current OS.
	 */
	public static boolean isAeneasPackageInstalled() {
		String installFolder = getAeneasPackageFolder();
		return FileUtils.directoryExists(installFolder);
	}
	
	/**
	 * Checks only the configured folder, with no fallback to auto-detected locations.
	 */
	public boolean isAeneasCliInstalled() {
		return hasAeneasCliFile(getDefaultFolder("aeneas"));
	}
	
	public boolean isDidoInstalled() {
		String folder = getDefaultFolder("dido");
		// A blank configured folder counts as not installed without touching the file system.
		if (StringUtils.isBlank(folder)) {
			return false;
		}
		// OsUtils supplies the platform's executable name, so the same check covers each OS.
		String didoPath = FileUtils.fileSep(folder, OsUtils.getExecutableName("dido"));
		return FileUtils.fileExists(didoPath);
	}

	public AeneasProgramMode getPreferredAeneasProgramMode() {
		// Reads the "aeneas-mode" preference and defaults to READ_BEYOND; a stored value that
		// fromString can't map yields null, which also falls back to READ_BEYOND.
		AeneasProgramMode mode = AeneasProgramMode.fromString(getPreference("aeneas-mode", AeneasProgramMode.READ_BEYOND.getText()));
		return (mode != null) ? mode : AeneasProgramMode.READ_BEYOND;
	}

	/**
	 * Returns the first existing pip-style package folder for the current OS, or null when none
	 * exists or the OS is not handled.
	 */
	public static String getAeneasPackageFolder() {
		String installFolder = null;
		switch (OsUtils.getOS())
		{
		case Linux:
			// The python3 system package is preferred over the older python package, and the
			// Flatpak /app/lib tree is searched only if neither exists.
			if (FileUtils.directoryExists(AENEAS_LINUX_INSTALL_FOLDER_2))
			{
				installFolder= AENEAS_LINUX_INSTALL_FOLDER_2;
			} else if (FileUtils.directoryExists(AENEAS_LINUX_INSTALL_FOLDER_1))
			{
				installFolder= AENEAS_LINUX_INSTALL_FOLDER_1;
			}
			else if (FileUtils.directoryExists(FLATPAK_APP_LIB_FOLDER))
			{
				// String.matches needs the whole name to match, so "python3.11" qualifies but
				// "python3" or "python3.11-dev" does not.
				String regexPython = "python3\\.[0-9]+";
				List<String> pythonFolders = FileUtils.getFilenameListUsingFilter(FLATPAK_APP_LIB_FOLDER, (dir, name) -> name.matches(regexPython));
				if (!pythonFolders.isEmpty())
				{
					// Takes the first python3.x folder, in listing order, that holds
					// site-packages/aeneas.
					for (String pythonFolder : pythonFolders)
					{
						String aeneasFolder = FileUtils.fileSep(FLATPAK_APP_LIB_FOLDER, pythonFolder, "site-packages", "aeneas");
						if (FileUtils.directoryExists(aeneasFolder))
						{
							installFolder = aeneasFolder;
							break;
						}
					}
				}
			}
			
			break;
		case Mac:
			if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_4))
			{
				installFolder= AENEAS_MAC_INSTALL_FOLDER_4;
			} else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_3))
			{
				installFolder= AENEAS_MAC_INSTALL_FOLDER_3;
			} else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_2))
			{
				installFolder= AENEAS_MAC_INSTALL_FOLDER_2;
			} else if (FileUtils.directoryExists(AENEAS_MAC_INSTALL_FOLDER_1))
			{
				installFolder= AENEAS_MAC_INSTALL_FOLDER_1;
			}
			break;
		case Windows:
			if (FileUtils.directoryExists(AENEAS_WINDOWS_INSTALL_FOLDER_3))
			{
				installFolder= AENEAS_WINDOWS_INSTALL_FOLDER_3;
			} else if (FileUtils.directoryExists(AENEAS_WINDOWS_INSTALL_FOLDER_2))
			{
				installFolder= AENEAS_WINDOWS_INSTALL_FOLDER_2;
			} else if (FileUtils.directoryExists(AENEAS_WINDOWS_INSTALL_FOLDER_1))
			{
				installFolder= AENEAS_WINDOWS_INSTALL_FOLDER_1;
			}
			break;
		default:
		}
		return installFolder;
	}

	/**
	 * Returns "" when no version can be found.
	 */
	public static String getAeneasVersion(String aeneasFolder) {
		String version = "";
		if (FileUtils.directoryExists(aeneasFolder)) {
			// check VERSION file for version information
			String readmeFilename = FileUtils.fileSep(aeneasFolder, "VERSION");
			// The trimmed VERSION file content is the version, for example "1.7.3\n" becomes
			// "1.7.3".
			if (FileUtils.fileExists(readmeFilename)) {
				version = FileUtils.readFileToString(readmeFilename);
				if (version != null)
					version = version.trim();
			}
		}
		// Falls back to the installed package only when the given folder gave no version, so the
		// version found may belong to the package rather than aeneasFolder.
		if (StringUtils.isBlank(version) && isAeneasPackageInstalled()) {
			// check for aeneas-x.y* install files
			String installFolder = getAeneasPackageFolder();
			// dist-info folders sit beside the package, so the parent of .../site-packages/aeneas,
			// which is site-packages, is listed.
			String parentFolder = FileUtils.getParentDir(installFolder);
			List<String> folders = FileUtils.getSubDirectoryList(parentFolder);
			if (folders != null) {
				for (String folder : folders) {
					// read version info from aeneas-x.y+.dist-info/metadata.json
					if (folder.startsWith("aeneas-") && folder.endsWith("dist-info")) {
						String metadataFilename = FileUtils.fileSep(parentFolder, folder, "metadata.json");
						if (FileUtils.fileExists(metadataFilename)) {
							version = readAeneasVersionFromMetadataJson(metadataFilename);
						}
						// Stops at the first aeneas-*dist-info folder even when it lacks
						// metadata.json, in which case the version stays "".
						break;
					}
				}
			}
		}
		return version;
	}
	
	/**
	 * Parses the file as a JSON object and returns its top-level "version" member as a string.
	 */
	private static String readAeneasVersionFromMetadataJson(String metadataFilename) {
		String json = FileUtils.readFileToString(metadataFilename);
		JsonElement jelement = JsonParser.parseString(json);
		JsonObject jobject = jelement.getAsJsonObject();
		return jobject.get("version").getAsString();
	}

	/**
	 * Valid when the folder has the source-checkout layout (aeneas subfolder, a setup-check script
	 * and a VERSION file), or else when it holds the aeneas-cli executable.
	 */
	public static boolean isAeneasFolderValid(String aeneasFolder) {
		boolean result = false;
		if (FileUtils.directoryExists(aeneasFolder)) {
			// must have: aeneas folder
			//            check dependencies or aeneas check setup
			//            VERSION file
			String aeneasDir = FileUtils.fileSep(aeneasFolder, "aeneas");
			String checkFilename1 = FileUtils.fileSep(aeneasFolder, "aeneas_check_setup.py");
			String checkFilename2 = FileUtils.fileSep(aeneasFolder, "check_dependencies.py");
			String versionFilename = FileUtils.fileSep(aeneasFolder, "VERSION");
			result = (FileUtils.directoryExists(aeneasDir) &&
					(FileUtils.fileExists(checkFilename1) || FileUtils.fileExists(checkFilename2)) &&
					FileUtils.fileExists(versionFilename)
					);
			if (!result)
				result = hasAeneasCliFile(aeneasFolder);
		}
		return result;
	}
	
	/**
	 * Used by both validity and version checks; a missing folder returns false before any path is
	 * built.
	 */
	private static boolean hasAeneasCliFile(String aeneasFolder)
	{
		if (! FileUtils.directoryExists(aeneasFolder))
			return false;
		String aeneasCliFilename = FileUtils.fileSep(aeneasFolder, OsUtils.getExecutableName("aeneas-cli"));
		return FileUtils.fileExists(aeneasCliFilename);

	}
	
	/**
	 * For example, version "1.2.5" compares below "1.3.0" and fails, while "1.7.3" passes; when no
	 * version is found, the presence of aeneas-cli decides the result.
	 */
	public static boolean checkMinimumAeneasVersion(String aeneasFolder) {
		boolean result;
		String version = getAeneasVersion(aeneasFolder);
		if (StringUtils.isNotBlank(version)) {
			int cmp = StringUtils.compareVersions(version, AENEAS_MINIMUM_VERSION);
			result = cmp >= 0;
		}
		else
			result = hasAeneasCliFile(aeneasFolder);
		return result;
	}
	
	/**
	 * Defaults to "" so that subclasses can override these to supply their own document names.
	 */
	protected String getAeneasDocFilename() {
		return "";
	}
	
	protected String getAudacityDocFilename() {
		return "";
	}
	
	public String getAeneasDocFilenameWithPath() {
		return getDocFilenameWithPath(getAeneasDocFilename());
	}
	
	public String getAudacityDocFilenameWithPath() {
		return getDocFilenameWithPath(getAudacityDocFilename());
	}
	
	public String getDefaultBookCollectionName() {
		return StringManager.INSTANCE.getString("Book_Collection_Default_Name");
	}
	
	public String getJesusFilmImagesDir() {
		return getImagesSubDir("jesus-film");
	}
	
	public String getGospelFilmsImagesDir() {
		return getImagesSubDir("gospel-films");
	}
	
	/**
	 * Returns null when there is no images dir.
	 */
	public String getImagesSubDir(String subDir) {
		String imagesDir = getImagesDir();
		String imagesSubDir = null;
		if (imagesDir != null) {
			imagesSubDir = FileUtils.fileSep(imagesDir, subDir);
			// If the subfolder is missing, the path with "App Builder" replaced by "SAB" is
			// returned without checking that it exists.
			if (!FileUtils.directoryExists(imagesSubDir)) {
				imagesSubDir = imagesSubDir.replace("App Builder", "SAB");
			}
		}
		return imagesSubDir;
	}
	
	/**
	 * Prefers the build environment's "app.builder" folder, falls back to the default App Builder
	 * dir, and returns null when neither exists.
	 */
	public String getPlansDir() {
		String result = null;
		String progDir = getBuildEnv().getFolder("app.builder");
		if (! FileUtils.directoryExists(progDir)) {
			progDir = getDefaultAppBuilderDir();
		}
		if (FileUtils.directoryExists(progDir)) {
			result = FileUtils.fileSep(progDir, "plans");
		}
		return result;
	}

	public AssistantTasks getTasksForGallery() {
		AssistantTasks tasks = new AssistantTasks();
		String filename = getTasksGalleryFilename();
		// The lines are read only to confirm that the file is readable; the actual parse is done
		// by FileManager.parseFile, which fills tasks through the parser.
		List<String> lines = FileUtils.readFileToStringList(filename);
		// An unreadable or missing file yields an empty task list.
		if (lines != null) {
			AssistantTasksParser parser = new AssistantTasksParser();
			parser.setTasks(tasks);
			FileManager.parseFile(parser, filename);
			// for gallery, disable all tasks
			for (AssistantTask task : tasks) {
				task.setEnabled(false);
			}
		}
		return tasks;
	}

	@Override
	public String getRepoDirForAndroidAppProject() {
		// Joins the fixed project subpath source/projects/apps/app-project-scripture onto the
		// repository directory.
		return FileUtils.fileSep(getRepoDir(), "source", "projects", "apps", "app-project-scripture");
	}
}
