package org.renvaren.app.builder.common;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.DrawableDensity;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageItem;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImageManager {

	/** text-area = "x,y,w,h" */
	private static final Pattern DOUBLE_QUOTED_TEXT_AREA_PATTERN = Pattern.compile("text-area\\s*=\\s*\"([^\"]+)\"");
	/** text-area = 'x,y,w,h' */
	private static final Pattern SINGLE_QUOTED_TEXT_AREA_PATTERN = Pattern.compile("text-area\\s*=\\s*'([^']+)'");
	private static final String GALLERY_ADAPTIVE_FOREGROUND_FILENAME = "foreground.png";
	private static final String GALLERY_ADAPTIVE_ICON_FILENAME = "icon.txt";
	private static final String GALLERY_ADAPTIVE_BACKGROUND_PROPERTY = "background";
	private static final String GALLERY_ADAPTIVE_PADDING_PROPERTY = "padding";

	private final AppDefinition mApp;
	/** ArrayList of full path filenames in the queue of icons to add when data folder is created **/
	private final ArrayList<String> mIconsToAdd;
	/** ArrayList of ImageItem objects in the queue of other density-specific images to add when data folder is created **/
	private final ArrayList<ImageItem> mDensityImagesToAdd;
	/** ArrayList of ImageItem objects in the queue of illustrations to add when data folder is created **/
	private final ArrayList<ImageItem> mIllustrationsToAdd;
	/** ArrayList of ImageItem objects in the queue of background images to add when data folder is created **/
	private final ArrayList<ImageItem> mBackgroundsToAdd;
	/** Scratch list to hold filenames **/
	private final ArrayList<String> mCustomIconFilenames;
	/**
	 * Error during last part of setting image so it can be displayed to the user. Typically the user will need to
	 * take some action on the image file, but we don't want to actually stop the process, just report the error.
	 **/
	private String mErrorMessage = null;

	/** ctor */
	public ImageManager(AppDefinition app) {
		mApp = app;
		mIconsToAdd = new ArrayList<>();
		mDensityImagesToAdd = new ArrayList<>();
		mIllustrationsToAdd = new ArrayList<>();
		mBackgroundsToAdd = new ArrayList<>();
		mCustomIconFilenames = new ArrayList<>();
	}

	/**
	 * Add a single image file or zip file of images to an images config section.
	 *
	 * @param images the images collection
	 * @param srcFilename full path for image to include or full path for a zipped icon set
	 *
	 * @return true if successful
	 */
	public boolean addImage(Images images, String srcFilename) {
		boolean result;
		String ext = StringUtils.getFilenameExt(srcFilename);
		if (ext.equalsIgnoreCase("zip")) {
			result = addImagesFromZipFile(images, srcFilename);
		} else {
			result = addImage(images, srcFilename, srcFilename);
		}
		return result;
	}

	private boolean addImagesFromZipFile(Images images, String zipFilename) {
		String unzipDir = getUnzipDir(zipFilename);
		boolean unzipped = ZipUtils.unZipFileToDir(zipFilename, unzipDir);
		if (unzipped) {
			addImagesFromFolder(images, unzipDir);
		}
		// Returns true even when unzipping fails or no images are found.
		return true;
	}

	/**
	 * Add images of specific type from the given folder.
	 * @param images Images configuration (which contains an image collection)
	 * @param folder Folder containing images to add
	 * @param matchingFilename if not null only add images with this name (not path, just filename)
	 */
	private void addImagesFromFolder(Images images, String folder, String matchingFilename) {
		boolean done = false;
		// A launcher zip holding an "android" folder only takes ic_launcher.png and
		// play_store_512.png files from it, then sets up the adaptive icon. Other zips fall
		// through to a full recursive scan.
		if ("launcher".equals(images.getType())) {
			String androidFolder = FileUtils.fileSep(folder, "android");
			if (FileUtils.directoryExists(androidFolder)) {
				addImagesFromFolder(images, androidFolder, "ic_launcher.png");
				addImagesFromFolder(images, androidFolder, "play_store_512.png");
				addAdaptiveAndroidIconFromIconKitchenZipFile(androidFolder);
				done = true;
			}
		} else if ("ios-launcher".equals(images.getType())) {
			String iosFolder = FileUtils.fileSep(folder, "ios");
			if (FileUtils.directoryExists(iosFolder)) {
				addImagesFromFolder(images, iosFolder);
				done = true;
			}
		}
		if (!done) {
			List<String> filenames = FileUtils.getFilenameList(folder);
			for (String filename : filenames) {
				String ext = FileUtils.getFilenameExt(filename);
				// Only .png and .jpg files are taken, and names are matched without case.
				boolean isImage = ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg");
				if (isImage && (matchingFilename == null || matchingFilename.equalsIgnoreCase(filename))) {
					String imgFilename = FileUtils.fileSep(folder, filename);
					this.addImage(images, imgFilename, imgFilename);
				}
			}
			List<String> subDirs = FileUtils.getSubDirectoryList(folder);
			for (String subDir : subDirs) {
				String dir = FileUtils.fileSep(folder, subDir);
				if (FileUtils.directoryExists(dir)) {
					addImagesFromFolder(images, dir, matchingFilename);
				}
			}
		}
	}

	/**
	 * Copy the adaptive icon foreground and background images from the res/mipmap-xxxhdpi folder of an unzipped icon
	 * set into the adaptive icon image folder, and update the adaptive icon configuration. If there is no background
	 * image, a white background color is used.
	 */
	private void addAdaptiveAndroidIconFromIconKitchenZipFile(String androidFolder) {
		AdaptiveIcon ai = mApp.getAppConfig().getAdaptiveIcon();
		String adaptiveFolder = FileUtils.fileSep(androidFolder, "res", "mipmap-xxxhdpi");
		if (FileUtils.directoryExists(adaptiveFolder)) {
			String foregroundFilename = FileUtils.fileSep(adaptiveFolder, "ic_launcher_foreground.png");
			String backgroundFilename = FileUtils.fileSep(adaptiveFolder, "ic_launcher_background.png");
			String destDir = getAdaptiveIconImageFolder();
			if (FileUtils.fileExists(foregroundFilename)) {
				FileUtils.makeDirectories(destDir);
				FileUtils.copy(foregroundFilename, FileUtils.fileSep(destDir, "ic_launcher_foreground.png"));
				// Clearing the adaptive icon happens only when a foreground exists. Without one,
				// the branch below still sets the background, leaving the earlier foreground
				// settings in place.
				ai.clear();
				ai.getForegroundImage().setFilename("ic_launcher_foreground.png");
				ai.setForegroundInset(0);
			}
			if (FileUtils.fileExists(backgroundFilename)) {
				FileUtils.copy(backgroundFilename, FileUtils.fileSep(destDir, "ic_launcher_background.png"));
				ai.getBackgroundImage().setFilename("ic_launcher_background.png");
			} else {
				ai.setBackgroundColor("#FFFFFF");
			}
		}
	}

	/**
	 * Add all images from the given folder.
	 * @param images Images configuration (which contains an image collection)
	 * @param folder Folder containing images to add
	 */
	private void addImagesFromFolder(Images images, String folder) {
		addImagesFromFolder(images, folder, null);
	}

	/**
	 * Determine where to unzip a .zip file.
	 * @param srcFilename filename with path of .zip file
	 * @return String path of folder where the zip file is to be unzipped.
	 */
	private String getUnzipDir(String srcFilename) {
		String tempUnzipDir = getTempUnzipDir();
		String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
		FileUtils.makeDirectories(unzipDir);
		// The folder is emptied so that files from an earlier unzip of a zip with the same name
		// are not picked up again.
		FileUtils.cleanDirectory(unzipDir);
		return unzipDir;
	}

	/**
	 * Determine the folder where temporary .zip files should be unzipped.
	 * @return String path of folder
	 */
	public static String getTempUnzipDir() {
		return FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "unzip");
	}

	/**
	 * Add a single image file to an images config setting.
	 *
	 * @param images the images collection
	 * @param srcFilename full path for image to include
	 * @param destFilename destination filename
	 * @return boolean true if successful
	 */
	public boolean addImage(Images images, String srcFilename, String destFilename) {
		boolean result = false;
		if (FileUtils.fileExists(srcFilename)) {
			// Only the image types listed here are handled. Any other type leaves the result
			// false, so nothing is added and the app is not marked modified.
			switch (images.getType()) {
				case "launcher":
				case "notification":
				case "splash":
				case "drawer":
					result = addImageToDensitySpecificFolder(images, srcFilename);
					// Density-specific images are sorted again after each add so the collection
					// stays in order by size.
					images.sortByDimension();
					break;
				case "ios-launcher":
					result = addIosAppIconImage(images, srcFilename);
					images.sortByDimension();
					break;
				case "ios-splash":
					result = addIosSplashScreenImage(images, srcFilename);
					images.sortByDimension();
					break;
				case "background":
					result = addBackgroundImage(images, srcFilename, destFilename);
					break;
				case "illustration":
					result = addImageToFolder(images, srcFilename, destFilename, "illustrations");
					// Adding an illustration also turns on the show-illustrations feature.
					mApp.getAppConfig().getFeatures().setBooleanValue("show-illustrations", true);
					break;
				case "border":
					result = addBorderImage(images, srcFilename, destFilename);
					break;
				case "menu-item":
					result = addMenuItemImage(images, srcFilename);
					break;
				case "tab":
					result = addTabImage(images, srcFilename);
					break;
				case "screenshot-phone":
				case "screenshot-tablet-7-inch":
				case "screenshot-tablet-10-inch":
					result = addScreenshotImage(images, srcFilename);
					break;
				case "watermark":
					result = addImageToFolder(images, srcFilename, destFilename, "watermark");
					break;
			}
			if (result) {
				mApp.setModified(true);
			}
		}
		return result;
	}

	private boolean addBackgroundImage(Images images, String srcFilename, String destFilename) {
		boolean result = false;
		// Without a data folder, the background is queued and false is returned.
		if (FileUtils.directoryExists(mApp.getDataDir())) {
			result = addImageToFolder(images, srcFilename, destFilename, "backgrounds");
		} else {
			queueBackgroundImageToAdd(srcFilename);
		}
		return result;
	}

	private boolean addMenuItemImage(Images images, String srcFilename) {
		String destFilename = FileUtils.filenameWithoutPath(srcFilename);
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim == null) {
			return false;
		}
		int imgWidth = dim.width;
		// The width must appear as "_<width>px" in the saved name. Example: menu.png at 48 pixels
		// wide becomes menu_48px.png. The new name always ends in .png, whatever the source
		// extension was.
		if (!destFilename.contains("_" + imgWidth + "px")) {
			// The image filename does not include the correct dimension, so update the filename.
			destFilename = FileUtils.filenameWithoutExt(destFilename) + "_" + imgWidth + "px.png";
		}
		boolean result = addImageToFolder(images, srcFilename, destFilename, "menu");
		images.sortByDimension();
		return result;
	}

	private boolean addTabImage(Images images, String srcFilename) {
		String destFilename = FileUtils.filenameWithoutPath(srcFilename);
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim == null) {
			return false;
		}
		int imgWidth = dim.width;
		// Same naming rule as menu items: the width is appended as "_<width>px.png" when it is not
		// already in the name.
		if (!destFilename.contains("_" + imgWidth + "px")) {
			// The image filename does not include the correct dimension, so update the filename.
			destFilename = FileUtils.filenameWithoutExt(destFilename) + "_" + imgWidth + "px.png";
		}
		boolean result = addImageToFolder(images, srcFilename, destFilename, "tab");
		images.sortByDimension();
		return result;
	}

	private boolean addBorderImage(Images images, String srcFilename, String destFilename) {
		boolean result = false;
		Dimension dimension = ImageUtils.getImageDimension(srcFilename);
		Rectangle innerRect = ImageUtils.findClearAreaInsideBorderImage(srcFilename);
		int innerWidthPercent;
		int innerHeightPercent;
		if ((innerRect != null) && (dimension != null)) {
			// Integer percentages rounded down. Example: a 400px wide image with a 130px clear
			// area gives 32. A null rectangle or dimension gives 0, which always fails the test
			// below.
			innerWidthPercent = innerRect.width * 100 / dimension.width;
			innerHeightPercent = innerRect.height * 100 / dimension.height;
		} else {
			innerWidthPercent = 0;
			innerHeightPercent = 0;
		}
		// A border is accepted only if the clear inside covers more than 30 percent in both
		// directions. Otherwise the image is not added and mErrorMessage is set for the user,
		// while the add just returns false.
		if ((innerWidthPercent > 30) && (innerHeightPercent > 30)) {
			result = addImageToFolder(images, srcFilename, destFilename, "borders");
			mApp.getAppConfig().getFeatures().setBooleanValue("show-border", true);
		} else {
			mErrorMessage = StringUtils.format(StringManager.INSTANCE.getString("Images_Border_Not_Found_In_Image_File"),
					StringUtils.filenameWithoutPath(srcFilename));
		}
		return result;
	}

	private boolean addImageToDensitySpecificFolder(Images images, String srcFilename) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim != null) {
			DrawableDensity dd = getAndroidDrawableDensity(images, dim);
			// If there is no data folder yet, the icon is queued. It still counts as success, so
			// the app is marked modified even though nothing was copied.
			if (FileUtils.directoryExists(mApp.getDataDir())) {

				// Only drawer images 250, 500 or 750 pixels wide get an iOS name and go to
				// images/ios/drawer. Every other image goes to an Android drawable-<density>
				// folder.
				String imageName = getiOSImageName(images, dim);
				if (imageName != null) {
					String drawerFolder = FileUtils.fileSep("ios", "drawer");
					String imagesDir = FileUtils.fileSep(mApp.getDataDir(), "images", drawerFolder);
					FileUtils.makeDirectories(imagesDir);
					String destFilename = FileUtils.fileSep(imagesDir, imageName);
					String imageKey = FileUtils.fileSep(drawerFolder, imageName);
					// Any entry already stored for this file is removed first, so that replacing
					// the file leaves a single entry in the collection.
					if (FileUtils.fileExists(destFilename)) {
						images.removeByFilename(imageKey);
					}
					copyImageToDataFolder(srcFilename, destFilename);
					images.add(imageKey, dim.width, dim.height);

				} else {
					String destFilenameWithoutPath = getAndroidDestFilename(images, srcFilename);
					String imagesDir = FileUtils.fileSep(mApp.getDataDir(), "images");
					String ddDir = "drawable-" + dd.getText();
					String ddDirPath = FileUtils.fileSep(imagesDir, ddDir);
					FileUtils.makeDirectories(ddDirPath);
					String destFilename = FileUtils.fileSep(ddDirPath, destFilenameWithoutPath);
					if (FileUtils.fileExists(destFilename)) {
						String fname = FileUtils.fileSep(ddDir, destFilenameWithoutPath);
						images.removeByFilename(fname);
					}
					copyImageToDataFolder(srcFilename, destFilename);
					images.add(FileUtils.fileSep(ddDir, destFilenameWithoutPath), dim.width, dim.height);
				}
			} else if ("launcher".equals(images.getType())) {
				queueIconToAdd(srcFilename);
			} else {
				ImageItem item = new ImageItem();
				item.setSourceFilename(srcFilename);
				item.setImages(images);
				mDensityImagesToAdd.add(item);
			}
			result = true;
		}
		return result;
	}

	private static void copyImageToDataFolder(String srcFilename, String destFilename) {
		// Copying is skipped when the source already is the destination (compared without case).
		// Otherwise the delete below would remove the source before it could be copied.
		if (!srcFilename.equalsIgnoreCase(destFilename)) {
			// src file is not already in the destination folder.
			if (FileUtils.fileExists(destFilename)) {
				FileUtils.deleteFile(destFilename);
			}
			FileUtils.copy(srcFilename, destFilename);
		}
	}

	/**
	 * Add an image to the given folder. Update the images config collection too.
	 *
	 * @param images image collection that will include the new image
	 * @param srcFilename full pathname to source image
	 * @param destFilename simple (no path) filename to be used for the copied image
	 * @param destFolder full pathname to the folder to copy the image to
	 * @return boolean true if successful
	 */
	public boolean addImageToFullFolderPath(Images images, String srcFilename, String destFilename, String destFolder) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim != null) {
			String destFilenameWithoutPath = FileUtils.filenameWithoutPath(destFilename);
			FileUtils.makeDirectories(destFolder);
			String destFilenameWithPath = FileUtils.fileSep(destFolder, destFilenameWithoutPath);
			// The entry is keyed by the bare filename. An existing file of that name has its old
			// entry removed before the new one is added.
			if (FileUtils.fileExists(destFilenameWithPath)) {
				images.removeByFilename(destFilenameWithoutPath);
			}
			copyImageToDataFolder(srcFilename, destFilenameWithPath);
			Image image = images.add(destFilenameWithoutPath, dim.width, dim.height);
			// The text area from a matching .txt file next to the source image is applied only to
			// images in the background collection.
			applyBackgroundImageInfo(images, image, srcFilename);
			result = true;
		}
		return result;
	}

	private void applyBackgroundImageInfo(Images images, Image image, String srcFilename) {
		if ((image != null) && "background".equals(images.getType())) {
			ImageRect textAreaRect = readTextAreaRectFromInfoFile(srcFilename);
			if (textAreaRect != null) {
				image.setTextAreaRect(textAreaRect);
			}
		}
	}

	private ImageRect readTextAreaRectFromInfoFile(String imageFilename) {
		ImageRect result = null;
		String infoFilename = getInfoFilename(imageFilename);
		if (StringUtils.isNotBlank(infoFilename)) {
			String text = FileUtils.readFileToString(infoFilename);
			String textAreaValue = getTextAreaValue(text);
			if (StringUtils.isNotBlank(textAreaValue)) {
				try {
					result = new ImageRect(textAreaValue);
				} catch (IllegalArgumentException e) {
					// Ignore this, we'll just return the default null value.
					result = null;
				}
			}
		}
		return result;
	}

	private String getInfoFilename(String imageFilename) {
		String result = "";
		if (StringUtils.isNotBlank(imageFilename)) {
			String path = FileUtils.filePath(imageFilename);
			String filename = FileUtils.filenameWithoutPath(imageFilename);
			// The info file sits beside the image with the same base name and a .txt extension.
			// Example: sky.jpg is paired with sky.txt. An empty string is returned when no such
			// file exists.
			String infoFilename = FileUtils.fileSep(path, FileUtils.filenameWithoutExt(filename) + ".txt");
			if (FileUtils.fileExists(infoFilename)) {
				result = infoFilename;
			}
		}
		return result;
	}

	private String getTextAreaValue(String text) {
		String result = "";
		if (StringUtils.isNotBlank(text)) {
			// The byte order mark is removed first so that a file starting with one still matches.
			// The double quoted form is tried before the single quoted one.
			result = StringUtils.removeUTF8BOM(text).trim();
			Matcher matcher = DOUBLE_QUOTED_TEXT_AREA_PATTERN.matcher(result);
			// If neither pattern matches, the whole trimmed text is returned and handed to
			// ImageRect as is. An IllegalArgumentException from ImageRect is caught and gives
			// null.
			if (matcher.find()) {
				result = matcher.group(1);
			} else {
				matcher = SINGLE_QUOTED_TEXT_AREA_PATTERN.matcher(result);
				if (matcher.find()) {
					result = matcher.group(1);
				}
			}
		}
		return result;
	}

	/**
	 * Add an image to the data folder under images. Update the images config collection too.
	 *
	 * @param images image collection that will include the new image
	 * @param srcFilename full pathname to source image
	 * @param destFilename simple (no path) filename to be used for the copied image
	 * @param folder folder to put the image into, relative to the folder where images are stored
	 * @return boolean true if successful
	 */
	private boolean addImageToFolder(Images images, String srcFilename, String destFilename, String folder) {
		String destDir = FileUtils.fileSep(mApp.getDataDir(), "images", folder);
		return addImageToFullFolderPath(images, srcFilename, destFilename, destDir);
	}

	/**
	 * Copy an image file to the illustrations folder of the app's data directory.
	 *
	 * @param srcFilename full pathname to source image
	 * @param app the app whose data directory is used
	 */
	public static void copyImageToIllustrationsFolder(String srcFilename, AppDefinition app) {
		String destFilenameWithoutPath = FileUtils.filenameWithoutPath(srcFilename);
		String destDir = FileManager.getIllustrationsFolder(app.getDataDir());
		FileUtils.makeDirectories(destDir);
		String destFilenameWithPath = FileUtils.fileSep(destDir, destFilenameWithoutPath);
		copyImageToDataFolder(srcFilename, destFilenameWithPath);
	}

	/**
	 * Add a screenshot image to the provided image collection.
	 * @param images Image collection to add to
	 * @param srcFilename String path of source filename
	 * @return true if successful
	 */
	private boolean addScreenshotImage(Images images, String srcFilename) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim != null) {
			// Screenshots are stored by their full source path and are not copied into the data
			// folder.
			images.add(srcFilename, dim.width, dim.height);
			result = true;
		}
		return result;
	}

	/**
	 * Replace a screenshot image in the provided image collection.
	 * @param images Image collection to add to
	 * @param image Image config item of the image that should be replaced
	 * @param srcFilename String path of source filename
	 * @return true if successful
	 */
	public boolean replaceScreenshotImage(Images images, Image image, String srcFilename) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		// The image must already belong to the collection. Any other entry for the same source
		// path is dropped so that no path is listed twice.
		if ((dim != null) && images.contains(image)) {
			Image existing = images.getImageFromFilename(srcFilename);
			if ((existing != null) && (existing != image)) {
				// Remove an existing entry for the same source file, since the replaced image will now use it.
				images.remove(existing);
			}
			image.setFilename(srcFilename);
			image.setWidth(dim.width);
			image.setHeight(dim.height);
			mApp.setModified(true);
			result = true;
		}
		return result;
	}

	/**
	 * Determine the filename to use in the app project for an image being added. This filename will include a "@2x" or
	 * "@3x" as required for specific resolution, or will have no modifier for the base resolution.
	 *
	 * @param images Images object with information about the image collection
	 * @param dim size of the image being added
	 * @return String destination filename, or null if there is no iOS image name for this image
	 */
	private String getiOSImageName(Images images, Dimension dim) {
		String result = null;
		switch (images.getType()) {
			case "drawer":
				if (dim.width == 750) {
					result = "nav_drawer@3x.png";
				} else if (dim.width == 500) {
					result = "nav_drawer@2x.png";
				} else if (dim.width == 250) {
					result = "nav_drawer.png";
				}
				break;
		}
		return result;
	}

	/**
	 * Determine what drawable density to use for the image of the given size.
	 *
	 * @param images images collection
	 * @param dim Dimension of image being added
	 * @return DrawableDensity
	 */
	private DrawableDensity getAndroidDrawableDensity(Images images, Dimension dim) {
		DrawableDensity result = DrawableDensity.HDPI;
		switch (images.getType()) {
			case "launcher":
				result = DrawableDensity.getDrawableDensityFromIconDimension(dim);
				break;
			case "notification":
				result = DrawableDensity.getDrawableDensityFromNotificationIconDimension(dim);
				break;
			case "splash":
				// Both width and height must reach a threshold, checked from the highest density
				// down. Anything below the lowest threshold is MDPI. Types not listed here get
				// HDPI.
				if ((dim.width >= 700) && (dim.height >= 1000)) {
					result = DrawableDensity.XHDPI;
				} else if ((dim.width >= 400) && (dim.height >= 600)) {
					result = DrawableDensity.HDPI;
				} else {
					result = DrawableDensity.MDPI;
				}
				break;
			case "drawer":
				// Example: a 1200x700 drawer image passes the 1152x648 check and is placed in
				// XXHDPI.
				if ((dim.width >= 1536) && (dim.height >= 864)) {
					result = DrawableDensity.XXXHDPI;
				} else if ((dim.width >= 1152) && (dim.height >= 648)) {
					result = DrawableDensity.XXHDPI;
				} else if ((dim.width >= 768) && (dim.height >= 432)) {
					result = DrawableDensity.XHDPI;
				} else if ((dim.width >= 576) && (dim.height >= 324)) {
					result = DrawableDensity.HDPI;
				} else {
					result = DrawableDensity.MDPI;
				}
				break;
		}
		return result;
	}

	/**
	 * Determine the filename to use in the app project for an image being added. The source image can have any
	 * filename, but the app project requires that each resolution of icons must have a standard filename.
	 *
	 * @param images Images object with information about the image collection
	 * @param filename Filename used for the image being copied
	 * @return String destination filename
	 */
	private String getAndroidDestFilename(Images images, String filename) {
		String result = filename;
		switch (images.getType()) {
			case "launcher":
				result = "ic_launcher.png";
				break;
			case "notification":
				result = "ic_notification.png";
				break;
			case "splash":
				result = "title_page.png";
				break;
			case "drawer":
				result = "nav_drawer.png";
				break;
		}
		return result;
	}

	/**
	 * Get a string value representing the resolution of the given image.
	 * Examples: ldpi, mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi
	 *
	 * @param images Image collection that includes the referenced image
	 * @param filename String filename of the image
	 * @return String description of the resolution
	 */
	public String getImageDrawableDensityAsString(Images images, String filename) {
		String result = "";
		Dimension dim = FileUtils.getImageDimension(filename);
		if (dim != null) {
			DrawableDensity dd = getAndroidDrawableDensity(images, dim);
			result = dd.getText();
		}
		return result;
	}

	/**
	 * Add an iOS App Icon image. These images are all saved to the images/ios/icon folder, and the name used for the
	 * file in that folder is based on the image resolution.
	 *
	 * @param images Images object with information about the image collection
	 * @param srcFilename Filename used for the image being copied
	 * @return boolean true if successful
	 */
	private boolean addIosAppIconImage(Images images, String srcFilename) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim != null) {
			String destFilename = getIosAppIconDestFilename(srcFilename, dim);
			result = addImageToFolder(images, srcFilename, destFilename, FileUtils.fileSep("ios", "icon"));
		}
		return result;
	}

	/**
	 * Add an iOS Splash Screen image. These images are saved to the images/ios/splash folder, and the name used for
	 * the file in that folder is based on the image resolution.
	 *
	 * @param images Images object with information about the image collection
	 * @param srcFilename Filename used for the image being copied
	 * @return boolean true if successful
	 */
	private boolean addIosSplashScreenImage(Images images, String srcFilename) {
		boolean result = false;
		Dimension dim = FileUtils.getImageDimension(srcFilename);
		if (dim != null) {
			String destFilename = getIosSplashScreenDestFilename(srcFilename, dim);
			result = addImageToFolder(images, srcFilename, destFilename, FileUtils.fileSep("ios", "splash"));
		}
		return result;
	}

	/**
	 * Determine the filename to use in the app project for an iOS app icon image being added.
	 *
	 * @param srcFilename Filename used for the image being copied
	 * @param dim Dimension info about the image size
	 * @return String destination filename
	 */
	private String getIosAppIconDestFilename(String srcFilename, Dimension dim) {
		// When the size matches none of the known icon sizes, the source filename is used as the
		// destination name. Only its name part is kept later on.
		String result = srcFilename;
		if (dim != null) {
			if ((dim.width == 1024) && (dim.height == 1024)) {
				result = "AppIcon1024x1024.png";
			} else if ((dim.width == 512) && (dim.height == 512)) {
				result = "AppIcon512x512.png";
			} else if ((dim.width == 120) && (dim.height == 120)) {
				result = "AppIcon60x60@2x.png";
			} else if ((dim.width == 180) && (dim.height == 180)) {
				result = "AppIcon60x60@3x.png";
			} else if ((dim.width == 76) && (dim.height == 76)) {
				result = "AppIcon76x76~ipad.png";
			} else if ((dim.width == 152) && (dim.height == 152)) {
				result = "AppIcon76x76@2x~ipad.png";
			} else if ((dim.width == 29) && (dim.height == 29)) {
				result = "AppIcon29x29.png";
			} else if ((dim.width == 58) && (dim.height == 58)) {
				result = "AppIcon29x29@2x.png";
			} else if ((dim.width == 40) && (dim.height == 40)) {
				result = "AppIcon40x40.png";
			} else if ((dim.width == 80) && (dim.height == 80)) {
				result = "AppIcon40x40@2x.png";
			} else if ((dim.width == 50) && (dim.height == 50)) {
				result = "AppIcon50x50.png";
			} else if ((dim.width == 100) && (dim.height == 100)) {
				result = "AppIcon50x50@2x.png";
			} else if ((dim.width == 20) && (dim.height == 20)) {
				result = "AppIcon20x20.png";
			} else if ((dim.width == 72) && (dim.height == 72)) {
				result = "AppIcon72x72~ipad.png";
			} else if ((dim.width == 144) && (dim.height == 144)) {
				result = "AppIcon72x72@2x~ipad.png";
			} else if ((dim.width == 167) && (dim.height == 167)) {
				result = "AppIcon83.5x83.5@2x.png";
			}
		}
		return result;
	}

	/**
	 * Determine the filename to use in the app project for an iOS splash screen image being added.
	 *
	 * @param srcFilename Filename used for the image being copied
	 * @param dim Dimension info about the image size
	 * @return String destination filename
	 */
	private String getIosSplashScreenDestFilename(String srcFilename, Dimension dim) {
		// When the size matches none of the known splash sizes, the source filename is used as the
		// destination name.
		String result = srcFilename;
		if (dim != null) {
			if ((dim.width == 1242) && (dim.height == 2208)) {
				result = "LaunchImage-800-Portrait-736h@3x.png";
			} else if ((dim.width == 750) && (dim.height == 1334)) {
				result = "LaunchImage-800-667h@2x.png";
			} else if ((dim.width == 2208) && (dim.height == 1242)) {
				result = "LaunchImage-800-Landscape-736h@3x.png";
			} else if ((dim.width == 640) && (dim.height == 960)) {
				result = "LaunchImage-700@2x.png";
			} else if ((dim.width == 640) && (dim.height == 1136)) {
				result = "LaunchImage-700-568h@2x.png";
			} else if ((dim.width == 768) && (dim.height == 1024)) {
				result = "LaunchImage-700-Protrait~ipad.png";
			} else if ((dim.width == 1536) && (dim.height == 2048)) {
				result = "LaunchImage-700-Portrait@2x~ipad.png";
			} else if ((dim.width == 1024) && (dim.height == 768)) {
				result = "LaunchImage-700-Landscape~ipad.png";
			} else if ((dim.width == 2048) && (dim.height == 1536)) {
				result = "LaunchImage-700-Landscape@2x~ipad.png";
			}
		}
		return result;
	}

	/**
	 * Add all queued up icons to the icon collection.
	 */
	public void processQueuedIcons() {
		// Without a data folder, nothing is processed and the queue is kept for a later call.
		if (FileUtils.directoryExists(mApp.getDataDir())) {
			Images images = mApp.getAppConfig().getAndroidIcons();
			for (String filename : mIconsToAdd) {
				// Each queued icon goes through addImage again, which also opens zip files.
				addImage(images, filename);
			}
			for (ImageItem item : mDensityImagesToAdd) {
				addImage(item.getImages(), item.getSourceFilename());
			}
			clearQueuedIcons();
		}
	}

	/**
	 * Add an icon to the list of icons to add to the project's app icons collection. This is needed because the icon
	 * file cannot be added to the project until the data folder exists.
	 *
	 * @param filename full pathname of the app icon to be added.
	 */
	public void queueIconToAdd(String filename) {
		mIconsToAdd.add(filename);
	}

	/**
	 * Clear the list of icons to be added.
	 */
	public void clearQueuedIcons() {
		mIconsToAdd.clear();
		mDensityImagesToAdd.clear();
	}

	/** Add all queued up background images to the background image collection. */
	public void processQueuedBackgroundImages() {
		if (FileUtils.directoryExists(mApp.getDataDir())) {
			Images backgroundImages = mApp.getAppConfig().getImageCollections().getImages("background");
			for (ImageItem item : mBackgroundsToAdd) {
				// Queued backgrounds are added straight into images/backgrounds. This skips the
				// data-folder check in addBackgroundImage, so they cannot be queued a second time.
				String destFolder = FileUtils.fileSep(mApp.getDataDir(), "images", "backgrounds");
				String destFilename = FileUtils.filenameWithoutPath(item.getSourceFilename());
				addImageToFullFolderPath(backgroundImages, item.getSourceFilename(), destFilename, destFolder);
			}
			clearQueuedBackgroundImages();
		}
	}

	/**
	 * Add a background image to the list of images to add to the project's background image collection. This is needed
	 * because the image cannot be added until the data folder exists.
	 *
	 * @param srcFilename full pathname of the background image to be added.
	 */
	public void queueBackgroundImageToAdd(String srcFilename) {
		ImageItem item = new ImageItem();
		item.setSourceFilename(srcFilename);
		mBackgroundsToAdd.add(item);
	}

	/** Clear the list of background images to be added. */
	public void clearQueuedBackgroundImages() {
		mBackgroundsToAdd.clear();
	}

	/**
	 * Add all queued up illustrations to the illustration image collection.
	 */
	public void processQueuedIllustrations() {
		if (FileUtils.directoryExists(mApp.getDataDir())) {
			for (ImageItem item : mIllustrationsToAdd) {
				// The queued destination folder is relative to the data directory.
				String destFolder = FileUtils.fileSep(mApp.getDataDir(), item.getDestFolder());
				String destFilename = FileUtils.filenameWithoutPath(item.getSourceFilename());
				addImageToFullFolderPath(item.getImages(), item.getSourceFilename(), destFilename, destFolder);
			}
			clearQueuedIllustrations();
		}
	}

	/**
	 * Add an illustration to the list of illustrations to add. This is needed because the illustration cannot be added
	 * until the data folder exists.
	 *
	 * @param images image collection that will include the illustration
	 * @param srcFilename full pathname of the illustration to be added.
	 * @param destFilename folder in which to save the illustration, relative to the data directory.
	 */
	public void queueIllustrationToAdd(Images images, String srcFilename, String destFilename) {
		ImageItem item = new ImageItem();
		item.setSourceFilename(srcFilename);
		item.setDestFolder(destFilename);
		item.setImages(images);
		mIllustrationsToAdd.add(item);
	}

	/** Clear the list of illustrations to be added. */
	public void clearQueuedIllustrations() {
		mIllustrationsToAdd.clear();
	}

	/**
	 * Return the list of custom icon filenames.
	 *
	 * @return ArrayList<String> of filenames
	 */
	public ArrayList<String> getCustomIconFilenames() {
		return mCustomIconFilenames;
	}

	/**
	 * If an error occurred while adding an image, use this to retrieve the error message so it can be shown to the
	 * user.
	 *
	 * @return String error message or null if no message.
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Report whether the image manager had an error or warning.
	 *
	 * @return boolean true if there was an error or warning during addImage process.
	 */
	public boolean hasErrorMessage() {
		// A blank message counts as no error. The message is never reset inside this class, so it
		// stays set after later adds that succeed.
		return StringUtils.isNotBlank(mErrorMessage);
	}

	/**
	 * Initialize the Adaptive Android Icon information using the legacy icon(s).
	 *
	 * This makes assumptions about the biggest legacy icon being suitable as an Adaptive foreground image, and that
	 * filling the background with white looks okay.
	 */
	public void initAdaptiveAndroidIconFromLegacyIcon() {
		Images images = mApp.getAppConfig().getAndroidIcons();
		if (images != null) {
			// The biggest legacy icon is used as the foreground. The background is always white,
			// and the inset is measured from the image.
			Image biggestIcon = images.getBiggest();
			if (biggestIcon != null) {
				String srcFilename = FileManager.getFullImageFilename(biggestIcon, mApp.getDataDir());
				if (FileUtils.fileExists(srcFilename)) {
					String destDir = getAdaptiveIconImageFolder();
					FileUtils.makeDirectories(destDir);
					FileUtils.copy(srcFilename, FileUtils.fileSep(destDir, "ic_launcher_foreground.png"));
					AdaptiveIcon ai = mApp.getAppConfig().getAdaptiveIcon();
					ai.clear();
					ai.getForegroundImage().setFilename("ic_launcher_foreground.png");
					ai.setBackgroundColor("#FFFFFF");
					double insetPercent = getAdaptiveIconInsetPercentFromImage(srcFilename);
					ai.setForegroundInset(insetPercent);
				}
			}
		}
	}

	/**
	 * Initialize the Adaptive Android Icon information using images from a gallery.
	 *
	 * @param foregroundFilename String full path and filename of the foreground image.
	 * @param backgroundColor String textual color value to use for the background
	 * @param foregroundInset double containing an inset value to be used for the foreground image; if negative, the
	 *            inset is calculated from the image
	 */
	public void initAdaptiveAndroidIconFromGallery(String foregroundFilename, String backgroundColor,
			double foregroundInset) {
		if (FileUtils.fileExists(foregroundFilename) && StringUtils.isNotBlank(backgroundColor)) {
			String destDir = getAdaptiveIconImageFolder();
			FileUtils.makeDirectories(destDir);
			FileUtils.copy(foregroundFilename, FileUtils.fileSep(destDir, "ic_launcher_foreground.png"));
			AdaptiveIcon ai = mApp.getAppConfig().getAdaptiveIcon();
			ai.clear();
			ai.getForegroundImage().setFilename("ic_launcher_foreground.png");
			ai.setBackgroundColor(backgroundColor);
			// A negative inset asks for the inset to be worked out from the foreground image.
			if (foregroundInset < 0) {
				foregroundInset = getAdaptiveIconInsetPercentFromImage(foregroundFilename);
			}
			ai.setForegroundInset(foregroundInset);
		}
	}

	/**
	 * Get adaptive icon information from a folder containing the correct files. If the folder does not contain
	 * the correct files with valid information, null is returned.
	 *
	 * This expects that the following two files are in the folder:
	 * foreground.png - Adaptive icon foreground image.
	 * icon.txt - properties file that includes background and padding properties:
	 * 		background - a text string describing the color to use
	 * 		padding - %age of the image to inset
	 *
	 * @param iconDir String full path of the folder containing the icon files
	 * @return a GalleryAdaptiveIconInfo object or null if not found.
	 */
	public GalleryAdaptiveIconInfo getGalleryAdaptiveIconInfo(String iconDir) {
		GalleryAdaptiveIconInfo result = null;
		String foregroundFilename = FileUtils.fileSep(iconDir, GALLERY_ADAPTIVE_FOREGROUND_FILENAME);
		String iconFilename = FileUtils.fileSep(iconDir, GALLERY_ADAPTIVE_ICON_FILENAME);
		String iconData = FileUtils.readFileToString(iconFilename);
		Properties iconProperties = new Properties();
		if (StringUtils.isNotBlank(iconData)) {
			try {
				iconProperties.load(new StringReader(iconData));
			} catch (IOException e) {
				// A file that cannot be read as properties counts as empty, so both properties
				// become null and null is returned.
				iconProperties.clear();
			}
		}
		String backgroundColor = iconProperties.getProperty(GALLERY_ADAPTIVE_BACKGROUND_PROPERTY);
		String paddingText = iconProperties.getProperty(GALLERY_ADAPTIVE_PADDING_PROPERTY);
		double padding = -1;
		if (StringUtils.isNotBlank(backgroundColor)) {
			backgroundColor = backgroundColor.trim();
		}
		if (StringUtils.isNotBlank(paddingText)) {
			// Text that does not parse becomes -1, the same as a missing padding.
			padding = StringUtils.parseToFloat(paddingText.trim(), -1.0F);
		}
		// A padding of -1 means none was given or it could not be parsed; it is accepted and later
		// makes the inset be worked out from the image. Any other value must lie within 0 to 40
		// percent. The background must also parse as a color, otherwise null is returned.
		if (FileUtils.fileExists(foregroundFilename) && StringUtils.isNotBlank(backgroundColor)
				&& ((padding == -1) || ((padding >= 0) && (padding <= 40)))
				&& (ColorStringUtils.getColorFromString(backgroundColor) != null)) {
			result = new GalleryAdaptiveIconInfo(foregroundFilename, backgroundColor, padding);
		}
		return result;
	}

	/**
	 * Initialize adaptive icon information using a gallery adaptive icon info object that was previously obtained from
	 * a call to the getGalleryAdaptiveIconInfo method.
	 * @param iconInfo GalleryAdaptiveIconInfo containing the information to be used
	 */
	public void initAdaptiveAndroidIconFromGallery(GalleryAdaptiveIconInfo iconInfo) {
		if (iconInfo != null) {
			initAdaptiveAndroidIconFromGallery(iconInfo.getForegroundFilename(), iconInfo.getBackgroundColor(),
					iconInfo.getForegroundInset());
		}
	}

	/**
	 * Helper class used when copying adaptive icon images from a gallery
	 */
	public static class GalleryAdaptiveIconInfo {

		private final String mForegroundFilename;
		private final String mBackgroundColor;
		private final double mForegroundInset;

		public GalleryAdaptiveIconInfo(String foregroundFilename, String backgroundColor, double foregroundInset) {
			mForegroundFilename = foregroundFilename;
			mBackgroundColor = backgroundColor;
			mForegroundInset = foregroundInset;
		}

		public String getForegroundFilename() {
			return mForegroundFilename;
		}

		public String getBackgroundColor() {
			return mBackgroundColor;
		}

		public double getForegroundInset() {
			return mForegroundInset;
		}
	}

	/**
	 * Determine the folder where adaptive icon related images should be saved.
	 * @return String folder name
	 */
	private String getAdaptiveIconImageFolder() {
		// This folder is built from FileManager.getDataDir(mApp), not from mApp.getDataDir() as
		// other methods here use.
		return FileUtils.fileSep(FileManager.getDataDir(mApp), "images", "mipmap-xxxhdpi");
	}

	/**
	 * Determine a "safe" percent to inset the foreground image when drawing into the Adaptive Icon foreground, based
	 * on a 33dp design radius within a 108dp icon.
	 *
	 * @param imgFilename String full path and filename of the adaptive icon image.
	 * @return double percent value to inset the image, or 0 if it could not be determined
	 */
	public static double getAdaptiveIconInsetPercentFromImage(String imgFilename) {
		double insetPercent = 0;
		if (FileUtils.fileExists(imgFilename)) {
			try {
				BufferedImage pic = ImageIO.read(new File(imgFilename));
				insetPercent = getAdaptiveIconInsetPercentFromImage(pic);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return insetPercent;
	}

	/**
	 * Determine a "safe" percent to inset the foreground image when drawing into the Adaptive Icon foreground, based
	 * on a 33dp design radius within a 108dp icon.
	 *
	 * @param pic BufferedImage holding the image to be checked.
	 * @return double percent value to inset the image, or 0 if it could not be determined
	 */
	private static double getAdaptiveIconInsetPercentFromImage(BufferedImage pic) {
		double insetPercent = 0;
		if (pic != null) {
			int radius = ImageUtils.findRadiusOfDesignWithinImage(pic);
			// A radius of zero or less means no design was found, and the inset then stays 0.
			if (radius > 0) {
				// The design radius in pixels stands for 33dp, so this gives pixels per dp.
				// Example: radius 99 gives 100/33, about 3.03 px/dp; a 432px wide image is then
				// about 142.6dp wide.
				double pixelsPerDp = (radius + 1) / 33.00d;
				double imgWidthInDp = pic.getWidth() / pixelsPerDp;
				// Half of what is left of the 108dp icon after the image width. A negative result
				// means the image is wider than 108dp at this scale and is passed on unchanged.
				// Example: an image 72dp wide gives an inset of 18dp, which is 16.7 percent of
				// 108dp.
				double insetInDp = (108.00d - imgWidthInDp) / 2.00d;
				insetPercent = (insetInDp * 100.00d) / 108.00d;
			}
		}
		return insetPercent;
	}
}
