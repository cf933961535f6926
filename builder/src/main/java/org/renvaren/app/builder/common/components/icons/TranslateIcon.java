package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/** Translation icon: a character sign on the left, the letter A on the right. */
public class TranslateIcon extends DrawnIcon
{
	public TranslateIcon(int size, Color color)
	{
		super(size, color);
	}

	@Override
	protected void draw(Graphics2D g2)
	{
		// left sign
		g2.draw(new Line2D.Double(3, 6, 12, 6));
		g2.draw(new Line2D.Double(7.5, 3.5, 7.5, 6));
		Path2D stroke = new Path2D.Double();
		stroke.moveTo(10, 6);
		stroke.quadTo(8.5, 12, 3.5, 15);
		g2.draw(stroke);
		Path2D tail = new Path2D.Double();
		tail.moveTo(5.5, 8.5);
		tail.quadTo(7.5, 12, 11, 13.5);
		g2.draw(tail);
		// letter A
		Path2D a = new Path2D.Double();
		a.moveTo(12.5, 21);
		a.lineTo(16.5, 11);
		a.lineTo(20.5, 21);
		g2.draw(a);
		g2.draw(new Line2D.Double(14, 17.5, 19, 17.5));
	}
}
