package org.renvaren.app.builder.common.utils;

import java.awt.Color;

import org.renvaren.app.lib.common.utils.ColorUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorStringUtils {
    /**
     * Get java color from a string (either hex color, i.e. #rrggbb, or an HTML
     * color name or the default color if no match.
     * 
     * @param colorStr   The string to parse. It either starts with # or is a
     *                   lower-cased name
     * @param backupColor The color to use if there is no match
     * @return A Color object or the backupColor if no match.
     */
    public static Color getColorFromString(String colorStr, Color backupColor) {
        Color color = getColorFromString(colorStr);
        if (color == null) {
            color = backupColor;
        }
        return color;
    }

    /**
     * Get java color from a string (either hex color, i.e. #rrggbb or an HTML color
     * name).
     * 
     * @param colorStr The string to parse. It either starts with # or is a
     *                 lower-cased name
     * @return A Color object or null if no match.
     */
    public static Color getColorFromString(String colorStr) {
        Color color = null;
        try {
            // A null colorStr throws NullPointerException here, which the NumberFormatException
            // catch does not handle.
            if (colorStr.startsWith("#")) {
                color = Color.decode(colorStr);
            } else {
                String hexColor = ColorUtils.htmlColorNameToHexColor(colorStr);
                if (StringUtils.isNotBlank(hexColor)) {
                    color = Color.decode(hexColor);
                }
            }
        } catch (NumberFormatException e) {
        }
        return color;
    }

    public static Color bleachColor(Color color, float percentBleach) {
        // Blends each channel toward white: 0.0 keeps the color, 1.0 gives white. Example: red 100
        // with 0.5 gives (100*0.5/255 + 0.5)*255 = 177 after truncation. Values outside 0..1 can
        // push a channel out of 0..255 and make the Color constructor throw.
        int r = (int) (((color.getRed() * (1 - percentBleach) / 255) + percentBleach) * 255);
        int g = (int) (((color.getGreen() * (1 - percentBleach) / 255) + percentBleach) * 255);
        int b = (int) (((color.getBlue() * (1 - percentBleach) / 255) + percentBleach) * 255);
        return new Color(r, g, b);
    }

    /**
     * Determine if a color is a dark color or not
     */
    public static boolean isDark(Color color) {
        // The 0.35 threshold is passed through to the shared dark test, so every caller here uses
        // the same cutoff.
        return (ColorUtils.isDark(color.getRed(), color.getGreen(), color.getBlue(), 0.35));
    }

    /**
     * Get either black or white depending on which will provide the best contrast with the supplied background color.
     */
    public static Color getBlackOrWhiteForgroundColor(Color backgroundColor) {
        return (isDark(backgroundColor)) ? Color.WHITE : Color.BLACK;
    }

    /** Subtle contrast adjustment from base (slight lift or slight darken). */
    public static Color headingColor(Color bg) {
        // Dark backgrounds are lifted by 30 per channel and light ones darkened by 25; each
        // channel is then clamped to 0..255, so white gives (230,230,230).
        int delta = (isDark(bg)) ? 30 : -25;
        return new Color(
            Math.max(0, Math.min(255, bg.getRed() + delta)),
            Math.max(0, Math.min(255, bg.getGreen() + delta)),
            Math.max(0, Math.min(255, bg.getBlue() + delta))
        );
    }
}
