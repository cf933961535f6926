package org.renvaren.app.builder.common.components.icons;

/** Back arrow icon at 18px. */
public class ArrowBackIcon extends SvgPathIcon
{
	/** Icon size in pixels. */
	private static final int SIZE = 18;
	/** Back arrow SVG path data. */
	private static final String PATH = "M7.83,13l5.6,5.6L12,20L4,12l8-8l1.43,1.4L7.83,11H20v2H7.83Z";

	/** Build the back-arrow icon. */
	public ArrowBackIcon()
	{
		// Path coordinates lie in a 24-unit square at the origin, so each unit draws 18/24 = 0.75
		// pixels.
		super(PATH, 0, 0, 24, SIZE);
	}
}
