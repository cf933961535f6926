package org.renvaren.app.builder.keyboard.writer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.writer.BaseHtmlFileWriter;
import org.renvaren.app.builder.common.writer.phone.PhoneNavigationDrawerHtml;
import org.renvaren.app.builder.keyboard.writer.phone.PhoneKeyboardDrawerItems;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.keyboard.KeyboardAppDefinition;
import org.renvaren.app.lib.keyboard.writer.DisplayWriter;

/**
 * HtmlFileWriter writes the HTML files of a keyboard app to disk.
 */
public class HtmlFileWriter extends BaseHtmlFileWriter {

    /**
     * Every in-page link starts with this prefix, so a KeyboardScreensPreview can tell its own
     * screen links from drawer links by a plain startsWith check.
     */
    public static final String LINK_SCREEN_PREFIX = "KAB-";
    public static final String LINK_SCREEN_BACK = LINK_SCREEN_PREFIX + "back";
    public static final String LINK_SETUP_KEYBOARD = LINK_SCREEN_PREFIX + "setup-keyboard";
    
    /**
     * Make an object for writing HTML files to disk.
     *
     */
    public HtmlFileWriter(KeyboardAppDefinition app, Settings settings)
    {
        super(app, settings);
    }

    /**
     * Get the keyboard app definition
     * @return KeyboardAppDefinition object
     */
    private KeyboardAppDefinition getKeyboardAppDefinition()
    {
        return (KeyboardAppDefinition)getAppDefinition();
    }

    /**
     * Export about box to HTML.
     * 
     * @param aboutText about box text
     * @return html file.
     */
    public String exportAboutToHtml(String aboutText) {
        DisplayWriter writer = getDisplayWriter();
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(), getAppDefinition().getPackageName(), "about");
        FileUtils.makeDirectories(destDir);

        // The writer argument is not used here; only the fonts are copied next to about.html.
        writeCssJsAndCopyFonts(writer, destDir);
            
        // If the about text refers to images, make the images directory.
        List<String> imgFilenames = StringUtils.getImageFilenamesFromText(aboutText);
        // The images directory is made only when the about text names at least one image, so a
        // text-only about box adds no empty folder.
        if (!imgFilenames.isEmpty()) {
            String imgDir = FileUtils.fileSep(destDir, "images");
            FileUtils.makeDirectories(imgDir);
            for (String imgFilename : imgFilenames) {
                // Copy each named image into the images directory. A missing source file is skipped.
                String filename = FileUtils.filenameWithoutPath(imgFilename);
                String srcFilename = FileUtils.fileSep(
                    FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()), filename);
                if (FileUtils.fileExists(srcFilename))
                    FileUtils.copy(srcFilename, FileUtils.fileSep(imgDir, filename));
            }
        }
        
        // Write to HTML file
        String htmlFilename = FileUtils.fileSep(destDir, "about.html");
        String html = writer.getHtmlForAboutBox(aboutText);
        FileUtils.writeToFile(html, htmlFilename);
        
        // Send HTML file to a viewer.
        if (isLaunchViewer())
            FileUtils.viewHtmlFile(htmlFilename);
        
        return htmlFilename;
    }

    /**
     * Export a preview of a keyboard app screen to HTML, either the home
     * screen or the keyboard setup screen.
     *
     * @param setupScreen "true" is setup, "false" is home screen (default)
     * @param keyboardChosen If true, add the keyboard chosen illustration.
     * @param keyboardEnabled If true, add the keyboard enabled illustration.
     * @param keyboardCurrent If true, add the change current keyboard illustration.
     * @param language Optional language to use for this preview. If nonblank, it
     * is swapped in for the duration of rendering.
     * @param contentMaxWidth Content width in pixels. When positive, the
     * rendered HTML is wrapped in a phone frame. Pass zero (or negative) to
     * get the raw unwrapped page.
     * @param screenHeight Screen height of the phone frame.
     * @return the HTML file
     */
    public String exportScreenPreviewToHtml(boolean setupScreen, boolean keyboardChosen,
            boolean keyboardEnabled, boolean keyboardCurrent,
            String language, int contentMaxWidth, int screenHeight)
    {
        KeyboardAppDefinition app = getKeyboardAppDefinition();
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getHtmlOutputDir(),
                app.getPackageName(), "screens");
        FileUtils.makeDirectories(destDir);

        // Copy the fonts and images next to the preview HTML.
        copyFontsToDestDir(destDir);
        copyScreenImages(destDir);

        // Swap in the requested language while rendering, then restore the
        // original language.
        String originalLang = app.getAppConfig().getTranslationMappings().getLanguage();
        String title;
        String html;
        PhoneNavigationDrawerHtml drawer;
        try {
            // A blank or null language leaves the current language in place, so the restore in the
            // finally block sets the same value back.
            if (StringUtils.isNotBlank(language))
                app.getAppConfig().getTranslationMappings().setLanguage(language);

            // Made after the language swap so that the page text is rendered in the preview
            // language.
            DisplayWriter writer = getDisplayWriter();
            html = setupScreen
                ? writer.getHtmlForKeyboardSetupPage(keyboardChosen, keyboardEnabled, keyboardCurrent)
                : writer.getHtmlForHomePage();

            // Header title: Keyboard_Setup_Title on the setup screen (falling
            // back to English), the app name on the home screen. The drawer is
            // built before the language is restored.
            String setupTitle = app.getAppConfig().getTranslationMappings()
                .getTranslatedString("Keyboard_Setup_Title");
            title = setupScreen
                ? (StringUtils.isNotBlank(setupTitle) ? setupTitle : "Keyboard Setup")
                : app.getAppName();
            // Built inside the try because the drawer labels must be translated while the preview
            // language is still set.
            drawer = setupScreen ? null : PhoneKeyboardDrawerItems.build(app);
        } finally {
            app.getAppConfig().getTranslationMappings().setLanguage(originalLang);
        }

        // Route the page's button presses to the viewer as links.
        html = routeButtonsToViewer(html);

        // Wrap in the phone frame when a width was supplied: a back link on
        // the setup screen, a menu button and drawer on the home screen.
        if (contentMaxWidth > 0)
        {
            AppConfig config = app.getAppConfig();
            PhonePreviewHtml phone = PhonePreviewHtml.forApp(config);
            // The home screen shows a menu button that opens the drawer, and the setup screen
            // shows a back link instead.
            phone.setShowMenuButton(!setupScreen);
            if (drawer != null)
                drawer.addTo(phone);
            String background = PhonePreviewHtml.getPageBackgroundColor(config,
                setupScreen ? "body.setup" : "body.home", "BackgroundColor");
            // With a positive width of, for example, 360, the page goes inside a phone frame. With
            // zero, the raw page is written unchanged.
            html = phone.insertIntoHtml(html, title, setupScreen ? LINK_SCREEN_BACK : null,
                contentMaxWidth, screenHeight, background, null);
        }

        // The file name depends only on the screen, so each render overwrites the last preview of
        // that screen.
        String htmlFilename = FileUtils.fileSep(destDir, setupScreen ? "setup.html" : "home.html");
        FileUtils.writeToFile(html, htmlFilename);

        return htmlFilename;
    }

    /**
     * Copy the home-screen illustration and the tick images next to the
     * preview HTML. Missing sources are skipped silently so the HTML still
     * renders.
     */
    private void copyScreenImages(String destDir)
    {
        // The home-screen illustration given in the features.
        String imgFilename = getAppDefinition().getAppConfig().getFeatures()
            .getValue("home-screen-image");
        // A blank feature value means there is no illustration, and nothing is copied.
        if (StringUtils.isNotBlank(imgFilename))
        {
            String srcFilename = FileUtils.fileSep(
                FileManager.getIllustrationsFolder(getAppDefinition().getDataDir()),
                imgFilename);
            // A missing source file is skipped, so the preview still renders, only without the
            // image.
            if (FileUtils.fileExists(srcFilename))
            {
                String illustrationsDir = FileUtils.fileSep(destDir, "illustrations");
                FileUtils.makeDirectories(illustrationsDir);
                FileUtils.copy(srcFilename, FileUtils.fileSep(illustrationsDir, imgFilename));
            }
        }

        // Tick images from the program's resources.
        for (String tick : new String[] { "ic_done_24_black.png", "ic_done_24_white.png" })
        {
            // Try-with-resources closes the stream even when the copy fails.
            try (InputStream input = HtmlFileWriter.class
                .getResourceAsStream("/res/images/" + tick))
            {
                // A resource missing from the classpath gives null, and that tick is skipped.
                if (input != null)
                    Files.copy(input, Path.of(destDir, tick),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ex)
            {
                // A tick that fails to copy only loses the tick in the preview.
            }
        }
    }

    /** Insert a script before the closing body tag that routes button presses to the viewer. */
    private static String routeButtonsToViewer(String html)
    {
        // Pressing a button with id "back" sends the link "KAB-back" to the viewer. The call is
        // made only when the viewer object has been injected into the page.
        String script = "<script>\n"
            + "function onButtonPressed(id) {\n"
            + "    if (window.appBuilderViewer) { "
            + "window.appBuilderViewer.onAppLink('" + LINK_SCREEN_PREFIX + "' + id); }\n"
            + "}\n"
            + "</script>\n";
        // lastIndexOf puts the script before the final closing body tag. A page with no body tag
        // is returned without the script.
        int bodyEnd = html.lastIndexOf("</body>");
        return bodyEnd >= 0
            ? html.substring(0, bodyEnd) + script + html.substring(bodyEnd)
            : html;
    }

    private void writeCssJsAndCopyFonts(DisplayWriter writer, String destDir) {
        // Copy the fonts next to the HTML.
        copyFontsToDestDir(destDir);
    }

    private DisplayWriter getDisplayWriter() {
        DisplayWriter writer = new DisplayWriter(getKeyboardAppDefinition(), ExportType.HTML);
        // The stylesheet path is relative to the HTML file. For a program abbreviation of "KAB" it
        // becomes css/kab-stylesheet.css.
        writer.setStylesheetFilename("css/" + getSettings().getProgramAbbrev().toLowerCase() + "-stylesheet.css");
        return writer;
    }
}
