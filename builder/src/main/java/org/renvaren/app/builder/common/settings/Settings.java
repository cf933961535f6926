/*
 * Holds the global settings of a builder program. Subclasses supply its identity: the program,
 * version, colours and document filenames. Every program sub-folder is resolved on each call from
 * the APP_BUILDER folder of the build environment, or from the code's own location when that
 * folder is blank. Preferences live in one sorted string map, with typed getters that fall back to
 * a default when a value is missing or unreadable. The load methods fill the country,
 * language-code and script tables from files in the info folder, so they give results only once
 * the program folder resolves.
 */
package org.renvaren.app.builder.common.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.AppBuilderLogs;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.publish.AppPublishing;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontCache;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.FontGroups;
import org.renvaren.app.lib.common.country.CountryList;
import org.renvaren.app.lib.common.country.CountryParser;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.langcodes.LangCodesParser;
import org.renvaren.app.lib.common.langcodes.LangScripts;
import org.renvaren.app.lib.common.langcodes.LangScriptsParser;
import org.renvaren.app.lib.common.parser.ChangesParser;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Global settings of a builder program: its identity, the program folders (info, images, data,
 * html, docs, pwa, settings), the user's folders, the build environment, preferences and the
 * interface language. Saved by SettingsWriter and read back by SettingsParser.
 */
public abstract class Settings {

	/**
	 * Name of the folder created under the user's documents folder, also returned by
	 * getDefaultAppBuilderFolderName.
	 */
	private static final String APP_BUILDER_FOLDER_NAME = "App Builder";
	/**
	 * Keys in mPreferences; each getter below pairs its key with a default, so renaming a key
	 * leaves any value stored under the old name unread.
	 */
	private static final String PREF_LEFT_PANE_WIDTH = "left-pane-width";
	private static final String PREF_SIMPLE_VIEW = "simple-view";
	private static final String PREF_KEEP_LOGS = "keep-logs";
	private static final String PREF_EXPERIMENTAL_MODE = "experimental-mode";
	private static final String PREF_VIEWER = "viewer-enabled";
	private static final String PREF_PWA_DEVELOPER = "pwa-developer";
	private static final String PREF_AERO_USERNAME = "aero-username";
	private static final String PREF_AERO_PASSWORD = "aero-password";
	private static final String PREF_STORE_LISTING_LANGUAGE = "store-listing-language";
	/**
	 * Key under which the audio include mode is kept in mFileIncludeSettings; the constructor
	 * registers it with COPY_FILE_TO_APPDEF_DATA.
	 */
	private static final String FILE_TYPE_AUDIO = "audio";

	private final BuildEnvironment mBuildEnv;
	private final Folders mDefaultFolders;
	private final List<String> mAppFilenames;
	private final FileIncludeSettings mFileIncludeSettings;
	private final TranslationMappings mTranslationMappings;
	private final AppPublishing mAppPublishing;
	/**
	 * TreeMap keeps preferences sorted by name; setPreference removes a name instead of storing
	 * null, so a null from get always means the name is absent.
	 */
	private final Map<String, String> mPreferences;
	private final FontGroups mFontGroups;
	private final FontCache mFontCache;
	private final CountryList mCountries;
	private final LangCodes mLangCodes;
	private final LangScripts mLangScripts;
	private final List<String> mAppBuilderInterfaceLanguages;
	private final List<String> mKeys;
	/**
	 * Kept in step with mPageIdToPanel by addPageMapping and clearPageMappings; the LinkedHashMap
	 * keeps panels in the order they were added.
	 */
	private final Map<JPanel, String> mPanelToPageId;
	private final Map<String, JPanel> mPageIdToPanel;
	/**
	 * Starts with width 800 and height 550; the final object is handed out directly, so callers
	 * change it in place rather than replace it.
	 */
	private final Rectangle mProgramWindowPosition;
	private final Dimension mFileOpenWindowDimension;
	private final ObjectBuilder mObjectBuilder;
	private String mDefaultStartOfPackageName;
	private String mTheme;
	private String mDarkTheme;
	private String mLibraryPath;
	private AppBuilderLogs mLogs;
	/**
	 * Null until setAeroAsrLanguages is called; hasAeroAsrLanguages guards against that.
	 */
	private LangCodes mAeroAsrLanguages;

	public Settings() {
		// The environment gets a reference to this object while the fields below are still unset.
		mBuildEnv = new BuildEnvironment(this);
		mDefaultFolders = new Folders();
		// These five names are the default folders; setFolder sends them here and every other name
		// to the build environment.
		mDefaultFolders.add(Folder.APP_PROJECTS);
		mDefaultFolders.add(Folder.KEYSTORE);
		mDefaultFolders.add(Folder.PROVISIONING_PROFILE);
		mDefaultFolders.add(Folder.THEMES);
		mDefaultFolders.add(Folder.DOWNLOADS);
		mAppFilenames = new ArrayList<>();
		mFileIncludeSettings = new FileIncludeSettings();
		mFileIncludeSettings.add(FILE_TYPE_AUDIO, FileIncludeMode.COPY_FILE_TO_APPDEF_DATA);
		mTranslationMappings = new TranslationMappings();
		mAppPublishing = new AppPublishing();
		mPreferences = new TreeMap<>();
		mFontGroups = new FontGroups();
		mFontCache = new FontCache();
		mCountries = new CountryList();
		mLangCodes = new LangCodes();
		mLangScripts = new LangScripts();
		mAppBuilderInterfaceLanguages = new ArrayList<>();
		mKeys = new ArrayList<>();
		mPanelToPageId = new LinkedHashMap<>();
		mPageIdToPanel = new HashMap<>();
		mProgramWindowPosition = new Rectangle(-9999, -9999, 800, 550);
		mFileOpenWindowDimension = new Dimension(700, 500);
		mObjectBuilder = new ObjectBuilder();
		mDefaultStartOfPackageName = "org.example";
		mTheme = "FlatLightLaf";
		// The marker "USE_MAIN" makes isThemeDark use the main theme in dark mode as well.
		mDarkTheme = "USE_MAIN";
		// Empty rather than null, and setLibraryPath keeps it that way.
		mLibraryPath = "";
	}

	//region Program identity

	public abstract AppBuilderProgram getProgram();
	public abstract String getSettingsFilename();
	public abstract String getVersion();
	public abstract String getVersionBuild();
	public abstract String getWebsiteUrl();
	public abstract String getAppStringsFilename();
	public abstract String getIconsDir();
	public abstract String getDefaultAppsFolderName();
	public abstract String getAcknowledgements();
	public abstract Color getProgramColor();
	public abstract Color getProgramColorDark();
	public abstract String getRepoDirForAndroidAppProject();
	/**
	 * Used only through getDistributingAppsFilenameWithPath, which puts the docs folder in front
	 * of it.
	 */
	protected abstract String getDistributingAppsFilename();

	public String getProgramName() {
		return getProgram().getProgramName();
	}

	public String getProgramAbbrev() {
		return getProgram().getProgramAbbrev();
	}

	/**
	 * These four checks compare enum identity, so at most one of them is true for a program.
	 */
	public boolean isSab() {
		return getProgram() == AppBuilderProgram.SAB;
	}

	public boolean isRab() {
		return getProgram() == AppBuilderProgram.RAB;
	}

	public boolean isDab() {
		return getProgram() == AppBuilderProgram.DAB;
	}

	public boolean isKab() {
		return getProgram() == AppBuilderProgram.KAB;
	}

	/**
	 * The implementation version of the jar the package came from, or "" when run from classes.
	 */
	protected String getPackageVersion(Package pkg) {
		// A null package or a blank version gives "". Otherwise the text before the first dash is
		// kept: "1.2.3-45" gives "1.2.3", and a version with no dash is returned whole.
		String version = (pkg != null) ? pkg.getImplementationVersion() : null;
		if (StringUtils.isBlank(version)) {
			return "";
		}
		int dash = version.indexOf('-');
		return (dash > 0) ? version.substring(0, dash) : version;
	}

	/**
	 * The build part of the implementation version ("1.2.3-45" gives "45"), or "".
	 */
	protected String getPackageVersionBuild(Package pkg) {
		String version = (pkg != null) ? pkg.getImplementationVersion() : null;
		if (StringUtils.isBlank(version)) {
			return "";
		}
		int dash = version.indexOf('-');
		// The text after the first dash is returned, so "1.2.3-45-rc" gives "45-rc". No dash, or a
		// dash at index 0, gives "".
		return (dash > 0) ? version.substring(dash + 1) : "";
	}

	public ObjectBuilder getObjectBuilder() {
		return mObjectBuilder;
	}

	public Color getTitleBarColor() {
		return getProgramColor();
	}

	public Color getSelectionBackgroundColor() {
		return getProgramColor();
	}

	public Color getSelectionInactiveBackgroundColor() {
		Color c = getSelectionBackgroundColor();
		// Each channel moves two thirds of the way toward 192, with integer division: 0 gives
		// 384/3 = 128 and 255 gives 639/3 = 213, so every channel stays between 128 and 213.
		return new Color((c.getRed() + 2 * 192) / 3, (c.getGreen() + 2 * 192) / 3, (c.getBlue() + 2 * 192) / 3);
	}

	public String getDefaultFontFamily() {
		return "Charis SIL Compact";
	}

	public String getDefaultArabicFontFamily() {
		return "Scheherazade New";
	}

	public String getPublishingWebsiteUrl() {
		return mAppPublishing.getServer().getUrl();
	}

	public String getGoogleDeveloperConsoleWebsiteUrl() {
		return "https://play.google.com/console";
	}

	//endregion
	//region Program folders

	/**
	 * The folder the program runs from: the folder of its jar (or classes folder), or the parent
	 * of that folder when the parent holds the program folders.
	 */
	public String getDefaultAppBuilderDir() {
		// Used as the result whenever the code location cannot be turned into a local folder.
		String dir = System.getProperty("user.dir");
		try {
			// The code source is the jar file or the classes folder. A location that is not a file
			// URI makes Paths.get throw, and the catch below keeps the working folder.
			URI uri = Settings.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			File location = Paths.get(uri).toFile();
			// For a jar the folder holding it is used; a classes folder is used as it is.
			File folder = location.isFile() ? location.getParentFile() : location;
			if (folder != null) {
				dir = folder.getPath();
				File parent = folder.getParentFile();
				// The parent wins only when the folder itself is not valid and the parent is. For
				// example, with the jar in App/lib, an invalid lib and a valid App give App.
				if (!mBuildEnv.isAppBuilderDirValid(dir) && parent != null && mBuildEnv.isAppBuilderDirValid(parent.getPath())) {
					dir = parent.getPath();
				}
			}
		} catch (Exception e) {
			// keep the working folder
		}
		return dir;
	}

	/**
	 * The configured program folder, or the default one when none is set.
	 */
	public String getAppBuilderDir() {
		// A blank configured folder falls back to the lookup above, which runs again on every
		// call.
		String dir = mBuildEnv.getFolder(Folder.APP_BUILDER);
		return StringUtils.isNotBlank(dir) ? dir : getDefaultAppBuilderDir();
	}

	private String getAppBuilderSubDir(String name) {
		// Every program sub-folder is built here, so setting APP_BUILDER in the build environment
		// moves all of them together.
		return FileUtils.fileSep(getAppBuilderDir(), name);
	}

	public String getInfoDir() {
		return getAppBuilderSubDir("info");
	}

	public String getImagesDir() {
		return getAppBuilderSubDir("images");
	}

	public String getDataDir() {
		return getAppBuilderSubDir("data");
	}

	public String getHtmlDir() {
		return getAppBuilderSubDir("html");
	}

	public String getDocsDir() {
		return getAppBuilderSubDir("docs");
	}

	public String getPwaDir() {
		return getAppBuilderSubDir("pwa");
	}

	public String getSettingsDir() {
		return getAppBuilderSubDir("settings");
	}

	public String getFontSourceDir() {
		return getAppBuilderSubDir("fonts");
	}

	public String getMenuItemImagesDir() {
		return FileUtils.fileSep(getImagesDir(), "menu-items");
	}

	public String getBackgroundImagesDir() {
		return FileUtils.fileSep(getImagesDir(), "backgrounds");
	}

	public String getBordersDir() {
		return FileUtils.fileSep(getImagesDir(), "borders");
	}

	public String getDrawerImagesDir() {
		return FileUtils.fileSep(getImagesDir(), "drawer");
	}

	public String getSplashImagesDir() {
		return FileUtils.fileSep(getImagesDir(), "splash");
	}

	public String getAudioCoversDir() {
		return FileUtils.fileSep(getImagesDir(), "audio-covers");
	}

	public String getRepoDir() {
		return mBuildEnv.getFolder(Folder.REPOSITORY);
	}

	public String getLibraryPath() {
		return mLibraryPath;
	}

	public void setLibraryPath(String path) {
		mLibraryPath = (path != null) ? path : "";
	}

	public String getJavaRuntimeBinDir() {
		// The JDK bin folder from the build environment is used when it exists; otherwise the bin
		// folder of the running Java is used.
		String jdkBin = mBuildEnv.getJdkBinDir();
		if (FileUtils.directoryExists(jdkBin)) {
			return jdkBin;
		}
		return FileUtils.fileSep(System.getProperty("java.home"), "bin");
	}

	public String getFontSettingsFilename() {
		return FileUtils.fileSep(getInfoDir(), "font-groups.xml");
	}

	public List<String> getInterfaceStringsFilenames() {
		// A new list on each call, so callers may add to it without changing these settings.
		List<String> filenames = new ArrayList<>();
		filenames.add(FileUtils.fileSep(getInfoDir(), "common-interface.txt"));
		return filenames;
	}

	public String getChangesGalleryFilename() {
		// Null in this class; the two gallery methods below read a file only when a name is given
		// and that file exists.
		return null;
	}

	public boolean hasChangesGallery() {
		return FileUtils.fileExists(getChangesGalleryFilename());
	}

	public Changes getChangesForGallery() {
		// Created before the existence check, so callers always get an object, which is empty when
		// there is no file.
		Changes changes = new Changes();
		String filename = getChangesGalleryFilename();
		if (FileUtils.fileExists(filename)) {
			ChangesParser parser = new ChangesParser();
			parser.setChanges(changes);
			FileManager.parseFile(parser, filename);
		}
		return changes;
	}

	public String getTasksGalleryFilename() {
		return null;
	}

	public String getLicensesFilename() {
		return FileUtils.fileSep(getInfoDir(), "licenses.txt");
	}

	public String getOrganizationsFilename() {
		return FileUtils.fileSep(getInfoDir(), "organizations.txt");
	}

	public String getDocFilenameWithPath(String docFilename) {
		// A blank name returns "" instead of the path of the docs folder itself.
		if (StringUtils.isBlank(docFilename)) {
			return "";
		}
		// A docs folder set in the build environment takes priority over the docs folder under the
		// program folder.
		String docsDir = mBuildEnv.getAppBuilderDocsDir();
		return FileUtils.fileSep(StringUtils.isNotBlank(docsDir) ? docsDir : getDocsDir(), docFilename);
	}

	protected String getBuildingAppsDocFilename() {
		// "" here, so getBuildingAppsDocFilenameWithPath returns "" unless a subclass gives a
		// name.
		return "";
	}

	public String getBuildingAppsDocFilenameWithPath() {
		return getDocFilenameWithPath(getBuildingAppsDocFilename());
	}

	public String getDistributingAppsFilenameWithPath() {
		return getDocFilenameWithPath(getDistributingAppsFilename());
	}

	//endregion
	//region User folders

	/**
	 * The per-user folder holding the settings file and logs.
	 */
	public String getAppDataDir() {
		String base;
		// APPDATA is used only when it is set. Windows without it falls through to the last branch
		// and gives home/.config.
		if (OsUtils.isWindows() && StringUtils.isNotBlank(System.getenv("APPDATA"))) {
			base = System.getenv("APPDATA");
		} else if (OsUtils.isMac()) {
			base = FileUtils.fileSep(System.getProperty("user.home"), "Library", "Application Support");
		} else {
			base = System.getenv("XDG_CONFIG_HOME");
			if (StringUtils.isBlank(base)) {
				base = FileUtils.fileSep(System.getProperty("user.home"), ".config");
			}
		}
		// Two more levels are added under the base, the last being the program name, so each
		// program gets its own folder.
		return FileUtils.fileSep(base, "SIL", getProgramName());
	}

	public String getUserDocumentsFolder() {
		String home = System.getProperty("user.home");
		String docs = FileUtils.fileSep(home, "Documents");
		// Falls back to the home folder when it has no Documents folder.
		return FileUtils.directoryExists(docs) ? docs : home;
	}

	public String getAppBuilderDirInUserDocuments() {
		return FileUtils.fileSep(getUserDocumentsFolder(), APP_BUILDER_FOLDER_NAME);
	}

	public String getAppsFolderInMyDocuments() {
		return FileUtils.fileSep(getAppBuilderDirInUserDocuments(), getDefaultAppsFolderName());
	}

	public static String getDefaultAppBuilderFolderName() {
		return APP_BUILDER_FOLDER_NAME;
	}

	/**
	 * A folder name set with the system property "app.builder.folder", or "".
	 */
	public static String getConfiguredAppBuilderFolderName() {
		String name = System.getProperty("app.builder.folder");
		// An unset property gives "", and surrounding spaces are dropped.
		return (name != null) ? name.trim() : "";
	}

	//endregion
	//region Folders, build environment, file include

	public BuildEnvironment getBuildEnv() {
		return mBuildEnv;
	}

	public Folders getDefaultFolders() {
		return mDefaultFolders;
	}

	public String getDefaultFolder(String name) {
		return mDefaultFolders.getValue(name);
	}

	public void setDefaultFolder(String name, String value) {
		// Null is stored as "".
		mDefaultFolders.setValue(name, value != null ? value : "");
	}

	/**
	 * Sets a folder by name: a default folder when it is one, otherwise a build folder.
	 */
	public void setFolder(String name, String value) {
		// Names registered in the constructor go to the default folders; any other name goes to
		// the build environment.
		if (mDefaultFolders.hasFolderName(name)) {
			setDefaultFolder(name, value);
		} else {
			mBuildEnv.setFolder(name, value);
		}
	}

	public FileIncludeSettings getFileIncludeSettings() {
		return mFileIncludeSettings;
	}

	public FileIncludeMode getAudioFileIncludeMode() {
		return mFileIncludeSettings.getIncludeModeForFileType(FILE_TYPE_AUDIO);
	}

	public void setAudioFileIncludeMode(FileIncludeMode mode) {
		mFileIncludeSettings.setIncludeModeForFileType(FILE_TYPE_AUDIO, mode);
	}

	public List<String> getAppFilenames() {
		return mAppFilenames;
	}

	public String getDefaultStartOfPackageName() {
		return mDefaultStartOfPackageName;
	}

	public void setDefaultStartOfPackageName(String value) {
		// Null becomes "" and the value is trimmed.
		mDefaultStartOfPackageName = (value != null) ? value.trim() : "";
	}

	public AppPublishing getAppPublishing() {
		return mAppPublishing;
	}

	public String getDefaultStoreListingLanguage() {
		return getPreference(PREF_STORE_LISTING_LANGUAGE, "en-US");
	}

	public List<String> getKeys() {
		return mKeys;
	}

	public boolean hasKey(String key) {
		return mKeys.contains(key);
	}

	/**
	 * The Android development keystore of the user (~/.android/debug.keystore), used when an app
	 * has no keystore of its own.
	 */
	public boolean hasDevelopmentSigning() {
		// Only checks that the file exists; getDevelopmentSigning builds its Signing whether or
		// not it does.
		return FileUtils.fileExists(getDevelopmentKeystoreFilename());
	}

	public Signing getDevelopmentSigning() {
		Signing signing = new Signing();
		signing.setKeystoreFilename(getDevelopmentKeystoreFilename());
		// The fixed passwords and alias are those of the standard Android debug keystore.
		signing.setKeystorePassword("android");
		signing.setAlias("androiddebugkey");
		signing.setAliasPassword("android");
		return signing;
	}

	private String getDevelopmentKeystoreFilename() {
		return FileUtils.fileSep(System.getProperty("user.home"), ".android", "debug.keystore");
	}

	//endregion
	//region Preferences

	public Map<String, String> getPreferences() {
		return mPreferences;
	}

	public String getPreference(String name) {
		return mPreferences.get(name);
	}

	public String getPreference(String name, String defaultValue) {
		String value = mPreferences.get(name);
		return (value != null) ? value : defaultValue;
	}

	public boolean getBooleanPreference(String name, boolean defaultValue) {
		String value = mPreferences.get(name);
		// A blank or missing value gives the default. Otherwise only "true", in any case, is true,
		// so "yes" gives false and not the default.
		return StringUtils.isNotBlank(value) ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public int getIntegerPreference(String name, int defaultValue) {
		try {
			// A missing name makes trim throw NullPointerException and text that is not a whole
			// number throws NumberFormatException; both are RuntimeExceptions and give the
			// default. " 300 " gives 300, and "3.5" gives the default.
			return Integer.parseInt(mPreferences.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public double getDoublePreference(String name, double defaultValue) {
		try {
			return Double.parseDouble(mPreferences.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public float getFloatPreference(String name, float defaultValue) {
		try {
			return Float.parseFloat(mPreferences.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public void setPreference(String name, String value) {
		// Removing on null is what keeps null values out of the map.
		if (value == null) {
			mPreferences.remove(name);
		} else {
			mPreferences.put(name, value);
		}
	}

	public void setPreference(String name, boolean value) {
		// Stored as "true" or "false", the text getBooleanPreference reads back.
		setPreference(name, Boolean.toString(value));
	}

	public void setPreference(String name, int value) {
		setPreference(name, Integer.toString(value));
	}

	public void setPreference(String name, double value) {
		setPreference(name, Double.toString(value));
	}

	public void setPreference(String name, float value) {
		setPreference(name, Float.toString(value));
	}

	public int getLeftPaneWidth() {
		// 250 when the preference is unset or not a whole number.
		return getIntegerPreference(PREF_LEFT_PANE_WIDTH, 250);
	}

	public void setLeftPaneWidth(int width) {
		setPreference(PREF_LEFT_PANE_WIDTH, width);
	}

	public boolean isSimpleViewPreferred() {
		return getBooleanPreference(PREF_SIMPLE_VIEW, false);
	}

	public void setSimpleViewPreferred(boolean value) {
		setPreference(PREF_SIMPLE_VIEW, value);
	}

	public int getKeepLogs() {
		// 10 when the preference is unset or not a whole number.
		return getIntegerPreference(PREF_KEEP_LOGS, 10);
	}

	public boolean isExperimentalMode() {
		return getBooleanPreference(PREF_EXPERIMENTAL_MODE, false);
	}

	public void setExperimentalMode(boolean value) {
		setPreference(PREF_EXPERIMENTAL_MODE, value);
	}

	public boolean isViewerEnabled() {
		// Unlike the other flags, this one defaults to true.
		return getBooleanPreference(PREF_VIEWER, true);
	}

	public boolean isPWADeveloper() {
		return getBooleanPreference(PREF_PWA_DEVELOPER, false);
	}

	public String getAeroUsername() {
		return getPreference(PREF_AERO_USERNAME, "");
	}

	public String getAeroPassword() {
		return getPreference(PREF_AERO_PASSWORD, "");
	}

	public boolean hasAeroAsrLanguages() {
		// Both null and an empty table give false.
		return mAeroAsrLanguages != null && !mAeroAsrLanguages.isEmpty();
	}

	public LangCodes getAeroAsrLanguages() {
		return mAeroAsrLanguages;
	}

	public void setAeroAsrLanguages(LangCodes languages) {
		mAeroAsrLanguages = languages;
	}

	//endregion
	//region Window, theme and logs

	public Rectangle getProgramWindowPosition() {
		return mProgramWindowPosition;
	}

	public Dimension getFileOpenWindowDimension() {
		return mFileOpenWindowDimension;
	}

	public String getTheme() {
		return mTheme;
	}

	public void setTheme(String theme) {
		mTheme = theme;
	}

	public String getDarkTheme() {
		return mDarkTheme;
	}

	public void setDarkTheme(String theme) {
		mDarkTheme = theme;
	}

	/**
	 * True when the theme in use is a dark one: the dark theme while the system is in dark mode,
	 * otherwise the main theme.
	 */
	public boolean isThemeDark() {
		// The dark theme is used only when the system is in dark mode and the dark theme is not
		// "USE_MAIN" in any case. For example, with dark mode on, "USE_MAIN" and main theme
		// "FlatLightLaf", the main theme is checked and the result is false.
		String theme = (OsUtils.isDarkMode() && !"USE_MAIN".equalsIgnoreCase(mDarkTheme)) ? mDarkTheme : mTheme;
		if (theme == null) {
			return false;
		}
		String lower = theme.toLowerCase();
		// Decided by name alone: "FlatDarculaLaf" contains "darcula", so it gives true.
		return lower.contains("dark") || lower.contains("darcula");
	}

	public AppBuilderLogs getLogs() {
		return mLogs;
	}

	public void setLogs(AppBuilderLogs logs) {
		mLogs = logs;
	}

	public void addPageMapping(JPanel panel, String pageId) {
		// Both directions are written together so lookups by panel and by page id agree.
		mPanelToPageId.put(panel, pageId);
		mPageIdToPanel.put(pageId, panel);
	}

	public void clearPageMappings() {
		mPanelToPageId.clear();
		mPageIdToPanel.clear();
	}

	public Map<JPanel, String> getPanelToPageIdMappings() {
		return mPanelToPageId;
	}

	public Map<String, JPanel> getPageIdToPanelMappings() {
		return mPageIdToPanel;
	}

	//endregion
	//region Interface language

	public TranslationMappings getTranslationMappings() {
		return mTranslationMappings;
	}

	public String getInterfaceLanguage() {
		String lang = mTranslationMappings.getLanguage();
		// A blank language in the translation mappings falls back to "en".
		return StringUtils.isNotBlank(lang) ? lang : "en";
	}

	public List<String> getAppBuilderInterfaceLanguages() {
		return mAppBuilderInterfaceLanguages;
	}

	/**
	 * The language name followed by its code, e.g. "Français (fr)".
	 */
	public String getInterfaceLanguageItemName(String langCode) {
		// The translation mappings are tried first, then the language code table; a code neither
		// knows is returned bare.
		String name = mTranslationMappings.getLanguageNameFromCode(langCode);
		if (StringUtils.isBlank(name)) {
			name = mLangCodes.getLangNameFromCode(langCode);
		}
		return StringUtils.isNotBlank(name) ? name + " (" + langCode + ")" : langCode;
	}

	/**
	 * As getInterfaceLanguageItemName(String), but only the code when the font cannot show the
	 * name.
	 */
	public String getInterfaceLanguageItemName(String langCode, Font font) {
		String itemName = getInterfaceLanguageItemName(langCode);
		// canDisplayUpTo returns -1 only when the font can show the whole text. Any other index
		// means a character is missing, so the bare code is shown instead.
		if (font != null && font.canDisplayUpTo(itemName) != -1) {
			itemName = langCode;
		}
		return itemName;
	}

	//endregion
	//region Fonts and language data

	public FontGroups getFontGroups() {
		return mFontGroups;
	}

	public FontCache getFontCache() {
		return mFontCache;
	}

	/**
	 * The font group holding a font file of this name (compared without path and case).
	 */
	public FontGroup getFontGroupFromFilename(String filename) {
		// The path is dropped before comparing; a null name gives null.
		String name = FileUtils.filenameWithoutPath(filename);
		if (name == null) {
			return null;
		}
		// The first group in iteration order holding a matching font wins; when no font matches,
		// the result is null.
		for (FontGroup group : mFontGroups) {
			for (org.renvaren.app.lib.common.config.font.Font font : group.getFonts()) {
				String groupFilename = FileUtils.filenameWithoutPath(font.getFilename());
				if (name.equalsIgnoreCase(groupFilename)) {
					return group;
				}
			}
		}
		return null;
	}

	public FontGroups getFontGroupsForScript(String script) {
		// A new collection, so changing it leaves mFontGroups alone.
		FontGroups result = new FontGroups();
		for (FontGroup group : mFontGroups) {
			for (String groupScript : group.getScripts()) {
				if (groupScript.equalsIgnoreCase(script)) {
					result.add(group);
					// Stops after the first match so a group is added once, even when it lists the
					// script twice in different case.
					break;
				}
			}
		}
		return result;
	}

	public CountryList getCountries() {
		return mCountries;
	}

	public LangCodes getLangCodes() {
		return mLangCodes;
	}

	public LangScripts getLangScripts() {
		return mLangScripts;
	}

	/**
	 * Reads info/country-en.csv ("code,name" lines) into the country list.
	 */
	public void loadCountryList() {
		String filename = FileUtils.fileSep(getInfoDir(), "country-en.csv");
		if (FileUtils.fileExists(filename)) {
			// Cleared only when the file exists, so a missing file keeps the current list; the
			// list is sorted after reading.
			mCountries.clear();
			new CountryParser().readFromLines(mCountries, FileUtils.readFileToStringList(filename), "en");
			mCountries.sort();
		}
	}

	/**
	 * Reads the ISO 639-3 code table info/iso-639-3.tab.
	 */
	public void loadLanguageCodes() {
		String filename = FileUtils.fileSep(getInfoDir(), "iso-639-3.tab");
		if (FileUtils.fileExists(filename)) {
			// The parser fills mLangCodes in place; a missing file leaves the table as it is.
			LangCodesParser parser = new LangCodesParser();
			parser.setLangCodes(mLangCodes);
			parser.readFromLines(FileUtils.readFileToStringList(filename));
		}
	}

	/**
	 * Reads the ISO 15924 script table info/iso15924.txt.
	 */
	public void loadLanguageScripts() {
		String filename = FileUtils.fileSep(getInfoDir(), "iso15924.txt");
		if (FileUtils.fileExists(filename)) {
			// The parser fills mLangScripts in place; a missing file leaves the table as it is.
			LangScriptsParser parser = new LangScriptsParser();
			parser.setLangScripts(mLangScripts);
			parser.readFromLines(FileUtils.readFileToStringList(filename));
		}
	}

	//endregion
}
