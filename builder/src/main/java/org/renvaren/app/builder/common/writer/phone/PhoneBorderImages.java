/*
 * Builds the screen border for the HTML phone preview from the first configured "border" image,
 * recolored for the current color theme and split into positioned parts. addTo resolves the file
 * and the theme colors and then, under a class-wide lock, rebuilds the parts with makeParts only
 * when the cache key changes. makeParts converts the image to ARGB, turns it to portrait, finds
 * the clear inner area and recolors it with changeColors. It then encodes each part as a PNG data
 * URI with toDataUri. The cache fields are static and shared by all callers.
 */
package org.renvaren.app.builder.common.writer.phone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.BorderPosition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.color.CommonDefaultColors;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;

/**
 * Provides the border image for the HTML phone preview. The border image is split into corner and
 * side parts around its clear inner area, recolored for the current color theme and passed to the
 * preview as data URIs. The parts are cached, since reading and recoloring them is costly.
 */
public final class PhoneBorderImages {

    /**
     * Tolerance passed to ImageUtils.changeColorsInImage for every recoloring step except the last
     * dark-theme step, which passes 0.
     */
    private static final int COLOR_THRESHOLD = 20;
    /**
     * Intermediate color used only in the dark-theme branch of changeColors, so that white areas
     * can be moved out of the way while black is being replaced.
     */
    private static final Color TEMP_COLOR = new Color(197, 198, 199);

    /**
     * Describes the inputs the cached maps were built from; it starts empty so the first call to
     * addTo always builds the parts.
     */
    private static String sCacheKey = "";
    private static Map<BorderPosition, String> sCacheImages = new EnumMap<>(BorderPosition.class);
    private static Map<BorderPosition, Double> sCacheWidths = new EnumMap<>(BorderPosition.class);

    private PhoneBorderImages() {
    }

    /** Adds the recolored parts of the current border image to the phone preview. */
    public static void addTo(PhonePreviewHtml phone, AppDefinition app, String screenBackground) {
        AppConfig config = app.getAppConfig();
        Images images = config.getImageCollections().getImages("border");
        // Only the first image of the "border" collection is used; with no collection or an empty
        // one, nothing is added to the preview.
        Image image = (images != null && !images.isEmpty()) ? images.get(0) : null;
        if (image == null) {
            return;
        }
        String filename = FileUtils.fileSep(FileManager.getBorderImagesFolder(app.getDataDir()), image.getFilename());
        File file = new File(filename);
        String colorTheme = config.getCurrentColorTheme();
        String background = PhonePreviewHtml.getColor(config, "ui.background", "background-color", screenBackground);
        String textColor = config.replaceColorVarsByHexCode(
                config.getColorDefs().getColorStringFromName("TextColor", colorTheme), colorTheme);
        if (file.isFile()) {
            // Any change to the path, the file's modification time, the theme, the background or
            // the text color gives a new key and forces a rebuild.
            String key = filename + "|" + file.lastModified() + "|" + colorTheme + "|" + background + "|" + textColor;
            // Checking the key, rebuilding and reading the maps all happen under one lock, so a
            // caller never reads maps that another thread is still filling.
            synchronized (PhoneBorderImages.class) {
                if (!key.equals(sCacheKey)) {
                    makeParts(file, colorTheme, background, textColor);
                    sCacheKey = key;
                }
                for (Map.Entry<BorderPosition, String> part : sCacheImages.entrySet()) {
                    phone.addScreenBorderImage(part.getKey(), part.getValue(), sCacheWidths.get(part.getKey()));
                }
            }
        }
    }

    /** Loads the border image, fits it to portrait, recolors it, and stores the corner/side parts. */
    private static void makeParts(File file, String colorTheme, String background, String textColor) {
        // Fresh maps are assigned before reading, so if the image cannot be decoded or an
        // IOException occurs, the maps stay empty and addTo adds no parts until the key changes.
        sCacheImages = new EnumMap<>(BorderPosition.class);
        sCacheWidths = new EnumMap<>(BorderPosition.class);
        try {
            BufferedImage source = ImageIO.read(file);
            if (source != null) {
                BufferedImage pic = toArgb(source);
                if (pic.getWidth() > pic.getHeight()) {
                    pic = ImageUtils.rotateImage(pic, 90.0); // rotate landscape images to portrait
                }
                Rectangle innerRect = ImageUtils.findClearAreaInsideBorderImage(pic);
                changeColors(pic, colorTheme, ColorStringUtils.getColorFromString(background, Color.WHITE), textColor);
                double width = pic.getWidth();
                // Each part's width is stored as a percentage of the whole image width.
                for (Map.Entry<BorderPosition, BufferedImage> part : ImageUtils.getBorderImageParts(pic, innerRect).entrySet()) {
                    BufferedImage img = part.getValue();
                    sCacheImages.put(part.getKey(), toDataUri(img));
                    // Example: a 40 px wide corner cut from a 400 px wide image is stored as 40 *
                    // 100.0 / 400 = 10.0.
                    sCacheWidths.put(part.getKey(), img.getWidth() * 100.0 / width);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Recolors a border image to the current color theme. */
    private static void changeColors(BufferedImage pic, String colorTheme, Color background, String textColor) {
        if ("Sepia".equals(colorTheme)) {
            ImageUtils.changeColorsInImage(pic, Color.WHITE, background, COLOR_THRESHOLD);
            ImageUtils.changeColorsInImage(pic, Color.BLACK, ColorStringUtils.getColorFromString(textColor, Color.BLACK), COLOR_THRESHOLD);
        } else if (CommonDefaultColors.isDarkColorTheme(colorTheme)) {
            // White goes to TEMP_COLOR first, because the text color for dark themes may itself be
            // white. Replacing black first and white second would then also recolor the new text
            // pixels. The last step maps TEMP_COLOR to the background with a tolerance of 0.
            ImageUtils.changeColorsInImage(pic, Color.WHITE, TEMP_COLOR, COLOR_THRESHOLD);
            ImageUtils.changeColorsInImage(pic, Color.BLACK, ColorStringUtils.getColorFromString(textColor, Color.WHITE), COLOR_THRESHOLD);
            ImageUtils.changeColorsInImage(pic, TEMP_COLOR, background, 0);
        } else {
            ImageUtils.changeColorsInImage(pic, Color.WHITE, background, COLOR_THRESHOLD);
        }
    }

    /**
     * Redraws the decoded image into a TYPE_INT_ARGB buffer, so rotation, clear-area detection and
     * recoloring all work on pixels of one known format with an alpha channel.
     */
    private static BufferedImage toArgb(BufferedImage source) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * Each part is re-encoded as PNG, whatever format the source file had.
     */
    private static String toDataUri(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
