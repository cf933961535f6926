package org.renvaren.app.builder.common.components.icons;

/** Exit full-screen icon at 18px. */
public class ExitFullScreenIcon extends SvgPathIcon
{
	/** Icon size in pixels. */
	private static final int SIZE = 18;
	/** Exit full-screen SVG path data. */
	private static final String PATH = "M3.9,21.5L2.5,20.1L5.6,17H3V15H9v6H7V18.4L3.9,21.5Zm16.2,0L17,18.4V21H15V15h6v2H18.4l3.1,3.1l-1.4,1.4ZM3,9V7H5.6L2.5,3.9L3.9,2.5L7,5.6V3H9V9H3ZM15,9V3h2V5.6l3.1-3.1l1.4,1.4L18.4,7H21V9H15Z";

	/** Build the exit full-screen icon. */
	public ExitFullScreenIcon()
	{
		// The path is drawn in a 24-unit view box and scaled to 18 pixels, a factor of 0.75.
		super(PATH, 0, 0, 24, SIZE);
	}
}
