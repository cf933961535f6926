package org.renvaren.app.lib.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shades of the colour families used by the colour schemes. Shade 500 is the family's own
 * colour; lower numbers are lighter (mixed with white, 0 being white) and higher numbers darker
 * (mixed with black, 1500 being black), so that numbers such as 75 or 1100 also have a shade.
 */
public class MaterialDesignColors {

    /**
     * Name and base colour pairs. Names are looked up trimmed and case-insensitively, and a
     * repeated name would replace the earlier entry.
     */
    private static final String[][] BASE_COLORS = {
            { "Red", "#F44336" },
            { "Pink", "#E91E63" },
            { "Purple", "#9C27B0" },
            { "Deep Purple", "#673AB7" },
            { "Indigo", "#3F51B5" },
            { "Blue", "#2196F3" },
            { "Light Blue", "#03A9F4" },
            { "Cyan", "#00BCD4" },
            { "Teal", "#009688" },
            { "Green", "#4CAF50" },
            { "India Green", "#138808" },
            { "Pakistan Green", "#01411C" },
            { "Asparagus Green", "#87A96B" },
            { "Dark Olive Green", "#556B2F" },
            { "Shamrock Green", "#009E60" },
            { "Light Green", "#8BC34A" },
            { "Lime", "#CDDC39" },
            { "Yellow", "#FFEB3B" },
            { "Amber", "#FFC107" },
            { "Orange", "#FF9800" },
            { "Deep Orange", "#FF5722" },
            { "Dark Orange", "#FF8C00" },
            { "Brown", "#795548" },
            { "Chocolate", "#D2691E" },
            { "Grey", "#9E9E9E" },
            { "Blue Grey", "#607D8B" },
            { "Black", "#000000" },
            { "White", "#FFFFFF" },
    };
    private static final Map<String, String> mBaseColors = new HashMap<>();

    static {
        for (String[] row : BASE_COLORS) {
            mBaseColors.put(row[0].toLowerCase(Locale.ROOT), row[1]);
        }
    }

    /** The hex colour of the shade, or "" if the colour name or number is unknown. */
    public static String getColor(String colorName, int number) {
        String base = (colorName != null) ? mBaseColors.get(colorName.trim().toLowerCase(Locale.ROOT)) : null;
        // Unknown names and numbers below 1 give "".
        if (base == null || number <= 0) {
            return "";
        }
        if (number == 500) {
            return base;
        } else if (number < 500) {
            // Lighter shades mix toward white by (500 - number) / 500. 250 gives 0.5, and 50 gives
            // 0.9.
            return ColorUtils.blendColors(base, "#FFFFFF", (500 - number) / 500.0);
        }
        // Darker shades mix toward black by (number - 500) / 1000. 1000 gives 0.5. The ratio is
        // capped at 1, so 1500 and above are black.
        return ColorUtils.blendColors(base, "#000000", Math.min(1.0, (number - 500) / 1000.0));
    }

    public static String getColor(String colorName, String number) {
        // Only all-digit strings are accepted, so "-5", "+5" and "" give "".
        return StringUtils.isPositiveInteger(number) ? getColor(colorName, StringUtils.getIntFromString(number)) : "";
    }
}
