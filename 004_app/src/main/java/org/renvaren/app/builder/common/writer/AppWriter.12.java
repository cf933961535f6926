package org.renvaren.app.builder.common.writer;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

public abstract class AppWriter implements ConfigWriterCallback
{
	private AppDefinition mApp;
	private AppWriterCallback mCallback;
	protected Settings mSettings;
	private String mBuildDir;
	private final Map<String, String> mObsFilenames; // maps original file names to obfuscated file names

	private void writePWADrawableResurces()
	{
		AppConfig config = getAppDefinition().getAppConfig();
		ImageCollections imgs = config.getImageCollections();
		
		String assetsSubDir = fileSep(getAssetsDir(), "images");
		FileUtils.makeDirectories(assetsSubDir);
		
		// navigation menu images
		Images drawerImages = imgs.getImages("drawer");
		// App-supplied drawer images are used when present, at widths 768 and 1536 for the @2x
		// version. Otherwise the builder's own PWA defaults are copied.
		if (!drawerImages.isEmpty())
		{
			String drawerImagesDir = FileUtils.fileSep(mApp.getDataDir(), "images");
			Image biggestImage = drawerImages.getLargestImage();
			
			copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", assetsSubDir, 768, -1, biggestImage, drawerImages);
			copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@2x.png", assetsSubDir, 1536, -1, biggestImage, drawerImages);
			
		} else {
			String drawerImagesDir = FileUtils.fileSep(getSettings().getImagesDir(), "drawer", "pwa");
			copyFile("nav_drawer.png", drawerImagesDir, assetsSubDir);
			copyFile("nav_drawer@2x.png", drawerImagesDir, assetsSubDir);
		}
	}
	
	private void writePWAFirebase()
	{
		if (isUsingFirebase())
		{
			String projectConfigFilename = FileManager.getFirebasePWAConfigFilename(getDataDir());
			// For PWA a missing Firebase config is silently skipped, whereas the iOS config is
			// required and its absence throws.
			if (!FileUtils.fileExists(projectConfigFilename))
				return;
			
			updateProgress(getString("Build_Progress_Writing_Firebase_Config"));
			String assetsConfigFilename = fileSep(getAssetsDir(), "firebase-config.js");
			copyRequiredAppFile(projectConfigFilename, assetsConfigFilename);
		}
	}
	
	private void writeIOSDefaultIcon(String srcDir, String destDir)
	{
		// for iOS version, only generated when running on a Mac
		if (OsUtils.isMac())
		{
			String srcFilename = fileSep(srcDir, "ab-001-black.png");
			String dstFilename = fileSep(destDir, "ITunesArtwork@2x.png");
			srcFilename = requireAppSourceFile(srcFilename);
			ImageUtils.resizeImageFile(srcFilename, dstFilename, 1024, 1024, Color.WHITE);
		}
	}

	private void writeIOSKeyboards()
	{
		// Cancellation is checked only once, before any keyboard or lexical model is copied.
		if (isCancelled())
			return;
		
		if (getAppConfig().hasKeyboard())
		{
			updateProgress(getString("Build_Progress_Writing_Keyboards"));
			
			for (Keyboard keyboard : getAppConfig().getKeyboards())
				writeIOSKeyboard(keyboard);
			
			for (LexicalModel lexicalModel : getAppConfig().getLexicalModels())
				writeIOSLexicalModel(lexicalModel);
		}
	}
	
	private void writeIOSKeyboard(Keyboard keyboard)
	{
		String filename = keyboard.getPackageFilename();
		String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
		String destFolder = FileUtils.fileSep(getAssetsDir(), "cloud");
		FileUtils.makeDirectories(destFolder);
		String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
		String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
		copyRequiredAppFile(srcFilename, destFilename);
	}
	
	protected void writeIOSLexicalModel(LexicalModel lexicalModel)
	{
		String filename = lexicalModel.getPackageFilename();
		String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
		String destFolder = FileUtils.fileSep(getAssetsDir(), "models", "cloud");
		FileUtils.makeDirectories(destFolder);
		String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
		String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
		copyRequiredAppFile(srcFilename, destFilename);
	}

	private void writeIOSFirebase()
	{
		if (isUsingFirebaseIOS())
		{
			updateProgress(getString("Build_Progress_Writing_Firebase_Config"));
			String projectConfigFilename = FileManager.getFirebaseIOSConfigFilename(getDataDir());
			String assetsConfigFilename = fileSep(getAssetsDir(), "GoogleService-Info.plist");
			copyRequiredAppFile(projectConfigFilename, assetsConfigFilename);
		}
	}

	/**
	 * Uses an image of exactly the requested size if one exists; otherwise resizes the largest
	 * image. A height of -1 means the height is derived from the source at the fixed width, so the
	 * drawer's aspect ratio is kept.
	 */
	private void copyOrCreateIOSImage(String srcDir, String dstFile, String dstDir, int width, int height, Image biggestImage, Images images)
	{
		Image matchingImage = images.getMatchingImage(width, height);
		String dstFilename = fileSep(dstDir, dstFile);
		if (matchingImage == null)
		{
			String srcFilename = fileSep(srcDir, biggestImage.getFilename());
			srcFilename = requireAppSourceFile(srcFilename);
			int adjustedHeight = height;
			if (height == -1)
			{
				adjustedHeight = ImageUtils.getScaledHeightFromFixedWidth(srcFilename, width);
			}
			ImageUtils.resizeImageFile(srcFilename, dstFilename, width, adjustedHeight);
		} else {
			String srcFilename = fileSep(srcDir, matchingImage.getFilename());
			copyRequiredAppFile(srcFilename, dstFilename);
		}
	}

	/**
	 * Always resizes the largest image onto a white background; it never copies an existing image.
	 */
	private void createIOSImageNoTransparency(String srcDir, String dstFile, String dstDir, int width, int height, Image biggestImage)
	{
		String dstFilename = fileSep(dstDir, dstFile);
		String srcFilename = fileSep(srcDir, biggestImage.getFilename());
		srcFilename = requireAppSourceFile(srcFilename);
		ImageUtils.resizeImageFile(srcFilename, dstFilename, width, height, Color.WHITE);
	}

	/** Copy the images listed from the data folder to the specified res folder. */
	private void copyImagesToRes(String resDir, Images images)
	{
		String imgType = images.getType();
		for (Image image : images)
		{
			String srcFilename = fileSep(fileSep(getAppDefinition().getDataDir(), "images"), image.getFilename());
			// skip images in drawable-web folders
			if (srcFilename.contains("drawable-web"))
				continue;
			
			String destFilename = fileSep(resDir, image.getFilename());
			// The replacement covers the whole destination path, including resDir. For example,
			// "res/drawable-hdpi/ic.png" becomes "res/mipmap-hdpi/ic.png".
			if (imgType.equalsIgnoreCase("launcher"))
				destFilename = destFilename.replace("drawable-", "mipmap-");
			FileUtils.makeDirectories(FileUtils.filePath(destFilename));
			copyRequiredAppFile(srcFilename, destFilename);
		}
	}

	protected void saveStringToAssetsDir(String text, String filename, EncryptMode encryptMode)
	{
		String tempDir = FileManager.getTempEncryptDir();
		// The temp encrypt folder is emptied before each write. compressEncryptFile also writes
		// there, so nothing placed there earlier survives this call.
		FileUtils.cleanDirectory(tempDir);
		String tempFilename = FileUtils.fileSep(tempDir, filename);
		FileUtils.writeToFile(text, tempFilename);
		saveToAssetsDir(tempFilename, filename, encryptMode);
	}

	public boolean saveToAssetsDir(String srcFilename, EncryptMode encryptMode)
	{
		return saveToAssetsDir(srcFilename, FileUtils.filenameWithoutPath(srcFilename), encryptMode);
	}
	
	public boolean saveToAssetsSubDir(String srcFilename, String subDir, EncryptMode encryptMode)
	{
		return saveToAssetsSubDir(srcFilename, subDir, FileUtils.filenameWithoutPath(srcFilename), encryptMode);
	}
	
	public boolean saveToAssetsSubDir(String srcFilename, String subDir, String destFilename, EncryptMode encryptMode)
	{
		// With a blank subDir the file goes straight into the assets folder. Otherwise the
		// subfolder is created first and the file is stored under it.
		if (StringUtils.isNotBlank(subDir))
		{
			FileUtils.makeDirectories(fileSep(getAssetsDir(), subDir));
			return saveToAssetsDir(srcFilename, fileSep(subDir, destFilename), encryptMode);
		}
		else
		{
			return saveToAssetsDir(srcFilename, destFilename, encryptMode);
		}
	}

	/** Saves the given file to the assets folder, encrypting it as requested. */
	protected boolean saveToAssetsDir(String srcFilename, String destFilename, EncryptMode encryptMode)
	{
		// Resolving the source first makes a missing file throw before anything is written to the
		// assets folder.
		srcFilename = requireAppSourceFile(srcFilename);

		boolean success = false;
		String dest = fileSep(getAssetsDir(), destFilename);
		switch (encryptMode)
		{
		case SIMPLE:
			// SIMPLE has no result to check, so it always counts as success.
			FileManager.simpleEncryptFile(srcFilename, dest, getKey());
			success = true;
			break;
			
		case COMPRESS:
			// COMPRESS writes an intermediate ".enc" file into the temp encrypt folder and then
			// copies that file into the assets folder.
			String encFilename = compressEncryptFile(srcFilename);
			success = FileUtils.copy(encFilename, dest);
			break;
			
		default:
			success = FileUtils.copy(srcFilename, dest);
			break;
		}
		
		// A failed write throws, so this method only ever returns true.
		if (!success)
			throw copyAppFileException(srcFilename);
			
		// Only a destination that was written successfully gets its timestamp changed.
		changeLastModifiedDateTime(dest);

		return success;
	}

	protected void copyRequiredAppFile(String srcFilename, String destFilename)
	{
		srcFilename = requireAppSourceFile(srcFilename);
		if (!FileUtils.copy(srcFilename, destFilename))
		{
			throw copyAppFileException(srcFilename);
		}
	}
	
	protected void copyRequiredAppFolder(String srcDir, String destDir)
	{
		// A blank or missing folder throws. Otherwise subfolders are copied before files,
		// recursively, and any missing file stops the copy partway through.
		if (StringUtils.isBlank(srcDir) || !FileUtils.directoryExists(srcDir))
			throw missingAppFileException(srcDir);
		
		FileUtils.makeDirectories(destDir);
		
		for (String subFolder : FileUtils.getSubDirectoryList(srcDir))
			copyRequiredAppFolder(fileSep(srcDir, subFolder), fileSep(destDir, subFolder));
		
		for (String filename : FileUtils.getFilenameList(srcDir))
			copyRequiredAppFile(fileSep(srcDir, filename), fileSep(destDir, filename));
	}
	
	/**
	 * Returns the name as found on disk, which may differ in case from the argument, so callers
	 * must use the returned name. A blank name, or one with no case-insensitive match, throws
	 * instead of returning.
	 */
	protected String requireAppSourceFile(String filename)
	{
		FileUtils.FileCheckResult result = FileUtils.fileExistsCaseInsensitive(filename);
		if (!StringUtils.isBlank(filename) && result.exists)
		{
			return result.filename;
		}
		else
			throw missingAppFileException(filename);
	}
	
	protected UncheckedIOException missingAppFileException(String filename)
	{
		String message = StringUtils.format(getString("Build_Dialog_Error_Missing_App_File"),
				filename);
		
		return new UncheckedIOException(message, new FileNotFoundException(filename));
	}
	
	private UncheckedIOException copyAppFileException(String filename)
	{
		String message = StringUtils.format(getString("Build_Dialog_Error_Copy_App_File"),
				filename);
		
		return new UncheckedIOException(message, new IOException(filename));
	}

	private @NotNull static String compressEncryptFile(String srcFilename)
	{
		String tempEncryptDir = FileManager.getTempEncryptDir();
		// The output name drops the source path and extension, so "data/config.json" becomes
		// "config.enc" in the temp encrypt folder.
		String encFilename = FileUtils.fileSep(tempEncryptDir, StringUtils.filenameWithoutPathAndExt(srcFilename)) + ".enc";
		FileManager.compressAndEncryptFile(srcFilename, encFilename);
		String filenameForAssets = encFilename;
		return filenameForAssets;
	}

	protected Settings getSettings()
	{
		return mSettings;
	}
	
	protected Map<String, String> getObsFilenames()
	{
		return mObsFilenames;
	}

	protected String getObfuscatedFilenameForAudioFile(String audioFilename)
	{
		String obfFilename = mObsFilenames.get(audioFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			// all obfuscated audio filenames get a PNG extension
			obfFilename = newRandomFilename() + ".png";
			mObsFilenames.put(audioFilename, obfFilename);
		}
		return obfFilename;
	}

	protected String getObfuscatedFilenameForPdfDocument(String pdfFilename)
	{
		String obfFilename = mObsFilenames.get(pdfFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			// all obfuscated PDF document filenames get a PNG extension
			obfFilename = newRandomFilename() + ".png";
			mObsFilenames.put(pdfFilename, obfFilename);
		}
		return obfFilename;
	}

	protected String getObfuscatedFilenameForImage(String imageFilename)
	{
		String obfFilename = mObsFilenames.get(imageFilename);
		if (StringUtils.isBlank(obfFilename))
		{
			 // keep the original file extension
			String ext = StringUtils.getFilenameExt(imageFilename);
			obfFilename = newRandomFilename() + "." + ext;
			mObsFilenames.put(imageFilename, obfFilename);
		}
		return obfFilename;
	}

	protected boolean hasSplash(AppPlatform platform)
	{
		// Every platform other than Android uses the iOS feature name.
		String featureName = (platform == AppPlatform.ANDROID ? "splash-screen" : "splash-screen-ios");
		return getAppDefinition().getAppConfig().hasFeature(featureName);
	}

	protected boolean hasSplashImage(AppPlatform platform)
	{
		AppConfig config = getAppDefinition().getAppConfig();
		ImageCollections imgs = config.getImageCollections();
		String imgType = (platform == AppPlatform.ANDROID) ? "splash" : "ios-splash";
		Images splashImages = imgs.getImages(imgType);
		return !splashImages.isEmpty();
	}

	public String getBuildFolder()
	{
		return mBuildDir;
	}

	private boolean hasBuildFolder()
	{
		return StringUtils.isNotBlank(mBuildDir);
	}

	public void setBuildFolder(String folder)
	{
		mBuildDir = folder;
	}


	/**
	 * Without a callback, progress updates do nothing and isCancelled() reports false.
	 */
	protected void updateProgress(String text)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(text);
		}
	}

	protected void updateProgress(String text, int percent)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(text, percent);
		}
	}

	protected void updateProgress(int percent)
	{
		if (mCallback != null)
		{
			mCallback.updateProgress(percent);
		}
	}

	protected AppWriterCallback getCallback()
	{
		return mCallback;
	}

	public void setCallback(AppWriterCallback callback)
	{
		mCallback = callback;
	}

	protected boolean isCancelled()
	{
		return ((mCallback != null && mCallback.isCancelled()));
	}
}
