package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/** Swing icon renderer for SVG icon path data. */
public class SvgPathIcon implements Icon
{
	/** Pattern for tokenizing SVG path data. */
	private static final Pattern TOKEN = Pattern.compile(
		"[MmLlHhVvCcSsQqTtZz]|-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?"); //$NON-NLS-1$
	/** SVG path converted to a Java2D path. */
	private final Path2D mPath;
	/** View box x coordinate. */
	private final double mViewBoxX;
	/** View box y coordinate. */
	private final double mViewBoxY;
	/** View box width and height. */
	private final double mViewBoxSize;
	/** Requested icon width and height. */
	private final int mSize;
	/** Icon fill color, or null for the theme icon color. */
	private final Color mColor;

	/**
	 * Build an icon from SVG path data.
	 *
	 * @param pathData SVG path data
	 * @param viewBoxX view box x coordinate
	 * @param viewBoxY view box y coordinate
	 * @param viewBoxSize view box width and height
	 * @param size requested icon width and height
	 */
	public SvgPathIcon(String pathData, double viewBoxX, double viewBoxY,
		double viewBoxSize, int size)
	{
		// A null color means the fill follows the theme and component state at paint time.
		this(pathData, viewBoxX, viewBoxY, viewBoxSize, size, null);
	}

	/**
	 * Build an icon from SVG path data.
	 *
	 * @param pathData SVG path data
	 * @param viewBoxX view box x coordinate
	 * @param viewBoxY view box y coordinate
	 * @param viewBoxSize view box width and height
	 * @param size requested icon width and height
	 * @param color icon fill color, or null for the theme icon color
	 */
	public SvgPathIcon(String pathData, double viewBoxX, double viewBoxY,
		double viewBoxSize, int size, Color color)
	{
		// Parsing happens once here, so malformed path data fails at construction, not during
		// painting.
		mPath = parsePath(pathData);
		mViewBoxX = viewBoxX;
		mViewBoxY = viewBoxY;
		mViewBoxSize = viewBoxSize;
		mSize = size;
		mColor = color;
	}

	@Override
	public void paintIcon(Component cmpt, Graphics graphics, int x, int y)
	{
		// Works on a copy so the hint, color and fill never leak into the caller's graphics state.
		Graphics2D g2 = (Graphics2D)graphics.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getColor(cmpt));
		// Example: size 18 over a 24-unit box gives scale 0.75.
		double scale = mSize / mViewBoxSize;
		AffineTransform transform = new AffineTransform();
		// The view box origin is shifted to (x, y) after scaling, so a box starting at y = -960
		// still draws from the icon's top edge.
		transform.translate(x - (mViewBoxX * scale), y - (mViewBoxY * scale));
		transform.scale(scale, scale);
		g2.fill(transform.createTransformedShape(mPath));
		g2.dispose();
	}

	/**
	 * Get the fill color for the Swing component.
	 *
	 * @param cmpt component the icon is painted on
	 * @return icon color
	 */
	private Color getColor(Component cmpt)
	{
		// A disabled component ignores the fixed color so the icon greys out with the rest of the
		// control.
		return (mColor == null || !cmpt.isEnabled())
			? IconColors.getIconColor(cmpt)
			: mColor;
	}

	@Override
	public int getIconWidth()
	{
		return mSize;
	}

	@Override
	public int getIconHeight()
	{
		return mSize;
	}

	/**
	 * Parse the supported SVG path commands.
	 *
	 * @param pathData SVG path data
	 * @return Java2D path
	 */
	private static Path2D parsePath(String pathData)
	{
		Path2D path = new Path2D.Double();
		List<String> tokens = new ArrayList<>();
		// Only command letters and numbers are kept; commas and spaces act purely as separators,
		// and letters outside the pattern such as A are silently dropped.
		Matcher matcher = TOKEN.matcher(pathData);
		while (matcher.find())
			tokens.add(matcher.group());

		double x = 0;
		double y = 0;
		double startX = 0;
		double startY = 0;
		double controlX = 0;
		double controlY = 0;
		// A blank command makes numbers before any command letter, or after Z, fail with the
		// default case.
		char command = ' ';
		char previousCommand = ' ';
		// Each case advances the index past the numbers it reads; running short throws
		// IndexOutOfBoundsException.
		int i = 0;
		while (i < tokens.size())
		{
			String token = tokens.get(i);
			// Without a new command letter the previous command repeats
			if (Character.isLetter(token.charAt(0)))
			{
				command = token.charAt(0);
				i++;
			}
			boolean relative = Character.isLowerCase(command);
			// Lowercase commands add the current point, so "l2,0" from (5,5) ends at (7,5).
			double offsetX = relative ? x : 0;
			double offsetY = relative ? y : 0;
			char nextPreviousCommand = ' ';
			switch (Character.toUpperCase(command))
			{
				case 'M':
					x = offsetX + number(tokens, i++);
					y = offsetY + number(tokens, i++);
					path.moveTo(x, y);
					startX = x;
					startY = y;
					// Extra coordinate pairs after a move are line segments, keeping the move's
					// relative or absolute form.
					command = relative ? 'l' : 'L';
					break;
				case 'L':
					x = offsetX + number(tokens, i++);
					y = offsetY + number(tokens, i++);
					path.lineTo(x, y);
					break;
				case 'H':
					x = offsetX + number(tokens, i++);
					path.lineTo(x, y);
					break;
				case 'V':
					y = offsetY + number(tokens, i++);
					path.lineTo(x, y);
					break;
				case 'C':
				case 'S':
					nextPreviousCommand = 'C';
					// A smooth curve reflects the previous cubic's second control point about the
					// current point, e.g. current (10,10) and control (8,6) give (12,14);
					// otherwise it uses the current point.
					double x1 = (Character.toUpperCase(command) == 'S')
						? ((previousCommand == 'C') ? (2 * x) - controlX : x)
						: offsetX + number(tokens, i++);
					double y1 = (Character.toUpperCase(command) == 'S')
						? ((previousCommand == 'C') ? (2 * y) - controlY : y)
						: offsetY + number(tokens, i++);
					controlX = offsetX + number(tokens, i++);
					controlY = offsetY + number(tokens, i++);
					x = offsetX + number(tokens, i++);
					y = offsetY + number(tokens, i++);
					path.curveTo(x1, y1, controlX, controlY, x, y);
					break;
				case 'Q':
				case 'T':
					nextPreviousCommand = 'Q';
					if (Character.toUpperCase(command) == 'T')
					{
						// Only a preceding Q or T gives a control point to reflect; any other
						// command uses the current point.
						controlX = (previousCommand == 'Q')
							? (2 * x) - controlX : x;
						controlY = (previousCommand == 'Q')
							? (2 * y) - controlY : y;
					}
					else
					{
						controlX = offsetX + number(tokens, i++);
						controlY = offsetY + number(tokens, i++);
					}
					x = offsetX + number(tokens, i++);
					y = offsetY + number(tokens, i++);
					path.quadTo(controlX, controlY, x, y);
					break;
				case 'Z':
					path.closePath();
					// Closing returns the current point to the subpath start so later relative
					// commands measure from there.
					x = startX;
					y = startY;
					command = ' ';
					break;
				default:
					throw new IllegalArgumentException(
						"Unsupported SVG path command: " + command); //$NON-NLS-1$
			}
			// Only curve commands record themselves, so any other command breaks S and T
			// reflection.
			previousCommand = nextPreviousCommand;
		}
		return path;
	}

	/**
	 * Get a numeric token value.
	 *
	 * @param tokens path tokens
	 * @param index token index
	 * @return parsed value
	 */
	private static double number(List<String> tokens, int index)
	{
		// Throws NumberFormatException for a token that is not a valid number.
		return Double.parseDouble(tokens.get(index));
	}
}
