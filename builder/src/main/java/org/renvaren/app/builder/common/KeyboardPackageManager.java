package org.renvaren.app.builder.common;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.json.JsonArray;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyboardPackageManager {
	
	private static final String WELCOME_HTM = "welcome.htm";

	/**
	 * Path prefix of the docs folders of keyboards, as used in help menu item links.
	 */
	public static final String KEYBOARD_DOCS_ASSET_PATH = "android_asset/keyboard/docs/";

	/**
	 * Help links may start with "file:/", "file:///" etc.; this matches that prefix.
	 */
	private static final Pattern FILE_URL_PREFIX = Pattern.compile("^file:/+");

	/**
	 * Strips off the file:/// prefix from help/welcome-doc menu links.
	 * @param link The link text to sanitize.
	 * @return The shortened link
	 */
	public static String stripFileUrlPrefix(String link) {
		return link == null ? null : FILE_URL_PREFIX.matcher(link).replaceFirst("");
	}

	private static final int[] KEYBOARD_HELP_ICON_SIZES_PX = {24, 36, 48, 72, 96};
	private static final String KEYBOARD_HELP_ICON_RESOURCE_DIR = "/res/images/";
	private static final String KEYBOARD_HELP_ICON_FILENAME_FMT = "keyman_icon_%dpx.png";
	private static final String KEYBOARD_HELP_TITLES_RESOURCE = "/res/keyboard_help_titles.properties";

	/** Per-language help menu titles ("{0}" = keyboard name). Lazy-loaded from {@link #KEYBOARD_HELP_TITLES_RESOURCE}. */
	private static volatile Properties sKeyboardHelpTitles;

	private final AppDefinition mApp;
	private final Settings mSettings;

	/**
	 * Root directory of the unzipped .kmp file.
	 */
	private String mUnzipDir;
	
	/** Link to the welcome.htm of a keyboard, under keyboard/docs/<keyboard_id>. */
	public static String getKeyboardDocsLink(String keyboardId) {
		return KEYBOARD_DOCS_ASSET_PATH + keyboardId + "/" + WELCOME_HTM;
	}

	/**
	 * Extracts the keyboard documentation to keyboard/docs/&lt;kbId&gt; from the saved .kmp
	 * under keyboard/ if the docs folder is missing or empty.
	 * <p>
	 * Does nothing if the doc tree is already non-empty, if no .kmp is available or if the
	 * package carries no welcome.htm.
	 * @return true if the docs tree was just (re-)extracted; false if already present or not recoverable.
	 */
	public static boolean extractKeyboardDocsIfMissing(AppDefinition app, Keyboard keyboard) {
		String keyboardId = keyboard.getKeyboardId();
		if (StringUtils.isBlank(keyboardId)) {
			return false;
		}
		String dataDir = FileManager.getDataDir(app);
		String docsFolder = FileUtils.fileSep(dataDir, "keyboard", "docs", keyboardId);
		// Existing docs are never overwritten here; only an absent or empty folder triggers
		// recovery from the saved package.
		if (FileUtils.isNonEmptyDirectory(docsFolder)) {
			return false;
		}
		String packageFilename = keyboard.getPackageFilename();
		if (StringUtils.isBlank(packageFilename)) {
			return false;
		}
		if (!StringUtils.hasFilenameExt(packageFilename, "kmp")) {
			// Only .kmp packages are extracted for docs.
			return false;
		}
		String kmpPath = FileUtils.fileSep(dataDir, "keyboard", packageFilename);
		if (!FileUtils.fileExists(kmpPath)) {
			return false;
		}

		// The "-migrate" suffix keeps this unzip folder apart from the one readKeyboardInfo uses
		// for the same package name, so the two do not clean each other's files.
		String unzipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip", FileUtils.filenameWithoutPathAndExt(packageFilename) + "-migrate").trim();
		FileUtils.makeDirectories(unzipDir);
		FileUtils.cleanDirectory(unzipDir);
		try {
			if (!ZipUtils.unZipFileToDir(kmpPath, unzipDir)) {
				return false;
			}
			// Checked before the docs folder is created, so a package with no welcome.htm leaves
			// no empty docs folder.
			if (!containsWelcomeHtm(unzipDir)) {
				return false;
			}
			FileUtils.makeDirectories(docsFolder);
			// Can only run on an absent or empty folder because of the check above, so cleaning
			// here drops nothing the user had.
			FileUtils.cleanDirectory(docsFolder);
			copyDocFilesFromDir(unzipDir, docsFolder);
			return true;
		} finally {
			// The temp unzip folder is removed on every path after unzipping, including the early
			// returns and exceptions.
			FileUtils.deleteFolder(unzipDir);
		}
	}

	/** Does the unzipped .kmp carry a welcome.htm anywhere in its tree. */
	private static boolean containsWelcomeHtm(String dir) {
		for (String filename : FileUtils.getFilenameList(dir)) {
			// The match ignores case, so "Welcome.HTM" also counts.
			if (filename.equalsIgnoreCase(WELCOME_HTM)) {
				return true;
			}
		}
		for (String subDir : FileUtils.getSubDirectoryList(dir)) {
			if (containsWelcomeHtm(FileUtils.fileSep(dir, subDir))) {
				return true;
			}
		}
		return false;
	}

	private static Properties loadKeyboardHelpTitles() {
		// Two threads can both see null and each load the file; both build the same Properties, so
		// the last write wins. The volatile field makes sure a reader sees a fully loaded object.
		if (sKeyboardHelpTitles == null) {
			Properties props = new Properties();
			try (InputStream in = KeyboardPackageManager.class.getResourceAsStream(KEYBOARD_HELP_TITLES_RESOURCE)) {
				if (in != null) {
					try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
						props.load(r);
					}
				}
			} catch (IOException ignore) {
				// fall through with no extra title translations
			}
			// This also caches an empty or partly loaded set when the resource is missing or
			// unreadable, so the load is never tried again in this JVM.
			sKeyboardHelpTitles = props;
		}
		return sKeyboardHelpTitles;
	}

	/**
	 * Adds language translations from {@link #KEYBOARD_HELP_TITLES_RESOURCE} to the title of
	 * this keyboard's docs menu item. Existing languages are left unchanged.
	 * @return true if the menu item was modified.
	 */
	public static boolean addKeyboardHelpTitleTranslations(NavigationMenuItem item, String kbName) {
		Translations title = item.getTitle();
		Properties props = loadKeyboardHelpTitles();
		// Keys in the titles resource are "name.<lang>" when a keyboard name is given and
		// "blank.<lang>" otherwise; the part after the prefix is used as the language code, so
		// "name.fr" adds a French title.
		String prefix = StringUtils.isNotBlank(kbName) ? "name." : "blank.";
		boolean changed = false;
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			String lang = key.substring(prefix.length());
			String template = props.getProperty(key);
			// Only the "name." templates get "{0}" replaced; a "blank." template is used as
			// written.
			String text = StringUtils.isNotBlank(kbName) ? template.replace("{0}", kbName) : template;
			// The |= runs addTitleIfMissing for every key, so every missing language is added even
			// after the first change.
			changed |= addTitleIfMissing(title, lang, text);
		}
		return changed;
	}

	private static boolean addTitleIfMissing(Translations translations, String lang, String text) {
		if (!translations.hasTranslation(lang)) {
			translations.add(lang, text);
			return true;
		}
		return false;
	}

	/**
	 * Copies the default Keyman keyboard help icons into the menu item images folder and registers
	 * them on the keyboard help menu item. Existing files on disk are not overwritten.
	 * @return true if any icon file was copied or any image was newly registered.
	 */
	public static boolean installKeyboardHelpIcons(AppDefinition app, NavigationMenuItem helpItem) {
		if (app == null || helpItem == null) {
			return false;
		}
		String destDir = FileManager.getMenuItemImagesFolder(FileManager.getDataDir(app));
		FileUtils.makeDirectories(destDir);
		boolean modified = false;
		for (int sizePx : KEYBOARD_HELP_ICON_SIZES_PX) {
			String filename = String.format(KEYBOARD_HELP_ICON_FILENAME_FMT, sizePx);
			String destPath = FileUtils.fileSep(destDir, filename);
			if (!FileUtils.fileExists(destPath)) {
				String resourcePath = KEYBOARD_HELP_ICON_RESOURCE_DIR + filename;
				try (InputStream in = KeyboardPackageManager.class.getResourceAsStream(resourcePath)) {
					if (in != null) {
						Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
						modified = true;
					}
				} catch (IOException ignore) {
					// resource unreadable; skip icon
				}
			}
			// This is checked before the add below, so "modified" reports images that were not yet
			// registered even when the file was already on disk.
			if (helpItem.getImages().getImageFromFilename(filename) == null) {
				modified = true;
			}
			// Runs for every size, even when the file could not be copied, so the item can list an
			// image whose file is absent.
			helpItem.getImages().add(filename, sizePx, sizePx);
		}
		// Sizes are added in ascending order, but existing images may be in any order; sorting
		// makes the result the same either way.
		helpItem.getImages().sortByDimension();
		return modified;
	}

	/**
	 * How {@link #syncHelpMenuItem} treats an existing keyboard help menu item.
	 */
	public enum HelpMenuItemPolicy {
		/** Keep title/translations/images in sync with keyboard properties, keeping the item's position. */
		ENFORCE,
		/** Do not overwrite user edits, unless the keyboard was freshly imported/updated. */
		PRESERVE_EDITS,
		/** Add only; never remove. */
		ADD_ONLY
	}

	/**
	 * Brings the keyboard help (welcome-docs) menu item into agreement with the keyboard's
	 * current state.
	 * <p>
	 * The item is wanted when the policy is {@link HelpMenuItemPolicy#ADD_ONLY}, or when a help
	 * nav item is wanted <em>and</em> the keyboard has a custom help link
	 * ({@link Keyboard#hasCustomHelpLink()}). An existing item that is not wanted is removed.
	 *
	 * @param policy how to treat a present item (see {@link HelpMenuItemPolicy})
	 * @param freshlyImported true when the keyboard was just imported or updated from a
	 *        package — {@link HelpMenuItemPolicy#PRESERVE_EDITS} then replaces the saved item
	 *        with a fresh one
	 * @return true if the nav menu was modified.
	 */
	public static boolean syncHelpMenuItem(AppDefinition app, Keyboard keyboard, HelpMenuItemPolicy policy, boolean freshlyImported) {
		String keyboardId = keyboard.getKeyboardId();
		if (StringUtils.isBlank(keyboardId)) {
			return false;
		}
		String docsLink = getKeyboardDocsLink(keyboardId);
		NavigationMenuItems items = app.getAppConfig().getMenuItems();
		// ADD_ONLY always adds a fresh item and never looks up or removes one, so repeated calls
		// with ADD_ONLY can create duplicate help items.
		boolean wantsHelp = policy == HelpMenuItemPolicy.ADD_ONLY
			|| (keyboard.isShowHelpNavItem() && keyboard.hasCustomHelpLink());
		NavigationMenuItem existing = policy == HelpMenuItemPolicy.ADD_ONLY
			? null
			: findHelpMenuItem(items, docsLink);

		if (!wantsHelp) {
			if (existing != null) {
				items.remove(existing);
				return true;
			}
			return false;
		}

		String kbName = keyboard.getKeyboardName();
		String expectedTitle = StringUtils.isNotBlank(kbName) ? kbName + " Help" : "Keyboard Help";
		if (existing != null) {
			// PRESERVE_EDITS leaves a present item alone unless the package was just imported, so
			// user edits to the title, images or position survive.
			if (policy == HelpMenuItemPolicy.PRESERVE_EDITS && !freshlyImported) {
				return false;
			}
			if (policy == HelpMenuItemPolicy.PRESERVE_EDITS) {
				// freshlyImported: replace the item with a fresh one at the end of the list.
				items.remove(existing);
			} else {
				// Reconcile mutable properties in place; keep the item's list position.
				boolean changed = false;
				// Only the default-language title is forced back; other translations are only
				// added when missing, never overwritten.
				if (!expectedTitle.equals(existing.getTitle(Translations.DEFAULT))) {
					existing.setTitle(expectedTitle);
					changed = true;
				}
				changed |= addKeyboardHelpTitleTranslations(existing, kbName);
				changed |= installKeyboardHelpIcons(app, existing);
				return changed;
			}
		}

		// Reached when no item exists, or when PRESERVE_EDITS dropped the old one; the new item
		// always goes to the end of the menu.
		NavigationMenuItem helpItem = new NavigationMenuItem();
		helpItem.setType(NavigationMenuItemType.WEBSITE);
		helpItem.setTitle(expectedTitle);
		// The return values of these two calls are ignored because adding the item already counts
		// as a change.
		addKeyboardHelpTitleTranslations(helpItem, kbName);
		helpItem.setLink(docsLink);
		installKeyboardHelpIcons(app, helpItem);
		items.add(helpItem);
		return true;
	}

	/**
	 * Removes this keyboard's help menu item if present.
	 * @return true if removed.
	 */
	public static boolean removeHelpMenuItem(AppDefinition app, Keyboard keyboard) {
		String keyboardId = keyboard.getKeyboardId();
		if (StringUtils.isBlank(keyboardId)) {
			return false;
		}
		NavigationMenuItems items = app.getAppConfig().getMenuItems();
		NavigationMenuItem existing = findHelpMenuItem(items, getKeyboardDocsLink(keyboardId));
		if (existing == null) {
			return false;
		}
		items.remove(existing);
		return true;
	}

	private static NavigationMenuItem findHelpMenuItem(NavigationMenuItems items, String docsLink) {
		for (NavigationMenuItem item : items) {
			String link = item.getLink(Translations.DEFAULT);
			if (link != null && stripFileUrlPrefix(link).equals(docsLink)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * True iff the keyboard .kmp lists a welcome.htm file
	 */
	private boolean mHasWelcome = false;
	private String mOskFontFilename;

	public KeyboardPackageManager(AppDefinition app, Settings settings) {
		mApp = app;
		mSettings = settings;
	}
	
	public void readKeyboardInfo(String filename, Keyboard keyboard) {
		// Each call replaces the unzip folder and resets the welcome and OSK font state, so the
		// getters always describe the most recently read package.
		mUnzipDir = getUnzipDirForKeyman(filename);
		mHasWelcome = false;
		mOskFontFilename = null;
		
		boolean unzipped = ZipUtils.unZipFileToDir(filename, mUnzipDir);
		if (unzipped) {
			String jsonFilename = FileUtils.fileSep(mUnzipDir, "kmp.json");
			if (FileUtils.fileExists(jsonFilename)) {
				String json = FileUtils.readFileToString(jsonFilename);
				JsonParser jsonParser = new JsonParser();
				JsonObject packageObj = jsonParser.parse(json);
				String infoVersion = "";
				if (packageObj != null) {
					JsonObject infoObj = packageObj.getValueAsObject("info");
					if (infoObj != null) {
						JsonObject versionObj = infoObj.getValueAsObject("version");
						if (versionObj != null) {
							infoVersion = versionObj.getValueAsString("description");
						}
					}
					JsonArray files = packageObj.getValueAsArray("files");
					// Assumes "files" is present; if kmp.json has no "files" array, this loop
					// fails on null.
					for (Object fileObj : files) {
						if (fileObj instanceof JsonObject) {
							JsonObject fObj = (JsonObject)fileObj;
							String name = fObj.getValueAsString("name");
							// If several .js files are listed, the last one wins as the keyboard's
							// JS filename.
							if (StringUtils.hasFilenameExt(name, "js")) {
									keyboard.setJsFilename(name);
							}
							// The match is on the filename only, so a welcome.htm in a subfolder
							// also sets mHasWelcome.
							if (FileUtils.filenameWithoutPath(name).equalsIgnoreCase(WELCOME_HTM)) {
								mHasWelcome = true;
							}
						}
					}
					JsonArray keyboards = packageObj.getValueAsArray("keyboards");
					if (keyboards != null) {
						// assume only one keyboard for now...
						JsonObject keyboardObj = keyboards.getAsJsonObject(0);
						keyboard.put("kbName", keyboardObj.getValueAsString("name"));
						keyboard.put("kbId", keyboardObj.getValueAsString("id"));
						keyboard.put("version", keyboardObj.getValueAsString("version"));
						mOskFontFilename = keyboardObj.getValueAsString("oskFont");
						readLanguages(keyboard, keyboardObj);
					}
					JsonArray models = packageObj.getValueAsArray("lexicalModels");
					if (models != null) {
						// assume only one model for now...
						JsonObject modelObj = models.getAsJsonObject(0);
						keyboard.put("lmName", modelObj.getValueAsString("name"));
						keyboard.put("lmId", modelObj.getValueAsString("id"));
						String version = modelObj.getValueAsString("version");
						if (StringUtils.isBlank(version)) {
							// A model without its own version falls back to the package's info
							// version, which is "" when that is absent too.
							version = infoVersion;
						}
						keyboard.put("lmVersion", version);
						readLanguages(keyboard, modelObj);
					}
				}
			}
		}
	}
	
	private void readLanguages(Keyboard keyboard, JsonObject keyboardObj) {
		JsonArray languageObjs = keyboardObj.getValueAsArray("languages");
		if (languageObjs != null) {
			LangCodes langCodes = keyboard.getLangCodes();
			for (int i = 0; i < languageObjs.size(); i++) {
				JsonObject langObj = languageObjs.getAsJsonObject(i);
				String langId = langObj.getValueAsString("id");
				String langName = langObj.getValueAsString("name");
				// The middle argument is always empty here; the package supplies only id and name.
				langCodes.addLangCode(langId, "", langName);
			}
			if (!langCodes.isEmpty()) {
				// The first language code becomes the primary language. The list is shared by the
				// keyboard and the model, and keeps codes added earlier, so a model read later may
				// not change it.
				keyboard.put("langId", langCodes.get(0).getLangCode());
				keyboard.put("langName", langCodes.get(0).getLangName());
			}
		}
	}
	
	public String selectKeymanPackageFile(String currentFilename, Component parent) {
		String keyboardFilename = null;
		JFileChooser fileChooser;
		if (FileUtils.fileExists(currentFilename)) {
			fileChooser = new JFileChooser(new File(currentFilename));
		} else {
			String startDir = mSettings.getDefaultFolder("keyman");
			if (!FileUtils.directoryExists(startDir)) {
				startDir = "";
			}
			fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(new File(startDir));
		}
		fileChooser.setDialogTitle(getString("Keyboard_Select_Keyman_Package_File"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Keyman Package (*.kmp)", "kmp");
	    fileChooser.addChoosableFileFilter(filter);
	    fileChooser.setFileFilter(filter);
	    fileChooser.setAcceptAllFileFilterUsed(true);
		int returnVal = fileChooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String filename = fileChooser.getSelectedFile().getPath();
			// The chosen folder is remembered even when the file turns out not to exist, so the
			// next dialog opens there.
			mSettings.setDefaultFolder("keyman", FileUtils.filePath(filename));
			if (FileUtils.fileExists(filename)) {
				keyboardFilename = filename;
			}
		}
		return keyboardFilename;
	}
	
	public void copyKeymanFilesToAppDataDir(String kmpFilename, String jsFilename) {
		if (StringUtils.isNotBlank(kmpFilename)) {
			String destFolder = getKeyboardDataFolder();
			FileUtils.makeDirectories(destFolder);
			String destFilename = FileUtils.fileSep(destFolder, FileUtils.filenameWithoutPath(kmpFilename));
			FileUtils.copy(kmpFilename, destFilename);
			// Runs whenever kmpFilename is set; jsFilename is assumed to be non-blank in that case
			// too.
			destFilename = FileUtils.fileSep(destFolder, FileUtils.filenameWithoutPath(jsFilename));
			FileUtils.copy(jsFilename, destFilename);
		}
	}

	public String getKeyboardDataFolder() {
		return FileUtils.fileSep(FileManager.getDataDir(mApp), "keyboard");
	}
	
	public boolean hasWelcomeDocs() {
		return mHasWelcome;
	}
	
	public String getWelcomeHtmlFilename() {
		// Gives the top-level welcome.htm path even when mHasWelcome was set by a welcome.htm
		// listed in a subfolder.
		return mHasWelcome && StringUtils.isNotBlank(mUnzipDir) ? FileUtils.fileSep(mUnzipDir, "welcome.htm") : null;
	}

	public String getOskFontFilename() {
		return mOskFontFilename;
	}

	/**
	 * Bundled KeymanWeb engine resources copied beside preview.html for the live keyboard preview.
	 */
	private static final String[] PREVIEW_ENGINE_RESOURCE_FILES = {
		"other-polyfills.js",
		"es6-shim.min.js",
		"map-polyfill.js",
		"keymanweb-webview.js",
		"keymanweb-osk.ttf",
		"kmwosk.css",
		"desktop-host.js"
	};

	/**
	 * Extracts the bundled KeymanWeb engine to a temp dir, copies the compiled keyboard
	 * beside it as keyboard.js (plus the OSK font, if any), and writes preview.html.
	 * @return Path to preview.html, or null.
	 */
	public static String getKeyboardLivePreviewHtmlFilename(String compiledKeyboardJsFilename, String languageCode,
		String languageName, String oskFontFilename, String spacebarMode, String spacebarCustomText) {

		if (!FileUtils.fileExists(compiledKeyboardJsFilename)) {
			return null;
		}
		String engineDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "keyboard-preview-engine");
		// Each resource is rewritten on every preview, so the engine files always match the
		// bundled copies.
		if (!extractPreviewEngineResources(engineDir)) {
			return null;
		}
		String destKeyboardFilename = FileUtils.fileSep(engineDir, "keyboard.js");
		FileUtils.copy(compiledKeyboardJsFilename, destKeyboardFilename);

		String keyboardSrcUri = "keyboard.js";

		// "und" is the BCP 47 code for an undetermined language, used when no code is given; the
		// name then falls back to the code.
		String langCode = StringUtils.isNotBlank(languageCode) ? languageCode : "und";
		String langName = StringUtils.isNotBlank(languageName) ? languageName : langCode;

		String oskFontUri = null;
		if (StringUtils.isNotBlank(oskFontFilename)) {
			// The OSK font is expected beside the compiled keyboard file.
			String srcFontFilename = FileUtils.fileSep(FileUtils.getParentDirOfFile(compiledKeyboardJsFilename), oskFontFilename);
			if (FileUtils.fileExists(srcFontFilename)) {
				String destFontFilename = FileUtils.fileSep(engineDir, "packages", oskFontFilename);
				FileUtils.makeDirectories(FileUtils.getParentDirOfFile(destFontFilename));
				FileUtils.copy(srcFontFilename, destFontFilename);
				// The URI is relative to preview.html, which is written in engineDir, so it points
				// to the copy made just above.
				oskFontUri = "packages/" + oskFontFilename;
			}
		}

		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" +
			"<link rel=\"stylesheet\" href=\"kmwosk.css\">" +
			"<script src=\"other-polyfills.js\"></script>" +
			"<script src=\"es6-shim.min.js\"></script>" +
			"<script src=\"map-polyfill.js\"></script>" +
			"<script src=\"keymanweb-webview.js\"></script>" +
			"<script>" +
				"var KMW_LANG_CODE = \"" + escapeJsString(langCode) + "\";" +
				"var KMW_LANG_NAME = \"" + escapeJsString(langName) + "\";" +
				"var KMW_KBD_SRC = \"" + escapeJsString(keyboardSrcUri) + "\";" +
				"var KMW_OSK_FONT_SRC = " + (oskFontUri != null ? "\"" + escapeJsString(oskFontUri) + "\"" : "null") + ";" +
				"var KMW_SPACEBAR_MODE = \"" + escapeJsString(StringUtils.isNotBlank(spacebarMode) ? spacebarMode : "keyboard") + "\";" +
				"var KMW_SPACEBAR_CUSTOM_TEXT = \"" + escapeJsString(StringUtils.nullToEmpty(spacebarCustomText)) + "\";" +
			"</script>" +
			"<script src=\"desktop-host.js\"></script>" +
			"<style>html,body{margin:0;padding:0;font-family:sans-serif;background:#fff;}" +
				"#kmw-input{width:calc(100% - 32px);font-size:18px;padding:8px;margin:16px;box-sizing:border-box;}</style>" +
			"</head><body class=\"kmw-embedded keyman-app\">" +
			"<textarea id=\"kmw-input\" rows=\"4\"></textarea>" +
			"</body></html>";
		String htmlFilename = FileUtils.fileSep(engineDir, "preview.html");
		FileUtils.writeToFile(html, htmlFilename);
		return htmlFilename;
	}

	/** Escapes a value for a double-quoted JS string inside an inline HTML script. */
	private static String escapeJsString(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
			.replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\u003c");
	}

	private static boolean extractPreviewEngineResources(String engineDir) {
		FileUtils.makeDirectories(engineDir);
		for (String filename : PREVIEW_ENGINE_RESOURCE_FILES) {
			String destPath = FileUtils.fileSep(engineDir, filename);
			String resourcePath = "/keyboard-preview-engine/" + filename;
			try (InputStream in = KeyboardPackageManager.class.getResourceAsStream(resourcePath)) {
				if (in == null) {
					// Any missing resource stops the whole extraction, and files copied so far are
					// left in place.
					return false;
				}
				Files.copy(in, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}


	public void copyKeyboardDocsToAppDataDir(String keyboardId) {
		if (!mHasWelcome || mUnzipDir == null) {
			return;
		}

		String destFolder = FileUtils.fileSep(getKeyboardDataFolder(), "docs", keyboardId);
		FileUtils.makeDirectories(destFolder);
		// The docs folder is emptied first so files from an older version of the keyboard do not
		// remain.
		FileUtils.cleanDirectory(destFolder);
		copyDocFilesFromDir(mUnzipDir, destFolder);
	}

	/** Recursively copies doc files from src to dest directory, skipping .js and kmp.json. */
	private static void copyDocFilesFromDir(String srcDir, String destDir) {
		List<String> subDirs = FileUtils.getSubDirectoryList(srcDir);
		for (String subDir : subDirs) {
			String srcSubDir = FileUtils.fileSep(srcDir, subDir);
			String destSubDir = FileUtils.fileSep(destDir, subDir);
			// Subfolders are created even when they end up holding only skipped files, so empty
			// folders can appear in dest.
			FileUtils.makeDirectories(destSubDir);
			copyDocFilesFromDir(srcSubDir, destSubDir);
		}

		List<String> filenames = FileUtils.getFilenameList(srcDir);
		for (String filename : filenames) {
			String lower = filename.toLowerCase();
			// Scripts and the package manifest are left out; every other file, including fonts and
			// images, is copied as documentation.
			if (lower.endsWith(".js") || lower.equals("kmp.json")) {
				continue;
			}
			FileUtils.copy(
				FileUtils.fileSep(srcDir, filename),
				FileUtils.fileSep(destDir, filename));
		}
	}

	/** Removes lexical model files (.model.kmp / .model.js) from the keyboard data folder. */
	public void deleteLexicalModelFilesFromAppDataDir() {
		String dir = getKeyboardDataFolder();
		List<String> filenames = FileUtils.getFilenameList(dir);
		for (String filename : filenames) {
			// Only names ending in .model.kmp or .model.js are removed; keyboard .kmp and .js
			// files stay.
			if (filename.toLowerCase().endsWith(".model.kmp")
				|| filename.toLowerCase().endsWith(".model.js")) {
				FileUtils.deleteFile(FileUtils.fileSep(dir, filename));
			}
		}
	}

	private String getUnzipDirForKeyman(String srcFilename) {
		String tempUnzipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		// The path is trimmed because a package filename with trailing spaces would otherwise give
		// a folder name ending in a space.
		unzipDir = unzipDir.trim();
		FileUtils.makeDirectories(unzipDir);
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	public String getUnzipDir() {
		return mUnzipDir;
	}
	
	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
