package org.renvaren.app.builder.common.reader.writer.phone;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.library.AppLibrary;

/**
 * Writes a standalone full-screen image preview page, optionally framed like the phone preview.
 */
public class PhoneImageViewerHtml {
    private static final int TOOLBAR_HEIGHT = 48;
    private static final String BAR_COLOR = "rgba(0,0,0,0.5)";

    private static final String ICON_BACK =
            "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
            "<path d=\"M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.41-1.41L7.83 13H20v-2z\"/>" +
            "</svg>";
    private static final String ICON_FULL_SCREEN =
            "<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
            "<path d=\"M7 14H5v5h5v-2H7v-3zm-2-4h2V7h3V5H5v5zm12 7h-3v2h5v-5h-2v3zM14 5v2h3v3h2V5h-5z\"/>" +
            "</svg>";

    private final AppLibrary mLibrary;

    public PhoneImageViewerHtml(AppLibrary library) {
        mLibrary = library;
    }

    /**
     * Resolve an image filename into the path of the actual image file, checking
     * illustrations and then contents images. Empty string is returned if not found.
     */
    public String getImageFilename(String filename) {
        String result = "";
        if (StringUtils.isNotBlank(filename)) {
            String dataDir = FileManager.getDataDir(mLibrary);
            // Both candidates are resolved before either is checked. The illustration takes
            // priority when both exist.
            String illustration = FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(
                    FileManager.getIllustrationsFolder(dataDir), filename));
            String contentsImage = FileUtils.resolveCaseInsensitiveFilename(FileUtils.fileSep(
                    CommonReaderFileManager.getDataContentsImagesDir(mLibrary), filename));
            if (FileUtils.fileExists(illustration)) {
                result = illustration;
            }
            else if (FileUtils.fileExists(contentsImage)) {
                result = contentsImage;
            }
        }
        return result;
    }

    /**
     * Copy the image into the destination folder and write an image-preview.html
     * there that scales the image to fill the screen without cropping, framed like
     * the phone preview when a content max width is given. A tap toggles the top
     * bars, and the back arrow in the top bar calls the provided back link.
     *
     * @return The path of the created preview html file, or null if the image can't
     * be found
     */
    public String writeHtmlFile(String filename, String destDir, String backLink, int contentMaxWidth, int screenHeight) {
        String result = null;
        String imageFilename = getImageFilename(filename);
        if (StringUtils.isNotBlank(imageFilename)) {
            String imagesDir = FileUtils.fileSep(destDir, "images");
            FileUtils.makeDirectories(imagesDir);
            String imageName = FileUtils.filenameWithoutPath(imageFilename);
            // The copy keeps only the file name, so images with the same name from different
            // folders overwrite each other in the images folder.
            FileUtils.copy(imageFilename, FileUtils.fileSep(imagesDir, imageName));
            String html = getPageHtml("images/" + imageName, backLink);
            // Without a positive content max width the page is written unframed.
            if (contentMaxWidth > 0) {
                PhonePreviewHtml phone = new PhonePreviewHtml(BAR_COLOR, "#FFFFFF");
                // The app bar is hidden because the page draws its own toolbar.
                phone.setShowAppBar(false);
                // The black background matches the page body so the frame has no visible edge
                // around the image.
                html = phone.insertIntoHtml(html, "", null, contentMaxWidth, screenHeight,
                        "#000000", getPhoneCss());
            }
            result = FileUtils.fileSep(destDir, "image-preview.html");
            FileUtils.writeToFile(html, result);
        }
        return result;
    }

    private String getPhoneCss() {
        StringBuilder sb = new StringBuilder();
        // Overlay the status bar on top of the image.
        addLine(sb, "html.phone-frame .status-bar { position: absolute; left: 0; right: 0; top: 0; z-index: 10; }");
        // Relative positioning makes the screen the containing block for the absolutely placed
        // viewer and toolbar. Hidden overflow with rounded corners clips the image to the frame.
        addLine(sb, "html.phone-frame .screen { position: relative; padding: 0; overflow: hidden; border-radius: 14px; }");
        // Push the toolbar below the status bar.
        addLine(sb, "html.phone-frame #image-toolbar { top: 24px; }");
        // Hide the status bar too when the bars are hidden.
        addLine(sb, "html.image-bars-hidden .status-bar { visibility: hidden; }");
        return sb.toString();
    }

    private String getPageHtml(String imageSrc, String backLink) {
        // When there is no back link, the back arrow only cancels navigation.
        String backScript = StringUtils.isNotBlank(backLink) ?
                "if (window.appBuilderViewer) { window.appBuilderViewer.onAppLink('" + backLink + "'); } " : "";
        StringBuilder sb = new StringBuilder();
        addLine(sb, "<!DOCTYPE html>");
        addLine(sb, "<html>");
        addLine(sb, "<head>");
        addLine(sb, "<meta charset=\"UTF-8\">");
        addLine(sb, "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        addLine(sb, "<style type=\"text/css\">");
        addLine(sb, "html, body { margin: 0; padding: 0; height: 100%; }");
        addLine(sb, "body { background: #000000; }");
        addLine(sb, "#image-viewer { position: absolute; left: 0; top: 0; right: 0; bottom: 0; overflow: hidden; }");
        // object-fit: contain scales the image to fit the whole screen without cropping, leaving
        // black bands where the aspect ratios differ.
        addLine(sb, "#image-viewer img { position: absolute; left: 0; top: 0; width: 100%; height: 100%; object-fit: contain; }");
        addLine(sb, "#image-toolbar { position: absolute; left: 0; right: 0; top: 0; z-index: 10; " +
                "display: flex; justify-content: space-between; height: " + TOOLBAR_HEIGHT + "px; background: " + BAR_COLOR + "; }");
        addLine(sb, ".image-button { display: flex; padding: 12px; cursor: pointer; }");
        addLine(sb, ".image-button svg { width: 24px; height: 24px; fill: #FFFFFF; }");
        // The bars are hidden by a class that the page's scripts set on the html element.
        addLine(sb, "html.image-bars-hidden #image-toolbar { visibility: hidden; }");
        addLine(sb, "</style>");
        addLine(sb, "</head>");
        addLine(sb, "<body>");
        // Tapping the image toggles the top bars.
        addLine(sb, "<div id=\"image-viewer\" onclick=\"document.documentElement.classList.toggle('image-bars-hidden');\">");
        addLine(sb, "<img src=\"" + encodeForHtml(imageSrc) + "\" alt=\"\">");
        // Stopping propagation keeps toolbar taps from reaching the viewer and toggling the bars.
        addLine(sb, "<div id=\"image-toolbar\" onclick=\"event.stopPropagation();\">");
        addLine(sb, "<a class=\"image-button\" href=\"#\" onclick=\"" + backScript + "return false;\">" + ICON_BACK + "</a>");
        // The full screen button only hides the bars. A tap on the image shows them again.
        addLine(sb, "<a class=\"image-button\" href=\"#\" onclick=\"document.documentElement.classList.add('image-bars-hidden'); return false;\">" +
                ICON_FULL_SCREEN + "</a>");
        addLine(sb, "</div>");
        addLine(sb, "</div>");
        addLine(sb, "</body>");
        addLine(sb, "</html>");
        return sb.toString();
    }

    private static String encodeForHtml(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice.
        // A null becomes an empty src.
        return StringUtils.nullToEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void addLine(StringBuilder sb, String line) {
        sb.append(line).append("\n");
    }
}
