package org.renvaren.app.builder.common.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * A rounded, non-modal notice that appears over the bottom-right corner of the window
 * and disappears on its own after a few seconds, so the user can keep working without
 * dismissing it. It is drawn into the window's {@link JLayeredPane} (popup layer) rather
 * than being a separate window.
 */
public final class Snackbar {
	/** How long the snackbar remains visible before being removed. */
	private static final int DISPLAY_MS = 2500;

	/**
	 * Alpha 235 makes it slightly translucent; paintComponent fills with it while the panel stays
	 * non-opaque.
	 */
	private static final Color BACKGROUND = new Color(50, 50, 50, 235);
	private static final Color FOREGROUND = Color.WHITE;

	/**
	 * Static state: at most one snackbar shows across all windows at a time.
	 */
	private static JComponent mCurrent;
	private static JLayeredPane mCurrentPane;
	private static Timer mTimer;

	private Snackbar() {
	}


	/**
	 * Show a snackbar with {@code message} over the bottom-right of the window containing
	 * {@code component}, replacing any snackbar already showing.
	 */
	public static void show(Component component, String message) {
		JRootPane root = SwingUtilities.getRootPane(component);
		if (root == null) {
			// No window to show it in.
			return;
		}
		// Removes any existing snackbar and cancels its timer, so the new one gets its full
		// display time.
		hide();

		JLabel label = new JLabel(message);
		label.setForeground(FOREGROUND);
		// Sizing derives from the label's font.
		final int fontSize = label.getFont().getSize();

		// Draw the rounded, translucent background ourselves.
		JPanel panel = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(BACKGROUND);
					// Corner arc is half the font size, e.g. 6 px for a 12 pt font.
					g2.fillRoundRect(0, 0, getWidth(), getHeight(), fontSize / 2, fontSize / 2);
				} finally {
					g2.dispose();
				}
			}
		};
		panel.setOpaque(false);
		// Sized relative to the font so the snackbar scales with it, rather than being a
		// fixed pixel size.
		panel.setBorder(new EmptyBorder(fontSize * 2 / 3, fontSize, fontSize * 2 / 3, fontSize));
		panel.add(label, BorderLayout.CENTER);

		JLayeredPane layeredPane = root.getLayeredPane();
		Dimension size = panel.getPreferredSize();
		// Margin from the corner scales with the font too, for the same reason.
		int margin = fontSize + fontSize / 2;
		// Placed from the layered pane's size when shown; it is not moved if the window is resized
		// afterwards.
		panel.setBounds(layeredPane.getWidth() - size.width - margin,
				layeredPane.getHeight() - size.height - margin, size.width, size.height);
		layeredPane.add(panel, JLayeredPane.POPUP_LAYER);
		layeredPane.repaint(panel.getBounds());

		mCurrent = panel;
		mCurrentPane = layeredPane;

		// The timer's hide also clears the static state, so a later show starts fresh.
		mTimer = new Timer(DISPLAY_MS, e -> hide());
		mTimer.setRepeats(false);
		mTimer.start();
	}

	private static void hide() {
		if (mTimer != null) {
			mTimer.stop();
			mTimer = null;
		}
		// Repaints the old bounds so no leftover image remains after removal.
		if (mCurrent != null && mCurrentPane != null) {
			Rectangle bounds = mCurrent.getBounds();
			mCurrentPane.remove(mCurrent);
			mCurrentPane.repaint(bounds);
		}
		mCurrent = null;
		mCurrentPane = null;
	}
}
