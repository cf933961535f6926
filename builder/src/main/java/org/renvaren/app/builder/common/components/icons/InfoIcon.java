package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/** Letter i in a circle. */
public class InfoIcon extends DrawnIcon
{
	public InfoIcon(int size, Color color)
	{
		super(size, color);
	}

	@Override
	protected void draw(Graphics2D g2)
	{
		g2.draw(new Ellipse2D.Double(3, 3, 18, 18));
		g2.draw(new Line2D.Double(12, 11, 12, 16.5));
		g2.fill(new Ellipse2D.Double(10.75, 6.5, 2.5, 2.5));
	}
}
