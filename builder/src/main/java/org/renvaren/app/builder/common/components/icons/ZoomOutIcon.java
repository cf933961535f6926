package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/** Magnifying glass with a minus sign. */
public class ZoomOutIcon extends DrawnIcon
{
	public ZoomOutIcon(int size, Color color)
	{
		super(size, color);
	}

	@Override
	protected void draw(Graphics2D g2)
	{
		g2.draw(new Ellipse2D.Double(3, 3, 13, 13));
		g2.draw(new Line2D.Double(14.5, 14.5, 20.5, 20.5));
		g2.draw(new Line2D.Double(6.5, 9.5, 12.5, 9.5));
	}
}
