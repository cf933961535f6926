/*
 * Builds a logo panel from a bundled image named after the program abbreviation, scaled to the
 * requested width. In dark mode the panel adds padding and paints a light rounded backdrop behind
 * the logo; otherwise it has no border and stays transparent. The backdrop border is re-applied
 * whenever the look and feel updates.
 */
package org.renvaren.app.builder.common.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.settings.Settings;

/**
 * Logo panel that, in dark mode, rests on a lighter rounded rectangle
 * ("backdrop"). The logo itself is never tinted or recolored.
 */
public class LogoPanel extends JPanel {

    private static final int CORNER_RADIUS = 16;
    private static final int BACKDROP_PADDING_TOP = 12;
    private static final int BACKDROP_PADDING_BOTTOM = 14;
    private static final int BACKDROP_PADDING_LEFT = 18;
    private static final int BACKDROP_PADDING_RIGHT = 14;
    private static final Color BACKDROP_COLOR = new Color(0xe8, 0xe8, 0xe6);

    private final Settings mSettings;

    /**
     * JPanel's constructor calls updateUI before mSettings is set, so that early call sees null
     * settings and shows no backdrop; the border is set again here once settings exist.
     */
    private LogoPanel(Settings settings) {
        mSettings = settings;
        setOpaque(false);
        setLayout(new BorderLayout());
        updateBackdropBorder();
    }

    /**
     * When the resource is missing or cannot be read, the panel is returned without a logo.
     */
    public static JPanel build(Settings settings, int width) {
        LogoPanel panel = new LogoPanel(settings);

        String resPath = "/res/images/" + settings.getProgramAbbrev() + "-logo-400w.png";
        URL url = LogoPanel.class.getResource(resPath);
        if (url != null) {
            try {
                BufferedImage logo = ImageIO.read(url);
                ScaledImagePanel picPanel = ScaledImagePanel.forWidth(logo, width);
                panel.add(picPanel, BorderLayout.CENTER);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return panel;
    }

    /**
     * The backdrop padding is applied in dark mode only.
     */
    private void updateBackdropBorder() {
        setBorder(showBackdrop() ? new EmptyBorder(BACKDROP_PADDING_TOP,
                BACKDROP_PADDING_LEFT, BACKDROP_PADDING_BOTTOM, BACKDROP_PADDING_RIGHT) : null);
    }

    /**
     * The null check covers the updateUI call made during construction.
     */
    private boolean showBackdrop() {
        return (mSettings != null) && mSettings.isThemeDark();
    }

    /**
     * Keep the panel from stretching beyond its preferred size.
     */
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Swing calls this on look-and-feel changes, so the padding follows a switch between dark and
     * light themes.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        updateBackdropBorder();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The backdrop is painted before super so the logo child is drawn over it.
        if (showBackdrop()) {
            // The panel is not opaque, so paint the rounded backdrop ourselves.
            Graphics2D g2d = (Graphics2D)g.create();
            try {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(BACKDROP_COLOR);
                g2d.fillRoundRect(0, 0, getWidth(), getHeight(), CORNER_RADIUS, CORNER_RADIUS);
            } finally {
                g2d.dispose();
            }
        }
        super.paintComponent(g);
    }
}
