/*
 * Works out where the app builder's files live on disk and reads, copies, soft-deletes and
 * transforms them. Most path helpers join fixed folder names under an app's data dir, and
 * getFullFilename is the shared lookup that returns an existing file's real path or "". Scratch
 * folders sit under one temp folder whose name is resolved once and cached in
 * appBuilderFolderName. Deletion has two steps: files and folders are first renamed with the
 * ".deleted" suffix, then deleteFilesMarkedForDeletion removes them or
 * restoreFilesMarkedForDeletion puts them back. Other helpers load localisation strings, eSpeak
 * voices, fonts, theme info and SQLite connections.
 */
package org.renvaren.app.builder.common;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.renvaren.app.builder.common.images.IconGenerator;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.c.c;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.espeak.EspeakParser;
import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.parser.StringsParser;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.xml.XmlParser;

// This class reads and writes various kinds of files
public class FileManager {
	
	/**
	 * Folder names that are joined under a data dir or the temp app builder dir; renaming one
	 * changes both where files are written and where getFullFilename looks for them.
	 */
	public static final String ILLUSTRATIONS_FOLDER = "illustrations";
	public static final String FOLDER_BACKGROUNDS = "backgrounds";
	public static final String FOLDER_BORDERS = "borders";
	public static final String FOLDER_MENU_ITEMS = "menu";
	public static final String FOLDER_TAB = "tab";
	public static final String IOS_FOLDER = "ios";
	public static final String IOS_APP_ICON_FOLDER = "icon";
	public static final String IOS_APP_ICON_SET_FOLDER = "iconset";
	public static final String ABOUT_FOLDER = "about";
	public static final String BOOKS_FOLDER = "books";
	public static final String FEED_FOLDER = "feeds";
	public static final String FOLDER_FIREBASE = "firebase";
	public static final String FOLDER_AUDIO = "audio";
	public static final String FOLDER_VIDEO = "video";
	public static final String FOLDER_DOCUMENTS = "documents";
	public static final String FOLDER_ONBOARDING = "onboarding";

	// folders and folder paths
	public static final String FONTS_FOLDER = "fonts";
	public static final String IMAGES_FOLDER = "images";
	public static final String FOLDER_LEXICON = "lexicon";
	public static final String FOLDER_KEYBOARD = "keyboard";
	public static final String FOLDER_KEYBOARD_DOCS = "docs";
	public static final String ANALYTICS_FOLDER = "analytics";
	public static final String FOLDER_WATERMARK = "watermark";

	/**
	 * Suffix added by markFileForDeletion and markFolderForDeletion; deleteFilesMarkedForDeletion
	 * deletes entries ending with it and restoreFilesMarkedForDeletion strips it off again.
	 */
	public static final String EXT_DELETED = ".deleted";
	/**
	 * Null until getTempAppBuilderDir first runs; it is only assigned while null, so the folder
	 * name stays fixed once resolved.
	 */
	private static String appBuilderFolderName = null;
	/**
	 * Edge length in pixels of the adaptive icon preview rendered by getAppIcon.
	 */
	private static final int APP_ICON_PREVIEW_SIZE = 192;

	/**
	 * An app without its own data dir falls back to the shared temp "new" folder, so unsaved apps
	 * read and write there.
	 */
	public static String getDataDir(AppDefinition app) {
		return (app.hasDataDir() ? app.getDataDir() : getTempNewAppFolder());
	}
	
	/**
	 * These per-type helpers all go through getFullFilename, so they return "" when the file
	 * cannot be found rather than a made-up path.
	 */
	public static String getFullAboutFilename(About about, String dataDir) {
		return getFullFilename(about.getFilename(), dataDir, ABOUT_FOLDER);
	}

	public static String getFullAudioFilename(AudioFileInfo audio, String dataDir) {
		return getFullFilename(audio.getFilename(), dataDir, FOLDER_AUDIO);
	}
	
	public static String getFullAudioFilename(String filename, String dataDir) {
		return getFullFilename(filename, dataDir, FOLDER_AUDIO);
	}
	
	/**
	 * Expiry files are looked up in the same about folder as About files.
	 */
	public static String getFullExpiryFilename(Expiry expiry, String dataDir) {
		return getFullFilename(expiry.getFilename(), dataDir, ABOUT_FOLDER);
	}

	public static String getFullFeedFilename(Feed feed, String dataDir) {
		return getFullFilename(feed.getFilename(), dataDir, FEED_FOLDER);
	}
	
	public static String getFullFeedsFolder(String dataDir) {
		return FileUtils.fileSep(dataDir, FEED_FOLDER);
	}

	/**
	 * For a feed whose base filename is "news" this gives dataDir/feeds/news_images.
	 */
	public static String getFullFeedImagesFolder(Feed feed, String dataDir) {
		return FileUtils.fileSep(dataDir, FEED_FOLDER, feed.getBaseFilename()+"_images");
	}
	
	public static String getFullFontFilename(Font font, String dataDir) {
		return getFullFilename(font.getFilename(), dataDir, FONTS_FOLDER);
	}

	public static String getFullKeyboardFilename(String filename, String dataDir) {
		return getFullFilename(filename, dataDir, FOLDER_KEYBOARD);
	}

	public static String getFullImageFilename(Image image, String dataDir) {
		return getFullFilename(image.getFilename(), dataDir, IMAGES_FOLDER);
	}
	
	/**
	 * Returns null when the generator cannot render a preview and no launcher image file can be
	 * read.
	 */
	public static BufferedImage getAppIcon(AppDefinition app) {
		// Try to render icon using IconGenerator first (handles foreground + background layers)
		IconGenerator iconGenerator = new IconGenerator(app);
		BufferedImage result = iconGenerator.renderAdaptiveIconPreview(APP_ICON_PREVIEW_SIZE);
		
		// If IconGenerator couldn't render, fall back to reading launcher icon directly
		if (result == null) {
			// The fallback reads the largest image of the "launcher" collection exactly as stored,
			// without scaling it to the preview size.
			Images images = app.getAppConfig().getImageCollections().getImages("launcher");
			if (images != null) {
				Image image = images.getLargestImage();
				if ((image != null) && image.hasFilename()) {
					String filename = FileManager.getFullImageFilename(image, app.getDataDir());
					result = readImageFile(filename);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the file is missing, when reading throws an IOException (printed, not
	 * rethrown) or when ImageIO finds no reader for the format.
	 */
	public static BufferedImage readImageFile(String filename) {
		BufferedImage result = null;
		if (FileUtils.fileExists(filename)) {
			try {
				result = javax.imageio.ImageIO.read(new File(filename));
			} catch (IOException e) { e.printStackTrace(); }
		}
		return result;
	}

	public static String getFullVideoFilename(Video video, String dataDir) {
		return getFullFilename(video.getVideoFilename(), dataDir, FOLDER_VIDEO);
	}

	public static String getFullVideoThumbnailFilename(Video video, String dataDir) {
		return getFullFilename(video.getThumbnailFilename(), dataDir, FOLDER_VIDEO);
	}
	
	public static String getIllustrationsFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), ILLUSTRATIONS_FOLDER);
	}

	public static String getBorderImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_BORDERS);
	}
	
	public static String getBackgroundImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_BACKGROUNDS);
	}
	
	public static String getMenuItemImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_MENU_ITEMS);
	}
	
	/**
	 * A filename that already exists as given is used unchanged; otherwise the path is built under
	 * images/onboarding without checking that it exists. A null image gives "".
	 */
	public static String getFullOnboardingImageFilename(Image image, String dataDir) {
		String filename = "";
		if (image != null) {
			if (FileUtils.fileExists(image.getFilename())) {
				filename = image.getFilename();
			}
			else {
				filename = FileUtils.fileSep(dataDir, IMAGES_FOLDER, FOLDER_ONBOARDING, image.getFilename());
			}
		}
		return filename;
	}
	
	// folder containing onboarding images
	public static String getOnboardingImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_ONBOARDING);
	}
	
	public static String getTabImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_TAB);
	}

	public static String getWatermarkImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), FOLDER_WATERMARK);
	}
	
	/**
	 * Gives dataDir/images/ios/icon.
	 */
	public static String getiOSAppIconImagesFolder(String dataDir) {
		return FileUtils.fileSep(FileUtils.fileSep(dataDir, IMAGES_FOLDER), IOS_FOLDER, IOS_APP_ICON_FOLDER);
	}
	
	/**
	 * This version goes through getDataDir, so an app without a data dir gets the temp new-app
	 * folder; getDataVideoDir and getDataOnboardingImagesDir use app.getDataDir() directly.
	 */
	public static String getDataAudioDir(AppDefinition app) {
		return FileUtils.fileSep(getDataDir(app), FOLDER_AUDIO);
	}

	public static String getDataVideoDir(AppDefinition app) {
		return FileUtils.fileSep(app.getDataDir(), FOLDER_VIDEO);
	}

	public static String getDataOnboardingImagesDir(AppDefinition app) {
		return FileUtils.fileSep(app.getDataDir(), IMAGES_FOLDER, FOLDER_ONBOARDING);
	}

	// filename of firebase config for android in data dir
	public static String getFirebaseAndroidConfigFilename(String dataDir) {
		return FileUtils.fileSep(dataDir, FOLDER_FIREBASE, "google-services.json");
	}

	// filename of firebase config for ios in data dir
	public static String getFirebaseIOSConfigFilename(String dataDir) {
		return FileUtils.fileSep(dataDir, FOLDER_FIREBASE, "GoogleService-Info.plist");
	}

	// filename of firebase config for pwa in data dir
	public static String getFirebasePWAConfigFilename(String dataDir) {
		return FileUtils.fileSep(dataDir, FOLDER_FIREBASE, "firebase-config.js");
	}
	
	public static String getDataAudioDir(String dataDir) {
		return FileUtils.fileSep(dataDir, FOLDER_AUDIO);
	}
	
	/**
	 * Blank input gives "". Otherwise candidates are tried in order and the first hit wins.
	 * Example with filename "img/Logo.PNG", dataDir "/d" and subDir "images": "img/Logo.PNG" as
	 * given if it exists, then /d/img/Logo.PNG, /d/images/img/Logo.PNG and /d/images/Logo.PNG, the
	 * last three checked case-insensitively. The returned name is whatever
	 * fileExistsCaseInsensitive reports as matched, so its case may differ from the input.
	 */
	public static String getFullFilename(String filename, String dataDir, String subDir) {
		String result = "";
		if (StringUtils.isNotBlank(filename)) {
			// Only a name that contains a separator is accepted as given, so a bare name that
			// happens to exist in the working directory is not picked up.
			boolean hasPathSep = StringUtils.isNotBlank(filename) && 
									(filename.contains("\\") || filename.contains("/"));
			if (hasPathSep && FileUtils.fileExists(filename)) {
				result = filename;
			}
			else {
				// The first candidate is relative to the data dir root.
				String filenameToCheck = FileManager.fileSep(dataDir, filename);
				FileUtils.FileCheckResult checkResult = FileUtils.fileExistsCaseInsensitive(filenameToCheck);
				if (!checkResult.exists) {
					String dir = FileManager.fileSep(dataDir, subDir);
					filenameToCheck = FileManager.fileSep(dir, filename);
					checkResult = FileUtils.fileExistsCaseInsensitive(filenameToCheck);
					if (!checkResult.exists) {
						// try without path
						filenameToCheck = FileManager.fileSep(dir, StringUtils.filenameWithoutPath(filename));
						checkResult = FileUtils.fileExistsCaseInsensitive(filenameToCheck);
					}
				}
				if (checkResult.exists) {
					result = checkResult.filename;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null, not "", when nothing is found. The fallback keeps only the last name component
	 * and looks in the settings' default "keystore" folder.
	 */
	public static String getFullKeystoreFilename(String filename, Settings settings) {
		if (StringUtils.isNotBlank(filename)) {
			// see if file exists at given filename
			if (FileUtils.fileExists(filename)) {
				return filename;
			}
			
			// try default folder with only filename (without path)
			String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
			String defaultFolderFilename = fileSep(settings.getDefaultFolder("keystore"), filenameWithoutPath);
			if (FileUtils.fileExists(defaultFolderFilename)) {
				return defaultFolderFilename;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getFullKeystoreFilename but uses the "themes" default folder; getThemeInfo
	 * resolves theme files through it.
	 */
	public static String getFullThemeFilename(String filename, Settings settings) {
		if (StringUtils.isNotBlank(filename)) {
			// see if file exists at given filename
			if (FileUtils.fileExists(filename)) {
				return filename;
			}
			
			// try default folder with only filename (without path)
			String filenameWithoutPath = StringUtils.filenameWithoutPath(filename);
			String defaultFolderFilename = fileSep(settings.getDefaultFolder("themes"), filenameWithoutPath);
			if (FileUtils.fileExists(defaultFolderFilename)) {
				return defaultFolderFilename;
			}
		}
		return null;
	}


	public static String getTempNewAppFolder() {
		return FileUtils.fileSep(getTempAppBuilderDir(), "new");
	}
	
	/**
	 * The folder is created first so that cleanDirectory has something to empty; emptying it means
	 * a new app never starts with files left over from an earlier one.
	 */
	public static void prepareNewAppFolder() {
		String newDir = getTempNewAppFolder();
		FileUtils.makeDirectories(newDir);
		cleanNewAppFolder();
	}
	public static void cleanNewAppFolder() {
		FileUtils.cleanDirectory(getTempNewAppFolder());
	}
	
	/**
	 * Moves what was gathered in the temp new-app folder into destFolder.
	 */
	public static void moveDataFromNewAppFolder(String destFolder) {
		String srcFolder = getTempNewAppFolder();
		FileUtils.moveFolders(srcFolder, destFolder);
	}
	
	/**
	 * Two-part join used inside this class; calls that need more parts go to FileUtils.fileSep
	 * directly.
	 */
	private static String fileSep(String dir1, String dir2) {
		return FileUtils.fileSep(dir1, dir2);
	}
	
	/**
	 * The parser writes into the mappings passed in; when no lines can be found the mappings are
	 * left as they were.
	 */
	public static void loadLocalisationStrings(TranslationMappings mappings, String filename) {
		StringsParser parser = new StringsParser();
		parser.setMappings(mappings);
		List<String> lines = readLocalisationLinesFromResources(filename);
		if (lines != null) {
			parser.readFromLines(lines);
		}
	}

	/**
	 * Looks on the classpath under /info/ using only the last name component, e.g.
	 * "data/strings.txt" becomes "/info/strings.txt". A resource that is found takes priority; the
	 * file system is read only when no resource exists, and null comes back when neither exists.
	 */
	private static List<String> readLocalisationLinesFromResources(String filename) {
		List<String> lines = null;
		String resourceFilename = "/info/" + new java.io.File(filename).getName();
		try (java.io.InputStream is = FileManager.class.getResourceAsStream(resourceFilename)) {
			if (is != null) {
				lines = new java.util.ArrayList<>();
				try (java.io.BufferedReader reader = new java.io.BufferedReader(
						new java.io.InputStreamReader(is, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
					}
				}
			}
		} catch (java.io.IOException e) {
			// ignore - will fall back to file system
		}
		if (lines == null && FileUtils.fileExists(filename)) {
			lines = FileUtils.readFileToStringList(filename);
		}
		return lines;
	}
	
	// loads the list of languages that localisation info exists for.
	public static void loadLocalisationLanguages(List<String> languages, String filename) {
		languages.clear();
		StringsParser parser = new StringsParser();
		TranslationMappings mappings = new TranslationMappings();
		parser.setMappings(mappings);
		List<String> lines = readLocalisationLinesFromResources(filename);
		if (lines != null) {
			parser.readLanguagesFromLines(lines);
			List<Translation> list = mappings.getLanguages();
			for (Translation translation : list) {
				languages.add(translation.getLanguage());
			}
		}
	}
	
	/**
	 * Does nothing if dataDir or the source font file is missing. Otherwise it copies the font
	 * into dataDir/fonts and rewrites the font's filename to the bare name, so getFullFontFilename
	 * later finds it through its subDir step.
	 */
	public static void copyFontIntoAppDefDir(Font font, String dataDir)
	{
		if (FileUtils.directoryExists(dataDir)) {
			String fontsDir = FileUtils.fileSep(dataDir, FONTS_FOLDER);
			FileUtils.makeDirectories(fontsDir);
			String srcFilename = font.getFilename();
			if (FileUtils.fileExists(srcFilename)) {
				String filename = FileUtils.filenameWithoutPath(srcFilename);
				String destFilename = FileUtils.fileSep(fontsDir, filename);
				FileUtils.copy(srcFilename, destFilename);
				font.setFilename(filename); // put filename w/o the path
			}
		}
	}


	// copy the given file (with full path) into the app data dir (placed in the given subDir)
	// return the filename without the path, for ease of additional coding
	public static String copyFileIntoAppDataDir(String filename, String dataDir, String subDir)
	{
		// There is no existence check on the source or on dataDir here, unlike
		// copyFontIntoAppDefDir. The subDir folder is created if needed, and the bare name
		// returned matches what getFullFilename finds under subDir.
		String destFilename = FileUtils.filenameWithoutPath(filename);
		String destDir = FileUtils.fileSep(dataDir, subDir);
		FileUtils.makeDirectories(destDir);
		String destFilePath = FileUtils.fileSep(destDir, destFilename);
		FileUtils.copy(filename, destFilePath);
		return destFilename;
	}
	
	public static boolean isAudioFile(String filename) {
		return FileType.isAudio(filename);
	}
	
	// mark the file for deletion
	public static void markFileForDeletion(String filename) {
		// Soft delete by renaming in place, e.g. "a.png" becomes "a.png.deleted". A name that
		// already ends with the suffix is moved onto itself. The file can be brought back by
		// restoreFileMarkedForDeletion until deleteFilesMarkedForDeletion runs.
		if (FileUtils.fileExists(filename)) {
			String destFilename = filename;
			if (!filename.endsWith(EXT_DELETED)) {
				destFilename += EXT_DELETED;
			}
			FileUtils.move(filename, destFilename);
		}
	}
	
	/**
	 * Folders that already end with the suffix are skipped; the new name is built from
	 * getDirectoryName of the path plus the suffix.
	 */
	public static void markFolderForDeletion(String folderPath) {
		if (FileUtils.directoryExists(folderPath) && !folderPath.endsWith(EXT_DELETED)) {
			String destFolderName = FileUtils.getDirectoryName(folderPath)+EXT_DELETED;
			FileUtils.renameDirectory(folderPath, destFolderName);
		}
	}
	
	// mark all files in the folder for deletion
	public static void markAllFilesInFolderForDeletion(String folderPath) {
		// Marks only the files directly in the folder, not those in sub-folders.
		markAllFilesInFolderForDeletion(folderPath, false);
	}

	// mark all files in the folder for deletion (optionally also in sub-folders)
	public static void markAllFilesInFolderForDeletion(String folderPath, boolean recurseSubDirs) {
		// Recursion marks the files inside each sub-folder but leaves the sub-folder names
		// unchanged, so the folder tree stays in place.
		if (FileUtils.folderExists(folderPath)) {
			List<String> filenames = FileUtils.getFilenameList(folderPath);
			if (filenames != null) {
				for (String filename : filenames) {
					String fullFilename = fileSep(folderPath, filename);
					markFileForDeletion(fullFilename);
				}
			}
			if (recurseSubDirs) {
				List<String> folders = FileUtils.getSubDirectoryList(folderPath);
				if (folders != null) {
					for (String folder : folders) {
						markAllFilesInFolderForDeletion(fileSep(folderPath, folder), true);
					}
				}
			}
		}
	}

	// Delete files in the dir folder that have been marked for deletion
	// (also including files in all sub-directories).
	public static void deleteFilesMarkedForDeletion(String dir) {
		// Marked files are deleted and marked sub-folders are removed whole. Every other
		// sub-folder is cleaned recursively before deleteEmptyFolder is called on it, so a folder
		// emptied by the recursion can go in the same pass.
		if (FileUtils.directoryExists(dir)) {
			List<String> filenames = FileUtils.getFilenameList(dir);
			for (String filename : filenames) {
				if (filename.endsWith(EXT_DELETED)) {
					FileUtils.deleteFile(fileSep(dir, filename));
				}
			}
			
			// see if have any files to delete in sub-folders
			List<String> folders = FileUtils.getSubDirectoryList(dir);
			if (folders != null) {
				for (String folder : folders) {
					String folderPath = fileSep(dir, folder);
					if (folder.endsWith(EXT_DELETED)) {
						FileUtils.deleteFolder(folderPath);
					}
					else {
						deleteFilesMarkedForDeletion(folderPath);
						FileUtils.deleteEmptyFolder(folderPath);
					}
				}
			}
		}
	}
	
	// restore file marked for deletion if it exists
	public static void restoreFileMarkedForDeletion(String filename) {
		// Takes the original name rather than the marked one: for "a.png" it looks for
		// "a.png.deleted" and moves it back.
		if (StringUtils.isNotBlank(filename)) {
			String delFilename = filename + EXT_DELETED;
			if (FileUtils.fileExists(delFilename)) {
				FileUtils.move(delFilename, filename);
			}
		}
	}
	
	// restore all files marked for deletion in the folder (including sub-folders)
	public static void restoreFilesMarkedForDeletion(String dir) {
		// Marked files get their suffix removed. A marked sub-folder is renamed back but not
		// descended into, while unmarked sub-folders are searched recursively.
		if (FileUtils.directoryExists(dir)) {
			List<String> filenames = FileUtils.getFilenameList(dir);
			for (String filename : filenames) {
				if (filename.endsWith(EXT_DELETED)) {
					String srcFilename = fileSep(dir, filename);
					String destFilename = srcFilename.replace(EXT_DELETED, "");
					FileUtils.move(srcFilename, destFilename);
				}
			}

			// see if have any files to restore in sub-folders
			List<String> folders = FileUtils.getSubDirectoryList(dir);
			if (folders != null) {
				for (String folder : folders) {
					String folderPath = fileSep(dir, folder);
					if (folder.endsWith(EXT_DELETED)) {
						String destFolder = folder.replace(EXT_DELETED, "");
						FileUtils.renameDirectory(folderPath, destFolder);
					}
					else {
						restoreFilesMarkedForDeletion(folderPath);
					}
				}
			}
		}
	}
	
	/**
	 * The whole file is read into memory and handed to the parser as UTF-8 bytes. Returns true
	 * once parse() returns normally; an IOException only leaves the result false.
	 */
	public static boolean parseFile(XmlParser parser, String filename) {
		boolean success = false;
		StringBuilder sb = FileUtils.readFileToStringBuilder(filename);
		try (java.io.InputStream is = new java.io.ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
			parser.setInputStream(is);
			parser.parse();
			success = true;
		} catch (java.io.IOException e) {
			// ignore
		}
		return success;
	}

    public static boolean compressAndEncryptFile(String srcFileName, String destFilename) {
        boolean result = false;
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.util.zip.GZIPOutputStream zos = new java.util.zip.GZIPOutputStream(baos);
            FileUtils.copy(srcFileName, zos);
            // finish() must run before toByteArray() so that the gzip trailer is part of the
            // compressed bytes; without it the output would be cut short.
            zos.finish();
            byte[] compressed = baos.toByteArray();
            zos.close();

			java.io.FileOutputStream fos = new java.io.FileOutputStream(destFilename);
			java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(compressed);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bais.read(buffer)) != -1) {
				c.obfuscate(buffer, len);
				fos.write(buffer, 0, len);
			}
			fos.close();
			result = true;
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Both string variants delegate to the shared FileManagerCommon implementation.
	 */
	public static byte[] compressAndEncryptStringToByteArray(String input) {
		return org.renvaren.app.lib.common.FileManagerCommon.compressAndEncryptStringToByteArray(input);
	}

	public static boolean compressAndEncryptStringToFile(String input, String destFilename) {
		return org.renvaren.app.lib.common.FileManagerCommon.compressAndEncryptStringToFile(input, destFilename);
	}
	
	// simple encryption for UTF-8 files
    public static void simpleEncryptFile(String filename, String encryptedFilename, String key) {
		// The file is read line by line and rejoined with "\n", so CRLF line endings become LF and
		// a trailing newline is always added before the whole text is encrypted with the given key
		// and written as UTF-8. Errors are only printed.
		Encryption encrypter = new Encryption(key);
		StringBuilder sb = new StringBuilder();
		try {
			java.io.InputStream is = new java.io.FileInputStream(filename);
			java.io.BufferedReader reader = new java.io.BufferedReader(
					new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			java.io.OutputStreamWriter osWriter = new java.io.OutputStreamWriter(
					new java.io.FileOutputStream(encryptedFilename), 
					StandardCharsets.UTF_8);
			java.io.PrintWriter writer = new java.io.PrintWriter(osWriter);
			String encrypted = encrypter.encrypt(sb.toString());
			writer.print(encrypted);
			writer.close();
			osWriter.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns srcFilename untouched when all three change sets are empty or null. Otherwise the
	 * app-level changes run first, then set 1, then set 2, each on the previous output, so later
	 * sets see earlier replacements. The result is written to destDir with a "C-" prefix, e.g.
	 * "main.css" becomes destDir/C-main.css, and that path is returned.
	 */
	public static String findAndReplaceChanges(String srcFilename, String destDir, AppDefinition app, 
											   Changes additionalChanges1, Changes additionalChanges2) {
		String destFilename = srcFilename;
		boolean hasAppLevelChanges = !app.getAppConfig().getChanges().isEmpty();
		boolean hasAdditionalChanges1 = (additionalChanges1 != null) && !additionalChanges1.isEmpty();
		boolean hasAdditionalChanges2 = (additionalChanges2 != null) && !additionalChanges2.isEmpty();
		if (hasAppLevelChanges || hasAdditionalChanges1 || hasAdditionalChanges2) {
			// 256 is passed when the app is the app builder itself and 0 otherwise; the same value
			// goes to every findAndReplace call.
			int flags = (app.isAppBuilder() ? 256 : 0);
			String input = FileUtils.readFileToString(srcFilename);
			String output;
			if (hasAppLevelChanges) {
				output = app.getAppConfig().getChanges().findAndReplace(input, flags);
			}
			else {
				output = input;
			}
			if (hasAdditionalChanges1) {
				output = additionalChanges1.findAndReplace(output, flags);
			}
			if (hasAdditionalChanges2) {
				output = additionalChanges2.findAndReplace(output, flags);
			}
			destFilename = fileSep(destDir, "C-"+FileUtils.filenameWithoutPath(srcFilename));
			FileUtils.writeToFile(output, destFilename);
		}
		return destFilename;
	}

	/**
	 * The folder name comes from the configured value if it is not blank, otherwise from the
	 * default, and is resolved only once. It is joined to the system temp dir on every call.
	 */
	public static String getTempAppBuilderDir() {
		if (appBuilderFolderName == null) {
			// try to see if config contains a specific name
			appBuilderFolderName = Settings.getConfiguredAppBuilderFolderName();
			if (StringUtils.isBlank(appBuilderFolderName)) {
				// if not, use default
				appBuilderFolderName = Settings.getDefaultAppBuilderFolderName();
			}
		}
		return fileSep(FileUtils.getTempDir(), appBuilderFolderName);
	}

    /**
     * These scratch folders all sit under the temp app builder dir, so they follow the folder name
     * chosen there.
     */
    public static String getTempEncryptDir() {
        return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "encrypt");
    }

    public static String getTempUnzipDir() {
        return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
    }

	public static String getDefaultBuildDir() {
		return fileSep(getTempAppBuilderDir(), "build");
	}
	
	public static String getDefaultMappingsDir() {
		return fileSep(getTempAppBuilderDir(), "mappings");
	}

	// Get the folder to store thumbnail images.
	// It will be a sub-folder of app builder folder 
	// (in system temp folder) 
	public static String getTempThumbnailsDir(String packageName) {
		// Each package gets its own thumbnail sub-folder, and a blank package name uses "images".
		// For package "org.sample.app" this is tempAppBuilderDir/thumbnails/org.sample.app.
		String thumbnailDir = fileSep(getTempAppBuilderDir(), "thumbnails");
		String subFolder = StringUtils.isNotBlank(packageName) ? packageName : IMAGES_FOLDER;
		return fileSep(thumbnailDir, subFolder);
	}
	
	/**
	 * Deletes every thumbnail whose name contains the prefix plus the image's base name, ignoring
	 * case. With prefix "t_" and "/d/Logo.png" the search text is "t_logo", so both
	 * "t_logo_64.png" and "t_logo2.png" would be removed.
	 */
	public static void deleteThumbnailImagesForFilename(String imageFilename, String packageName, String thumbnailPrefix) {
		String tempThumbnailFolder = FileManager.getTempThumbnailsDir(packageName);
		String imgFilenameWithoutPathAndExt = thumbnailPrefix + FileUtils.filenameWithoutPathAndExt(imageFilename);
		CaseInsensitiveContainsFilenameFilter filter = new CaseInsensitiveContainsFilenameFilter(imgFilenameWithoutPathAndExt);
		java.util.List<String> filenames = FileUtils.getFilenameListUsingFilter(tempThumbnailFolder, filter);
		if (filenames != null) {
			for (String filename : filenames) {
				FileUtils.deleteFile(FileUtils.fileSep(tempThumbnailFolder, filename));
			}
		}
	}
	
	/**
	 * Removes each entry returned by getFilenameList for the package's thumbnail folder.
	 */
	public static void deleteThumbnailImagesForApp(String packageName) {
		String tempThumbnailFolder = FileManager.getTempThumbnailsDir(packageName);
		java.util.List<String> filenames = FileUtils.getFilenameList(tempThumbnailFolder);
		if (filenames != null) {
			for (String filename : filenames) {
				FileUtils.deleteFile(FileUtils.fileSep(tempThumbnailFolder, filename));
			}
		}
	}


	public static String getTempBorderImagesDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "border");
	}

	/**
	 * A blank data dir gives an empty collection. Otherwise "default" is always added, even when
	 * the voices folder is missing. Only the voices root and its asia, europe and other folders
	 * are scanned, one level each, and sorting happens only when the voices folder exists.
	 */
	public static EspeakVoices getAvailableEspeakVoices(String espeakDataDir) {
		EspeakVoices voices = new EspeakVoices();
		if (StringUtils.isNotBlank(espeakDataDir)) {
			String voicesDir = FileUtils.fileSep(espeakDataDir, "voices");
			voices.add("default", "default");
			if (FileUtils.directoryExists(voicesDir)) {
				parseVoiceFilesInFolder(voicesDir, voices);
				parseVoiceFilesInFolder(FileUtils.fileSep(voicesDir, "asia"), voices);
				parseVoiceFilesInFolder(FileUtils.fileSep(voicesDir, "europe"), voices);
				parseVoiceFilesInFolder(FileUtils.fileSep(voicesDir, "other"), voices);
				voices.sort();
			}
		}
		return voices;
	}

	/**
	 * Files that cannot be read or that the parser turns into null are skipped. Each parsed voice
	 * goes through addIfNotAlready, and the root folder is scanned before the region folders.
	 */
	private static void parseVoiceFilesInFolder(String dir, EspeakVoices voices) {
		if (FileUtils.directoryExists(dir)) {
			List<String> filenames = FileUtils.getFilenameList(dir);
			EspeakParser parser = new EspeakParser();
			for (String filename : filenames) {
				String fullFilename = FileUtils.fileSep(dir, filename);
				if (FileUtils.fileExists(fullFilename)) {
					List<String> lines = FileUtils.readFileToStringList(fullFilename);
					if (lines != null) {
						EspeakVoice voice = parser.readVoiceFromLines(filename, lines);
						if (voice != null) {
							voices.addIfNotAlready(voice);
						}
					}
				}
			}
		}
	}

	/**
	 * A plain lowercase prefix test on the strings with no path normalisation, so both paths must
	 * be written the same way (same separators, no "..") to match.
	 */
	public static boolean isFileInDataDir(String filename, String dataDir) {
		boolean result = false;
		if (FileUtils.fileExists(filename) && FileUtils.directoryExists(dataDir)) {
			// Use case insensitive check
			String filenameLower = filename.toLowerCase();
			String dirLower = dataDir.toLowerCase();
			result = filenameLower.startsWith(dirLower);
		}
		return result;
	}
	
	/**
	 * Uses the size returned by FontUtils.getFontSize(12).
	 */
	public static java.awt.Font createFontFromFilename(String fontFilename) {
		return createFontFromFilename(fontFilename, FontUtils.getFontSize(12));
	}
	
	/**
	 * The font is copied into the temp fonts folder only if no file of the same name is there yet,
	 * so an existing copy is reused even if the source has changed. The font is then loaded as
	 * TrueType and sized. Any exception gives null.
	 */
	public static java.awt.Font createFontFromFilename(String fontFilename, int fontSize) {
		java.awt.Font customFont = null;
		if (FileUtils.fileExists(fontFilename)) {
			try {
				String tempFontsDir = FileUtils.fileSep(getTempAppBuilderDir(), "fonts");
				FileUtils.makeDirectories(tempFontsDir);
				String destFilename = FileUtils.fileSep(tempFontsDir, FileUtils.filenameWithoutPath(fontFilename));
				if (!FileUtils.fileExists(destFilename)) {
					FileUtils.copy(fontFilename, destFilename);
				}
				customFont = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(destFilename)).deriveFont((float)fontSize);
			} catch(Exception e) {
			}
		}
		return customFont;
	}

	/**
	 * Takes the text of the first <package>...</package> match. Since "." does not match newlines
	 * the tag must sit on one line. Returns "" when the file is missing, blank or has no such tag.
	 */
	public static String getPackageNameFromAppProjectFilename(String appProjectFilename) {
		String result = "";
		if (FileUtils.fileExists(appProjectFilename)) {
			String contents = FileUtils.readFileToString(appProjectFilename);
			if (StringUtils.isNotBlank(contents)) {
				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("<package>(.*)</package>");
				java.util.regex.Matcher m = pattern.matcher(contents);
				if (m.find()) {
					result = m.group(1);
				}
			}
		}
		return result;
	}
	
	/**
	 * Used by deleteThumbnailImagesForFilename. The search text is lowercased once in the
	 * constructor, so it must not be null there, and each name is lowercased before the contains
	 * test.
	 */
	public static class CaseInsensitiveContainsFilenameFilter implements FilenameFilter {
		private final String mSearchString;
		
		public CaseInsensitiveContainsFilenameFilter(String searchString) {
			mSearchString = searchString.toLowerCase();
		}
		
		public boolean accept(File dir, String name) {
			String lowercaseName = name.toLowerCase();
			return (mSearchString != null) && (lowercaseName.contains(mSearchString));
		}
	}

	// Returns Name and Dark info for a theme
	public static class ThemeInfo {
		/**
		 * Filled by getThemeInfo from the theme JSON's "name" and "dark" values.
		 */
		public String Name;
		public boolean Dark;
	}
	
	/**
	 * Only names ending in ".json" (case-sensitive) are read, after being resolved through
	 * getFullThemeFilename. Returns null for any other name or when the JSON parser returns null.
	 */
	public static ThemeInfo getThemeInfo(String themeFilename, Settings settings) {
		ThemeInfo info = null;
		if (StringUtils.isNotBlank(themeFilename) && themeFilename.endsWith(".json")) {
			String themeFullFilename = FileManager.getFullThemeFilename(themeFilename, settings);
			String json = FileUtils.readFileToString(themeFullFilename);
			JsonParser parser = new JsonParser();
			JsonObject themeObj = parser.parse(json);
			if (themeObj != null) {
				info = new ThemeInfo();
				info.Name = themeObj.getValueAsString("name");
				info.Dark = themeObj.getBoolean("dark");
			}
		}
		return info;
	}
	
	/**
	 * Builds a SQLite JDBC URL with backslashes turned into forward slashes, e.g. "C:\db\a.sqlite"
	 * becomes "jdbc:sqlite:C:/db/a.sqlite". The driver is registered on every call. A SQLException
	 * is printed and null returned; the caller owns the connection and must close it.
	 */
	public static java.sql.Connection getDatabaseConnection(String dbFilename) {
		java.sql.Connection connection = null;
		
	    String url = "jdbc:sqlite:" + dbFilename; 
	    url = url.replace("\\", "/");
	    try {
			java.sql.DriverManager.registerDriver(new org.sqlite.JDBC());
	        java.util.Properties properties = new java.util.Properties();
	        properties.setProperty("characterEncoding", "UTF-8");
	        properties.setProperty("encoding", "\"UTF-8\"");
	        connection = java.sql.DriverManager.getConnection(url, properties);
	    } catch (java.sql.SQLException e) {
	    	System.out.println(e.getMessage());
	    }
		return connection; 
	}

}
