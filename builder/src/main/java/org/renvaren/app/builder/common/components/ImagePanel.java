/*
 * Displays one image, either a still image or an animated GIF, scaled to a target width inside an
 * optional light-gray border. updateImage resolves the file, works out the original size, computes
 * the display size with getDimensionOfImageToShow, and for still images reads a resized copy from
 * a per-app thumbnail cache that it creates when needed. paintComponent then draws the optional
 * background, the image at that size and the border. Subclasses can add padding, react after an
 * image is read (doAfterReadingImage) and draw extra elements (paintAdditionalElements).
 */
package org.renvaren.app.builder.common.components;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ImagePanel extends JPanel {

    private AppDefinition mApp;
    private Settings mSettings;
    /**
     * Holds the still image; mAnimatedImage holds an animated GIF instead, and each update path
     * clears whichever one it does not use.
     */
    private BufferedImage mImage;
    private String mImagePrefix = "";
    /**
     * The source image size; mCurrentImageDimension is the scaled size actually drawn, recomputed
     * from it by updateDimensionOfImageToShow.
     */
    private Dimension mOriginalImageDimension;
    private Dimension mCurrentImageDimension;
    private Image mAnimatedImage;
    private boolean mIsAnimatedGif = false;
    private boolean mUsingCache = true;
    private boolean mAllowEnlargeImage = true;
    private boolean mFixedBorders = false;
    /**
     * The default width is the target width for scaling, minus padding; both defaults also size
     * the area inside the borders when borders are fixed or no image size is known.
     */
    private int mDefaultImageWidth = 320;
    private int mDefaultImageHeight = 180;
    /**
     * Zero or less means no height limit.
     */
    private int mMaxHeight = 0;
    private boolean mUseBackgroundColor = false;
    private boolean mBackgroundBehindImageOnly = true;
    private Color mBackgroundColor = Color.WHITE;
    private int mBorderWidth = 1;

    public ImagePanel(Settings settings) {
        super();
        mSettings = settings;
    }
    /**
     * Falls back to a blank panel when the name is blank, the file is missing, or reading the
     * still image throws IOException.
     */
    public void updateImage(String imgFilename, AppDefinition app) {
        boolean showBlank = true;
        // Must be set before resolving the filename, because getFullImageFilename and
        // getCachedImageFilename read the app definition.
        mApp = app;
        if (StringUtils.isNotBlank(imgFilename)) {
            String fullFilename = getFullImageFilename(imgFilename);
            if (FileUtils.fileExists(fullFilename)) {
                mIsAnimatedGif = ImageUtils.isAnimatedGif(fullFilename);
                if (mIsAnimatedGif) {
                    // TODO: update image thumbnail dimension (if isUsingCache())
                    ImageIcon icon = new ImageIcon(fullFilename);
                    // The Toolkit image loaded through ImageIcon keeps the GIF frames; this branch
                    // reads no cache.
                    mAnimatedImage = icon.getImage();
                    int origWidth = icon.getIconWidth();
                    int origHeight = icon.getIconHeight();
                    mOriginalImageDimension = new Dimension(origWidth, origHeight);
                    updateDimensionOfImageToShow();
                    mImage = null;
                    doAfterReadingImage(origWidth, mCurrentImageDimension.width);
                    showBlank = false;
                }
                else {
                    // The size comes from the app's illustration config when the file is listed
                    // there, otherwise from the file itself, and stays 0x0 if neither gives one.
                    org.renvaren.app.lib.common.config.Image image = getImageFromFilename(imgFilename);
                    int origWidth = 0;
                    int origHeight = 0;
                    if (image != null) {
                        origWidth = image.getWidth();
                        origHeight = image.getHeight();
                    }
                    else {
                        Dimension dimension = ImageUtils.getImageDimension(fullFilename);
                        if (dimension != null) {
                            origWidth = dimension.width;
                            origHeight = dimension.height;
                        }
                    }
                    mOriginalImageDimension = new Dimension(origWidth, origHeight);
                    updateDimensionOfImageToShow();
                    String filenameToRead;
                    // The cache key includes the display width, so the same file shown at another
                    // width gets its own resized copy instead of reusing a mismatched one.
                    if (isUsingCache()) {
                        String cachedFilename = getCachedImageFilename(fullFilename, mCurrentImageDimension.width);
                        if (!FileUtils.fileExists(cachedFilename)) {
                            generateCachedImage(fullFilename, cachedFilename, mCurrentImageDimension.width);
                        }
                        filenameToRead = cachedFilename;
                    }
                    else {
                        filenameToRead = fullFilename;
                    }
                    try {
                        mImage = ImageIO.read(new File(filenameToRead));
                        doAfterReadingImage(origWidth, mCurrentImageDimension.width);
                        showBlank = false;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        if (showBlank) {
            blankImage();
        }
        refreshImage();
    }

    /**
     * The image must not be null because its width and height are read; this path skips the file
     * cache and the doAfterReadingImage hook.
     */
    public void updateImage(BufferedImage image) {
        mImage = image;
        mAnimatedImage = null;
        mIsAnimatedGif = false;
        mOriginalImageDimension = new Dimension(image.getWidth(), image.getHeight());
        updateDimensionOfImageToShow();
        refreshImage();
    }

    private void updateDimensionOfImageToShow() {
        mCurrentImageDimension = getDimensionOfImageToShow(mOriginalImageDimension);
    }

    /**
     * Scales to the target width keeping the aspect ratio, then applies the height limit. Example:
     * default width 320, no padding, source 640x480 gives ratio 0.75 and 320x240; with max height
     * 180 it becomes 240x180. Returns null when no source size is known.
     */
    private Dimension getDimensionOfImageToShow(Dimension origDimension) {
        Dimension result = null;
        if (origDimension != null) {
            int width = mDefaultImageWidth - getPaddingLeft() - getPaddingRight();
            double ratio = (double)origDimension.height / (double)origDimension.width;
            int height = (int)(width * ratio);
            if ((mMaxHeight > 0) && (height > mMaxHeight)) {
                width = (int)((double)mMaxHeight / ratio);
                height = mMaxHeight;
            }
            // Without enlargement, any source smaller than the computed size is shown at its own
            // size, e.g. 100x50 stays 100x50 rather than 320x160.
            if (((width > origDimension.width) ||
                    (height > origDimension.height)) &&
                    (!isAllowEnlargeImage())) {
                width = origDimension.width;
                height = origDimension.height;
            }
            result = new Dimension(width, height);
        }
        return result;
    }

    /**
     * Recomputes the display size first so changes to defaults, max height or enlargement take
     * effect before the repaint and relayout.
     */
    public void refreshImage() {
        updateDimensionOfImageToShow();
        this.repaint();
        this.revalidate();
    }

    /**
     * A name that already points to an existing file is used as is; otherwise it is treated as
     * relative to the app's illustrations folder.
     */
    private String getFullImageFilename(String imgFilename) {
        String fullFilename;
        if (FileUtils.fileExists(imgFilename)) {
            fullFilename = imgFilename;
        }
        else {
            String imgDir = FileManager.getIllustrationsFolder(getAppDefinition().getDataDir());
            fullFilename = FileUtils.fileSep(imgDir, imgFilename);
        }
        return fullFilename;
    }

    protected org.renvaren.app.lib.common.config.Image getImageFromFilename(String imgFilename) {
        org.renvaren.app.lib.common.config.Image result = null;
        if (getAppDefinition() != null) {
            Images illustrations = getAppDefinition().getAppConfig().getIllustrations();
            result = illustrations.getImageFromFilename(imgFilename);
        }
        return result;
    }

    protected String getImagePrefix() {
        return mImagePrefix;
    }

    // must be called before any images are set (e.g. right after class instantiation)
    public void setImagePrefix(String prefix) {
        mImagePrefix = prefix;
    }

    /**
     * Hook for subclasses, called with the source width and the display width after an image
     * loads; it does nothing here.
     */
    protected void doAfterReadingImage(int origWidth, int width) {
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Works on a copy of the Graphics so the rendering hints, stroke and color set below do
        // not leak to other components; the copy is disposed afterwards.
        Graphics2D g2d = (Graphics2D)g.create();
        paintGraphics(g2d, getImage(), mCurrentImageDimension);
        paintBorder(g2d);
        g2d.dispose();
    }

    protected void paintGraphics(Graphics2D g2d, BufferedImage foregroundImage, Dimension foregroundDimension) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setComposite(AlphaComposite.SrcOver);
        // Nothing is drawn until both a display size and an image exist; otherwise only the
        // background fills the bordered area.
        boolean hasSomethingToDraw = (foregroundDimension != null) &&
                ((foregroundImage != null) || (mIsAnimatedGif && (mAnimatedImage != null)));
        if (hasSomethingToDraw) {
            int x = getBorderWidth() + getPaddingLeft();
            int y = getBorderWidth() + getPaddingTop();
            // With fixed borders and no enlargement, a smaller image is centered. Example: border
            // 1, inside width 320, image width 200 gives x = 1 + 60 - 1 = 60.
            if ((!isAllowEnlargeImage()) && (isFixedBorders())) {
                if (getInsideBordersWidth() > foregroundDimension.width) {
                    x = getBorderWidth() + ((getInsideBordersWidth() - foregroundDimension.width) / 2) - 1;
                }
                if (getInsideBordersHeight() > foregroundDimension.height) {
                    y = getBorderWidth() + ((getInsideBordersHeight() - foregroundDimension.height) / 2) - 1;
                }
            }
            // The background covers either just the image rectangle or the whole area inside the
            // border.
            if (isBackgroundBehindImageOnly()) {
                paintBackground(g2d, x, y, foregroundDimension.width, foregroundDimension.height);
            }
            else {
                paintBackground(g2d, getBorderWidth(), getBorderWidth(), getInsideBordersWidth(), getInsideBordersHeight());
            }
            if (mIsAnimatedGif && (mAnimatedImage != null)) {
                // The panel is passed as image observer so further GIF frames trigger repaints;
                // the still image is already fully loaded, so no observer is needed.
                g2d.drawImage(mAnimatedImage, x, y, foregroundDimension.width, foregroundDimension.height, this);
            }
            else {
                g2d.drawImage(foregroundImage, x, y, foregroundDimension.width, foregroundDimension.height, null);
            }
        }
        else {
            paintBackground(g2d, getBorderWidth(), getBorderWidth(), getInsideBordersWidth(), getInsideBordersHeight());
        }
        // Runs after the image so subclass overlays are drawn on top of it.
        paintAdditionalElements(g2d);
    }

    /**
     * Draws a light-gray rectangle of the border width around the inside area. Example: border 1
     * and inside 320x180 give a rectangle from 0,0 with size 321x181.
     */
    private void paintBorder(Graphics2D g2d) {
        if (getBorderWidth() > 0) {
            Color borderColor = Color.LIGHT_GRAY;
            g2d.setColor(borderColor);
            g2d.setStroke(new BasicStroke(getBorderWidth()));
            int margin = (getBorderWidth() * 2);
            int fullWidth = (getInsideBordersWidth() + margin);
            int fullHeight = (getInsideBordersHeight() + margin);
            Rectangle borderRect = new Rectangle(0, 0, fullWidth - 1, fullHeight - 1);
            g2d.draw(borderRect);
        }
    }

    /**
     * Paints nothing unless background color use is switched on.
     */
    protected void paintBackground(Graphics2D g2d, int x, int y, int width, int height) {
        if (isUseBackgroundColor()) {
            drawFilledRectangle(g2d, x, y, width, height, getBackgroundColor());
        }
    }

	protected void drawFilledRectangle(Graphics2D g2d, int x, int y, int width, int height, Color color) {
		g2d.setColor(color);
        g2d.fillRect(x, y, width, height);
	}
    
    private Color getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(Color color) {
        mBackgroundColor = color;
    }

    private boolean isUseBackgroundColor() {
        return mUseBackgroundColor;
    }

    public void setUseBackgroundColor(boolean value) {
        mUseBackgroundColor = value;
    }

    /**
     * Hook for subclasses to draw on top of the image; it does nothing here.
     */
    protected void paintAdditionalElements(Graphics2D g2d) {
    }

    private void generateCachedImage(String fullFilename, String cachedFilename, int width) {
        ImageUtils.resizeImageFile(fullFilename, cachedFilename, width);
    }

    // this may contain the file separator character
    // allow for multiple imagePanels that may display the same image file at different widths at the same time
    private String getCachedImageFilename(String imgFilename, int width) {
        // Example: prefix empty, file cat.png, width 320 gives cat-w320.png in the app's temp
        // thumbnails folder; the prefix keeps panels that cache the same file apart.
        String suffix = "w" + width;
        String thumbnailDir = FileManager.getTempThumbnailsDir(mApp.getPackageName());
        String ext = FileUtils.getFilenameExt(imgFilename);
        String name = getImagePrefix() + FileUtils.filenameWithoutPathAndExt(imgFilename) + "-" + suffix + "." + ext;
        return FileUtils.fileSep(thumbnailDir, name);
    }

    protected BufferedImage getImage() {
        return mImage;
    }

    protected boolean hasImage() {
        return (mImage != null);
    }

    /**
     * Keeps the last display size, so the preferred size does not shrink when the image is
     * cleared.
     */
    public void blankImage() {
        mImage = null;
        mAnimatedImage = null;
        mIsAnimatedGif = false;
        this.repaint();
    }

    /**
     * Fixed borders, or no known image size, use the default size; otherwise the scaled image
     * size. Both get the border added on each side, e.g. 320x180 with border 1 gives 322x182.
     */
    @Override
    public Dimension getPreferredSize() {
        int margin = (getBorderWidth() * 2);

        Dimension base;
        if (isFixedBorders() || (mCurrentImageDimension == null)) {
            base = new Dimension(mDefaultImageWidth, mDefaultImageHeight);
        } else {
            base = new Dimension(mCurrentImageDimension);
        }

        return new Dimension(
                base.width  + margin,
                base.height + margin
        );
    }

    public void setDefaultImageWidth(int value) {
        mDefaultImageWidth = value;
        revalidate();
    }
    public void setDefaultImageHeight(int value) {
        mDefaultImageHeight = value;
        revalidate();
    }

    /**
     * Also lowers the default height to the limit so an empty or fixed-border panel stays within
     * it; no relayout happens until the next refresh.
     */
    public void setMaxHeight(int value) {
        mMaxHeight = value;
        if (mDefaultImageHeight > value) {
            mDefaultImageHeight = value;
        }
    }

    protected AppDefinition getAppDefinition() {
        return mApp;
    }
    protected void setAppDefinition(AppDefinition app) {
        mApp = app;
    }
    protected Settings getSettings() {
        return mSettings;
    }
    protected void setSettings(Settings settings) {
        mSettings = settings;
    }
    private boolean isUsingCache() {
        return mUsingCache;
    }
    public void setUsingCache(boolean value) {
        mUsingCache = value;
    }
    private boolean isAllowEnlargeImage() {
        return mAllowEnlargeImage;
    }
    public void setAllowEnlargeImage(boolean value) {
        mAllowEnlargeImage = value;
    }
    private boolean isFixedBorders() {
        return mFixedBorders;
    }
    public void setFixedBorders(boolean value) {
        mFixedBorders = value;
    }
    protected int getPaddingLeft() {
        return 0;
    }
    protected int getPaddingRight() {
        return 0;
    }
    protected int getPaddingTop() {
        return 0;
    }
    protected int getPaddingBottom() {
        return 0;
    }
    /**
     * Gives the area inside the border, matching getPreferredSize without the border margin.
     */
    protected int getInsideBordersWidth() {
        if (isFixedBorders() || (mCurrentImageDimension == null)) {
            return mDefaultImageWidth;
        }
        else {
            return mCurrentImageDimension.width;
        }
    }
    protected int getInsideBordersHeight() {
        if (isFixedBorders() || (mCurrentImageDimension == null)) {
            return mDefaultImageHeight;
        }
        else {
            return mCurrentImageDimension.height;
        }
    }
    public boolean isBackgroundBehindImageOnly() {
        return mBackgroundBehindImageOnly;
    }
    public void setBackgroundBehindImageOnly(boolean value) {
        mBackgroundBehindImageOnly = value;
    }
    public int getBorderWidth() {
        return mBorderWidth;
    }
    public void setBorderWidth(int value) {
        mBorderWidth = value;
    }
}
