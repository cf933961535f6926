package org.renvaren.app.builder.common.components.icons;

/** Redo icon at the requested size. */
public class RedoIcon extends SvgPathIcon
{
	/** Redo SVG path data. */
	private static final String PATH = "M396-200q-97 0-166.5-63T160-420q0-94 69.5-157T396-640h252L544-744l56-56 200 200-200 200-56-56 104-104H396q-63 0-109.5 40T240-420q0 60 46.5 100T396-280h284v80H396Z";

	/**
	 * Build the redo icon.
	 *
	 * @param size requested icon width and height in pixels
	 */
	public RedoIcon(int size)
	{
		// This path uses a 960-unit box whose top is at y = -960; at size 24 the scale is 0.025
		// and the shift is +24 pixels.
		super(PATH, 0, -960, 960, size);
	}
}
