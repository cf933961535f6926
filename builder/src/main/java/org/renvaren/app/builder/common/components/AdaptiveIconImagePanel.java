/*
 * Extends ImagePanel to preview an adaptive icon: it can draw a checkerboard behind an image,
 * overlay a circular safe-zone guide, and pad the image on every side by a percentage of the inner
 * area. The four padding overrides all derive from mPaddingPercent, scaled by the inner width for
 * left and right and the inner height for top and bottom. saveAdaptiveIcon reuses the same
 * painting path to render a foreground image into a 432-pixel square, first filling the chosen
 * mask shape with a background colour or clipping to it, and setting the padding from the
 * foreground inset before calling paintGraphics.
 */
package org.renvaren.app.builder.common.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AdaptiveIcon;
import org.renvaren.app.lib.common.config.ShapeType;

public class AdaptiveIconImagePanel extends ImagePanel {
    /**
     * Off by default; when true, paintAdditionalElements draws the circular guide.
     */
    private boolean mShowSafeZone = false;
    /**
     * When true and an image is loaded, paintBackground draws the checkerboard instead of the
     * inherited background.
     */
    private boolean mShowTransparencyCheckerboard = true;
    /**
     * Zero or a negative value turns padding off, since each padding getter returns 0 unless the
     * value is above zero.
     */
    private int mPaddingPercent = 0;    // percentage of inside of image to have as padding

    /**
     * Create a new AdaptiveIconImagePanel.
     *
     */
    public AdaptiveIconImagePanel(Settings settings) {
        super(settings);
        setBackgroundBehindImageOnly(false);
        setFixedBorders(true);
        setUsingCache(false); // Prohibits caching of background.
    }

    @Override
    /**
     * Give some additional elements to paint (e.g. border around image).
     * @param g2d Graphics2D used to paint on
     */
    protected void paintAdditionalElements(Graphics2D g2d) {
        // Antialiasing is switched on only for the guide, and only when the guide is enabled.
        if (isShowSafeZone()) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setPaint(Color.LIGHT_GRAY);
            g2d.setStroke(new BasicStroke(1.0f));
            // safe zone is diagonal of 108 centred on a circle 66 diagonal
            double radius = ((33 * getInsideBordersWidth()) / 108.0) + 1.0;
            // With an inner width of 432, the radius above is 33*432/108+1 = 133; the centre is
            // the border width plus half the inner size on each axis.
            int centreX = getBorderWidth() + (getInsideBordersWidth()/2);
            int centreY = getBorderWidth() + (getInsideBordersHeight()/2);
            // Offset and diameter both come from the int-cast radius, so the oval is drawn inside
            // a square of side 2*radius around the centre.
            g2d.drawOval(centreX - (int) radius, centreY - (int) radius, (int) (radius * 2.0), (int) (radius * 2.0));
        }
    }

    @Override
    protected void paintBackground(Graphics2D g2d, int x, int y, int width, int height) {
        // Without an image, the inherited background is used even when the checkerboard is
        // enabled.
        if (hasImage() && isShowTransparencyCheckerboard()) {
            paintCheckerboard(g2d, x, y, width, height, 8);
        }
        else {
            super.paintBackground(g2d, x, y, width, height);
        }
    }

    /**
     * Fills the area column by column, alternating colours down each column and alternating each
     * column's starting colour, so neighbouring squares differ both ways. Squares at the right or
     * bottom edge shrink through Math.min, so nothing is painted past x+width or y+height; for
     * example, width 20 with size 8 gives columns of width 8, 8 and 4.
     */
    private void paintCheckerboard(Graphics2D g2d, int x, int y, int width, int height, int squareSize) {
        Color color1 = Color.WHITE;
        Color color2 = Color.decode("#E8E8E8");
        // Starting from color2 makes the first column begin with color1.
        Color prevStartColor = color2;

        for (int i = x; i < x + width; i += squareSize) {
            Color color = prevStartColor == color2 ? color1 : color2;
            prevStartColor = color;
            for (int j = y; j < y + height; j += squareSize) {
                int squareWidth = Math.min(x + width - i, squareSize);
                int squareHeight = Math.min(y + height - j, squareSize);

                drawFilledRectangle(g2d, i, j, squareWidth, squareHeight, color);
                color = color == color2 ? color1 : color2;
            }
        }
    }

    private boolean isShowSafeZone() {
        return mShowSafeZone;
    }

    public void setShowSafeZone(boolean value) {
        mShowSafeZone = value;
    }

    private boolean isShowTransparencyCheckerboard() {
        return mShowTransparencyCheckerboard;
    }

    public void setShowTransparencyCheckerboard(boolean value) {
        mShowTransparencyCheckerboard = value;
    }

    public void setPaddingPercent(int paddingPercent) {
        mPaddingPercent = paddingPercent;
    }

    @Override
    public int getPaddingLeft() {
        // Multiplying before the integer division keeps precision, so an inner width of 400 at 10
        // percent gives 40.
        return mPaddingPercent > 0 ? getInsideBordersWidth() * mPaddingPercent/100 : 0;
    }

    @Override
    public int getPaddingRight() {
        return mPaddingPercent > 0 ? getInsideBordersWidth() * mPaddingPercent/100 : 0;
    }

    @Override
    public int getPaddingTop() {
        return mPaddingPercent > 0 ? getInsideBordersHeight() * mPaddingPercent/100 : 0;
    }

    @Override
    public int getPaddingBottom() {
        return mPaddingPercent > 0 ? getInsideBordersHeight() * mPaddingPercent/100 : 0;
    }

    /**
     * Renders the icon at 432x432 with no border and no background colour. The image size and
     * padding are set first, then the mask is filled or clipped, and then the foreground is
     * painted.
     */
    public void saveAdaptiveIcon(AdaptiveIcon icon, ShapeType shapeType, String iconDir ) {
        final int iconSize = 432;
        setDefaultImageWidth(iconSize);
        setDefaultImageHeight(iconSize);
        setBorderWidth(0);
        setUseBackgroundColor(false);
        BufferedImage iconImage = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = iconImage.createGraphics();

        try {
            // Load the foreground image
            String strForegroundFilename = FileUtils.fileSep(iconDir, icon.getForegroundImage().getFilename());

            // Load an image as a BufferedImage
            BufferedImage foregroundImage = ImageIO.read(new File(strForegroundFilename));

            // Determine bounds of icon image
            Dimension foregroundDimension = new Dimension();
            // The image shrinks by the inset percentage on each side: an inset of 10 gives
            // (10*432)*2/100 = 86.4, cast to 86, so 432-86 = 346.
            int imgWidth = iconSize - (int)((icon.getForegroundInset() * iconSize) * 2.0 / 100.0);
            foregroundDimension.setSize(imgWidth, imgWidth);
            // The same inset, truncated to an int, drives the padding getters during
            // paintGraphics.
            setPaddingPercent((int)icon.getForegroundInset());
            Shape maskShape = getClippingRegion(shapeType, iconSize);
            // A background colour is painted inside the mask. Otherwise, when there is a
            // background image file, only a clip is set, so the foreground is limited to the
            // shape. With neither, no clip is applied.
            if (icon.hasBackgroundColor()) {
                Color bkColor = Color.decode(icon.getBackgroundColor());
                g2d.setColor(bkColor);
                g2d.fill(maskShape);
            } else if (icon.getBackgroundImage().hasFilename()) {
                // Clip painting to the icon shape
                g2d.setClip(maskShape);
            }
            // Paint the foreground image (which includes the scaling that we need to account for)
            paintGraphics(g2d, foregroundImage, foregroundDimension);

            // With iconSize 432 this gives 288, and padding (432-288)/2 = 72.
            int croppedImageSize = iconSize * 2/3;
            int padding = (iconSize - croppedImageSize) / 2;
            iconImage.getSubimage(padding-1, padding-1, croppedImageSize, croppedImageSize);
        }
        catch (IOException ex) {
            // An IOException from reading the foreground prints its stack trace and ends the
            // method with nothing more painted.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the mask centred in a square of side fullWidth, sized relative to the 108-unit grid.
     * For 432 the region is 288 wide about centre 216: the circle spans 72 to 360, the square
     * spans 72 to 360, and the rounded square is 280 wide with a 93-pixel corner radius (arc 186),
     * starting at 76.
     */
    private Shape getClippingRegion(ShapeType shapeType, int fullWidth) {
        Shape shape = null;
        int regionWidth = (72 * fullWidth) / 108; // Visible region is in 72x72 portion of the 108x108 icon...
        int centreX = fullWidth/2;
        int centreY = fullWidth/2;

        switch (shapeType) {
            case CIRCLE:
                Ellipse2D ellipse = new Ellipse2D.Float();
                int circleRadius = regionWidth/2;
                ellipse.setFrame(centreX-circleRadius, centreY-circleRadius, circleRadius*2, circleRadius*2);
                shape = ellipse;
                break;
            case ROUNDED_SQUARE:
                // 70, 70 is maximum in 72x72 region will cover...
                int squareWidth = (70 * fullWidth) / 108;
                int cornerRadius = squareWidth/3;
                final RoundRectangle2D roundedSquare =
                        new RoundRectangle2D.Float(centreX-squareWidth/2, centreY-squareWidth/2,
                                squareWidth, squareWidth, cornerRadius*2, cornerRadius*2);
                shape = roundedSquare;
                break;
            case SQUARE:
                final Rectangle2D square = new Rectangle2D.Float();
                square.setRect(centreX-regionWidth/2, centreY-regionWidth/2, regionWidth, regionWidth);
                shape = square;
                break;
        }

        return shape;
    }
}
