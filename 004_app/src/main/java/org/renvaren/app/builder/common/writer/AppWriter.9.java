package org.renvaren.app.builder.common.writer;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Analytics;
import org.renvaren.app.lib.common.config.AnalyticsProviderType;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.BorderImage;
import org.renvaren.app.lib.common.config.BorderImages;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.deeplinking.DeepLinking;
import org.renvaren.app.lib.common.config.deeplinking.UriFormat;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItem;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItems;
import org.renvaren.app.lib.common.utils.AppBuildType;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.Video;
import org.renvaren.app.lib.common.video.Videos;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

public abstract class AppWriter implements ConfigWriterCallback {
    private AppBuildType mAppBuildType;

    /**
     * Asset-relative paths of the videos copied into the app, in copy order. A path added twice is
     * kept once.
     */
    private final Set<String> mVideoAssetFiles = new LinkedHashSet<>();

    protected void writeKeyboard(Keyboard keyboard) {
        String filename = keyboard.getJsFilename();
        String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
        String destFolder = FileUtils.fileSep(getAssetsDir(), "cloud");
        FileUtils.makeDirectories(destFolder);
        String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
        String version = keyboard.getKeyboardVersion();
        if (StringUtils.isNotBlank(version)) {
            String filenameNoExt = FileUtils.filenameWithoutPathAndExt(filename);
            // The version is appended only when the name does not already end with it, for example
            // "basic_kbd.js" with version "1.2" becomes "basic_kbd-1.2.js". The new name always
            // ends in ".js".
            if (!filenameNoExt.endsWith(version)) {
                destFilenameNoPath = filenameNoExt + "-" + version + ".js";
            }
        }
        String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
        copyRequiredAppFile(srcFilename, destFilename);
        String keyboardId = keyboard.getKeyboardId();
        if (StringUtils.isNotBlank(keyboardId)) {
            String srcDocsFolder = FileUtils.fileSep(FileManager.getDataDir(getAppDefinition()), "keyboard", "docs", keyboardId);
            // Extraction runs before the directory check, so docs unpacked just now are found and
            // copied.
            KeyboardPackageManager.extractKeyboardDocsIfMissing(getAppDefinition(), keyboard);
            if (FileUtils.isNonEmptyDirectory(srcDocsFolder)) {
                String docsLink = KeyboardPackageManager.getKeyboardDocsLink(keyboardId);
                // A help link the keyboard already has is kept; the docs link only fills an empty
                // one.
                if (!keyboard.hasCustomHelpLink()) {
                    keyboard.put("CustomHelpLink", docsLink);
                }
                // The definition is marked modified only when syncing the help menu item reports a
                // change.
                if (KeyboardPackageManager.syncHelpMenuItem(getAppDefinition(), keyboard, KeyboardPackageManager.HelpMenuItemPolicy.ENFORCE, false)) {
                    getAppDefinition().setModified(true);
                }
                String destDocsFolder = FileUtils.fileSep(getAssetsDir(), "keyboard", "docs", keyboardId);
                copyRequiredAppFolder(srcDocsFolder, destDocsFolder);
            }
        }
    }

    protected void writeLexicalModel(LexicalModel lexicalModel) {
        String filename = lexicalModel.getJsFilename();
        String srcFilename = FileManager.getFullKeyboardFilename(filename, getAppDefinition().getDataDir());
        // Lexical models keep their file name unchanged and get no version suffix.
        String destFolder = FileUtils.fileSep(getAssetsDir(), "models", "cloud");
        FileUtils.makeDirectories(destFolder);
        String destFilenameNoPath = FileUtils.filenameWithoutPath(filename);
        String destFilename = FileUtils.fileSep(destFolder, destFilenameNoPath);
        copyRequiredAppFile(srcFilename, destFilename);
    }

    protected void writeVideos() {
        Videos videos = getAppDefinition().getVideos();
        // Progress is reported only when there are videos to write.
        if (!videos.isEmpty()) {
            updateProgress(getString("Build_Progress_Writing_Videos"));
        }

        for (Video video : videos) {
            if (video.hasThumbnailFilename()) {
                String srcThumbnailFilename = FileManager.getFullVideoThumbnailFilename(video, getDataDir());
                if (StringUtils.isNotBlank(srcThumbnailFilename)) {
                    String destFolder = getAssetsDir();
                    // PWA thumbnails go into an "images" subfolder; other builds put them at the
                    // assets root.
                    if (isPWA()) {
                        destFolder = fileSep(destFolder, "images");
                        FileUtils.makeDirectories(destFolder);
                    }
                    String destThumbnailFilename = fileSep(destFolder, FileUtils.filenameWithoutPath(video.getThumbnailFilename()));
                    copyRequiredAppFile(srcThumbnailFilename, destThumbnailFilename);
                }
            }

            if (video.hasVideoFilename()) {
                String sourceId = video.getSourceId();
                AudioSource source = getAppDefinition().getAppConfig().getAudioSources().getFromId(sourceId);
                // Only videos stored in the assets are copied into the app
                if (source != null && source.getType() == AudioSourceType.ASSETS) {
                    String srcVideoFilename = FileManager.getFullVideoFilename(video, getDataDir());
                    if (StringUtils.isNotBlank(srcVideoFilename)) {
                        if (isObfuscated()) {
                            String ext = FileUtils.getFilenameExt(video.getVideoFilename());
                            // From here on, getVideoFilename(true) returns the random name, which
                            // is both the asset name and the entry recorded in mVideoAssetFiles.
                            video.setVideoFilename(newRandomFilename() + "." + ext, true);
                            saveToAssetsDir(srcVideoFilename, video.getVideoFilename(true), EncryptMode.NONE);
                            mVideoAssetFiles.add(video.getVideoFilename(true));
                            continue;
                        }

                        // A null subfolder means the video goes to the assets root.
                        String subDir = isPWA() ? "videos" : null;
                        saveToAssetsSubDir(srcVideoFilename, subDir, EncryptMode.NONE);
                        String destFilename = FileUtils.filenameWithoutPath(srcVideoFilename);
                        // Recorded relative to the assets folder, for example "videos/intro.mp4"
                        // for a PWA and "intro.mp4" otherwise.
                        mVideoAssetFiles.add(StringUtils.isNotBlank(subDir) ? fileSep(subDir, destFilename) : destFilename);
                    }
                }
            }
        }
    }

    protected void writeBorders() {
        if (getAppDefinition().isBorderDisplayed()) {
            // Cancellation is checked once before the border work starts; the copy loop below does
            // not check again.
            if (isCancelled()) {
                return;
            }
            updateProgress(getString("Build_Progress_Writing_Borders"));
            ImageCollections imgs = getAppConfig().getImageCollections();
            Images images = imgs.getImages("border");
            if (!images.isEmpty()) {
                String tempBorderDir = FileManager.getTempBorderImagesDir();
                FileUtils.makeDirectories(tempBorderDir);
                String dataDir = getAppDefinition().getDataDir();
                BorderImages borderImages = getAppConfig().getBorderImages();
                // Both cutUpBorderImage calls below add their pieces to this collection, so it is
                // emptied first to keep only this build's pieces.
                borderImages.clear();
                // Only the first image in the "border" collection is used; any others are ignored.
                Image image = images.get(0);
                // With no image nothing is cut, and since the collection was just cleared, the
                // loop below copies nothing.
                if (image != null) {
                    String srcFilename = FileUtils.fileSep(FileManager.getBorderImagesFolder(dataDir), image.getFilename());
                    // The path returned here is used as the source from this point on.
                    srcFilename = requireAppSourceFile(srcFilename);

                    // A PWA keeps the border image whole: it is copied as "border.<ext>" into
                    // "borders" (for example "frame.png" becomes "borders/border.png"), and the
                    // return skips the cutting, so borderImages stays empty.
                    if (isPWA()) {
                        String destFilename = "border." + FileUtils.getFilenameExt(srcFilename);
                        saveToAssetsSubDir(srcFilename, "borders", destFilename, EncryptMode.NONE);
                        return;
                    }

                    String subDir = image.isPortrait() ? "border-portrait" : "border-landscape";
                    String destFilename = FileUtils.fileSep(tempBorderDir, subDir);

                    Rectangle rect = ImageUtils.findClearAreaInsideBorderImage(srcFilename);
                    ImageUtils.cutUpBorderImage(srcFilename, destFilename, rect, borderImages);
                    // The rotated copy is written beside the source, for example "frame.png" gives
                    // "frame-rotated.png".
                    String destRotatedFilename = FileUtils.filenameWithoutExt(srcFilename) + "-rotated." + FileUtils.getFilenameExt(srcFilename);
                    // A 90 degree turn makes a portrait border into a landscape one and back, so
                    // one source image serves both orientations.
                    ImageUtils.rotateImage(srcFilename, destRotatedFilename, 90.0);

                    // The rotated image gives the border for the other orientation
                    subDir = image.isPortrait() ? "border-landscape" : "border-portrait";
                    destFilename = FileUtils.fileSep(tempBorderDir, subDir);

                    rect = ImageUtils.findClearAreaInsideBorderImage(destRotatedFilename);
                    ImageUtils.cutUpBorderImage(destRotatedFilename, destFilename, rect, borderImages);
                    // Total size comes from the unrotated image, not from the rotated copy.
                    borderImages.setTotalWidth(image.getWidth());
                    borderImages.setTotalHeight(image.getHeight());
                }

                for (BorderImage borderImage : borderImages) {
                    if (isObfuscated()) {
                        String obfFilename = newRandomFilename() + ".mp3";
                        borderImage.setFilename(obfFilename, true);
                        saveToAssetsDir(borderImage.getFilename(), borderImage.getFilename(true), EncryptMode.NONE);
                        continue;
                    }

                    String subDir = isPWA() ? "borders" : null;
                    saveToAssetsSubDir(borderImage.getFilename(), subDir, EncryptMode.NONE);
                }
            }
        }
    }

    protected void writeMenuItemImages(NavigationMenuItems menuItems) {
        String menuImagesDir = FileManager.getMenuItemImagesFolder(getDataDir());

        if (!menuItems.isEmpty()) {
            updateProgress(getString("Build_Progress_Writing_Menu_Images"));
        }

        for (NavigationMenuItem menuItem : menuItems) {
            for (Image image : menuItem.getImages()) {
                String srcFilename = FileUtils.fileSep(menuImagesDir, image.getFilename());
                // For a PWA, menu images go under "icons/menu-items"; other builds put them at the
                // assets root.
                String subDir = isPWA() ? fileSep("icons", "menu-items") : null;
                saveToAssetsSubDir(srcFilename, subDir, EncryptMode.NONE);
            }
        }
    }

    /**
     * Builds AndroidManifest.xml line by line into the project folder. The application's children
     * are written in the order of the calls below.
     */
    private void writeAndroidManifest() {
        AppDefinition app = getAppDefinition();
        List<String> strs = new ArrayList<>();

        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"");
        strs.add("    xmlns:tools=\"http://schemas.android.com/tools\"");
        strs.add("    android:versionCode=\"" + app.getVersionCode() + "\"");
        strs.add("    android:versionName=\"" + app.getVersionName() + "\"");
        strs.add("    android:installLocation=\"" + app.getInstallLocation().getText() + "\">");

        List<String> permissions = app.getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            strs.add("");
            for (String permission : permissions) {
                strs.add("    <uses-permission android:name=\"" + permission + "\" />");
            }
        }
        // With Firebase and no Branch, the advertising ID permission is stripped by
        // tools:node="remove". This pairs with the metadata that turns off ad ID collection.
        if (isUsingFirebase() && !getAppConfig().getDeepLinking().isUsingBranch()) {
            strs.add("    <uses-permission android:name=\"com.google.android.gms.permission.AD_ID\" tools:node=\"remove\"/>\n");
        }

        strs.add(""); // blank line
        strs.add("    <application");
        strs.add("        android:name=\".AppApplication\"");
        strs.add("        android:allowBackup=\"true\"");
        strs.add("        android:supportsRtl=\"true\"");
        strs.add("        android:networkSecurityConfig=\"@xml/network_security_config\"");
        // The manifest refers to @xml/network_security_config, so that file is written alongside
        // it.
        writeNetworkSecurityXml();
        strs.add("        android:icon=\"@mipmap/ic_launcher\"");
        strs.add("        android:label=\"@string/app_name\"");
        strs.add("        android:theme=\"@style/AppTheme\">");

        writeApplicationMetadataForKeyman(strs);

        addActivitiesToManifest(strs);

        // The sign-in activity's launch mode is replaced with "standard" through tools:replace.
        if (isUsingFirebase()) {
            strs.add("        <activity");
            strs.add("            android:name=\"com.google.firebase.auth.internal.FederatedSignInActivity\"");
            strs.add("            tools:replace=\"android:launchMode\"");
            strs.add("            android:launchMode=\"standard\"/>");
        }
        if (isKeymanEmbedded()) {
            strs.add("        <activity");
            strs.add("            android:name=\"com.keyman.engine.KMHelpFileActivity\"");
            strs.add("            tools:replace=\"android:theme\"");
            strs.add("            android:theme=\"@style/KMHelpFileTheme\"/>");
        }

        addProviderToManifest(strs);
        // The provider's meta-data refers to @xml/file_paths, so that file is written here too.
        writeProviderFilePathsXml();

        addApplicationMetadataToManifest(strs);

        addDeepLinkingMetadata(strs);

        addAnalyticsServices(strs);

        addMessagingServices(strs);

        addKeyboardServiceToManifest(strs);

        addReceiversTosManifest(strs);

        strs.add("");
        strs.add("    </application>");
        strs.add("");
        strs.add("</manifest>");

        writeToFile(strs, fileSep(getProjectDir(), "AndroidManifest.xml"));
    }

    private void writeApplicationMetadataForKeyman(List<String> strs) {
        if (isKeymanEmbedded()) {
            strs.add("");
            strs.add("        <meta-data android:name=\"io.sentry.auto-init\" android:value=\"false\"/>");
            strs.add("        <meta-data android:name=\"io.sentry.dsn\" android:value=\"https://SENTRY_PUBLIC_KEY@sentry.keyman.com/7\"/>");
            strs.add("        <meta-data android:name=\"io.sentry.anr.enable\" android:value=\"false\"/>");
        }
    }

    /**
     * Hook for subclasses; by default no receivers are added.
     */
    protected void addReceiversTosManifest(List<String> strs) {
        // Do nothing so far
    }

    private void addAnalyticsServices(List<String> strs) {
        // Both digest providers depend on the same S3 transfer service. The empty action means no
        // intent filter is written.
        if (isAnalyticsProviderUsed(AnalyticsProviderType.S3_DIGEST) || isAnalyticsProviderUsed(AnalyticsProviderType.FCBH_DIGEST)) {
            addServiceToManifest(strs, "S3 Transfer Service for S3 Digest Analytics",
                    "com.amazonaws.mobileconnectors.s3.transferutility.TransferService", "");
        }
    }

    private void addMessagingServices(List<String> strs) {
        if (isUsingFirebaseMessaging()) {
            addServiceToManifest(strs, "A service that extends FirebaseMessagingService",
                    ".AppFirebaseMessagingService", "com.google.firebase.MESSAGING_EVENT");
            // The manifest names ".AppFirebaseMessagingService", which resolves against the app
            // package, so the class is generated in that package.
            writeMessagingJavaCode();
        }
    }

    protected void addDeepLinkingIntentFilter(List<String> intents) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        // One intent-filter is written per URI format. Missing parts are left out, so a format
        // with only a scheme gives a data element with just android:scheme.
        if (deepLinking.hasUriFormats()) {
            for (UriFormat uriFormat : deepLinking.getUriFormats()) {
                intents.add("");
                intents.add("<!-- Accepts URIs that begin with " + uriFormat.getUri() + " -->");
                intents.add("<intent-filter android:label=\"@string/app_name\">");
                intents.add("    <action android:name=\"android.intent.action.VIEW\" />");
                intents.add("    <category android:name=\"android.intent.category.DEFAULT\" />");
                intents.add("    <category android:name=\"android.intent.category.BROWSABLE\" />");
                StringBuilder sb = new StringBuilder();
                if (uriFormat.hasScheme()) {
                    sb.append(" android:scheme=\"").append(uriFormat.getScheme()).append("\"");
                }
                if (uriFormat.hasHost()) {
                    sb.append(" android:host=\"").append(uriFormat.getHost()).append("\"");
                }
                if (uriFormat.hasPathPrefix()) {
                    sb.append(" android:pathPrefix=\"").append(uriFormat.getPathPrefix()).append("\"");
                }
                intents.add("    <data" + sb.toString() + "/>");
                intents.add("</intent-filter>");
            }
        }
    }

    private void addDeepLinkingMetadata(List<String> strs) {
        DeepLinking deepLinking = getAppConfig().getDeepLinking();
        if (deepLinking.isUsingBranch() && deepLinking.hasBranchKey()) {
            String key = deepLinking.getBranchKey();
            strs.add("");
            strs.add("        <!-- Branch init -->");
            // The key is XML-encoded because it is placed inside an attribute value.
            strs.add("        <meta-data android:name=\"io.branch.sdk.BranchKey\" android:value=\"" + StringUtils.encodeForXml(key) + "\" />");
        }
    }

    private void writeMessagingJavaCode() {
        String rootSrcDir = fileSep(getProjectDir(), "src");
        FileUtils.makeDirectories(rootSrcDir);

        String packageName = getAppDefinition().getPackageName();
        // The package becomes a folder path, for example "com.example.app" becomes
        // "src/com/example/app".
        String srcDir = fileSep(rootSrcDir, packageName.replaceAll("\\.", "/"));
        FileUtils.makeDirectories(srcDir);

        List<String> strs = new ArrayList<>();
        strs.add("package " + packageName + ";");
        strs.add("");
        strs.add("import org.renvaren.app.android.common.firebase.messaging.MyFirebaseMessagingService;");
        strs.add("");
        strs.add("public class AppFirebaseMessagingService extends MyFirebaseMessagingService {");
        strs.add("}");
        writeToFile(strs, fileSep(srcDir, "AppFirebaseMessagingService.java"));
    }

    /**
     * Check if this app uses Firebase in iOS
     *
     * @return true if this app uses Firebase analytics or crashlytics and is not an asset package
     */
    private boolean isUsingFirebaseIOS() {
        // An asset package never uses Firebase on iOS, whatever the Firebase settings are.
        if (mAppBuildType == AppBuildType.ASSET_PACKAGE) {
            return false;
        } else {
            return isUsingFirebaseAnalytics() || isUsingFirebaseCrashlytics();
        }
    }

    /**
     * Check if this app needs to use the Firebase plugin
     *
     * @return true if this app needs the Firebase plugin
     */
    private boolean isUsingFirebase() {
        return getAppConfig().getFirebaseConfig().isUsingFirebase();
    }

    private boolean isUsingFirebaseAnalytics() {
        // Firebase analytics counts only when analytics is enabled for the app as well.
        return getAppConfig().getFirebaseConfig().isUsingFirebaseAnalytics() && getAppConfig().getAnalytics().isEnabled();
    }

    private boolean isUsingFirebaseCrashlytics() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseCrashlytics();
    }

    private boolean isUsingFirebaseDatabase() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseDatabase();
    }

    private boolean isUsingFirebaseMessaging() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseMessaging();
    }

    private boolean isUsingFirebaseInAppMessaging() {
        return getAppConfig().getFirebaseConfig().isUsingFirebaseInAppMessaging();
    }

    private void addProviderToManifest(List<String> strs) {
        String authorities = getAppDefinition().getFileProviderAuthority() + ";" + getAppDefinition().getPackageName() + ".fileProvider";

        strs.add("");
        strs.add("        <provider");
        strs.add("            android:name=\"androidx.core.content.FileProvider\"");
        strs.add("            android:authorities=\"" + authorities + "\"");
        strs.add("            android:grantUriPermissions=\"true\"");
        strs.add("            android:exported=\"false\">");
        strs.add("            <meta-data");
        strs.add("                android:name=\"android.support.FILE_PROVIDER_PATHS\"");
        strs.add("                android:resource=\"@xml/file_paths\" />");
        strs.add("        </provider>");
    }

    protected void addApplicationMetadataToManifest(List<String> strs) {
        if (isAnalyticsProviderUsed(AnalyticsProviderType.FACEBOOK)) {
            strs.add("");
            strs.add("        <meta-data android:name=\"com.facebook.sdk.ApplicationId\" android:value=\"@string/facebook_app_id\"/>");
        }
        if (isUsingFirebase() && !getAppConfig().getDeepLinking().isUsingBranch()) {
            strs.add("        <meta-data android:name=\"google_analytics_adid_collection_enabled\" android:value=\"false\" />");
        }
    }

    /**
     * When analytics is disabled, no provider counts as used.
     */
    private boolean isAnalyticsProviderUsed(AnalyticsProviderType type) {
        Analytics analytics = getAppDefinition().getAppConfig().getAnalytics();
        return analytics.isEnabled() && analytics.getProviders().isTypeUsed(type);
    }

    /**
     * Hook for subclasses; by default no activities are added.
     */
    protected void addActivitiesToManifest(List<String> strs) {

    }

    protected void addActivityToManifest(List<String> strs,
                                         String comment,
                                         String activityClass,
                                         String style,
                                         List<String> intents) {
        // Uses the default configChanges and no parent activity.
        addActivityToManifest(strs, comment, activityClass, style, intents, getConfigChangesAttribute(), null);
    }

    protected void addActivityToManifest(List<String> strs,
                                         String comment,
                                         String activityClass,
                                         String style,
                                         List<String> intents,
                                         String configChanges,
                                         String parentClass) {
        String padding = "            ";

        strs.add("");
        strs.add("        <!-- " + comment + " -->");
        strs.add("        <activity");
        strs.add(padding + "android:name=\"" + activityClass + "\"");
        // An activity is exported only when it has intent lines; null or empty intents give
        // "false".
        boolean isExported = intents != null && !intents.isEmpty();
        String exportedValue = StringUtils.booleanToString(isExported);
        strs.add(padding + "android:exported=\"" + exportedValue + "\"");
        if (style != null) {
            strs.add(padding + "android:theme=\"" + style + "\"");
        }
        // The main activity is recognised only by its comment being exactly "Main Activity", so
        // renaming that comment silently drops the singleTask launch mode.
        boolean isMain = (comment != null && comment.equals("Main Activity"));
        if (isMain) {
            strs.add(padding + "android:launchMode=\"singleTask\"");
        }
        // Any activity class whose name contains "Onboarding" is locked to portrait.
        if (activityClass.contains("Onboarding")) {
            strs.add(padding + "android:screenOrientation=\"portrait\"");
        }
        if (StringUtils.isNotBlank(parentClass)) {
            strs.add(padding + "android:parentActivityName=\"" + parentClass + "\"");
        }
        // configChanges closes the activity start tag with ">", so it must stay the last attribute
        // written; anything added after it would land outside the tag.
        strs.add(padding + "android:configChanges=\"" + configChanges + "\">");

        if (intents != null) {
            // Each intent line gets the attribute padding, so callers pass lines without their own
            // leading indentation.
            for (String line : intents) {
                strs.add(padding + line);
            }
        }
        strs.add("        </activity>");
    }

    protected String getConfigChangesAttribute() {
        return "orientation|screenSize|keyboardHidden";
    }

    private void addServiceToManifest(List<String> strs, String comment, String serviceName, String actionName) {
        strs.add("");
        strs.add("        <!-- " + comment + " -->");
        strs.add("        <service");
        strs.add("            android:name=\"" + serviceName + "\"");
        strs.add("            android:enabled=\"true\"");
        // Services are always exported, and they are always enabled.
        strs.add("            android:exported=\"true\">");
        if (StringUtils.isNotBlank(actionName)) {
            strs.add("            <intent-filter>");
            strs.add("                <action android:name=\"" + actionName + "\"/>");
            strs.add("            </intent-filter>");
        }
        strs.add("        </service>");
    }

}
