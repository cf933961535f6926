/*
 * Paints a rounded, bordered card behind its contents and then calls the inherited paintComponent.
 * Because the panel is not opaque, that inherited painting does not fill over the card. Static
 * light and dark colour pairs form a palette, and getThemeColor picks one of each pair on every
 * paint according to whether the current look and feel's panel background is dark.
 */
package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.utils.ColorStringUtils;

public class CardPanel extends JPanel {
    /**
     * Used as both arc width and arc height for the fill and the border.
     */
    public static final int CORNER_RADIUS = 8;

    public static final Color BACKGROUND_1 = new Color(252, 252, 252);
    public static final Color BACKGROUND_1_DARK = new Color(54, 57, 63);

    public static final Color BACKGROUND_2 = new Color(248, 248, 248);
    public static final Color BACKGROUND_2_DARK = new Color(48, 51, 56);

    public static final Color OK_BACKGROUND = new Color(232, 246, 234);
    public static final Color OK_BACKGROUND_DARK = new Color(38, 61, 43);

    public static final Color ERROR_BACKGROUND = new Color(252, 232, 232);
    public static final Color ERROR_BACKGROUND_DARK = new Color(73, 42, 42);

    public static final Color WARNING_BACKGROUND = new Color(255, 244, 224);
    public static final Color WARNING_BACKGROUND_DARK = new Color(70, 57, 33);

    public static final Color INFO_BACKGROUND = new Color(233, 242, 252);
    public static final Color INFO_BACKGROUND_DARK = new Color(37, 48, 63);


    private static final Color BORDER = new Color(224, 224, 224);
    private static final Color BORDER_DARK = new Color(77, 80, 87);

    /**
     * Both variants are kept, so a look-and-feel change takes effect on the next repaint without
     * calling setBackgroundColor again.
     */
    private Color mLightBackgroundColor;
    private Color mDarkBackgroundColor;

    public CardPanel(Color lightBackgroundColor, Color darkBackgroundColor) {
        mLightBackgroundColor = lightBackgroundColor;
        mDarkBackgroundColor  = darkBackgroundColor;
        // Non-opaque, so the parent shows through outside the rounded corners.
        setOpaque(false);
    }

    public void setBackgroundColor(Color lightBackgroundColor, Color darkBackgroundColor) {
        mLightBackgroundColor = lightBackgroundColor;
        mDarkBackgroundColor  = darkBackgroundColor;
        // Repaints so that the new colours appear immediately.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so the antialiasing hint and colour do not carry over to g, which
        // super.paintComponent then uses. The copy is disposed in finally, even if painting
        // throws.
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Subtracting 1 keeps the border's right and bottom edges inside the component,
            // because drawRoundRect covers width+1 by height+1 pixels.
            int width  = getWidth()  - 1;
            int height = getHeight() - 1;

            // Fill background
            g2d.setColor(CardPanel.getThemeColor(mLightBackgroundColor, mDarkBackgroundColor));
            g2d.fillRoundRect(0, 0, width, height, CORNER_RADIUS, CORNER_RADIUS);

            // Subtle border
            g2d.setColor(CardPanel.getThemeColor(BORDER, BORDER_DARK));
            g2d.drawRoundRect(0, 0, width, height, CORNER_RADIUS, CORNER_RADIUS);
        } finally {
            g2d.dispose();
        }
        super.paintComponent(g);
    }

    /**
     * Returns light or dark variant of a color based on current Look & Feel.
     */
    public static Color getThemeColor(Color lightColor, Color darkColor) {
        return isDarkLookAndFeel() ? darkColor : lightColor;
    }

    /**
     * A missing Panel.background colour counts as light.
     */
    public static boolean isDarkLookAndFeel() {
        Color background = UIManager.getColor("Panel.background");
        return background != null && ColorStringUtils.isDark(background);
    }
}
