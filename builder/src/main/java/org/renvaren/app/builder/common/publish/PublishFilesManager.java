/*
 * Moves an app's publishing data between the in-memory model and the publish folder under the
 * app's data folder. readAppPublishingFiles rebuilds store listings and properties from disk.
 * writeAppPublishingFiles mirrors the model back, copying outside images in and deleting files the
 * model no longer names. Both directions key listings by the language folder name and share the
 * screenshot table below. The class also writes a script that imports a Play listing through
 * fastlane supply, and wraps a ScriptureEarth query.
 */
package org.renvaren.app.builder.common.publish;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.PublishProperties;
import org.renvaren.app.lib.common.config.ScriptureEarthRecords;
import org.renvaren.app.lib.common.config.StoreListing;
import org.renvaren.app.lib.common.config.StoreListings;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Keeps the publishing files of an app in its data folder: the store listings in the layout of
 * the Play store tools (publish/play-listing/&lt;language&gt;/title.txt, short_description.txt,
 * full_description.txt, video.txt, changelogs/default.txt, images/icon.png, featureGraphic.png,
 * phoneScreenshots, sevenInchScreenshots, tenInchScreenshots) and the publishing properties
 * (publish/publish.properties).
 */
public class PublishFilesManager {

	private static final String PUBLISH_FOLDER = "publish";
	private static final String PLAY_LISTING_FOLDER = "play-listing";
	private static final String PROPERTIES_FILENAME = "publish.properties";
	private static final String TITLE = "title.txt";
	private static final String SHORT_DESCRIPTION = "short_description.txt";
	private static final String FULL_DESCRIPTION = "full_description.txt";
	private static final String VIDEO = "video.txt";
	private static final String CHANGELOGS = "changelogs";
	private static final String WHATS_NEW = "default.txt";
	private static final String IMAGES = "images";
	private static final String ICON = "icon.png";
	private static final String FEATURE_GRAPHIC = "featureGraphic.png";
	/**
	 * Each row pairs a screenshot kind, used as the key into the listing's screenshots, with the
	 * folder it is stored in; reading and writing both walk this table, so a kind added here is
	 * handled by both.
	 */
	private static final String[][] SCREENSHOT_FOLDERS = {
		{ StoreListing.IMAGE_SCREENSHOT_PHONE, "phoneScreenshots" },
		{ StoreListing.IMAGE_SCREENSHOT_TABLET_SEVEN_INCH, "sevenInchScreenshots" },
		{ StoreListing.IMAGE_SCREENSHOT_TABLET_TEN_INCH, "tenInchScreenshots" },
	};

	private final AppDefinition mApp;

	public PublishFilesManager(AppDefinition app) {
		mApp = app;
	}

	private String getPublishDir() {
		return FileUtils.fileSep(mApp.getDataDir(), PUBLISH_FOLDER);
	}

	private String getPlayListingDir() {
		return FileUtils.fileSep(getPublishDir(), PLAY_LISTING_FOLDER);
	}

	/**
	 * Reads the store listings and publishing properties from the data folder into the app.
	 */
	public void readAppPublishingFiles() {
		StoreListings listings = mApp.getPublishing().getStoreListings();
		// A null list, meaning there is no play-listing folder, skips the listings but still reads
		// the properties; sorting makes listings new to the model get added in alphabetical
		// language order.
		List<String> languages = FileUtils.getSubDirectoryList(getPlayListingDir());
		if (languages != null) {
			Collections.sort(languages);
			for (String lang : languages) {
				String dir = FileUtils.fileSep(getPlayListingDir(), lang);
				// Existing listings are reused, so a language in the model with no folder on disk
				// keeps its values untouched.
				StoreListing listing = listings.getForLanguage(lang);
				if (listing == null) {
					listing = listings.addForLanguage(lang);
				}
				// A missing text file reads as "", so reading replaces any earlier text in the
				// model with empty text.
				listing.setTitle(readText(FileUtils.fileSep(dir, TITLE)));
				listing.setShortDescription(readText(FileUtils.fileSep(dir, SHORT_DESCRIPTION)));
				listing.setFullDescription(readText(FileUtils.fileSep(dir, FULL_DESCRIPTION)));
				listing.setPromoVideo(readText(FileUtils.fileSep(dir, VIDEO)));
				listing.setWhatsNew(readText(FileUtils.fileSep(dir, CHANGELOGS, WHATS_NEW)));
				String imagesDir = FileUtils.fileSep(dir, IMAGES);
				String icon = FileUtils.fileSep(imagesDir, ICON);
				// Image paths are stored as full paths inside the data folder, or as "" when the
				// file is absent.
				listing.setIconFilename(FileUtils.fileExists(icon) ? icon : "");
				String graphic = FileUtils.fileSep(imagesDir, FEATURE_GRAPHIC);
				listing.setFeatureGraphicFilename(FileUtils.fileExists(graphic) ? graphic : "");
				for (String[] folder : SCREENSHOT_FOLDERS) {
					Images images = listing.getScreenshots().getImages(folder[0]);
					// The list is cleared first so it holds only files now on disk; a file whose
					// dimensions cannot be read gives null and is skipped.
					images.clear();
					String screenshotsDir = FileUtils.fileSep(imagesDir, folder[1]);
					for (String name : FileUtils.getFilenameList(screenshotsDir)) {
						String filename = FileUtils.fileSep(screenshotsDir, name);
						Dimension dim = FileUtils.getImageDimension(filename);
						if (dim != null) {
							images.add(filename, dim.width, dim.height);
						}
					}
				}
			}
		}
		String propertiesFilename = FileUtils.fileSep(getPublishDir(), PROPERTIES_FILENAME);
		if (FileUtils.fileExists(propertiesFilename)) {
			PublishProperties properties = mApp.getPublishing().getPublishProperties();
			properties.clear();
			for (String line : FileUtils.readFileToStringList(propertiesFilename)) {
				int eq = line.indexOf('=');
				// eq > 0 drops lines with no '=' and lines with an empty key, and lines starting
				// with '#' are skipped. Only the key is trimmed, so "a = b" gives key "a" and
				// value " b".
				if (eq > 0 && !line.startsWith("#")) {
					properties.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
				}
			}
		}
	}

	/**
	 * Writes the store listings and publishing properties of the app to its data folder. Images
	 * chosen from elsewhere are copied in; files of listings and images no longer used are
	 * removed.
	 */
	public void writeAppPublishingFiles() {
		// Without a data folder nothing is written or deleted.
		if (!mApp.hasDataDir()) {
			return;
		}
		StoreListings listings = mApp.getPublishing().getStoreListings();
		List<String> languages = new ArrayList<>();
		for (StoreListing listing : listings) {
			String lang = listing.getLanguage();
			languages.add(lang);
			String dir = FileUtils.fileSep(getPlayListingDir(), lang);
			FileUtils.makeDirectories(dir);
			writeText(FileUtils.fileSep(dir, TITLE), listing.getTitle());
			writeText(FileUtils.fileSep(dir, SHORT_DESCRIPTION), listing.getShortDescription());
			writeText(FileUtils.fileSep(dir, FULL_DESCRIPTION), listing.getFullDescription());
			writeText(FileUtils.fileSep(dir, VIDEO), listing.getPromoVideo());
			writeText(FileUtils.fileSep(dir, CHANGELOGS, WHATS_NEW), listing.getWhatsNew());
			String imagesDir = FileUtils.fileSep(dir, IMAGES);
			// The model is pointed at the path placeImage returns, which is inside the data
			// folder, or "" when the image is gone.
			listing.setIconFilename(placeImage(listing.getIconFilename(), FileUtils.fileSep(imagesDir, ICON)));
			listing.setFeatureGraphicFilename(placeImage(listing.getFeatureGraphicFilename(), FileUtils.fileSep(imagesDir, FEATURE_GRAPHIC)));
			for (String[] folder : SCREENSHOT_FOLDERS) {
				String screenshotsDir = FileUtils.fileSep(imagesDir, folder[1]);
				Images images = listing.getScreenshots().getImages(folder[0]);
				List<String> kept = new ArrayList<>();
				for (Image image : images) {
					String src = image.getFilename();
					// A missing source gets no copy and its name is not kept, so an old copy with
					// that name is deleted below.
					if (FileUtils.fileExists(src)) {
						String name = FileUtils.filenameWithoutPath(src);
						// Clashing names get a number prefix: two files both named shot.png become
						// shot.png and 1-shot.png, and if 1-shot.png is also taken the loop tries
						// 2-shot.png.
						for (int n = 1; kept.contains(name); n++) {
							name = n + "-" + FileUtils.filenameWithoutPath(src);
						}
						String dest = FileUtils.fileSep(screenshotsDir, name);
						// Comparing absolute paths avoids copying a file onto itself, which
						// happens when the model already points into this folder after an earlier
						// read or write.
						if (!new File(src).getAbsoluteFile().equals(new File(dest).getAbsoluteFile())) {
							FileUtils.copy(src, dest);
						}
						image.setFilename(dest);
						kept.add(FileUtils.filenameWithoutPath(dest));
					}
				}
				// Any file in the folder not kept in this pass is deleted, including files added
				// there by hand.
				for (String name : FileUtils.getFilenameList(screenshotsDir)) {
					if (!kept.contains(name)) {
						FileUtils.deleteFile(FileUtils.fileSep(screenshotsDir, name));
					}
				}
			}
		}
		// Language folders on disk that have no listing in the model are deleted with everything
		// in them.
		List<String> existing = FileUtils.getSubDirectoryList(getPlayListingDir());
		if (existing != null) {
			for (String lang : existing) {
				if (!languages.contains(lang)) {
					FileUtils.deleteFolder(FileUtils.fileSep(getPlayListingDir(), lang));
				}
			}
		}
		PublishProperties properties = mApp.getPublishing().getPublishProperties();
		String propertiesFilename = FileUtils.fileSep(getPublishDir(), PROPERTIES_FILENAME);
		// Empty properties delete the file; a later read then finds no file and leaves the model's
		// properties as they are.
		if (properties.isEmpty()) {
			FileUtils.deleteFile(propertiesFilename);
		} else {
			List<String> lines = new ArrayList<>();
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				// escape doubles each backslash and turns each line break into backslash-n, so a
				// multi-line value fits on one line; unescape on reading reverses this.
				lines.add(entry.getKey() + "=" + escape(entry.getValue()));
			}
			FileUtils.makeDirectories(getPublishDir());
			FileUtils.writeToFile(lines, propertiesFilename);
		}
	}

	/**
	 * Puts the image at dest (copying it when it is elsewhere) and gives dest, or removes dest and
	 * gives "" when there is no image.
	 */
	private static String placeImage(String src, String dest) {
		if (StringUtils.isBlank(src) || !FileUtils.fileExists(src)) {
			FileUtils.deleteFile(dest);
			return "";
		}
		if (!new File(src).getAbsoluteFile().equals(new File(dest).getAbsoluteFile())) {
			FileUtils.copy(src, dest);
		}
		return dest;
	}

	private static String readText(String filename) {
		if (!FileUtils.fileExists(filename)) {
			return "";
		}
		String text = FileUtils.readFileToString(filename);
		// Line breaks are normalised to "\n" and trailing ones removed, so a title saved as
		// "Hello" that comes back with a final newline still reads as "Hello".
		return (text != null) ? text.replace("\r\n", "\n").replaceAll("\n+$", "") : "";
	}

	private static void writeText(String filename, String text) {
		// Blank text deletes the file rather than writing an empty one, which matches readText
		// giving "" for a missing file.
		if (StringUtils.isBlank(text)) {
			FileUtils.deleteFile(filename);
		} else {
			FileUtils.makeDirectories(FileUtils.getParentDirOfFile(filename));
			FileUtils.writeToFile(text, filename);
		}
	}

	private static String escape(String value) {
		return (value != null) ? value.replace("\\", "\\\\").replace("\n", "\\n") : "";
	}

	private static String unescape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash followed by n gives a line break, and followed by any other character
			// gives that character, so a doubled backslash gives one; a lone backslash at the end
			// is kept.
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				sb.append(next == 'n' ? '\n' : next);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a script that downloads the app's store listing from Google Play with the Play store
	 * tools (fastlane supply) into the output folder, and gives its file name.
	 */
	public String getImportFromGooglePlayScript(ImportGooglePlayListing listing) {
		// The script lives in a fixed temporary folder, is overwritten on each call, and changes
		// into that folder before running fastlane.
		String scriptDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "import-play-listing");
		FileUtils.makeDirectories(scriptDir);
		FileUtils.makeDirectories(listing.getOutputDir());
		ScriptWriter s = AppWriter.createScriptWriter();
		s.add(s.getBeginScript());
		s.add(s.chdir(s.quote(scriptDir)));
		// The key file and output folder are quoted, but the package name goes in as it is.
		s.add(s.call("fastlane supply init --json_key " + s.quote(listing.getJsonKeyFilepath())
				+ " --package_name " + listing.getPackageName()
				+ " --metadata_path " + s.quote(listing.getOutputDir())));
		s.add(s.exitIfError());
		s.add(s.getEndScript(true));
		String scriptFilename = FileUtils.fileSep(scriptDir, s.getScriptFileName("import-play-listing"));
		s.writeToFile(scriptFilename);
		FileUtils.setFileExecutable(scriptFilename, true);
		return scriptFilename;
	}

	/**
	 * The ScriptureEarth records answering the query (e.g. "idx=123"), or null when none came back.
	 */
	public static ScriptureEarthRecords requestScriptureEarthRecords(String query) {
		ScriptureEarthRecords records = new ScriptureEarthEndpoint().request(query);
		// request already gives an empty set on failure, so both failure and no match come back
		// here as null.
		return records.isEmpty() ? null : records;
	}
}
