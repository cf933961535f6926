package org.renvaren.app.builder.common.components.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;

/**
 * A square icon drawn with lines on a 24-unit grid, scaled to its size, in the theme's icon
 * colour or a given one.
 */
abstract class DrawnIcon implements Icon
{
	private final int mSize;
	private final Color mColor;

	protected DrawnIcon(int size, Color color)
	{
		mSize = size;
		mColor = color;
	}

	/** Draws the icon on the 24-unit grid with a 2-unit round stroke already set. */
	protected abstract void draw(Graphics2D g2);

	@Override
	public void paintIcon(Component cmpt, Graphics graphics, int x, int y)
	{
		Graphics2D g2 = (Graphics2D)graphics.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2.setColor((mColor == null || !cmpt.isEnabled()) ? IconColors.getIconColor(cmpt) : mColor);
		g2.translate(x, y);
		g2.scale(mSize / 24.0, mSize / 24.0);
		g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		draw(g2);
		g2.dispose();
	}

	@Override
	public int getIconWidth()
	{
		return mSize;
	}

	@Override
	public int getIconHeight()
	{
		return mSize;
	}
}
