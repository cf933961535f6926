package org.renvaren.app.builder.common.writer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.OsUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.About;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Expiry;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Signing;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;

/**
 * Base for writers that produce an app project from an AppDefinition. Subclasses supply the
 * decryption key and the writeAppDefinition step. Most methods read mApp, so setAppDefinition must
 * be called first.
 */
abstract public class AppWriter implements ConfigWriterCallback {

    protected abstract String getKey();

    protected void writeToFile(List<String> strs, String filename) {
        FileUtils.writeToFile(strs,  filename);
    }
    protected static void writeToFile(String str, String filename) { FileUtils.writeToFile(str, filename); }

    /**
     * Holds every name handed out by newRandomFilename, so generated asset and database names stay
     * distinct within one writer.
     */
    private final List<String> mFilenamesUsed; // make sure we use a different filename for each
    private final Random mRandom;
    /**
     * One timestamp shared by all files that changeLastModifiedDateTime touches, so written files
     * carry the same modified time.
     */
    private final long mCurrentTime;

    private AppDefinition mApp;
    private String mResDir;
    private String mAssetsDir;

    /**
     * Each encrypted field is decrypted with the subclass key into its plain counterpart: keystore
     * and alias passwords, then the security key and PIN.
     */
    public void decryptSigningPasswords(AppDefinition app) {
        Signing signing = app.getSigning();
        Encryption encrypter = new Encryption(getKey());
        String decrypted;
        decrypted = encrypter.decrypt(signing.getKeystorePasswordEncrypted());
        signing.setKeystorePassword(decrypted);
        decrypted = encrypter.decrypt(signing.getAliasPasswordEncrypted());
        signing.setAliasPassword(decrypted);
        decrypted = encrypter.decrypt(app.getAppConfig().getSecurity().getKeyEncrypted());
        app.getAppConfig().getSecurity().setKey(decrypted);
        decrypted = encrypter.decrypt(app.getAppConfig().getSecurity().getPinEncrypted());
        app.getAppConfig().getSecurity().setPin(decrypted);
    }

    private boolean isR8MinifyEnabled() {
        return true;
    }
    private void copyFile(String filename, String srcDir, String destDir) {
        copyRequiredAppFile(fileSep(srcDir, filename), fileSep(destDir, filename));
    }

    public AppDefinition getAppDefinition()
    {
        return mApp;
    }
    public void setAppDefinition(AppDefinition app) { mApp = app; }
    public AppConfig getAppConfig()
    {
        return mApp.getAppConfig();
    }
    abstract public void writeAppDefinition();

    protected void saveMessages(AppDefinition app) {
        saveAbout(app);
        saveExpiryMessage(app);
    }

    /**
     * The filename is set before writing so that loadAbout can find the same file later.
     */
    private static void saveAbout(AppDefinition app) {
        About about = app.getAbout();
        about.setFilename("about.txt");
        writeMessageToTextFile(app, about.getText(), about.getFilename());
    }

    private static void saveExpiryMessage(AppDefinition app) {
        Expiry expiry = app.getAppConfig().getExpiry();
        expiry.setFilename("expiry.txt");
        writeMessageToTextFile(app, expiry.getMessage(), expiry.getFilename());
    }

    private static void writeMessageToTextFile(AppDefinition app, String message, String filename) {
        String aboutDir = FileUtils.fileSep(app.getDataDir(), "about");
        FileUtils.makeDirectories(aboutDir);
        String filenamePath = FileUtils.fileSep(aboutDir, filename);
        final String EOL = "\r\n";
        String text;
        // A null message still writes a file, just an empty one.
        if(message != null) {
            // If mixed CR+LF and LF used in text, normalize
            text = message.replace("\r\n", "#CRLF#");
            text = text.replace("\n", EOL);
            text = text.replace("#CRLF#", EOL);
        }
        else
            text = "";
        writeToFile(text, filenamePath);
    }

    public void loadMessages(AppDefinition app) {
        loadAbout(app);
        loadExpiry(app);
    }

    private void loadAbout(AppDefinition app) {
        About about = app.getAbout();
        // Text is only loaded when About is enabled and names a file. A missing file leaves the
        // current text unchanged.
        if (about.isEnabled() && StringUtils.isNotBlank(about.getFilename())) {
            String aboutFilename = FileManager.getFullAboutFilename(about, app.getDataDir());
            if (FileUtils.fileExists(aboutFilename)) {
                String aboutText = FileUtils.readFileToString(aboutFilename);
                about.setText(aboutText);
            }
        }
    }

    private void loadExpiry(AppDefinition app) {
        Expiry expiry = app.getAppConfig().getExpiry();
        // Unlike About, the expiry message loads whenever a filename is set.
        if (StringUtils.isNotBlank(expiry.getFilename())) {
            String filename = FileManager.getFullExpiryFilename(expiry, app.getDataDir());
            if (FileUtils.fileExists(filename)) {
                String text = FileUtils.readFileToString(filename);
                expiry.setMessage(text);
            }
        }
    }

    public String getAssetsDir(){
        return mAssetsDir;
    }

    public String getAssetsIllustrationsDir() {
        String illustrationsFolder = AppDefinition.getIllustrationsFolderNameInAssets();
        // With no illustrations folder name, illustrations go straight into the assets folder.
        return StringUtils.isNotBlank(illustrationsFolder) ? FileUtils.fileSep(getAssetsDir(), illustrationsFolder) : getAssetsDir();
    }

    public String getResDir() {
        return mResDir;
    }

    public String getRawResDir() {
        return fileSep(mResDir, "raw");
    }

    protected void writeActivityJavaCode() {
        String packageName = getAppDefinition().getPackageName();
        // The package source folder is created even when no onboarding activity is written.
        String srcDir = makeSrcDirForJavaClasses(packageName);
        if (getAppDefinition().hasOnboardingScreen()) {
            writeOnboardingActivityJavaFile(srcDir);
        }
    }

    protected String makeSrcDirForJavaClasses(String packageName) {
        String rootSrcDir = fileSep(getProjectDir(), "src");
        FileUtils.makeDirectories(rootSrcDir);
        // replaceAll takes a regex, so the dot is escaped. For example "org.example.app" becomes
        // src/org/example/app.
        String srcDir = fileSep(rootSrcDir, packageName.replaceAll("\\.", "/"));
        FileUtils.makeDirectories(srcDir);
        return srcDir;
    }

    /**
     * Empty by default. Subclasses that expose JavaScript interfaces return them here.
     */
    protected List<String> getJsInterfaces() {
        return new ArrayList<>();
    }

    protected String newRandomFilename() {
        String filename;
        // Draws again until the name is unused. Duplicates are very unlikely: 50 * 60^9
        // ten-character names are possible.
        do {
            filename = generateRandomFilename(10);
            // Make sure it doesn't already have this filename
        } while (isFilenameUsed(filename));
        // Add it to the list
        mFilenamesUsed.add(filename);
        return filename;
    }

    protected boolean isFilenameUsed(String filename) {
        boolean result = false;
        for (String str : mFilenamesUsed) {
            if (str.equals(filename)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // Give the file the writer's fixed last modified time.
    protected void changeLastModifiedDateTime(String destFilename) {
        File file = new File(destFilename);
        // A missing file is skipped, and the result of setLastModified is not checked.
        if (file.exists())
            file.setLastModified(mCurrentTime);
    }

    protected String generateConfigFilename() {
        String filename = newRandomFilename();
        StringBuilder sb = new StringBuilder(filename);
        // nextInt(9) picks an index from 0 to 8, so the last of the ten characters is never
        // replaced. Lowercase 'c' is not in the random alphabet, so this name holds exactly one
        // 'c'. Index 0 can be hit, and it still starts with a letter.
        int index = mRandom.nextInt(9);
        sb.setCharAt(index, 'c');
        return sb.toString();
    }

    protected String generateOnboardingConfigFilename() {
        String filename = newRandomFilename();
        StringBuilder sb = new StringBuilder(filename);
        // Same as generateConfigFilename, with an 'o' marker. Lowercase 'o' is also absent from
        // the random alphabet.
        int index = mRandom.nextInt(9);
        sb.setCharAt(index, 'o');
        return sb.toString();
    }

    private String generateRandomFilename(int len) {
        char chr;
        // 26 upper plus 24 lower letters make 50. Lowercase 'c' and 'o' are left out so the marker
        // characters set by the generate methods stay unique.
        final char[] charsAlpha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabdefghijklmnpqrstuvwxyz".toCharArray();
        final char[] charsAlphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabdefghijklmnpqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        // The first character is always a letter, so a name never starts with a digit.
        chr = charsAlpha[mRandom.nextInt(charsAlpha.length)];
        sb.append(chr);
        for (int i = 1; i < len; i++) {
            chr = charsAlphaNumeric[mRandom.nextInt(charsAlphaNumeric.length)];
            sb.append(chr);
        }
        return sb.toString();
    }

    protected String getDataDir() {
        return mApp.getDataDir();
    }

    protected void initDatabaseFilename() {
        if (!isObfuscated()) {
            getAppDefinition().setDatabaseFilename("data.sqlite");
        }
        else if (!getAppDefinition().hasDatabaseFilename() || getAppDefinition().getDatabaseFilename().equals("data.sqlite")) {
            getAppDefinition().setDatabaseFilename(newRandomFilename());
        }
    }

    protected String getDatabaseFilenameInAssets() {
        return fileSep(getAssetsDir(), getAppDefinition().getDatabaseFilename());
    }

    private void writeAndroidDrawableResources(String resDir) {
        updateProgress(getString("Build_Progress_Writing_App_Icons"));
        AppConfig config = getAppDefinition().getAppConfig();
        ImageCollections imgs = config.getImageCollections();

        // Launcher icons must be copied before the nav_drawer check below, and so must the drawer
        // images.
        Images iconImages = imgs.getImages("launcher");
        copyImagesToRes(resDir, iconImages);
        // Prepare for adaptive icons.  Save icon XML to mipmap-anydpi-v26 folder and the
        // foreground and background images to the mipmap folder.
        if (config.getAdaptiveIcon().isDefined()) {
            writeAndroidAdaptiveIcon(resDir);
        }
        Images notificationIcons = imgs.getImages("notification");
        copyImagesToRes(resDir, notificationIcons);
        Images splashImages = imgs.getImages("splash");
        copyImagesToRes(resDir, splashImages);
        Images drawerImages = imgs.getImages("drawer");
        copyImagesToRes(resDir, drawerImages);

        // If we didn't copy nav_drawer.png to drawable-xxxhdpi, copy the biggest drawer image there.
        String filename = fileSep(resDir, fileSep("drawable-xxxhdpi", "nav_drawer.png"));
        // This runs only after all image sets are copied, so it does not duplicate a density the
        // drawer set already provides.
        if (!FileUtils.fileExists(filename)) {
            Image drawerImage = drawerImages.getBiggest();
            if (drawerImage != null) {
                String srcFilename = fileSep(fileSep(getAppDefinition().getDataDir(), "images"), drawerImage.getFilename());
                // Make xxxhdpi directory if it doesn't exist.
                FileUtils.makeDirectories(FileUtils.filePath(filename));
                copyRequiredAppFile(srcFilename, filename);
                // If image file in Res dir, then delete it.
                String delFilename = fileSep(resDir, drawerImage.getFilename());
                FileUtils.deleteFile(delFilename);
            }
        }
    }

    private void writeAndroidAdaptiveIcon(String resDir)  {
        AdaptiveIcon ai = getAppConfig().getAdaptiveIcon();
        List<String> strs = new ArrayList<>();
        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<adaptive-icon xmlns:android=\"http://schemas.android.com/apk/res/android\">");
        // A background image takes priority. Otherwise the colour resource is used.
        if (ai.hasBackgroundImage())
            strs.add("    <background android:drawable=\"@mipmap/ic_launcher_background\"/>");
        else
            strs.add("    <background android:drawable=\"@color/colorAdaptiveIconBackground\"/>");
        if (ai.hasForegroundInset()) {
            strs.add("    <foreground>");
            strs.add("        <inset android:drawable=\"@mipmap/ic_launcher_foreground\"");
            // The inset is written with two decimals as a percentage, e.g. 12.5 becomes "12.50%".
            strs.add("               android:inset=\"" + StringUtils.formatDouble(ai.getForegroundInset(), 2) + "%\" />");
            strs.add("    </foreground>");
        }
        else
            strs.add("    <foreground android:drawable=\"@mipmap/ic_launcher_foreground\"/>");
        strs.add("</adaptive-icon>");
        writeToFile(strs, fileSep(resDir, "mipmap-anydpi-v26", "ic_launcher.xml"));
        String imagesDataDir = fileSep(getDataDir(), "images");
        // Foreground and background images are only copied to mipmap-xxxhdpi, keeping their file
        // names.
        if (ai.hasForegroundImage()) {
            final String foregroundImageFilename = fileSep(imagesDataDir, "mipmap-xxxhdpi", ai.getForegroundImage().getFilename());
            String mipmapDestDir = fileSep(resDir, "mipmap-xxxhdpi");
            FileUtils.makeDirectories(mipmapDestDir);
            copyRequiredAppFile(foregroundImageFilename, fileSep(mipmapDestDir, FileUtils.filenameWithoutPath(foregroundImageFilename)));
        }
        if (ai.hasBackgroundImage()) {
            final String backgroundImageFilename = fileSep(imagesDataDir, "mipmap-xxxhdpi", ai.getBackgroundImage().getFilename());
            String mipmapDestDir = fileSep(resDir, "mipmap-xxxhdpi");
            FileUtils.makeDirectories(mipmapDestDir);
            copyRequiredAppFile(backgroundImageFilename, fileSep(mipmapDestDir, FileUtils.filenameWithoutPath(backgroundImageFilename)));
        }
    }

    private void addAssetContentForIcon(List<String> strs, String size, String idiom,
                                        String filename, String scale, boolean lastItem) {
        strs.add("    {");
        // A blank size omits the "size" key, as the universal imagesets below need. "20" gives
        // "20x20".
        if (StringUtils.isNotBlank(size)) {
            strs.add("      \"size\" : \"" + size + "x" + size + "\",");
        }
        strs.add("      \"idiom\" : \"" + idiom + "\",");
        strs.add("      \"filename\" : \"" + filename + "\",");
        strs.add("      \"scale\" : \"" + scale + "\"");
        // Only the last entry leaves out the trailing comma, since JSON does not allow one before
        // the closing bracket.
        if (lastItem)
            strs.add("    }");
        else
            strs.add("    },");
    }

    private void writeIOSDrawableResources() {
        // We can only do this on a Mac.
        if (OsUtils.isMac()) {
            updateProgress(getString("Build_Progress_Writing_App_Icons"));
            String iconDestDir = FileUtils.fileSep(getProjectDir(), "ios", "AppIcon.appiconset");
            FileUtils.makeDirectories(iconDestDir);
            String drawerDestDir = FileUtils.fileSep(getProjectDir(), "ios", "SlideMenuIcon.imageset");
            FileUtils.makeDirectories(drawerDestDir);
            AppConfig config = getAppDefinition().getAppConfig();
            ImageCollections imgs = config.getImageCollections();
            Features features = config.getFeatures();
            Images iconImages = imgs.getImages("ios-launcher");
            if (!iconImages.isEmpty()) {
                String iconFolder = FileUtils.fileSep("ios", "icon");
                String iconImagesDir = FileUtils.fileSep(FileUtils.fileSep(mApp.getDataDir(), "images"), iconFolder);
                // Each size is copied if a matching image exists, else it is made from the largest
                // image.
                Image biggestImage = iconImages.getLargestImage();
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29.png", iconDestDir, 29, 29, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29@2x.png", iconDestDir, 58, 58, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon29x29@3x.png", iconDestDir, 87, 87, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon20x20.png", iconDestDir, 20, 20, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40.png", iconDestDir, 40, 40, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40@2x.png", iconDestDir, 80, 80, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon40x40@3x.png", iconDestDir, 120, 120, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60.png", iconDestDir, 60, 60, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60@2x.png", iconDestDir, 120, 120, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon60x60@3x.png", iconDestDir, 180, 180, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon76x76~ipad.png", iconDestDir, 76, 76, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon76x76@2x~ipad.png", iconDestDir, 152, 152, biggestImage, iconImages);
                copyOrCreateIOSImage(iconImagesDir, "AppIcon83.5x83.5@2x.png", iconDestDir, 167, 167, biggestImage, iconImages);
                // The 1024x1024 marketing icon is always generated with no transparency, since App
                // Store artwork may not have an alpha channel.
                createIOSImageNoTransparency(iconImagesDir, "ITunesArtwork@2x.png", iconDestDir, 1024, 1024, biggestImage);

                // Create Contents.json
                List<String> strs = new ArrayList<>();
                strs.add("{");
                strs.add("  \"images\" : [");
                // Entries reuse files whose pixel size matches size times scale: 20 at 2x is 40
                // px, so AppIcon40x40.png, and 20 at 3x is 60 px, so AppIcon60x60.png.
                addAssetContentForIcon(strs, "20", "iphone", "AppIcon40x40.png", "2x", false);
                addAssetContentForIcon(strs, "20", "iphone", "AppIcon60x60.png", "3x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29.png", "1x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29@2x.png", "2x", false);
                addAssetContentForIcon(strs, "29", "iphone", "AppIcon29x29@3x.png", "3x", false);
                addAssetContentForIcon(strs, "40", "iphone", "AppIcon40x40@2x.png", "2x", false);
                addAssetContentForIcon(strs, "40", "iphone", "AppIcon40x40@3x.png", "3x", false);
                addAssetContentForIcon(strs, "60", "iphone", "AppIcon60x60@2x.png", "2x", false);
                addAssetContentForIcon(strs, "60", "iphone", "AppIcon60x60@3x.png", "3x", false);
                addAssetContentForIcon(strs, "20", "ipad", "AppIcon20x20.png", "1x", false);
                addAssetContentForIcon(strs, "20", "ipad", "AppIcon40x40.png", "2x", false);
                addAssetContentForIcon(strs, "29", "ipad", "AppIcon29x29.png", "1x", false);
                addAssetContentForIcon(strs, "29", "ipad", "AppIcon29x29@2x.png", "2x", false);
                addAssetContentForIcon(strs, "40", "ipad", "AppIcon40x40.png", "1x", false);
                addAssetContentForIcon(strs, "40", "ipad", "AppIcon40x40@2x.png", "2x", false);
                addAssetContentForIcon(strs, "76", "ipad", "AppIcon76x76~ipad.png", "1x", false);
                addAssetContentForIcon(strs, "76", "ipad", "AppIcon76x76@2x~ipad.png", "2x", false);
                addAssetContentForIcon(strs, "83.5", "ipad", "AppIcon83.5x83.5@2x.png", "2x", false);
                addAssetContentForIcon(strs, "1024", "ios-marketing", "ITunesArtwork@2x.png", "1x", true);
                strs.add("  ],");
                strs.add("  \"info\" : {");
                strs.add("    \"version\" : 1,");
                strs.add("    \"author\" : \"app-builders\"");
                strs.add("  }");
                strs.add("}");
                writeToFile(strs, fileSep(iconDestDir, "Contents.json"));
            }

            Images drawerImages = imgs.getImages("drawer");
            if (!drawerImages.isEmpty()) {
                String drawerImagesDir = FileUtils.fileSep(mApp.getDataDir(), "images");
                String assetsDir = getAssetsDir();
                // Widths are 250, 500 and 750 for 1x, 2x and 3x.
                final int width = 250;
                // A height of -1 is set from the aspect ratio
                Image biggestImage = drawerImages.getLargestImage();
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", drawerDestDir, width, -1, biggestImage, drawerImages);
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@2x.png", drawerDestDir, width * 2, -1, biggestImage, drawerImages);
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer@3x.png", drawerDestDir, width * 3, -1, biggestImage, drawerImages);
                // A 750-wide copy also goes into the assets folder under the 1x name.
                copyOrCreateIOSImage(drawerImagesDir, "nav_drawer.png", assetsDir, width * 3, -1, biggestImage, drawerImages);

                // Create Contents.json
                List<String> strs = new ArrayList<>();
                strs.add("{");
                strs.add("  \"images\" : [");
                addAssetContentForIcon(strs, null, "universal", "nav_drawer.png", "1x", false);
                addAssetContentForIcon(strs, null, "universal", "nav_drawer@2x.png", "2x", false);
                addAssetContentForIcon(strs, null, "universal", "nav_drawer@3x.png", "3x", true);
                strs.add("  ],");
                strs.add("  \"info\" : {");
                strs.add("    \"version\" : 1,");
                strs.add("    \"author\" : \"app-builders\"");
                strs.add("  }");
                strs.add("}");
                writeToFile(strs, fileSep(drawerDestDir, "Contents.json"));
            }

            if (features.hasFeature("splash-screen-ios")) {
                Images iOSSplashImages = imgs.getImages("ios-splash");
                if (!iOSSplashImages.isEmpty()) {
                    String splashDestDir = FileUtils.fileSep(getProjectDir(), "ios", "SplashImage.imageset");
                    FileUtils.makeDirectories(splashDestDir);
                    String iconFolder = FileUtils.fileSep("ios", "splash");
                    String splashImagesDir = FileUtils.fileSep(FileUtils.fileSep(mApp.getDataDir(), "images"), iconFolder);
                    Image portraitImage = iOSSplashImages.getFirstPortrait();
                    final int height = 960;
                    // The width follows the portrait aspect ratio at a height of 960, truncated.
                    // For example a ratio of 0.5625 gives 540.
                    int newWidth = (int) (portraitImage.getWidthHeightRatio() * height);
                    copyOrCreateIOSImage(splashImagesDir, "splash_image.png", splashDestDir, newWidth, height, portraitImage, iOSSplashImages);

                    // Create Contents.json
                    List<String> strs = new ArrayList<>();
                    strs.add("{");
                    strs.add("  \"images\" : [");
                    // The single splash image is declared as 2x.
                    addAssetContentForIcon(strs, null, "universal", "splash_image.png", "2x", true);
                    strs.add("  ],");
                    strs.add("  \"info\" : {");
                    strs.add("    \"version\" : 1,");
                    strs.add("    \"author\" : \"app-builders\"");
                    strs.add("  }");
                    strs.add("}");
                    writeToFile(strs, fileSep(splashDestDir, "Contents.json"));
                }
            }
        }
    }
}
