package org.renvaren.app.builder.common.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.renvaren.app.builder.common.components.icons.IconColors;

/**
 * The viewer width toggle icon, monochrome: a desktop-monitor outline for full width
 * and a portrait-phone outline for the device-width mode. Drawn in the current icon
 * color via {@link IconColors#getIconColor}.
 */
public class ViewerWidthIcon implements Icon {
	private static final int SIZE = 16;

	private final boolean mPhone;

	/**
	 * @param phone {@code true} for the portrait-phone icon (device width); {@code false} for
	 *              the desktop-monitor icon (full width)
	 */
	public ViewerWidthIcon(boolean phone) {
		mPhone = phone;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(IconColors.getIconColor(c));
		// Coordinates are laid out on the fixed 16 px grid that getIconWidth and getIconHeight
		// report.
		if (mPhone) {
			// Portrait phone: rounded outline with a home-button dot at the bottom
			g2.drawRoundRect(x + 5, y + 1, 7, 13, 2, 2);
			g2.fillOval(x + 8, y + 12, 1, 1);
		} else {
			// Desktop monitor: screen, a short neck, and a base
			g2.drawRect(x + 1, y + 3, 14, 8);
			g2.drawLine(x + 7, y + 12, x + 9, y + 12);
			// The neck line crosses the short horizontal line at x + 8, y + 12.
			g2.drawLine(x + 8, y + 11, x + 8, y + 13);
			g2.drawLine(x + 5, y + 14, x + 11, y + 14);
		}
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
