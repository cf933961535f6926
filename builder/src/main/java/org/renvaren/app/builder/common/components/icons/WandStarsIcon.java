package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;

/** Wand with stars icon at the requested size. */
public class WandStarsIcon extends SvgPathIcon
{
	/** Wand with stars SVG path data. */
	private static final String PATH = "M4.4,21L3,19.6l7.53-7.55L6,10.93l4.95-3.08L10.53,2L15,5.77l5.4-2.2L18.23,9L22,13.45l-5.85-0.4L13.05,18l-1.13-4.53L4.4,21ZM5,8L3,6L5,4L7,6L5,8Zm8.88,4.92l1.2-1.97l2.33,0.18L15.9,9.35L16.78,7.2L14.63,8.07L12.85,6.6l0.17,2.3l-1.97,1.23l2.25,0.55l0.57,2.25ZM18,21l-2-2l2-2l2,2l-2,2ZM14.23,9.75Z";

	/**
	 * Build the icon.
	 *
	 * @param size requested icon width and height in pixels
	 * @param color icon color, or {@code null} for the default icon color
	 */
	public WandStarsIcon(int size, Color color)
	{
		// The path sits in a 24-unit view box; a null color falls back to the theme icon color
		// when painted.
		super(PATH, 0, 0, 24, size, color);
	}
}
