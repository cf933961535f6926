package org.renvaren.app.builder.common.components.icons;

/** Full-screen icon at 18px. */
public class FullScreenIcon extends SvgPathIcon
{
	/** Icon size in pixels. */
	private static final int SIZE = 18;
	/** Full-screen SVG path data. */
	private static final String PATH = "M3,21V15H5v2.6l3.1-3.1l1.4,1.4L6.4,19H9v2H3Zm12,0V19h2.6l-3.1-3.1l1.4-1.4L19,17.6V15h2v6H15ZM8.1,9.5L5,6.4V9H3V3H9V5H6.4L9.5,8.1L8.1,9.5Zm7.8,0L14.5,8.1L17.6,5H15V3h6V9H19V6.4L15.9,9.5Z";

	/** Build the full-screen icon. */
	public FullScreenIcon()
	{
		// The 24-unit view box maps onto 18 pixels, so a point at (24,24) lands at (18,18).
		super(PATH, 0, 0, 24, SIZE);
	}
}
