package org.renvaren.app.builder.common.components.icons;

/** Undo icon at the requested size. */
public class UndoIcon extends SvgPathIcon
{
	/** Undo SVG path data. */
	private static final String PATH = "M280-200v-80h284q63 0 109.5-40T720-420q0-60-46.5-100T564-560H312l104 104-56 56-200-200 200-200 56 56-104 104h252q97 0 166.5 63T800-420q0 94-69.5 157T564-200H280Z";

	/**
	 * Build the undo icon.
	 *
	 * @param size requested icon width and height in pixels
	 */
	public UndoIcon(int size)
	{
		// The 960-unit box starts at y = -960; at size 24 the scale is 0.025 and shapes move down
		// 24 pixels into view.
		super(PATH, 0, -960, 960, size);
	}
}
