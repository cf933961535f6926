package org.renvaren.app.builder.common.components.icons;

import java.awt.Color;
import java.awt.Component;

import javax.swing.UIManager;

import org.renvaren.app.builder.common.utils.ColorStringUtils;

/** Theme-aware icon colors for SVG icons. */
public final class IconColors
{
	/** Dark gray used when the active theme has a light background. */
	private static final Color LIGHT_THEME_ICON_COLOR = Color.DARK_GRAY;

	/** Prevent instantiation of this utility class. */
	private IconColors()
	{
	}

	/**
	 * Get the appropriate icon color for the current theme.
	 *
	 * @return icon color
	 */
	public static Color getIconColor()
	{
		// Light themes always get dark gray, whatever the look and feel reports for foregrounds.
		Color color = LIGHT_THEME_ICON_COLOR;
		if (isDarkTheme())
		{
			// Dark themes fall back from button to label foreground and finally to white when
			// neither key is defined.
			color = UIManager.getColor("Button.foreground"); //$NON-NLS-1$
			if (color == null)
				color = UIManager.getColor("Label.foreground"); //$NON-NLS-1$
			if (color == null)
				color = Color.WHITE;
		}
		return color;
	}

	/**
	 * Get the appropriate icon color for a component.
	 *
	 * @param component component to color for
	 * @return disabled text color for disabled components, otherwise dark-gray
	 *         or the component's active foreground
	 */
	public static Color getIconColor(Component component)
	{
		// Unlike the no-argument form, a dark theme uses this component's own foreground rather
		// than a theme key.
		Color color = isDarkTheme() ? component.getForeground() : LIGHT_THEME_ICON_COLOR;
		if (!component.isEnabled())
		{
			Color disabledTextColor = UIManager.getColor("Button.disabledText"); //$NON-NLS-1$
			if (disabledTextColor == null)
				disabledTextColor = UIManager.getColor("Label.disabledForeground"); //$NON-NLS-1$
			// When neither disabled key is defined, a disabled component keeps its enabled color.
			if (disabledTextColor != null)
				color = disabledTextColor;
		}
		return color;
	}

	/** Whether the active theme has a dark background. */
	private static boolean isDarkTheme()
	{
		// A look and feel without this key counts as light, so icons fall back to dark gray.
		Color background = UIManager.getColor("Panel.background"); //$NON-NLS-1$
		return background != null
			&& ColorStringUtils.isDark(background);
	}
}
