/*
 * Resolves Android typefaces for configured styles and font families and applies them, together
 * with weight, size and color, to TextViews. The style-name and Style overloads read the
 * font-family, font-weight and font-style properties and funnel into the three-string
 * loadFontTypeface. That method looks up a Font in the app config and loads it from assets.
 * Successfully loaded typefaces go into a cache shared by every caller of the single enum
 * instance. The setFontDetails overloads likewise converge on the Style-plus-Typeface variant.
 */
package org.renvaren.app.android.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.android.common.utils.FontUtils;
import org.renvaren.app.android.common.utils.Typefaces;
import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;

public enum FontManager {

    /**
     * The single enum constant makes mLookup one process-wide cache shared by all callers.
     */
    INSTANCE;

    /**
     * Keys are family and filename concatenated: family "Lato" with file "Lato-Bold.ttf" gives
     * "LatoLato-Bold.ttf". Only non-null typefaces are stored.
     */
    private final Map<String, Typeface> mLookup = new HashMap<>();

    //region Lookup (cache) methods
    private Typeface getTypefaceFromCache(Font font)
    {
        // The key must be built exactly as in putTypefaceInCache, or cached entries are never
        // found.
        return mLookup.get(font.getFamily() + font.getFilename());
    }

    private void putTypefaceInCache(Font font, Typeface typeface)
    {
        mLookup.put(font.getFamily() + font.getFilename(), typeface);
    }
    //endregion

    public Typeface loadFontTypeface(Context context, AppDefinition app, String styleName)
    {
        Style style = app.getAppConfig().getStyles().getStyle(styleName);
        return loadFontTypeface(context, app, style);
    }

    public Typeface loadFontTypeface(Context context, AppDefinition app, Style style)
    {
        // With a null style all three values are empty strings, which the family check treats as
        // the system font, so null is returned.
        String fontFamily = (style != null ? style.getPropertyValue("font-family") : "");
        String fontWeight = (style != null ? style.getPropertyValue("font-weight") : "");
        String fontStyle = (style != null ? style.getPropertyValue("font-style") : "");

        return loadFontTypeface(context, app, fontFamily, fontWeight, fontStyle);
    }

    public Typeface loadFontTypeface(Context context, AppDefinition app, String fontFamily,
                                     String fontWeight, String fontStyle)
    {
        Typeface result = null;
        AppConfig config = app.getAppConfig();
        // A blank family, or "system" in any case, skips the lookup and returns null, leaving the
        // choice of typeface to the caller.
        boolean isSystemFontFamily = (StringUtils.isBlank(fontFamily) ||
                fontFamily.equalsIgnoreCase("system"));

        if (!isSystemFontFamily)
        {
            // Look up the font to be used:
            Font font = config.getFonts().getFont(fontFamily, fontWeight, fontStyle);
            // When no configured font matches the family, weight and style, the result stays null.
            if (font != null)
            {
                // The assets filename is resolved before the cache check, though it is only used
                // on a cache miss.
                String fontFilename = this.getFontFilename(context, font.getFilename());
                result = getTypefaceFromCache(font);
                if (result == null)
                {
                    // A failed load is not cached, so later calls for the same font try the assets
                    // again.
                    result = FontUtils.loadTypefaceFromAssets(context, fontFilename);
                    if (result != null)
                    {
                        putTypefaceInCache(font, result);
                    }
                }
            }
        }

        return result;
    }

    public Typefaces loadFontTypefaces(Context context, AppDefinition app, String fontFamily)
    {
        // NOTE: If a 'bold' or 'italic' font for a given font-family can not be found, the
        // corresponding typeface of the returned Typefaces object is left unset.
        Typefaces typefaces = new Typefaces();
        Fonts fonts = app.getAppConfig().getFonts();
        Typeface typeface;

        // The regular face is loaded without a hasFontWithProperties check, so it may be null if
        // no normal/normal font exists.
        typeface = loadFontTypeface(context, app, fontFamily, "normal", "normal");
        typefaces.setTypeface(typeface);

        // Each variant is probed with the same weight and style strings that are then passed to
        // loadFontTypeface.
        if (fonts.hasFontWithProperties(fontFamily, "bold", "normal"))
        {
            typeface = loadFontTypeface(context, app, fontFamily, "bold", "normal");
            typefaces.setBoldTypeface(typeface);
        }

        if (fonts.hasFontWithProperties(fontFamily, "normal", "italic"))
        {
            typeface = loadFontTypeface(context, app, fontFamily, "normal", "italic");
            typefaces.setItalicTypeface(typeface);
        }

        if (fonts.hasFontWithProperties(fontFamily, "bold", "italic"))
        {
            typeface = loadFontTypeface(context, app, fontFamily, "bold", "italic");
            typefaces.setBoldItalicTypeface(typeface);
        }

        return typefaces;
    }

    public Typeface getTypefaceUsingInterfaceFont(AppDefinition app, String styleName, Context context)
    {
        Style style = app.getAppConfig().getCopyOfStyleWithInterfaceFont(styleName);

        return loadFontTypeface(context, app, style);
    }

    public void setFontDetails(AppDefinition app, TextView textView, String styleName, Context context)
    {
        // The style name is resolved here to load the typeface and again in the Typeface overload
        // to read size and color.
        Typeface tf = loadFontTypeface(context, app, styleName);
        this.setFontDetails(app, textView, styleName, tf);
    }

    public void setFontDetails(AppDefinition app, TextView textView, String styleName, Typeface typeface)
    {
        Style style = app.getAppConfig().getStyles().getStyle(styleName);
        this.setFontDetails(app, textView, style, typeface);
    }

    public void setFontDetails(AppDefinition app, TextView textView, Style style, Context context)
    {
        Typeface tf = loadFontTypeface(context, app, style);
        this.setFontDetails(app, textView, style, tf);
    }

    public void setFontDetails(AppDefinition app, TextView textView, Style style, Typeface typeface)
    {
        if (textView != null)
        {
            // Typeface.BOLD or NORMAL is passed as the style argument alongside the typeface, so a
            // null typeface still yields a bold or normal default.
            int fontWeight = this.getFontWeight(app, style);
            textView.setTypeface(typeface, fontWeight);

            // Check if the Style specifies a text size for it's font
            int fontSizeSp = (style != null ? style.getPropertyIntegerValue("font-size") : 0);
            // A size of zero or less counts as unset and keeps the view's current size. Sizes are
            // applied in sp, so they follow the user's font scale.
            if (fontSizeSp > 0)
            {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
            }

            // Check if the Style specifies a text color for it's font
            String color = app.getAppConfig().getStylePropertyColorValue(style, "color");
            if (StringUtils.isNotBlank(color))
            {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                textView.setTextColor(Color.parseColor(color));
            }
        }
    }

    public int getFontWeight(AppDefinition app, Style style)
    {
        int fontWeight = Typeface.NORMAL;
        if (style != null)
        {
            String fontWeightStr = style.getPropertyValue("font-weight");
            if (StringUtils.isNotBlank(fontWeightStr)) {
                // Any value other than "bold" in any case, such as "700", maps to NORMAL. No
                // italic flag is ever produced here.
                fontWeight = fontWeightStr.equalsIgnoreCase("bold") ? Typeface.BOLD : Typeface.NORMAL;
            }
        }
        return fontWeight;
    }

    private static boolean isUserInterfaceStyle(String name) { return name.startsWith("ui."); }

    /**
     * Fonts are resolved relative to the "fonts" assets folder through FileUtils.
     */
    public String getFontFilename(Context context, String filename) { return FileUtils.getAssetsFilename(context, filename, "fonts"); }
}
