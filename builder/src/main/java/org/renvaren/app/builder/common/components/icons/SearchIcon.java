package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

/** Magnifying glass icon. */
public class SearchIcon extends DrawnIcon
{
	public SearchIcon(int size, Color color)
	{
		super(size, color);
	}

	@Override
	protected void draw(Graphics2D g2)
	{
		g2.draw(new Ellipse2D.Double(4, 4, 12, 12));
		g2.draw(new Line2D.Double(14.5, 14.5, 20, 20));
	}
}
