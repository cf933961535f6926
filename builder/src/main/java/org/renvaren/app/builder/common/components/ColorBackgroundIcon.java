/*
 * Wraps an ImageIcon and paints a solid rectangle of the same size under it, so transparent parts
 * of the image show mBackground. Width and height are taken from the wrapped icon.
 */
package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;

public class ColorBackgroundIcon extends ImageIcon {
    private ImageIcon mImage;
    private Color mBackground;

    public ColorBackgroundIcon(ImageIcon image, Color background) {
        mImage = image;
        mBackground = background;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D)g;
        g.setColor(mBackground);
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        // The image is drawn at the same origin as the rectangle, with no image observer.
        g2d.drawImage(mImage.getImage(), x, y, null);
    }

    /**
     * Does not repaint; the new colour is used the next time paintIcon runs.
     */
    public void setColor(Color bgColor) {
        mBackground = bgColor;
    }

    @Override
    public int getIconWidth() {
        return mImage.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return mImage.getIconHeight();
    }
}
