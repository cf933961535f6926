package org.renvaren.app.builder.common.components.icons;

/** Open-in-new icon at 18px. */
public class OpenInNewIcon extends SvgPathIcon
{
	/** Icon size in pixels. */
	private static final int SIZE = 18;
	/** Open-in-new SVG path data. */
	private static final String PATH = "M5,21q-0.83,0-1.41-0.59T3,19V5Q3,4.17 3.59,3.59T5,3h7V5H5V19H19V12h2v7q0,0.82-0.59,1.41T19,21H5Zm4.7-5.3L8.3,14.3L17.6,5H14V3h7v7H19V6.4L9.7,15.7Z";

	/**
	 * Build the open-in-new icon.
	 */
	public OpenInNewIcon()
	{
		// The 24-unit view box scales by 0.75 to reach the 18-pixel size.
		super(PATH, 0, 0, 24, SIZE);
	}
}
