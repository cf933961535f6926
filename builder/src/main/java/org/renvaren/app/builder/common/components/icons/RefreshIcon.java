package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

/** Circular arrow icon at 18px. */
public class RefreshIcon extends DrawnIcon
{
	private static final int SIZE = 18;

	public RefreshIcon()
	{
		super(SIZE, null);
	}

	@Override
	protected void draw(Graphics2D g2)
	{
		// An open circle from the top right round to the right, with the arrow head at its start.
		g2.draw(new Arc2D.Double(4, 4, 16, 16, 45, 290, Arc2D.OPEN));
		Path2D head = new Path2D.Double();
		head.moveTo(20, 3.5);
		head.lineTo(20, 9);
		head.lineTo(14.5, 9);
		g2.draw(head);
	}
}
