/*
 * Turns colour names and hex strings into red, green and blue values and works with them: toRgb is
 * the single entry that every public colour method except the name lookup goes through, accepting
 * a hex string or an HTML colour name, and each method chooses its own fallback when toRgb returns
 * null. Results come back as "#RRGGBB" text, a JavaScript array, a darkness test or a WCAG
 * contrast ratio.
 */
package org.renvaren.app.lib.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colour helpers working on hex colour strings ("#RRGGBB", "#RGB" or "#AARRGGBB").
 */
public class ColorUtils {

    /**
     * Alternates name and hex entries, so the array length must stay even or the static loader
     * reads past the end.
     */
    private static final String[] HTML_COLOR_NAMES = {
            "aliceblue", "#F0F8FF", "antiquewhite", "#FAEBD7", "aqua", "#00FFFF", "aquamarine", "#7FFFD4",
            "azure", "#F0FFFF", "beige", "#F5F5DC", "bisque", "#FFE4C4", "black", "#000000",
            "blanchedalmond", "#FFEBCD", "blue", "#0000FF", "blueviolet", "#8A2BE2", "brown", "#A52A2A",
            "burlywood", "#DEB887", "cadetblue", "#5F9EA0", "chartreuse", "#7FFF00", "chocolate", "#D2691E",
            "coral", "#FF7F50", "cornflowerblue", "#6495ED", "cornsilk", "#FFF8DC", "crimson", "#DC143C",
            "cyan", "#00FFFF", "darkblue", "#00008B", "darkcyan", "#008B8B", "darkgoldenrod", "#B8860B",
            "darkgray", "#A9A9A9", "darkgrey", "#A9A9A9", "darkgreen", "#006400", "darkkhaki", "#BDB76B",
            "darkmagenta", "#8B008B", "darkolivegreen", "#556B2F", "darkorange", "#FF8C00",
            "darkorchid", "#9932CC", "darkred", "#8B0000", "darksalmon", "#E9967A", "darkseagreen", "#8FBC8F",
            "darkslateblue", "#483D8B", "darkslategray", "#2F4F4F", "darkslategrey", "#2F4F4F",
            "darkturquoise", "#00CED1", "darkviolet", "#9400D3", "deeppink", "#FF1493",
            "deepskyblue", "#00BFFF", "dimgray", "#696969", "dimgrey", "#696969", "dodgerblue", "#1E90FF",
            "firebrick", "#B22222", "floralwhite", "#FFFAF0", "forestgreen", "#228B22", "fuchsia", "#FF00FF",
            "gainsboro", "#DCDCDC", "ghostwhite", "#F8F8FF", "gold", "#FFD700", "goldenrod", "#DAA520",
            "gray", "#808080", "grey", "#808080", "green", "#008000", "greenyellow", "#ADFF2F",
            "honeydew", "#F0FFF0", "hotpink", "#FF69B4", "indianred", "#CD5C5C", "indigo", "#4B0082",
            "ivory", "#FFFFF0", "khaki", "#F0E68C", "lavender", "#E6E6FA", "lavenderblush", "#FFF0F5",
            "lawngreen", "#7CFC00", "lemonchiffon", "#FFFACD", "lightblue", "#ADD8E6",
            "lightcoral", "#F08080", "lightcyan", "#E0FFFF", "lightgoldenrodyellow", "#FAFAD2",
            "lightgray", "#D3D3D3", "lightgrey", "#D3D3D3", "lightgreen", "#90EE90", "lightpink", "#FFB6C1",
            "lightsalmon", "#FFA07A", "lightseagreen", "#20B2AA", "lightskyblue", "#87CEFA",
            "lightslategray", "#778899", "lightslategrey", "#778899", "lightsteelblue", "#B0C4DE",
            "lightyellow", "#FFFFE0", "lime", "#00FF00", "limegreen", "#32CD32", "linen", "#FAF0E6",
            "magenta", "#FF00FF", "maroon", "#800000", "mediumaquamarine", "#66CDAA", "mediumblue", "#0000CD",
            "mediumorchid", "#BA55D3", "mediumpurple", "#9370DB", "mediumseagreen", "#3CB371",
            "mediumslateblue", "#7B68EE", "mediumspringgreen", "#00FA9A", "mediumturquoise", "#48D1CC",
            "mediumvioletred", "#C71585", "midnightblue", "#191970", "mintcream", "#F5FFFA",
            "mistyrose", "#FFE4E1", "moccasin", "#FFE4B5", "navajowhite", "#FFDEAD", "navy", "#000080",
            "oldlace", "#FDF5E6", "olive", "#808000", "olivedrab", "#6B8E23", "orange", "#FFA500",
            "orangered", "#FF4500", "orchid", "#DA70D6", "palegoldenrod", "#EEE8AA", "palegreen", "#98FB98",
            "paleturquoise", "#AFEEEE", "palevioletred", "#DB7093", "papayawhip", "#FFEFD5",
            "peachpuff", "#FFDAB9", "peru", "#CD853F", "pink", "#FFC0CB", "plum", "#DDA0DD",
            "powderblue", "#B0E0E6", "purple", "#800080", "rebeccapurple", "#663399", "red", "#FF0000",
            "rosybrown", "#BC8F8F", "royalblue", "#4169E1", "saddlebrown", "#8B4513", "salmon", "#FA8072",
            "sandybrown", "#F4A460", "seagreen", "#2E8B57", "seashell", "#FFF5EE", "sienna", "#A0522D",
            "silver", "#C0C0C0", "skyblue", "#87CEEB", "slateblue", "#6A5ACD", "slategray", "#708090",
            "slategrey", "#708090", "snow", "#FFFAFA", "springgreen", "#00FF7F", "steelblue", "#4682B4",
            "tan", "#D2B48C", "teal", "#008080", "thistle", "#D8BFD8", "tomato", "#FF6347",
            "turquoise", "#40E0D0", "violet", "#EE82EE", "wheat", "#F5DEB3", "white", "#FFFFFF",
            "whitesmoke", "#F5F5F5", "yellow", "#FFFF00", "yellowgreen", "#9ACD32"
    };
    /**
     * Filled once when the class loads and only read afterwards; its keys are lowercase with no
     * spaces.
     */
    private static final Map<String, String> mHtmlColors = new HashMap<>();

    static {
        // Steps by two, putting each name as the key for the hex string after it; synonyms such as
        // "gray" and "grey" get their own keys with the same value.
        for (int i = 0; i < HTML_COLOR_NAMES.length; i += 2) {
            mHtmlColors.put(HTML_COLOR_NAMES[i], HTML_COLOR_NAMES[i + 1]);
        }
    }

    /** The hex colour of an HTML colour name such as "SteelBlue", or "" if the name is unknown. */
    public static String htmlColorNameToHexColor(String name) {
        String result = null;
        if (name != null) {
            // Lookup ignores case, surrounding space and inner spaces, so " Steel Blue " finds
            // "steelblue".
            result = mHtmlColors.get(name.trim().toLowerCase(Locale.ROOT).replace(" ", ""));
        }
        return (result != null) ? result : "";
    }

    /** The red, green and blue values of a hex colour, or null if it is not one. */
    private static int[] toRgb(String hexColor) {
        if (hexColor == null) {
            return null;
        }
        String hex = hexColor.trim();
        // Anything without a leading '#' is tried as a colour name, so toRgb("red") works like
        // toRgb("#FF0000").
        if (!hex.startsWith("#")) {
            hex = htmlColorNameToHexColor(hex);
            if (hex.isEmpty()) {
                return null;
            }
        }
        hex = hex.substring(1);
        // The short form doubles each digit: "#F80" becomes "FF8800".
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        } else if (hex.length() == 8) {
            // Eight digits are read with alpha first, and alpha is dropped: "#80FF0000" keeps
            // "FF0000".
            hex = hex.substring(2);
        }
        // Any other length, including a bare "#", is not a colour.
        if (hex.length() != 6) {
            return null;
        }
        try {
            // Non-hex digits make parseInt throw, which is reported as not a colour.
            int value = Integer.parseInt(hex, 16);
            // Each channel is one byte of the 24-bit value: 0xFF8800 gives 255, 136 and 0.
            return new int[] { (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toHex(int r, int g, int b) {
        // Two uppercase digits per channel, so 10, 0, 255 gives "#0A00FF".
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /** A JavaScript array of the colour's red, green and blue values, e.g. "[255, 0, 0]". */
    public static String hexColorToRgbArray(String hexColor) {
        // An unreadable colour falls back to black, "[0, 0, 0]", instead of null.
        int[] rgb = toRgb(hexColor);
        if (rgb == null) {
            rgb = new int[] { 0, 0, 0 };
        }
        return "[" + rgb[0] + ", " + rgb[1] + ", " + rgb[2] + "]";
    }

    /** True if the perceived brightness (0 to 1) is below the threshold. */
    public static boolean isDark(int r, int g, int b, double threshold) {
        // Weights green most and blue least; white scores 1.0, while pure red scores 0.299 and so
        // counts as dark at 0.5.
        double brightness = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return brightness < threshold;
    }

    public static boolean isDarkColor(String hexColor) {
        int[] rgb = toRgb(hexColor);
        // A value that is not a colour is reported as not dark.
        return rgb != null && isDark(rgb[0], rgb[1], rgb[2], 0.5);
    }

    /**
     * The colour ratio of the way from color1 to color2 (0 gives color1, 1 gives color2),
     * or "" if either is not a colour.
     */
    public static String blendColors(String color1, String color2, double ratio) {
        int[] c1 = toRgb(color1);
        int[] c2 = toRgb(color2);
        if (c1 == null || c2 == null) {
            return "";
        }
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each channel is interpolated and rounded: black to white at 0.5 gives 127.5, rounded
            // to 128, so "#808080".
            result[i] = (int) Math.round(c1[i] + (c2[i] - c1[i]) * ratio);
        }
        return toHex(result[0], result[1], result[2]);
    }

    private static double getRelativeLuminance(int[] rgb) {
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = rgb[i] / 255.0;
            // Undoes the sRGB gamma, linear below the small cut-off and a 2.4 power above it,
            // before the channels are weighted.
            c[i] = (v <= 0.03928) ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        // Channel weights follow the WCAG relative luminance, with green counting most.
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    /** The WCAG contrast ratio of two colours, from 1 to 21; 1 if either is not a colour. */
    public static double getContrastRatio(String color1, String color2) {
        int[] c1 = toRgb(color1);
        int[] c2 = toRgb(color2);
        if (c1 == null || c2 == null) {
            // 1 is the lowest possible ratio and means no contrast.
            return 1;
        }
        double l1 = getRelativeLuminance(c1);
        double l2 = getRelativeLuminance(c2);
        // The lighter luminance always goes on top, so argument order does not matter; black on
        // white gives 1.05 / 0.05 = 21.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }
}
