package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;

/** Play icon with configurable size and color. */
public class PlayIcon extends SvgPathIcon
{
	/** Play SVG path data. */
	private static final String PATH = "M8,19V5l11,7L8,19Z";

	/**
	 * Build the play icon.
	 *
	 * @param size requested icon width and height in pixels
	 * @param color icon color, or {@code null} for the default icon color
	 */
	public PlayIcon(int size, Color color)
	{
		// Coordinates are in a 24-unit view box, so size 24 draws one pixel per unit.
		super(PATH, 0, 0, 24, size, color);
	}
}
