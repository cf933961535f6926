package org.renvaren.app.builder.common.reader.dialog.books;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.utils.SwingUtils;

/**
 * Factory for a single bulleted list item rendered as a horizontal
 * {@code [bullet] [text]} {@link JPanel}.
 *
 * <p>Each call returns a fresh panel; the caller is responsible for
 * adding strut spacing between adjacent items for the desired gap.
 */
final class BulletListItem {

    /**
     * Unicode bullet character used when constructing the bullet
     * label.
     */
    static final String BULLET = "•"; //$NON-NLS-1$

    /**
     * Scaling factor applied to the bullet glyph so it has clear
     * visual weight relative to the adjacent text.
     */
    private static final float BULLET_SCALE = 1.6f;

    /**
     * Private constructor.
     */
    private BulletListItem() {
    }

    /**
     * Build a single bulleted list-item panel.
     *
     * @param text
     *     Plain text rendered after the bullet.
     * @param indentPx
     *     Horizontal indent, in pixels, applied on the left edge
     *     of the panel.
     * @param gapPx
     *     Spacing, in pixels, between the bullet glyph and the text.
     * @return The fully constructed bullet-item panel.
     */
    @SuppressWarnings("java:S4926")
    static JPanel build(String text, int indentPx, int gapPx) {
        // Each call builds a new panel with no shared state, so items can be added to any
        // container and are never reused across calls.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        // Indent on the left edge so the panel lines up with
        // any preceding paragraph text.
        panel.setBorder(new EmptyBorder(0, indentPx, 0, 0));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The bullet glyph uses a slightly larger font so it has
        // clear visual weight relative to the adjacent text.
        JLabel lblBullet = SwingUtils.buildLabel(BULLET);
        Font bulletFont = lblBullet.getFont();
        // Scales from the label's current font size rather than a fixed point size, so the bullet
        // follows any font set by the look and feel; a 12pt base gives a 19.2pt bullet.
        lblBullet.setFont(bulletFont.deriveFont(bulletFont.getSize2D() * BULLET_SCALE));
        // Both labels centre on the same Y alignment so the larger bullet glyph lines up
        // vertically with the middle of the text line.
        lblBullet.setAlignmentY(0.5f);
        panel.add(lblBullet);

        // A rigid strut keeps the bullet-to-text gap fixed at gapPx even when the panel is
        // stretched wider.
        panel.add(Box.createHorizontalStrut(gapPx));

        JLabel lblText = SwingUtils.buildLabel(text);
        lblText.setAlignmentY(0.5f);
        panel.add(lblText);

        // Cap the height at the preferred height so the panel does not
        // occupy excess space inside the surrounding BoxLayout.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));

        // The maximum size is fixed from the preferred size at build time, so text changed later
        // will not resize the row's height cap.
        return panel;
    }
}
