package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;

/** Pause icon with configurable size and color. */
public class PauseIcon extends SvgPathIcon
{
	/** Pause SVG path data. */
	private static final String PATH = "M14,19V5h4V19H14ZM6,19V5h4V19H6Z";

	/**
	 * Build the pause icon.
	 *
	 * @param size requested icon width and height in pixels
	 * @param color icon color, or {@code null} for the default icon color
	 */
	public PauseIcon(int size, Color color)
	{
		// A null color lets the icon follow the theme; a disabled component overrides any given
		// color.
		super(PATH, 0, 0, 24, size, color);
	}
}
