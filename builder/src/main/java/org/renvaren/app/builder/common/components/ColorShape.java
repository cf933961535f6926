package org.renvaren.app.builder.common.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JComponent;

/**
 * A swatch showing a colour: a filled rectangle with a grey outline.
 */
public class ColorShape extends JComponent {

	private Color mColor;

	public ColorShape(Color color) {
		mColor = color;
		setPreferredSize(new Dimension(24, 16));
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color color) {
		mColor = color;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth() - 1;
		int h = getHeight() - 1;
		if (mColor != null) {
			g.setColor(mColor);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w, h);
	}
}
