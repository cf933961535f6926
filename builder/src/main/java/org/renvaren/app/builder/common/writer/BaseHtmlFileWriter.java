/*
 * Builds the HTML pages and web-app assets for an app preview. Each export method makes a folder
 * under the HTML output dir named by the app's package, copies the fonts and images its page
 * needs, gets the page HTML from a display writer, and writes the file. It wraps that HTML in a
 * phone preview frame when needed and opens the file in the viewer when enabled. The frame is used
 * only after setPreviewSize has set a positive content width, and exportFeedAsHtml reads the link
 * from setFeedBackLink, so both setters must run before the exports they should affect. The font
 * helpers copy the configured fonts and find italic variants in font groups or in the folder next
 * to each font. writePWAManifest fills a template manifest and creates the icons it lists, and a
 * missing source file raises UncheckedIOException with a translated message.
 */
package org.renvaren.app.builder.common.writer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.writer.phone.PhoneBottomNavigationHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneOnboardingBarHtml;
import org.renvaren.app.builder.common.writer.phone.PhoneShareAppHtml;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageCollections;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.PwaSettings;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.menuitem.NavigationMenuItemType;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedDisplayWriter;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.onboarding.OnboardingDisplayWriter;
import org.renvaren.app.lib.common.onboarding.OnboardingScreen;
import org.renvaren.app.lib.common.onboarding.OnboardingScreens;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.SettingsScreenWriter;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Shared HTML export helpers: font bundling, asset copying, PWA manifest and
 * icon generation, and exporters for onboarding, feed, settings and share-app pages.
 */
public class BaseHtmlFileWriter {

    /**
     * Attempt count and pause in milliseconds passed to the retrying copy of each font file in
     * copyAvailableFontsToDestDir.
     */
    private static final int FONT_COPY_MAX_ATTEMPTS = 10;
    private static final long FONT_COPY_RETRY_DELAY_MS = 1000;
    /**
     * Back link given to the preview frame of every per-item feed page; the feed's own page uses
     * the link set by setFeedBackLink instead.
     */
    public static final String FEED_BACK_LINK = "feed-back";
    /**
     * Copied from the builder's html images folder into the settings output folder as filled and
     * outline pairs in black and white; the preview script tells the two states apart by
     * "_outline_" in the image source.
     */
    private static final String[] SETTINGS_CHECKBOX_IMAGES = {
            "ic_checkbox_24_black.png",
            "ic_checkbox_outline_24_black.png",
            "ic_checkbox_24_white.png",
            "ic_checkbox_outline_24_white.png"
    };

    /**
     * Its config, data dir and package name drive every export, and addFontsToAppConfig and
     * removeFontsFromAppConfig change its font list in place.
     */
    private final AppDefinition mApp;
    private final Settings mSettings;
    /**
     * Defaults to true, so each export opens its written file in the viewer unless
     * setLaunchViewer(false) is called first.
     */
    private boolean mLaunchViewer = true;
    private boolean mHasUserInterface = true;
    /**
     * Zero means no preview frame; hasPreviewSize tests only this width, so a positive width with
     * a zero height still wraps pages.
     */
    private int mPreviewContentMaxWidth = 0;
    private int mPreviewScreenHeight = 0;
    /**
     * Null until setFeedBackLink is called, and passed as it is, null included, to the preview
     * frame of the main feed page.
     */
    private String mFeedBackLink = null;

    public BaseHtmlFileWriter(AppDefinition app, Settings settings) {
        this.mApp = app;
        this.mSettings = settings;
    }

    /**
     * Sets the dimensions that the app has in the web content preview.
     * Exports wrap their content page in a {@link PhonePreviewHtml} frame
     * when this has been called with a positive content width.
     */
    public void setPreviewSize(int contentMaxWidth, int screenHeight) {
        mPreviewContentMaxWidth = contentMaxWidth;
        mPreviewScreenHeight = screenHeight;
    }

    /**
     * Affects only the main page written by exportFeedAsHtml; the item pages always use
     * FEED_BACK_LINK.
     */
    public void setFeedBackLink(String backLink) {
        mFeedBackLink = backLink;
    }

    protected boolean hasPreviewSize() {
        return mPreviewContentMaxWidth > 0;
    }

    protected int getPreviewContentMaxWidth() {
        return mPreviewContentMaxWidth;
    }

    protected int getPreviewScreenHeight() {
        return mPreviewScreenHeight;
    }

    /**
     * Gets the page background color for the given body style from the config's
     * color-style rules (e.g. "body.about", "BackgroundColor").
     */
    protected String getPageBackgroundColor(String bodyStyleName, String colorName) {
        // Uses the app's own config so the frame background matches the color rule of the page's
        // body style.
        return PhonePreviewHtml.getPageBackgroundColor(getAppDefinition().getAppConfig(), bodyStyleName, colorName);
    }

    /**
     * Copies the config's fonts from the app data dir into destDir/fonts. A missing font file
     * throws UncheckedIOException rather than giving false, which is why the settings and share
     * exports catch that exception.
     */
    protected boolean copyFontsToDestDir(String destDir) {
        return copyFontsToDestDir(destDir, getAppDefinition().getAppConfig().getFonts(), mApp.getDataDir());
    }

    /**
     * Copies the fonts to the folder.
     * @param destDir output dir
     * @param fonts list of fonts to copy
     * @param sourceDir source font files
     * @return whether or not all fonts were found and copied successfully
     */
    protected boolean copyFontsToDestDir(String destDir, Fonts fonts, String sourceDir) {
        // Compares counts only. When the fonts folder can't be made nothing is copied, so the
        // result is false unless the list is empty (0 == 0 gives true).
        Fonts copiedFonts = copyAvailableFontsToDestDir(destDir, fonts, sourceDir);
        return (copiedFonts.size() == fonts.size());
    }

    /**
     * Copies the located fonts to the folder.
     * @param destDir output dir
     * @param fonts list of fonts to copy
     * @param sourceDir source font files
     * @return list of fonts that were found and copied successfully
     */
    protected Fonts copyAvailableFontsToDestDir(String destDir, Fonts fonts, String sourceDir) {
        Fonts copiedFonts = new Fonts();
        // Fonts go into a "fonts" subfolder; the exports set their writers' font dir to the
        // relative "fonts" to match.
        String fontsDir = fileSep(destDir, "fonts");
        // When the folder can't be made, the loop is skipped and an empty list is returned without
        // an error.
        if (FileUtils.makeDirectories(fontsDir)) {
            for (Font font : fonts) {
                String srcFilename = FileManager.getFullFontFilename(font, sourceDir);
                // The destination keeps only the bare file name, so a source at a/b/Foo.ttf is
                // written as fonts/Foo.ttf.
                String destFilename = fileSep(fontsDir, FileUtils.filenameWithoutPath(font.getFilename()));
                // Resolves the source name without regard to case and throws if the file is
                // missing, so one missing font stops the whole copy instead of being left out of
                // the result.
                srcFilename = requireAppSourceFile(srcFilename);
                try {
                    // Up to 10 attempts, 1000 ms apart.
                    FileUtils.copyFileWithRetryIfDifferent(srcFilename, destFilename,
                            FONT_COPY_MAX_ATTEMPTS, FONT_COPY_RETRY_DELAY_MS);
                    // The returned font names the bare file, matching its place under fonts/; the
                    // config's font is left unchanged.
                    Font copiedFont = new Font(font);
                    copiedFont.setFilename(FileUtils.filenameWithoutPath(font.getFilename()));
                    copiedFonts.add(copiedFont);
                } catch (Exception e) {
                    // Any copy failure is rethrown with the translated copy-error message and the
                    // original exception as the cause.
                    throw copyAppFileException(srcFilename, e);
                }
            }
        }
        return copiedFonts;
    }

    /**
     * Detects italic variants of configured fonts that are part of the same font group,
     * but were not explicitly added to the app definition.
     */
    protected Fonts getMissingItalicFontsFromFontGroups() {
        Fonts italicFonts = new Fonts();
        Fonts appFonts = getAppDefinition().getAppConfig().getFonts();
        for (Font font : appFonts) {
            // The group is looked up by file name; fonts outside any group are handled only by the
            // folder scan below.
            FontGroup fontGroup = getSettings().getFontGroupFromFilename(font.getFilename());
            if (fontGroup != null) {
                for (Font font2 : fontGroup.getFonts()) {
                    String filename = font2.getFilename();
                    String filenameWithoutPath = FileUtils.filenameWithoutPath(filename);
                    // Both lists are checked by bare file name, so each italic is added once even
                    // when several app fonts share one group.
                    if (font2.isItalic() && !appFonts.hasFilename(filenameWithoutPath) && !italicFonts.hasFilename(filenameWithoutPath)) {
                        Font itFont = new Font(font2);
                        // Keeps the group font's file name as given, path included, rather than
                        // the bare name used for the checks.
                        itFont.setFilename(font2.getFilename());
                        // Family and format come from the app font, so the italic is declared
                        // under the same family as the upright face it goes with.
                        itFont.setFamily(font.getFamily());
                        itFont.setFormat(font.getFormat());
                        italicFonts.add(itFont);
                    }
                }
            }
        }
        // The second pass scans source folders and skips any file this pass already added.
        addMissingItalicFontsFromFontSourceDir(italicFonts, appFonts);
        return italicFonts;
    }

    /**
     * Detects italic font files in the source font directory of each app font
     * when the file's font name or filename matches that app font.
     */
    private void addMissingItalicFontsFromFontSourceDir(Fonts italicFonts, Fonts appFonts) {
        for (Font font : appFonts) {
            String fontSourceDir = getSourceDirForFont(font);
            // Only source folders that exist are scanned.
            if (FileUtils.directoryExists(fontSourceDir)) {
                for (String filename : FileUtils.getFilenameList(fontSourceDir)) {
                    String sourceFilename = fileSep(fontSourceDir, filename);
                    // A file is added when it is a new .ttf or .otf italic and also belongs to
                    // this app font by display name or by stripped base name.
                    if (isMissingItalicFontFile(sourceFilename, filename, italicFonts, appFonts)
                            && isMatchingItalicFontForAppFont(sourceFilename, font)) {
                        italicFonts.add(createItalicFontFromSourceFile(sourceFilename, filename, font));
                    }
                }
            }
        }
    }

    /**
     * Finds the folder that holds a font file. It tries the file name as a path, then the name
     * under the settings' font source dir, then the font's group. The result is an empty string
     * when none of these finds the file.
     */
    private String getSourceDirForFont(Font font) {
        String result = "";
        String filename = font.getFilename();
        if (FileUtils.fileExists(filename)) {
            result = FileUtils.getParentDirOfFile(filename);
        }
        else if (StringUtils.isNotBlank(filename)) {
            String sourceFilename = fileSep(getSettings().getFontSourceDir(), filename);
            if (FileUtils.fileExists(sourceFilename)) {
                result = FileUtils.getParentDirOfFile(sourceFilename);
            }
        }
        // Reached both when the name is blank and when neither path exists.
        if (StringUtils.isBlank(result)) {
            result = getSourceDirForFontFromGroup(font);
        }
        return result;
    }

    /**
     * Finds the group member whose bare name equals the font's, ignoring case, and resolves that
     * member's name under the font source dir. It stops at the first such member, so when that
     * member's file is missing the result is still empty.
     */
    private String getSourceDirForFontFromGroup(Font font) {
        String result = "";
        String filenameWithoutPath = FileUtils.filenameWithoutPath(font.getFilename());
        FontGroup fontGroup = getSettings().getFontGroupFromFilename(font.getFilename());
        if (fontGroup != null) {
            for (Font groupFont : fontGroup.getFonts()) {
                if (FileUtils.filenameWithoutPath(groupFont.getFilename()).equalsIgnoreCase(filenameWithoutPath)) {
                    String sourceFilename = fileSep(getSettings().getFontSourceDir(), groupFont.getFilename());
                    if (FileUtils.fileExists(sourceFilename)) {
                        result = FileUtils.getParentDirOfFile(sourceFilename);
                    }
                    break;
                }
            }
        }
        return result;
    }

    private boolean isMissingItalicFontFile(String sourceFilename, String filename,
            Fonts italicFonts, Fonts appFonts) {
        // The duplicate checks use the bare name from the directory listing, while the italic test
        // may read the full path.
        return isFontFile(filename) && !appFonts.hasFilename(filename)
                && !italicFonts.hasFilename(filename)
                && isItalicFont(sourceFilename, filename);
    }

    private boolean isFontFile(String filename) {
        String ext = StringUtils.getFilenameExt(filename);
        // Only .ttf and .otf count, compared without regard to case.
        return ext.equalsIgnoreCase("ttf") || ext.equalsIgnoreCase("otf");
    }

    private boolean isItalicFont(String sourceFilename, String filename) {
        String filenameWithoutExt = FileUtils.filenameWithoutExt(filename);
        String lowercaseFilename = filenameWithoutExt.toLowerCase();
        // True when the font data says italic, or when the lowercased base name contains "italic"
        // or ends with "-i" or "-bi"; for example Foo-BI.ttf becomes foo-bi and matches the last
        // test.
        return FontUtils.isFontItalic(sourceFilename) || lowercaseFilename.contains("italic")
                || lowercaseFilename.endsWith("-i") || lowercaseFilename.endsWith("-bi");
    }

    private boolean isBoldFont(String sourceFilename, String filename) {
        String filenameWithoutExt = FileUtils.filenameWithoutExt(filename);
        String lowercaseFilename = filenameWithoutExt.toLowerCase();
        // Sets only the font-weight of fonts found by the folder scan; for example
        // Foo-Bold-Italic.otf counts as bold because of "bold" in its name.
        return FontUtils.isFontBold(sourceFilename) || lowercaseFilename.contains("bold")
                || lowercaseFilename.endsWith("-b") || lowercaseFilename.endsWith("-bi");
    }

    /**
     * The display name built from the file's embedded font name is compared first. If it is blank
     * or differs, the file names are compared after their variant suffixes are stripped.
     */
    private boolean isMatchingItalicFontForAppFont(String sourceFilename, Font appFont) {
        boolean result = false;
        String sourceDisplayName = getComparableFontDisplayName(sourceFilename);
        if (StringUtils.isNotBlank(sourceDisplayName)) {
            result = sourceDisplayName.equalsIgnoreCase(appFont.getDisplayName());
        }
        if (!result) {
            result = getComparableFontVariantName(sourceFilename).equalsIgnoreCase(
                    getComparableFontVariantName(appFont.getFilename()));
        }
        return result;
    }

    private String getComparableFontVariantName(String filename) {
        // Order matters: BoldItalic goes before Italic and Bold. Foo-BoldItalic becomes Foo at
        // once. Foo-Bold-Italic loses Italic to give Foo-Bold and then Bold to give Foo, and Foo-R
        // reaches the -R step and becomes Foo.
        String result = FileUtils.filenameWithoutExt(FileUtils.filenameWithoutPath(filename));
        result = removeFontVariantSuffix(result, "BoldItalic");
        result = removeFontVariantSuffix(result, "Regular");
        result = removeFontVariantSuffix(result, "Italic");
        result = removeFontVariantSuffix(result, "Bold");
        result = removeFontVariantSuffix(result, "-BI");
        result = removeFontVariantSuffix(result, "-R");
        result = removeFontVariantSuffix(result, "-I");
        result = removeFontVariantSuffix(result, "-B");
        return result;
    }

    private String removeFontVariantSuffix(String value, String suffix) {
        String result = value;
        // The test ignores case, and each suffix is removed at most once per call, so
        // FooItalicItalic loses only its last Italic.
        if (result.toLowerCase().endsWith(suffix.toLowerCase())) {
            result = result.substring(0, result.length() - suffix.length());
            // Separators left before the suffix are dropped, so Foo-Bold, Foo_Bold and Foo Bold
            // all reduce to Foo.
            result = trimFontVariantSeparators(result);
        }
        return result;
    }

    private String trimFontVariantSeparators(String value) {
        String result = value;
        // Loops so that a run like "Foo - " loses every trailing separator; an empty string ends
        // the loop.
        while (result.endsWith("-") || result.endsWith("_") || result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private String getComparableFontDisplayName(String filename) {
        String result = "";
        // A throwaway Font is built only to reuse its display-name rule on the name read from the
        // file; the result is empty when no name can be read.
        String fontName = FontUtils.getFontNameFromTtfFile(filename);
        if (StringUtils.isNotBlank(fontName)) {
            Font font = new Font("");
            font.setName(fontName);
            result = font.getDisplayName();
        }
        return result;
    }

    private Font createItalicFontFromSourceFile(String sourceFilename, String filename, Font matchingFont) {
        // The new font takes the app font's family, the full source path as its file name, the
        // embedded font name, the italic style, and a bold or normal weight.
        Font font = new Font(matchingFont.getFamily());
        font.setFilename(sourceFilename);
        font.setName(FontUtils.getFontNameFromTtfFile(sourceFilename));
        font.setFormat(Font.getFormatFromFilename(filename));
        font.addOrModifyDeclaration("font-style", "italic");
        font.addOrModifyDeclaration("font-weight", isBoldFont(sourceFilename, filename) ? "bold" : "normal");
        return font;
    }

    protected void addFontsToAppConfig(Fonts fonts) {
        // Changes the config's own font list, so later exports that copy config fonts include
        // these until removeFontsFromAppConfig takes them out again.
        getAppDefinition().getAppConfig().getFonts().addAll(fonts);
    }

    protected void removeFontsFromAppConfig(Fonts fonts) {
        getAppDefinition().getAppConfig().getFonts().removeAll(fonts);
    }

    /**
     * Writes an onboarding screen as HTML to a file and then displays it and
     * returns the filename.
     */
    public String exportOnboardingScreenAsHtml(OnboardingScreen screen) {
        return exportOnboardingScreenAsHtml(screen, false);
    }

    /**
     * Writes an onboarding screen as HTML to a file and then displays it and
     * returns the filename.
     */
    public String exportOnboardingScreenAsHtml(OnboardingScreen screen, boolean fromApp) {
        OnboardingScreens screens = getAppDefinition().getOnboardingScreens();
        // Output goes to <html output dir>/<package>/onboarding. Unlike the feed export, this
        // folder is not emptied, so files from earlier pages stay.
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                getAppDefinition().getPackageName(), "onboarding");
        FileUtils.makeDirectories(destDir);
        String imgDir = fileSep(destDir, "images");
        FileUtils.makeDirectories(imgDir);
        // Only an image with a file name is copied, and a missing image file throws from
        // copyRequiredAppFile.
        if (screen.hasImage()) {
            Image image = screen.getImage();
            if (image.hasFilename())
                copyOnboardingImageToFolder(image, imgDir);
        }
        // The boolean result is ignored: an incomplete font copy doesn't stop the page, though a
        // missing font file throws.
        copyFontsToDestDir(destDir);
        OnboardingDisplayWriter writer = new OnboardingDisplayWriter(getAppDefinition(), ExportType.HTML);
        writer.setFontDir("fonts");
        int totalPages = screens.size();
        // The screen's position in the app's list picks both the page HTML and the file name; the
        // third screen, for example, is written to onboarding-2.html.
        int pageIndex = screens.indexOf(screen);
        String html = writer.getHtmlForOnboardingScreen(pageIndex);
        if (hasPreviewSize()) {
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(getAppDefinition().getAppConfig());
            // The frame's own bars are hidden in favour of the onboarding bar for pageIndex of
            // totalPages. The handover CSS removes the page's border and dots inside the frame so
            // the dots don't appear twice.
            phone.setShowBars(false);
            String background = writer.getBackgroundColor(screen);
            PhoneOnboardingBarHtml.addTo(phone, getAppDefinition().getAppConfig(), pageIndex, totalPages,
                    background, writer.getControlColor(screen), fromApp);
            String handoverCss = "html.phone-frame #onboarding-container { border: 0; border-radius: 0; }\n" +
                    "html.phone-frame .onboarding-dots { display: none; }";
            // Onboarding pages get no title and no back link.
            html = phone.insertIntoHtml(html, "", null, mPreviewContentMaxWidth,
                    mPreviewScreenHeight, background, handoverCss);
        }
        String filename = "onboarding-" + pageIndex + ".html";
        String htmlFilename = fileSep(destDir, filename);
        FileUtils.writeToFile(html, htmlFilename);
        if (isLaunchViewer())
            FileUtils.viewHtmlFile(htmlFilename);
        return htmlFilename;
    }

    private void copyOnboardingImageToFolder(Image image, String imgDir) {
        // The full image path is resolved from the app data dir, and the file is copied into
        // images/ under its bare name.
        String imgFilename = FileManager.getFullOnboardingImageFilename(image, getAppDefinition().getDataDir());
        String destFilename = FileUtils.filenameWithoutPath(imgFilename);
        String destFilenameWithPath = fileSep(imgDir, destFilename);
        copyRequiredAppFile(imgFilename, destFilenameWithPath);
    }

    /**
     * Writes a Feed out as HTML to a file and then displays it and returns the filename.
     */
    public String exportFeedAsHtml(Feed feed) {
        getAppDefinition().getFeeds();
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                getAppDefinition().getPackageName(), "feeds");
        FileUtils.makeDirectories(destDir);
        // The feeds folder is emptied on every export, so the image list read back from it below
        // holds only this feed's images.
        FileUtils.cleanDirectory(destDir);
        String imgDir = fileSep(destDir, "images");
        FileUtils.makeDirectories(imgDir);
        for (FeedItem feedItem : feed.getItems()) {
            if (feedItem.hasImage()) {
                // An item whose image matches no file in the data folder is skipped without an
                // error.
                copyFeedImageToFolder(feed, feedItem, imgDir);
            }
        }
        copyFontsToDestDir(destDir);
        FeedDisplayWriter writer = new FeedDisplayWriter(getAppDefinition(), ExportType.HTML);
        writer.setFontDir("fonts");
        List<String> imageFilenames = new ArrayList<>();
        // Image paths are built from what was actually copied, as relative "images/<name>"
        // entries.
        for (String filename : FileUtils.getFilenameList(imgDir)) {
            imageFilenames.add("images/" + filename);
        }
        writer.setImageFilenames(imageFilenames);
        int feedIndex = getAppDefinition().getFeeds().indexOf(feed) + 1;
        // The main page is named by feed id, and each item page adds its 1-based index padded to
        // three digits, such as feed-7.html, feed-7-001.html and feed-7-002.html for feed id 7.
        String filename = "feed-" + feed.getId() + ".html";
        String htmlFilename = fileSep(destDir, filename);
        String html = insertFeedPhonePreview(writer.getHtmlForFeed(feed), feed, mFeedBackLink);
        FileUtils.writeToFile(html, htmlFilename);
        int index = 1;
        for (FeedItem feedItem : feed.getItems()) {
            filename = "feed-" + feed.getId() + "-" + StringUtils.padWithInitialZeros(index, 3) + ".html";
            String itemFilename = fileSep(destDir, filename);
            // Item pages always get FEED_BACK_LINK as their back link.
            html = insertFeedPhonePreview(writer.getHtmlForFeedItem(feed, feedItem), feed, FEED_BACK_LINK);
            FileUtils.writeToFile(html, itemFilename);
            ++index;
        }
        if (isLaunchViewer())
            FileUtils.viewHtmlFile(htmlFilename);
        return htmlFilename;
    }

    /**
     * Returns the HTML unchanged without a preview size. Otherwise it wraps the page with the feed
     * title, the feed background color and a bottom navigation marking this feed, and the handover
     * CSS lifts the page's max width inside the frame.
     */
    private String insertFeedPhonePreview(String html, Feed feed, String backLink) {
        String result = html;
        if (hasPreviewSize()) {
            String background = getPageBackgroundColor("body.feed", "BackgroundColor");
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(getAppDefinition().getAppConfig());
            PhoneBottomNavigationHtml.addTo(phone, getAppDefinition(), NavigationMenuItemType.FEED, feed.getId());
            String handoverCss = "html.limited-width #feed-container { max-width: none; }";
            result = phone.insertIntoHtml(html, feed.getTitle(), backLink, mPreviewContentMaxWidth,
                    mPreviewScreenHeight, background, handoverCss);
        }
        return result;
    }

    /**
     * Writes the settings screen shown on the phone preview as HTML
     * to a file and then displays it and returns the filename.
     */
    public String exportSettingsPreviewAsHtml(String title, String backLink) {
        AppDefinition app = getAppDefinition();
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                app.getPackageName(), "settings");
        FileUtils.makeDirectories(destDir);
        try {
            // A missing font file or a failed copy throws UncheckedIOException. It is caught so
            // the settings page is still written without the fonts, with the stack trace printed.
            copyFontsToDestDir(destDir);
        } catch (UncheckedIOException e) {
            // continue without the fonts
            e.printStackTrace();
        }
        // Checkbox images come from the builder's images dir, not the app data dir, and the copy
        // results are ignored.
        String htmlImagesDir = fileSep(getSettings().getImagesDir(), "html");
        for (String filename : SETTINGS_CHECKBOX_IMAGES) {
            FileUtils.copy(fileSep(htmlImagesDir, filename), fileSep(destDir, filename));
        }
        String html;
        // Run the settings screen writer with the app's translations, then restore
        // the builder's mappings and reset the user preference settings.
        TranslationMappings builderMappings = StringManager.INSTANCE.getMappings();
        try {
            // Set before the writer is built so the screen's text comes from the app's
            // translations.
            StringManager.INSTANCE.setMappings(app.getAppConfig().getTranslationMappings());
            app.resetUserPreferenceSettings();
            SettingsScreenWriter writer = new SettingsScreenWriter(app, app.getAppConfig().hasKeyboard());
            writer.setFontDir("fonts");
            html = writer.writeSettingsScreen();
        } finally {
            // The finally block runs even when the writer throws, so the builder's own strings are
            // always restored; the second reset runs on both paths.
            StringManager.INSTANCE.setMappings(builderMappings);
            app.resetUserPreferenceSettings();
        }
        if (hasPreviewSize()) {
            String background = getPageBackgroundColor("body.settings", "BackgroundColor");
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(app.getAppConfig());
            // Disable text selection in the settings screen.
            String settingsCss = "body, body * { -webkit-user-select: none; user-select: none; }";
            // The no-select CSS is passed in the same place the other exports pass their handover
            // CSS.
            html = phone.insertIntoHtml(html, title, backLink, mPreviewContentMaxWidth,
                    mPreviewScreenHeight, background, settingsCss);
            // Insert the preview click handler before the closing body tag.
            int bodyEnd = html.lastIndexOf("</body>");
            // Without a closing body tag, no script is added.
            if (bodyEnd >= 0) {
                html = html.substring(0, bodyEnd) + getSettingsPreviewScript()
                        + html.substring(bodyEnd);
            }
        }
        String htmlFilename = fileSep(destDir, "settings.html");
        FileUtils.writeToFile(html, htmlFilename);
        if (isLaunchViewer())
            FileUtils.viewHtmlFile(htmlFilename);
        return htmlFilename;
    }

    /**
     * Writes the "Share App" screen shown on the phone preview as
     * HTML to a file and then displays it and returns the filename.
     */
    public String exportShareAppPreviewAsHtml(String title, String backLink) {
        AppDefinition app = getAppDefinition();
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                app.getPackageName(), "share");
        FileUtils.makeDirectories(destDir);
        try {
            // Same tolerance as the settings export: the share page is still written when the
            // fonts can't be copied.
            copyFontsToDestDir(destDir);
        } catch (UncheckedIOException e) {
            // continue without the fonts
            e.printStackTrace();
        }
        // The "fonts" folder given here matches where copyFontsToDestDir put the fonts.
        String html = new PhoneShareAppHtml(app.getAppConfig()).getHtml("fonts");
        if (hasPreviewSize()) {
            String background = getPageBackgroundColor("body.about", "BackgroundColor");
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(app.getAppConfig());
            html = phone.insertIntoHtml(html, title, backLink, mPreviewContentMaxWidth,
                    mPreviewScreenHeight, background, "");
        }
        String htmlFilename = fileSep(destDir, "share-app.html");
        FileUtils.writeToFile(html, htmlFilename);
        if (isLaunchViewer())
            FileUtils.viewHtmlFile(htmlFilename);
        return htmlFilename;
    }

    /**
     * The script injected into the exported settings screen used in the phone
     * preview. Tapping an item with a checkbox toggles the checkbox image, and
     * tapping any other item reports that it cannot be previewed via the
     * onAppLink bridge.
     */
    private static String getSettingsPreviewScript() {
        // An item id XY12 gives index "12" and looks up checkbox C-12. The second argument to
        // changeCheckbox is true when the current image source contains "_outline_".
        return "<script>\n" +
                "document.addEventListener('click', function(e) {\n" +
                "  var item = (e.target && e.target.closest) ? e.target.closest('.settings-item') : null;\n" +
                "  if (item && item.id) {\n" +
                "    e.preventDefault();\n" +
                "    e.stopPropagation();\n" +
                // The item index follows a two-character id prefix.
                "    var index = item.id.substring(2);\n" +
                "    var checkbox = document.getElementById('C-' + index);\n" +
                // Items with a checkbox image just toggle that image.
                "    if (checkbox) {\n" +
                "      changeCheckbox(index, checkbox.src.indexOf('_outline_') >= 0);\n" +
                "    }\n" +
                // Other items cannot be changed in the preview.
                "    else {\n" +
                "      if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('APP-BUILDER-NO-PREVIEW'); }\n" +
                "    }\n" +
                "  }\n" +
                // Capture phase so this runs before the page's own click handler.
                "}, true);\n" +
                "</script>\n";
    }

    private String getFeedImagesFolder(Feed feed) {
        // Feed images live in <data dir>/feeds/<feed base filename>_images.
        return feed.getBaseFilename() + "_images";
    }

    private void copyFeedImageToFolder(Feed feed, FeedItem feedItem, String destDir) {
        // Takes the first file in that folder that matches the item's image URL. Unlike the other
        // copies, this one doesn't throw when nothing matches or the file is missing, and the copy
        // result is ignored.
        String imgPath = FileUtils.fileSep(getAppDefinition().getDataDir(), "feeds", getFeedImagesFolder(feed));
        String imgFilename = "";
        for (String filename : FileUtils.getFilenameList(imgPath)) {
            if (FeedImageFilenameHelper.matchesImageFilename(filename, feedItem.getImageUrl())) {
                imgFilename = fileSep(imgPath, filename);
                break;
            }
        }
        if (StringUtils.isNotBlank(imgFilename) && FileUtils.fileExists(imgFilename)) {
            String destFilename = FileUtils.filenameWithoutPath(imgFilename);
            String destFilenameWithPath = fileSep(destDir, destFilename);
            FileUtils.copy(imgFilename, destFilenameWithPath);
        }
    }

    /**
     * Writes out the web manifest to be used in building the Progressive Web App,
     * together with its icons.
     * @param destDir folder to write the file to
     * @param templateWebmanifest source file to read as a template and fill in with info
     * @param pwaSettings PWA settings
     */
    public void writePWAManifest(String destDir, String templateWebmanifest, PwaSettings pwaSettings) {
        String defaultName = getAppDefinition().getAppName();
        String appName = pwaSettings.getName();
        // A blank PWA name or short name falls back to the app name.
        if (StringUtils.isBlank(appName)) {
            appName = defaultName;
        }
        String appShortName = pwaSettings.getShortName();
        if (StringUtils.isBlank(appShortName)) {
            appShortName = defaultName;
        }
        // Colors come from the "ui.pwa" style, and a null value becomes empty text in the
        // manifest.
        String backgroundColor = getAppDefinition().getAppConfig().getStylePropertyColorValue("ui.pwa",
                "background-color");
        String themeColor = getAppDefinition().getAppConfig().getStylePropertyColorValue("ui.pwa",
                "theme-color");
        String manifest = "";
        // The template must exist, matched without regard to case, or this throws; a null read
        // gives an empty manifest.
        String resolvedTemplateWebmanifest = requireAppSourceFile(templateWebmanifest);
        manifest = StringUtils.nullToEmpty(FileUtils.readFileToString(resolvedTemplateWebmanifest));
        manifest = manifest.replace("%background_color", StringUtils.nullToEmpty(backgroundColor))
                .replace("%theme_color", StringUtils.nullToEmpty(themeColor));
        // %sizes must be replaced before %size, since %size is a prefix of %sizes: the other order
        // would turn "%sizes" into "192s" for a 192 icon.
        String iconManifestEntry =
                "    {\n" +
                "      \"src\": \"./icons/icon-%size.png\",\n" +
                "      \"sizes\": \"%sizes\",\n" +
                "      \"type\": \"image/png\",\n" +
                "      \"purpose\": \"%purpose\"\n" +
                "    }";
        String iconFilename = "icon-%size.png";
        List<String> iconManifestEntries = new ArrayList<>();
        // The manifest must list 192 and 512 pixel icons, and any size the launcher images lack is
        // made by scaling the largest launcher image.
        List<Integer> requiredSizes = Arrays.asList(192, 512);
        List<Integer> sizes = new ArrayList<>();
        String iconSrcDir = fileSep(getAppDefinition().getDataDir(), "images");
        String iconDestDir = fileSep(destDir, "icons");
        FileUtils.makeDirectories(iconDestDir);
        ImageCollections imageCollections = getAppDefinition().getAppConfig().getImageCollections();
        Images iconImages = imageCollections.getImages("launcher");
        for (Image iconImage : iconImages) {
            // Only the width is read, so a 48-wide image gives sizes "48x48" and the file
            // icon-48.png.
            sizes.add(iconImage.getWidth());
            String size = String.valueOf(iconImage.getWidth());
            iconManifestEntries.add(iconManifestEntry
                    .replace("%purpose", "any")
                    .replace("%sizes", size + "x" + size)
                    .replace("%size", size)
            );
            String srcFilename = fileSep(iconSrcDir, iconImage.getFilename());
            String destFilename = fileSep(iconDestDir, iconFilename.replace("%size", String.valueOf(iconImage.getWidth())));
            // Each launcher file must exist and copy, or the whole manifest write throws.
            copyRequiredAppFile(srcFilename, destFilename);
        }
        // make image for remaining sizes
        Image biggestImage = iconImages.getLargestImage();
        for (Integer size : requiredSizes) {
            // With no launcher images the largest is null, so no sizes are scaled and no favicon
            // is made.
            if (!sizes.contains(size) && biggestImage != null) {
                String sizeStr = String.valueOf(size);
                String srcFilename = fileSep(iconSrcDir, biggestImage.getFilename());
                String destFilename = fileSep(iconDestDir, iconFilename.replace("%size", sizeStr));
                srcFilename = requireAppSourceFile(srcFilename);
                // Scaled to size by size; with only a 96-pixel launcher image, both icon-192.png
                // and icon-512.png come from that one file.
                ImageUtils.resizeImageFile(srcFilename, destFilename, size, size);
                iconManifestEntries.add(iconManifestEntry
                        .replace("%purpose", "any")
                        .replace("%sizes", sizeStr + "x" + sizeStr)
                        .replace("%size", sizeStr)
                );
            }
        }
        // make favicon from the biggest image
        if (biggestImage != null) {
            String srcFilename = fileSep(iconSrcDir, biggestImage.getFilename());
            String destFilename = fileSep(iconDestDir, "favicon.png");
            srcFilename = requireAppSourceFile(srcFilename);
            // The favicon is always 128 by 128, made from the largest launcher image.
            ImageUtils.resizeImageFile(srcFilename, destFilename, 128, 128);
        }
        // if there is an adaptive icon to use, add it to the manifest
        AdaptiveIcon adaptiveIcon = getAppDefinition().getAppConfig().getAdaptiveIcon();
        // The adaptive foreground comes from images/mipmap-xxxhdpi and is written as
        // icon-adaptive.png with sizes "any".
        if (adaptiveIcon.isDefined() && adaptiveIcon.getForegroundImage().hasFilename()) {
            String srcFilename = FileUtils.fileSep(iconSrcDir, "mipmap-xxxhdpi", adaptiveIcon.getForegroundImage().getFilename());
            String destFilename = fileSep(iconDestDir, iconFilename.replace("%size", "adaptive"));
            iconManifestEntries.add(iconManifestEntry
                    .replace("%purpose", "any")
                    .replace("%sizes", "any")
                    .replace("%size", "adaptive")
            );
            copyRequiredAppFile(srcFilename, destFilename);
        }
        // The entries are joined with a comma and a newline, and an empty list gives an empty
        // string.
        manifest = manifest.replace("%icons", String.join(",\n", iconManifestEntries));
        // The names are JSON-escaped, while the colors, dir, lang and scope values below are
        // inserted as they are.
        manifest = manifest.replace("%name", StringUtils.encodeForJson(appName))
                .replace("%short_name", StringUtils.encodeForJson(appShortName));
        // Optional placeholders are filled only when the template has them. %apps becomes a Play
        // entry, an App Store entry, both, or nothing, depending on which links are set.
        if (manifest.contains("%apps")) {
            List<String> appsManifestEntries = new ArrayList<>();
            if (StringUtils.isNotBlank(pwaSettings.getPlayLink())) {
                String playEntry = "{ \"platform\" : \"play\", \"url\": \"" + StringUtils.encodeForJson(pwaSettings.getPlayLink()) + "\" }";
                appsManifestEntries.add(playEntry);
            }
            if (StringUtils.isNotBlank(pwaSettings.getAppStoreLink())) {
                String appStoreEntry = "{ \"platform\": \"itunes\", \"url\": \"" + StringUtils.encodeForJson(pwaSettings.getAppStoreLink()) + "\" }";
                appsManifestEntries.add(appStoreEntry);
            }
            manifest = manifest.replace("%apps", String.join(",\n", appsManifestEntries));
        }
        if (manifest.contains("%description")) {
            String description = StringUtils.isNotBlank(pwaSettings.getDescription()) ?
                    pwaSettings.getDescription() : "";
            manifest = manifest.replace("%description", StringUtils.encodeForJson(description));
        }
        if (manifest.contains("%dir")) {
            // The text direction's text is lowercased before it goes in.
            manifest = manifest.replace("%dir", pwaSettings.getTextDirection().getText().toLowerCase());
        }
        if (manifest.contains("%lang")) {
            String lang = StringUtils.isNotBlank(pwaSettings.getLanguageCode()) ?
                    pwaSettings.getLanguageCode() : "en";
            manifest = manifest.replace("%lang", lang);
        }
        if (manifest.contains("%scope")) {
            String scope = StringUtils.isNotBlank(pwaSettings.getSubDirectory()) ?
                    pwaSettings.getSubDirectory() : "";
            manifest = manifest.replace("%scope", scope);
        }
        // Written under the template's own bare file name, so a template at x/manifest.webmanifest
        // becomes destDir/manifest.webmanifest.
        FileUtils.writeToFile(manifest, fileSep(destDir, FileUtils.filenameWithoutPath(templateWebmanifest)));
        // copy apple-touch-icon to icons folder
        Images iosIconImages = imageCollections.getImages("ios-launcher");
        // The 180 by 180 apple-touch-icon is tried first from the ios-launcher images in
        // images/ios/icon, then from the launcher images.
        boolean iosIconCreated = false;
        if (iosIconImages.size() > 0) {
            String iosIconFolder = FileUtils.fileSep("ios", "icon");
            String iconImagesDir = FileUtils.fileSep(FileUtils.fileSep(getAppDefinition().getDataDir(), "images"), iosIconFolder);
            iosIconCreated = copyOrCreateIOSImage(iconImagesDir, "apple-touch-icon.png", iconDestDir, 180, 180, iosIconImages);
        }
        if (!iosIconCreated) {
            iosIconCreated = copyOrCreateIOSImage(iconSrcDir, "apple-touch-icon.png", iconDestDir, 180, 180, iconImages);
            if (!iosIconCreated) {
                // no images? Try getting the biggest from the launcher. If that doesn't work, throw exception.
                Image mainIcon = iconImages.getLargestImage();
                String mainIconFilename = (mainIcon != null) ? fileSep(iconSrcDir, mainIcon.getFilename()) : "";
                // Reached when neither source produced the icon. It throws only when the largest
                // launcher file is missing or there are no launcher images.
                requireAppSourceFile(mainIconFilename);
            }
        }
    }

    /**
     * Copies an image of exactly width by height if the collection has one, else scales the
     * largest. It returns false without an error when the chosen file doesn't exist after
     * case-insensitive resolution, but an existing exact match that fails to copy throws.
     */
    private boolean copyOrCreateIOSImage(String srcDir, String dstFile, String dstDir,
                                         int width, int height, Images images) {
        boolean iconCreated = false;
        Image biggestImage = images.getLargestImage();
        Image matchingImage = images.getMatchingImage(width, height);
        String dstFilename = fileSep(dstDir, dstFile);
        if (matchingImage == null) {
            // resize the largest image
            String srcFilename = fileSep(srcDir, biggestImage.getFilename());
            srcFilename = FileUtils.resolveCaseInsensitiveFilename(srcFilename);
            if (FileUtils.fileExists(srcFilename)) {
                ImageUtils.resizeImageFile(srcFilename, dstFilename, width, height);
                iconCreated = true;
            }
        }
        else {
            // have an exact size match
            String srcFilename = fileSep(srcDir, matchingImage.getFilename());
            srcFilename = FileUtils.resolveCaseInsensitiveFilename(srcFilename);
            if (FileUtils.fileExists(srcFilename)) {
                copyRequiredAppFile(srcFilename, dstFilename);
                iconCreated = true;
            }
        }
        return iconCreated;
    }

    private String fileSep(String destDir, String filename) {
        return FileUtils.fileSep(destDir, filename);
    }

    private void copyRequiredAppFile(String srcFilename, String destFilename) {
        // The source is resolved without regard to case first, and a false result from
        // FileUtils.copy throws the copy message with no cause.
        srcFilename = requireAppSourceFile(srcFilename);
        if (!FileUtils.copy(srcFilename, destFilename)) {
            throw copyAppFileException(srcFilename, null);
        }
    }

    /**
     * Returns the name as found on disk, which may differ in case from the input, so callers read
     * from the returned name. A blank name also throws.
     */
    private String requireAppSourceFile(String filename) {
        FileUtils.FileCheckResult result = FileUtils.fileExistsCaseInsensitive(filename);
        if (StringUtils.isBlank(filename) || !result.exists) {
            String message = StringUtils.format(
                    StringManager.INSTANCE.getString("Build_Dialog_Error_Missing_App_File"),
                    filename);
            throw new UncheckedIOException(message, new FileNotFoundException(filename));
        }
        return result.filename;
    }

    /**
     * Built but not thrown, so callers write "throw copyAppFileException(...)". The inner
     * IOException carries the file name and the cause, which may be null.
     */
    private UncheckedIOException copyAppFileException(String filename, Throwable cause) {
        String message = StringUtils.format(
                StringManager.INSTANCE.getString("Build_Dialog_Error_Copy_App_File"),
                filename);
        IOException ioException = new IOException(filename, cause);
        return new UncheckedIOException(message, ioException);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public AppDefinition getAppDefinition() {
        return mApp;
    }

    protected boolean isLaunchViewer() {
        return mLaunchViewer;
    }

    /**
     * Set to false to write exports without opening them in the viewer.
     */
    public void setLaunchViewer(boolean value) {
        mLaunchViewer = value;
    }

    protected boolean hasUserInterface() {
        return mHasUserInterface;
    }

    public void setHasUserInterface(boolean value) {
        mHasUserInterface = value;
    }

}
