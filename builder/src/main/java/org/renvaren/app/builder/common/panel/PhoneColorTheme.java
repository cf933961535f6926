package org.renvaren.app.builder.common.panel;

import java.util.function.Supplier;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Process-wide "phone color theme" override. When a theme is selected, {@link #applyTo}
 * temporarily switches the app config to that color theme while the action runs and
 * restores the previous theme afterwards.
 */
public final class PhoneColorTheme
{
	/**
	 * The active theme name, or null when no phone-theme override is in effect. Volatile so
	 * changes are visible across threads.
	 */
	private static volatile String sColorTheme = null;

	private PhoneColorTheme()
	{
	}

	/**
	 * @return the active theme name, or null when none.
	 */
	public static String get()
	{
		return sColorTheme;
	}

	/**
	 * Selects the phone color theme. A blank name clears the override.
	 *
	 * @param colorTheme the theme name, or null/blank to clear.
	 */
	public static void set(String colorTheme)
	{
		// Blank or null both store null, so callers need only a null check to tell that no
		// override is active.
		sColorTheme = StringUtils.isNotBlank(colorTheme) ? colorTheme : null;
	}

	/**
	 * Runs the action with the phone color theme set as the config's current color theme,
	 * restoring the previous theme afterwards. Without a config or a selected theme the
	 * action runs unchanged.
	 *
	 * @param config the app config (nullable)
	 * @param action the work to run
	 * @param <T>    the result type
	 * @return the action's result
	 */
	public static <T> T applyTo(AppConfig config, Supplier<T> action)
	{
		// Read once into a local so a concurrent set cannot change the theme between the check and
		// its use.
		String colorTheme = sColorTheme;
		T result;
		if (config != null && colorTheme != null)
		{
			// The previous theme is saved before switching so the finally block can restore it
			// even if the action throws.
			String savedColorTheme = config.getCurrentColorTheme();
			try
			{
				config.setCurrentColorTheme(colorTheme);
				// Called after switching so the chosen theme is made available before the action
				// uses it.
				config.ensureCurrentColorThemeIsAvailable();
				result = action.get();
			}
			finally
			{
				config.setCurrentColorTheme(savedColorTheme);
			}
		}
		else
		{
			result = action.get();
		}
		return result;
	}

	/**
	 * Convenience overload of {@link #applyTo} for a {@link Runnable}.
	 */
	public static void runWith(AppConfig config, Runnable action)
	{
		// The Supplier returns null because a Runnable has no result.
		applyTo(config, () -> {
			action.run();
			return null;
		});
	}
}
