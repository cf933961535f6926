/*
 * Builds Swing button icons from image resources under /res/images. It prefers an SVG rendered at
 * one, two and three times the display size, then falls back to fixed-size PNG variants, then to a
 * single image under the full name, and can tint each result by painting a colour over its opaque
 * pixels. createIcon reduces the name to a base and caches the result per base, size and tint, and
 * parsed SVG documents are cached by base. addUiIconToButton instead rasterises an existing Icon
 * at the same three scale factors.
 */
package org.renvaren.app.builder.common.utils;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.FloatSize;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconUtils {
    private static final Logger LOGGER = Logger.getLogger(IconUtils.class.getName());
    /**
     * Sizes probed as "_<size>px.png" suffixes, in ascending order; getIconImageNameBase strips
     * exactly these suffixes.
     */
    private static final int[] ICON_SIZES = {18, 24, 36, 48, 54, 72};
    private static final int[] SVG_SCALE_FACTORS = {1, 2, 3};
    /**
     * Values are Optionals because ConcurrentHashMap rejects null values, so a missing or
     * unparsable SVG is cached as empty and never loaded again.
     */
    private static final Map<String, Optional<SVGDocument>> SVG_DOCUMENT_CACHE = new ConcurrentHashMap<>();
    /**
     * Empty entries likewise record that no image could be built for a key, so later calls return
     * null without touching resources.
     */
    private static final Map<IconCacheKey, Optional<ImageIcon>> ICON_CACHE = new ConcurrentHashMap<>();

    /**
     * When nothing loads, the button keeps whatever icon it already had.
     */
    public static void addIconToButton(AbstractButton button, String imageName, int displaySize, Color tint) {
        ImageIcon icon = createIcon(imageName, displaySize, tint);
        if (icon != null) {
            button.setIcon(icon);
        }
    }

    public static void addUiIconToButton(AbstractButton button, Icon icon, int displaySize, Color tint) {
        // Only fills a button that has no icon yet; a display size of 24 yields 24, 48 and 72
        // pixel images.
        if (button.getIcon() == null && icon != null) {
            List<Image> images = new ArrayList<Image>();
            for (int scaleFactor : SVG_SCALE_FACTORS) {
                images.add(renderIconImage(button, icon, displaySize * scaleFactor, tint));
            }
            button.setIcon(new ImageIcon(new BaseMultiResolutionImage(images.toArray(new Image[0]))));
        }
    }

    public static ImageIcon createIcon(String imageName, int displaySize, Color tint) {
        String imageNameBase = getIconImageNameBase(imageName);
        // Keying by base lets "save.svg", "save_24px.png" and "save" share one entry for the same
        // size and tint.
        IconCacheKey key = new IconCacheKey(imageNameBase, displaySize, tint);
        return ICON_CACHE.computeIfAbsent(key, k -> {
            // The legacy fallback inside uses the full name passed by whichever caller first
            // computed this key.
            Image image = loadMultiResolutionIcon(imageName, imageNameBase, displaySize, tint);
            return Optional.ofNullable(image).map(ImageIcon::new);
        }).orElse(null);
    }

    private static Image loadMultiResolutionIcon(String imageName, String imageNameBase, int displaySize, Color tint) {
        // Order is SVG first, then sized PNGs, and the legacy file under the full name only when
        // no sized PNG was added.
        Image result = loadSvgMultiResolutionIcon(imageNameBase, displaySize, tint);
        if (result == null) {
            List<Image> images = new ArrayList<Image>();
            for (int size : ICON_SIZES) {
                addIconVariant(images, imageNameBase, size, displaySize, tint);
            }
            if (images.isEmpty()) {
                addLegacyIconVariant(images, imageName, displaySize, tint);
            }
            if (!images.isEmpty()) {
                result = new BaseMultiResolutionImage(images.toArray(new Image[0]));
            }
        }
        return result;
    }

    private static Image loadSvgMultiResolutionIcon(String imageNameBase, int displaySize, Color tint) {
        Image result = null;
        SVGDocument document = loadSvgDocument(imageNameBase);
        // Returns null only when no SVG document exists for the base, which sends the caller to
        // the PNG path.
        if (document != null) {
            List<Image> images = new ArrayList<Image>();
            for (int scaleFactor : SVG_SCALE_FACTORS) {
                images.add(renderSvgImage(document, displaySize * scaleFactor, tint));
            }
            result = new BaseMultiResolutionImage(images.toArray(new Image[0]));
        }
        return result;
    }

    private static SVGDocument loadSvgDocument(String imageNameBase) {
        // A parse failure is logged once, when the entry is first computed, because the empty
        // result is cached; only RuntimeException is caught.
        return SVG_DOCUMENT_CACHE.computeIfAbsent(imageNameBase, base -> {
            URL imgResource = IconUtils.class.getResource("/res/images/" + base + ".svg");
            SVGDocument document = null;
            if (imgResource != null) {
                try {
                    document = new SVGLoader().load(imgResource);
                    if (document == null) {
                        LOGGER.log(Level.WARNING, "Failed to parse SVG icon resource: {0}.svg", base);
                    }
                }
                catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Failed to parse SVG icon resource: " + base + ".svg", e);
                }
            }
            return Optional.ofNullable(document);
        }).orElse(null);
    }

    private static BufferedImage renderSvgImage(SVGDocument document, int size, Color tint) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        document.render(null, g, fitViewBox(document, size));
        g.dispose();
        // Tinting always copies into a new image, even when tint is null.
        return tintImage(image, tint);
    }

    // Non-square documents are scaled to fit and centred in the square image
    private static ViewBox fitViewBox(SVGDocument document, int size) {
        FloatSize documentSize = document.size();
        ViewBox result = new ViewBox(size, size);
        if ((documentSize != null) && (documentSize.width > 0) && (documentSize.height > 0)
                && (documentSize.width != documentSize.height)) {
            // For a 20x10 document at size 48, scale is min(2.4, 4.8) = 2.4, giving a 48x24 box
            // placed at (0, 12); square or unknown-size documents fill the whole square.
            float scale = Math.min(size / documentSize.width, size / documentSize.height);
            float width = documentSize.width * scale;
            float height = documentSize.height * scale;
            result = new ViewBox((size - width) / 2.0f, (size - height) / 2.0f, width, height);
        }
        return result;
    }

    private static BufferedImage renderIconImage(AbstractButton button, Icon icon, int size, Color tint) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Clamping to 1 prevents division by zero for icons that report a zero or negative size.
        int iconWidth = Math.max(1, icon.getIconWidth());
        int iconHeight = Math.max(1, icon.getIconHeight());
        // A 16x8 icon at size 48 gets scale min(3, 6) = 3, is drawn 48x24 and is shifted down by
        // 12 to centre it.
        double scale = Math.min((double) size / iconWidth, (double) size / iconHeight);
        g.translate((size - iconWidth * scale) / 2.0, (size - iconHeight * scale) / 2.0);
        g.scale(scale, scale);
        icon.paintIcon(button, g, 0, 0);
        g.dispose();
        return tintImage(image, tint);
    }

    private static String getIconImageNameBase(String imageName) {
        // "save.svg", "save_24px.png" and "save.png" all become "save", while "save_32px.png"
        // becomes "save_32px" since 32 is not a listed size.
        return imageName.replaceAll("\\.svg$", "").replaceAll("_(18|24|36|48|54|72)px\\.png$", "")
                .replaceAll("\\.png$", "");
    }

    // Adds the PNG variant of the given size, scaled down to the display size where needed;
    // a smaller variant is only scaled up when no larger one exists
    private static void addIconVariant(List<Image> images, String imageNameBase, int size, int displaySize,
            Color tint) {
        BufferedImage image = loadIconImage(imageNameBase + "_" + size + "px.png");
        if (image != null) {
            if (size == displaySize) {
                // Keeps a single display-size image in the list, whichever variant supplies it
                // first.
                if (!imageHasSize(images, displaySize)) {
                    images.add(tintImage(image, tint));
                }
            }
            else if (size > displaySize) {
                // With display size 30 and files at 18 and 36, the 18 is skipped because a larger
                // file exists, and the 36 adds a 30 pixel copy plus its original.
                if (!imageHasSize(images, displaySize)) {
                    images.add(tintImage(scaleImage(image, displaySize), tint));
                }
                images.add(tintImage(image, tint));
            }
            else if (images.isEmpty() && !hasLargerVariant(imageNameBase, size)) {
                images.add(tintImage(scaleImage(image, displaySize), tint));
            }
        }
    }

    /**
     * Tests only that the resource exists, not that ImageIO can read it.
     */
    private static boolean hasLargerVariant(String imageNameBase, int size) {
        boolean result = false;
        for (int candidate : ICON_SIZES) {
            if ((candidate > size)
                    && (IconUtils.class
                            .getResource("/res/images/" + imageNameBase + "_" + candidate + "px.png") != null)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static void addLegacyIconVariant(List<Image> images, String imageName, int displaySize, Color tint) {
        BufferedImage image = loadIconImage(imageName);
        if (image != null) {
            // The first image is always stretched to a square of the display size, whatever the
            // source aspect ratio.
            images.add(tintImage(scaleImage(image, displaySize), tint));
            // The original is kept as a higher-resolution variant only when it exceeds the display
            // size in both dimensions.
            if (image.getWidth() > displaySize && image.getHeight() > displaySize) {
                images.add(tintImage(image, tint));
            }
        }
    }

    private static boolean imageHasSize(List<Image> images, int size) {
        boolean result = false;
        for (Image image : images) {
            // A null observer suffices here since every list entry is a BufferedImage with a known
            // size.
            if (image.getWidth(null) == size && image.getHeight(null) == size) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns null when the resource is missing, when ImageIO finds no reader for its format, or
     * when reading throws IOException.
     */
    private static BufferedImage loadIconImage(String imageFilename) {
        BufferedImage result = null;
        URL imgResource = IconUtils.class.getResource("/res/images/" + imageFilename);
        if (imgResource != null) {
            try {
                result = ImageIO.read(imgResource);
            }
            catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to read icon resource: " + imageFilename, e);
            }
        }
        return result;
    }

    private static BufferedImage scaleImage(BufferedImage source, int size) {
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Stretches to size x size without preserving the aspect ratio.
        g.drawImage(source, 0, 0, size, size, null);
        g.dispose();
        return result;
    }

    public static BufferedImage tintImage(BufferedImage source, Color tint) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(source, 0, 0, null);
        if (tint != null) {
            // SrcAtop keeps the source alpha and replaces the colour of visible pixels, so shapes
            // keep their outline; a translucent tint blends with the original colours.
            g.setComposite(AlphaComposite.SrcAtop);
            g.setColor(tint);
            g.fillRect(0, 0, source.getWidth(), source.getHeight());
        }
        g.dispose();
        return result;
    }

    /**
     * Equality covers base, display size and tint, with a null tint matching only null;
     * imageNameBase must be non-null because equals calls it directly.
     */
    private static final class IconCacheKey {
        private final String imageNameBase;
        private final int displaySize;
        private final Color tint;

        IconCacheKey(String imageNameBase, int displaySize, Color tint) {
            this.imageNameBase = imageNameBase;
            this.displaySize = displaySize;
            this.tint = tint;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof IconCacheKey)) {
                return false;
            }
            IconCacheKey other = (IconCacheKey) o;
            return (displaySize == other.displaySize) && imageNameBase.equals(other.imageNameBase)
                    && Objects.equals(tint, other.tint);
        }

        @Override
        public int hashCode() {
            return Objects.hash(imageNameBase, displaySize, tint);
        }
    }
}
