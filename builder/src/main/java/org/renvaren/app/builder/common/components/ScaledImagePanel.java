package org.renvaren.app.builder.common.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;

/**
 * A panel showing an image scaled smoothly to the panel's size.
 */
public class ScaledImagePanel extends JPanel {

	private final BufferedImage mImage;

	public ScaledImagePanel(BufferedImage image, int width, int height) {
		mImage = image;
		setOpaque(false);
		setPreferredSize(new Dimension(width, height));
	}

	/**
	 * A panel the given width, as high as keeps the image's proportions.
	 */
	public static ScaledImagePanel forWidth(BufferedImage image, int width) {
		int height = (image.getWidth() > 0) ? Math.round((float) image.getHeight() * width / image.getWidth()) : 0;
		return new ScaledImagePanel(image, width, height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(mImage, 0, 0, getWidth(), getHeight(), null);
		g2.dispose();
	}
}
