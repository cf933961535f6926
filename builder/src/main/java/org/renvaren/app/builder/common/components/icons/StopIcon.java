package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;

/** Stop icon with configurable size and color. */
public class StopIcon extends SvgPathIcon
{
	/** Stop SVG path data. */
	private static final String PATH = "M6,18V6H18V18H6Z";

	/**
	 * Build the stop icon.
	 *
	 * @param size requested icon width and height in pixels
	 * @param color icon color, or {@code null} for the default icon color
	 */
	public StopIcon(int size, Color color)
	{
		// A null color falls back to the theme icon color when painted.
		super(PATH, 0, 0, 24, size, color);
	}
}
