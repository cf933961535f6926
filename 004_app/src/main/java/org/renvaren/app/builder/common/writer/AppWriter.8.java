package org.renvaren.app.builder.common.writer;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.feed.FeedImageDownloader;
import org.renvaren.app.builder.common.feed.FeedManager;
import org.renvaren.app.builder.common.settings.BuildEnvironment;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageResizingType;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.feed.FeedListener;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreenImage;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

abstract public class AppWriter implements ConfigWriterCallback {
	private final BuildEnvironment mBuild;
	private void writeProguardProperties() {
		List<String> strs = new ArrayList<>();
		List<String> jsInterfaces = getJsInterfaces();
		
		strs.add("# Proguard properties");
		strs.add("");
		strs.add("-keepattributes JavascriptInterface");
		strs.add("");
		// Each JavaScript interface, its public members and every class that implements it are
		// kept by name, since the web side calls them by name.
		for (String jsInterface: jsInterfaces) {
			strs.add("-keep public class " + jsInterface);
			strs.add("-keepclassmembers class " + jsInterface + " {");
			strs.add("    public *;");
			strs.add("}");
			strs.add("-keep public class * implements " + jsInterface);
			strs.add("");
		}
		strs.add("-keep class com.google.android.material.** { *; }");
		strs.add("-dontwarn com.google.android.material.**");
		strs.add("-dontnote com.google.android.material.**");
		strs.add("-dontwarn androidx.**");
		strs.add("-keep class androidx.** { *; }");
		strs.add("-keep interface androidx.** { *; }");
		strs.add("-keep class androidx.core.app.CoreComponentFactory { *; }");

		// ignore java beans references
		strs.add("-dontwarn java.beans.BeanInfo");
		strs.add("-dontwarn java.beans.FeatureDescriptor");
		strs.add("-dontwarn java.beans.IntrospectionException");
		strs.add("-dontwarn java.beans.Introspector");
		strs.add("-dontwarn java.beans.PropertyDescriptor");

		// persistence
		strs.add("-keepattributes Signature");
		strs.add("-keepattributes *Annotation*");
		strs.add("-dontwarn sun.misc.**");
		strs.add("-keep class com.google.gson.examples.android.model.** { <fields>; }");
		strs.add("-keep class * extends com.google.gson.TypeAdapter");
		strs.add("-keep class * implements com.google.gson.TypeAdapterFactory");
		strs.add("-keep class * implements com.google.gson.JsonSerializer");
		strs.add("-keep class * implements com.google.gson.JsonDeserializer");
		// Fields marked with SerializedName keep their members, but these may be renamed, because
		// Gson maps them by the annotation value.
		strs.add("-keepclassmembers,allowobfuscation class * {");
		strs.add("    @com.google.gson.annotations.SerializedName <fields>;");
		strs.add("}");

		// Writes the name mapping only in experimental mode.
		if (getSettings().isExperimentalMode()) {
			strs.add("-printmapping mapping.txt");
		}
		strs.add("-dontnote android.support.**");
		strs.add("-dontnote org.renvaren.app.android.common.components.**");
		strs.add("-dontnote com.flaviofaria.**");
		strs.add("-dontnote android.net.http.*");
		strs.add("-dontnote org.apache.commons.codec.**");
		strs.add("-dontnote org.apache.http.**");
		strs.add("-dontnote com.google.vending.licensing.ILicensingService");
		strs.add("-dontnote **ILicensingService");
		strs.add("-keep class sun.misc.Unsafe { *; }");
		strs.add("-dontnote sun.misc.Unsafe");
		strs.add("-dontnote com.google.gson.internal.UnsafeAllocator");
		strs.add("-dontnote com.google.gson.internal.$Gson$Types$ParameterizedTypeImpl");
		strs.add("-keep class com.google.android.gms.** { *; }");
		strs.add("-keepclassmembers class com.google.android.gms.** { *; }");
		strs.add("-keep class com.google.ads.** { *; }");
		strs.add("-dontnote com.google.android.gms.internal.**");
		strs.add("-dontnote com.google.android.gms.maps.**");
		strs.add("-keep class com.google.android.gms.* { *; }");
		strs.add("-keep class com.google.firebase.* { *; }");
		strs.add("-dontnote com.google.android.gms.dynamite.**");
		
		if (isUsingFirebaseDatabase()) {
			strs.add("-keepattributes Signature");
			strs.add("-keepattributes *Annotation*");
		}

		/*** AWS S3 ***/
		strs.add("# Class names are needed in reflection");
		strs.add("-keepnames class com.amazonaws.**");

		// Request handlers defined in request.handlers
		strs.add("# Request handlers defined in request.handlers");
		strs.add("-keep class com.amazonaws.services.**.*Handler");

		// The following are referenced but aren't required to run
		strs.add("# The following are referenced but aren't required to run");
		strs.add("-dontwarn com.fasterxml.jackson.**");
		strs.add("-dontwarn org.apache.commons.logging.**");

		// Android 6.0 release removes support for the Apache HTTP client
		strs.add("# Android 6.0 release removes support for the Apache HTTP client");
		strs.add("-dontwarn org.apache.http.**");

		// The SDK has several references of Apache HTTP client
		strs.add("# The SDK has several references of Apache HTTP client");
		strs.add("-dontwarn com.amazonaws.http.**");
		strs.add("-dontwarn com.amazonaws.metrics.**");
		strs.add("-keep class com.google.android.gms.ads.** { *; }");
		strs.add("-dontwarn okio.**");
		strs.add("-dontwarn okhttp3.**");

		strs.add("-keep class retrofit2.** { *; }");
		strs.add("-keepattributes *Annotation*");
		strs.add("-keep class com.squareup.okhttp.** { *; }");
		strs.add("-keep interface com.squareup.okhttp.** { *; }");
		strs.add("-keep class okhttp3.** { *; }");
		strs.add("-keep interface okhttp3.** { *; }");
		strs.add("-dontwarn com.amazonaws.auth.policy.conditions.S3ConditionFactory");
		strs.add("-dontnote com.amazonaws.metrics.internal.cloudwatch.DefaultMetricCollectorFactory");
		strs.add("-dontnote com.amazonaws.com.google.gson.internal.$Gson$Types$ParameterizedTypeImpl");
		strs.add("-dontnote com.amazonaws.com.google.gson.internal.UnsafeAllocator");
		strs.add("-dontwarn com.amazonaws.services.kms.**");

		strs.add("-keep class androidx.media3.** { *; }");
		strs.add("-keepclassmembers class androidx.media3.** { *; }");
		strs.add("-dontwarn android.media.Spatializer");
		strs.add("-dontwarn android.media.Spatializer$OnSpatializerStateChangedListener");

		strs.add("-keep class com.keyman.engine.** { *; }");
		strs.add("-keepclassmembers class com.keyman.engine.** { *; }");

		strs.add("-keepclasseswithmembernames class org.renvaren.app.lib.common.analytics.AnalyticsEvent* { *; }");
		strs.add("-keep class org.matomo.sdk.** { *; }");
		strs.add("-keepclassmembers class org.matomo.sdk.** { *; }");

		strs.add("-keep class org.renvaren.app.lib.common.ai.** { *; }");

		strs.add("-keep,allowobfuscation class org.renvaren.app.lib.scripture.youversion.response.** { *; }");

		writeToFile(strs, fileSep(getProjectDir(), "proguard-rules.pro"));
	}
	
	private void copyFontManagerLibraries() {
		String libsDir = fileSep(getProjectDir(), "libs");
		FileUtils.makeDirectories(libsDir);

		String srcFontManagerDir = fileSep(fileSep(mBuild.getFolder("app.builder"), "lib"), "fontmanager");
		// One copy of the native library for each CPU architecture, placed in libs/<arch> to match
		// the source layout.
		String[] arches = {"arm64-v8a", "armeabi-v7a", "x86", "x86_64"};
		for (String arch: arches) {
			String srcDir = fileSep(srcFontManagerDir, arch);
			String destDir = fileSep(libsDir, arch);
			FileUtils.makeDirectories(destDir);
			copyFile("libfntmangr.so", srcDir, destDir);
		}
	}
	
	protected void writeFonts() {
		// Keyed by source file, so two fonts that share one file get the same random name and the
		// file is written only once under that name. The map lives for one call, so each build
		// picks new names.
		Map<String,String> mFontLookup = new HashMap<>(); // map of font filename to obfuscated version
		
		if (isCancelled()) { return; }
		updateProgress(getString("Build_Progress_Writing_Fonts"));
		for (Font font: getAppDefinition().getAppConfig().getFonts()) {
			String srcFilename = FileManager.getFullFontFilename(font, getDataDir());
			// A font with no file found stops the build. The message names the configured file, or
			// the family when no filename is set.
			if (StringUtils.isBlank(srcFilename)) {
				throw missingAppFileException(getConfiguredFontFilename(font));
			}
			
			String destFilename;
			if (isFontFilenameObfuscated(font)) {
				String obfFilename = mFontLookup.get(srcFilename);
				if (StringUtils.isBlank(obfFilename)) {
					obfFilename = newRandomFilename();
					mFontLookup.put(srcFilename, obfFilename);
				}
				// Records the random name on the font, where getFontPathInAssets reads it back
				// with getFilename(true).
				font.setFilename(obfFilename, true);
				destFilename = obfFilename;
			}
			else {
				destFilename = font.getFilename();
			}
			saveToAssetsSubDir(srcFilename, getFontAssetsSubDir(font), destFilename, EncryptMode.NONE);
		}
	}
	
	/**
	 * An empty result means the assets root, and getFontPathInAssets then leaves out the slash.
	 * For example, an encrypted non-keyboard font "x.ttf" is at "x.ttf", and an unencrypted one is
	 * at "fonts/x.ttf".
	 */
	protected String getFontAssetsSubDir(Font font) {
		String result;
		if (isKeyboardFont(font)) {
			result = "cloud";
		}
		else if (isBloomFont(font)) {
			result = isPWA() ? "fonts" : "";
		}
		else if (isEncrypted()) {
			result = "";
		}
		else {
			result = "fonts";
		}
		
		return result;
	}
	
	protected String getFontPathInAssets(Font font) {
		String filename = isFontFilenameObfuscated(font) ? font.getFilename(true) : font.getFilename();
		String subDir = getFontAssetsSubDir(font);
		return StringUtils.isBlank(subDir) ? filename : subDir + "/" + filename;
	}
	
	/**
	 * This must agree with writeFonts and getFontPathInAssets. Keyboard and Bloom fonts always
	 * keep their names, and other fonts get random names only when the app is encrypted.
	 */
	private boolean isFontFilenameObfuscated(Font font) {
		// Keyboard fonts and Bloom fonts keep their filenames; other fonts
		// are given obfuscated filenames only when encryption is used.
		return !isKeyboardFont(font) && !isBloomFont(font) && isEncrypted();
	}
	
	private boolean isKeyboardFont(Font font) {
		return font.getFamily().startsWith("font-kb-");
	}
	
	private boolean isBloomFont(Font font) {
		return font.getFamily().startsWith("Andika New Basic");
	}
	
	private String getConfiguredFontFilename(Font font) {
		String filename = font.getFilename();
		if (StringUtils.isBlank(filename)) {
			filename = "Font family '" + font.getFamily() + "' has no filename configured";
		}
		return filename;
	}
		
	private void copyTemplateApp() {
		String srcDir = fileSep(mBuild.getFolder("app.builder"), "ios");
		String destDir = fileSep(getProjectDir(), "ios");
		FileUtils.makeDirectories(destDir);
		// Template files missing from the source folder are skipped without error.
		for (String file: new String[]{getTemplateAppFilename(), getSimulatorTemplateFilename(), getTemplateAppAssetFilename(), getTemplateAppSymbolZippedFilename()}) {
			if (FileUtils.fileExists(fileSep(srcDir, file))) {
				copyFile(file, srcDir, destDir);
			}
		}
	}
	
	protected void writeIllustrations() {
		if (isCancelled()) { return; }
		Images images = getAppConfig().getIllustrations();
		if (! images.isEmpty()) {
			updateProgress(getString("Build_Progress_Writing_Illustrations"));
			
			Features features = getAppConfig().getFeatures();
			String srcFolder = FileManager.getIllustrationsFolder(getAppDefinition().getDataDir());
			
			writeIllustrations(images, features, srcFolder, "");
		}
	}
	
	protected void writeIllustrations(Images images, Features features, String srcFolder, String destFilenamePrefix) {
		if (! images.isEmpty()) {
			String destAssetsDir = getAssetsIllustrationsDir();
			FileUtils.makeDirectories(destAssetsDir);
			
			Features featuresToUse = features;
			// When the passed features do not mention resize-illustrations at all, both the flag
			// and the width come from the app-wide features. A present but disabled flag is kept
			// and does not fall back.
			if (! featuresToUse.featureExists("resize-illustrations")) {
				featuresToUse = getAppConfig().getFeatures();
			}
			boolean resize = featuresToUse.hasFeature("resize-illustrations");
			int resizeWidth = featuresToUse.getIntegerValue("resize-illustrations-width");

			for (Image image: images) {
				String srcFilename;
				// A full path is used only if that file exists. Otherwise the bare filename is
				// looked up in the source folder.
				if (FileUtils.hasPathDelimiter(image.getFilename()) && FileUtils.fileExists(image.getFilename())) {
					srcFilename = image.getFilename();
				}
				else {
					srcFilename = fileSep(srcFolder, FileUtils.filenameWithoutPath(image.getFilename()));
				}
				srcFilename = requireAppSourceFile(srcFilename);
				if (FileUtils.fileExists(srcFilename)) {
					// The destination uses only the prefix and the bare filename, so two images
					// with the same bare name in different folders write to the same asset.
					String destFilename = fileSep(destAssetsDir, destFilenamePrefix + FileUtils.filenameWithoutPath(image.getFilename()));

					boolean resizeThisImage = resize && image.getResizingType() != ImageResizingType.PREVENT_RESIZING;
					int thisResizeWidth = resizeWidth;
					// A custom width of 0 means no custom width was set, so the default width is
					// used.
					if (image.getResizingType() == ImageResizingType.CUSTOM_RESIZING) {
						thisResizeWidth = image.getResizingWidth();
						if (thisResizeWidth == 0) {
							thisResizeWidth = resizeWidth;
						}
					}

					// TODO: check file date so we don't have to recopy the file each time (cache it)
					if (resizeThisImage && image.getWidth() > thisResizeWidth) {
						Dimension resizedDim = ImageUtils.resizeImageFile(srcFilename, destFilename, thisResizeWidth);
						// When resizing returns no dimension, the image keeps its stored size.
						if (resizedDim != null) {
							image.setResizedDimension(resizedDim.width, resizedDim.height);
						}
					}
					else {
						copyRequiredAppFile(srcFilename, destFilename);
					}
				}
			}
		}
	}

	protected void writeOnboardingImages() {
		if (isCancelled()) { return; }
		Images images = new Images("");
		
		for (OnboardingScreen screen: getAppDefinition().getOnboardingScreens()) {
			for (OnboardingScreenImage screenImage: screen.getImages()) {
				images.add(screenImage.getImage());
			}
		}
		if (! images.isEmpty()) {
			String srcFolder = FileManager.getOnboardingImagesFolder(getAppDefinition().getDataDir());
			
			Features features = getAppDefinition().getOnboardingScreens().getFeatures();
			// Onboarding images are resized only when the feature is set, and the width defaults
			// to 1080. Unlike illustrations, there is no fallback to the app-wide features.
			boolean resize = features.hasFeature("onboarding-images-resize");
			int resizeWidth = features.getIntegerValue("onboarding-images-resize-width", 1080);

			// Onboarding images go into the same assets folder as illustrations, so their names
			// share one namespace.
			String destAssetsDir = getAssetsIllustrationsDir();
			FileUtils.makeDirectories(destAssetsDir);

			for (Image image: images) {
				String srcFilename;
				if (FileUtils.hasPathDelimiter(image.getFilename()) && FileUtils.fileExists(image.getFilename())) {
					srcFilename = image.getFilename();
				}
				else {
					srcFilename = fileSep(srcFolder, FileUtils.filenameWithoutPath(image.getFilename()));
				}
				srcFilename = requireAppSourceFile(srcFilename);
				if (FileUtils.fileExists(srcFilename)) {
					String destFilename = fileSep(destAssetsDir, FileUtils.filenameWithoutPath(image.getFilename()));

					boolean resizeThisImage = resize && image.getResizingType() != ImageResizingType.PREVENT_RESIZING;
					int thisResizeWidth = resizeWidth;
					if (image.getResizingType() == ImageResizingType.CUSTOM_RESIZING) {
						thisResizeWidth = image.getResizingWidth();
						if (thisResizeWidth == 0) {
							thisResizeWidth = resizeWidth;
						}
					}

					// TODO: check file date so we don't have to recopy the file each time (cache it)
					if (resizeThisImage && image.getWidth() > thisResizeWidth) {
						Dimension resizedDim = ImageUtils.resizeImageFile(srcFilename, destFilename, thisResizeWidth);
						if (resizedDim != null) {
							image.setResizedDimension(resizedDim.width, resizedDim.height);
						}
					}
					else {
						copyRequiredAppFile(srcFilename, destFilename);
					}
				}
			}
		}
	}
	
	protected void writeAndroidDeveloperIdentifier() {
		if (isCancelled()) { return; }
		String androidDeveloperIdentifier = getAppDefinition().getAndroidDeveloperIdentifier();
		// The properties file is written only when an identifier is set.
		if (StringUtils.isNotBlank(androidDeveloperIdentifier)) {
			String destDir = getAssetsDir();
			FileUtils.makeDirectories(destDir);
			String destFilename = fileSep(destDir, "adi-registration.properties");
			writeToFile(androidDeveloperIdentifier, destFilename);
		}
	}
	
	protected void writeFeeds() {
		AppDefinition app = getAppDefinition();
		if (app.hasFeed()) {
			FeedManager feedManager = new FeedManager(app, getSettings());
			for (Feed feed: app.getFeeds()) {
				updateProgress(getStringFormat("Build_Progress_Writing_Feed", feed.getTitle()));
				readFeedDataAndWriteToAssets(feed, feedManager);
				downloadFeedImagesAndWriteToAssets(feed);
			}
		}
	}
	
	private void readFeedDataAndWriteToAssets(Feed feed, FeedManager feedManager) {
		FeedListener feedListener = new FeedListener() {
			@Override
			public void onSuccess(Feed feed, String xml) {
				writeFeedDataToAssets(feed, xml);
			}
			// When the feed is unchanged or cannot be fetched, the copy kept in the app data is
			// used instead. If no such copy exists, nothing is written for this feed.
			@Override
			public void onNotModified(Feed feed) {
				writeExistingFeedDataToAssets(feed);
			}
			@Override
			public void onFailure(Feed feed, String error) {
				writeExistingFeedDataToAssets(feed);
			}
		};
		
		// The items read here are needed right after by downloadFeedImagesAndWriteToAssets, so the
		// read is requested in SYNC mode.
		feedManager.readFeed(feed, feedListener, FeedManager.Mode.SYNC);
	}
	
	private void writeFeedDataToAssets(Feed feed, String xml) {
		String destFilename = getFeedFilenameInAssets(feed);
		saveStringToAssetsDir(xml, destFilename, EncryptMode.COMPRESS);
	}
	
	private void writeExistingFeedDataToAssets(Feed feed) {
		String srcFilename = getFeedFilenameInAppData(feed);
		if (FileUtils.fileExists(srcFilename)) {
			// Loads the items from the stored file so that the image download that follows has
			// items to work with.
			if (feed.isEmpty()) {
				FeedManager feedManager = new FeedManager(getAppDefinition(), getSettings());
				feedManager.loadFeedFromFile(feed);
			}
			String destFilename = getFeedFilenameInAssets(feed);
			saveToAssetsDir(srcFilename, destFilename, EncryptMode.COMPRESS);
		}
	}

	private String getFeedFilenameInAppData(Feed feed) {
		String feedsFolder = FileManager.getFullFeedsFolder(getDataDir());
		return FileUtils.fileSep(feedsFolder, feed.getFilename());
	}
	
	private String getFeedFilenameInAssets(Feed feed) {
		// Each call picks a new random name and stores it on the feed, which is how the app finds
		// the feed data in its assets.
		String feedFilename = newRandomFilename();
		feed.setAssetsFilename(feedFilename);
		return feedFilename;
	}
	
	private void downloadFeedImagesAndWriteToAssets(Feed feed) {
		String destDir = FileUtils.fileSep(getAssetsDir(), feed.getAssetsImagesDir());
		String srcDir = FileManager.getFullFeedImagesFolder(feed, getDataDir());
		FeedImageDownloader downloader = new FeedImageDownloader();
		downloader.downloadImages(feed, destDir, srcDir);
		
		resizeFeedImagesInAssets(feed, destDir);
	}
	
	private void resizeFeedImagesInAssets(Feed feed, String imagesDir) {
		Features features = getAppDefinition().getFeeds().getFeatures();
		// Resizing is on unless the feature is present and turned off.
		boolean resize = !features.featureExists("feed-images-resize") || features.hasFeature("feed-images-resize"); // default to true

		int resizeWidth = features.getIntegerValue("feed-images-resize-width", 1080);
		// A width of 0 or less turns resizing off.
		if (resize && resizeWidth > 0) {
			for (FeedItem item: feed.getItems()) {
				if (! item.hasImageUrl()) { continue; }
				
				String imageFilename = FeedImageFilenameHelper.getImageFilename(item.getImageUrl());
				String fullFilename = FileUtils.fileSep(imagesDir, imageFilename);

				Dimension dim = ImageUtils.getImageDimension(fullFilename);
				// Images that could not be read give no dimension and are left as they are. Wider
				// images are overwritten in place, so only the resized copy stays in the assets.
				if (dim != null && dim.width > resizeWidth) {
					ImageUtils.resizeImageFile(fullFilename, fullFilename, resizeWidth); // write to same location
				}
			}
		}
	}
	
	protected void writeKeyboards() {
		if (isCancelled()) { return; }
		if (getAppConfig().hasKeyboard()) {
			updateProgress(getString("Build_Progress_Writing_Keyboards"));
			for (Keyboard keyboard: getAppConfig().getKeyboards()) {
				writeKeyboard(keyboard);
			}
			
			// Lexical models are written only when the app has a keyboard.
			for (LexicalModel model: getAppConfig().getLexicalModels()) {
				writeLexicalModel(model);
			}
		}
	}
	
}
