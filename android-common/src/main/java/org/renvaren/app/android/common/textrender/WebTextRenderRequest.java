/*
 * Builds one text-to-image job for the web renderer, using chained setters that each return this.
 * setFont turns a font name into a CSS family and the regular, bold and italic file URLs.
 * getCacheKey turns the visible settings into one string so results can be reused. toJson packs
 * everything, with the color as CSS rgba, into the JSON that WebTextRenderer hands to the page.
 */
package org.renvaren.app.android.common.textrender;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;

public class WebTextRenderRequest {
    private String mText = "";
    private String mFontFamily = "";
    private String mRegularFile = "";
    private String mBoldFile = "";
    private String mItalicFile = "";
    private int mFontSizePx = 48;
    private int mColor = 0xff000000;
    private int mMaxWidthPx = 1000;
    private float mLineSpacing = 1.2f;
    private boolean mBold = false;
    private boolean mItalic = false;
    private boolean mRtl = false;

    public WebTextRenderRequest setText(String text) {
        mText = (text != null) ? text : "";
        return this;
    }

    /**
     * Clears all font fields first, so a blank, "system" or unknown font falls back to the page's
     * default font. A font is used only when getFont returns a family equal to the asked name,
     * ignoring case.
     */
    public WebTextRenderRequest setFont(Fonts appFonts, String font, String fontUrl) {
        mFontFamily = "";
        mRegularFile = "";
        mBoldFile = "";
        mItalicFile = "";
        boolean isSystem = StringUtils.isBlank(font) ||
                font.equalsIgnoreCase("system");
        Font textFont = (isSystem) ? null :
                appFonts.getFont(font, "normal", "normal");
        if (textFont != null && font.equalsIgnoreCase(textFont.getFamily())) {
            Font boldFont = appFonts.getFont(font, "bold", "normal");
            Font italicsFont = appFonts.getFont(font, "normal", "italic");
            mFontFamily = font;
            mRegularFile = getFontUrl(textFont, fontUrl);
            mBoldFile = getFontUrl(boldFont, fontUrl);
            mItalicFile = getFontUrl(italicsFont, fontUrl);
            // When getFont has no separate bold or italic face it can return the regular file
            // again. Blanking the duplicate leaves only the regular face to load for that style.
            if (mRegularFile.equalsIgnoreCase(mBoldFile)) {
                mBoldFile = "";
            }
            if (mRegularFile.equalsIgnoreCase(mItalicFile)) {
                mItalicFile = "";
            }
        }
        return this;
    }

    /**
     * Gives "" when the font or its filename is blank. With a base URL the full stored filename is
     * appended, so "base/" plus "fonts/A.ttf" gives "base/fonts/A.ttf". Without a base URL the
     * name goes through StringUtils.filenameWithoutPath.
     */
    private String getFontUrl(Font appFont, String fontUrl) {
        String filename = "";
        if (appFont != null && StringUtils.isNotBlank(appFont.getFilename())) {
            filename = (StringUtils.isBlank(fontUrl)) ?
                    StringUtils.filenameWithoutPath(appFont.getFilename()) :
                    fontUrl + appFont.getFilename();
        }
        return filename;
    }

    /**
     * Clamped to at least 1, so 0 or a negative size becomes 1.
     */
    public WebTextRenderRequest setFontSizePx(int fontSizePx) {
        mFontSizePx = Math.max(1, fontSizePx);
        return this;
    }

    public WebTextRenderRequest setColor(int color) {
        mColor = color;
        return this;
    }

    /**
     * Clamped the same way as the font size, so the page never gets a zero or negative width.
     */
    public WebTextRenderRequest setMaxWidthPx(int maxWidthPx) {
        mMaxWidthPx = Math.max(1, maxWidthPx);
        return this;
    }

    public WebTextRenderRequest setLineSpacing(float lineSpacing) {
        mLineSpacing = lineSpacing;
        return this;
    }

    public WebTextRenderRequest setBold(boolean bold) {
        mBold = bold;
        return this;
    }

    public WebTextRenderRequest setItalic(boolean italic) {
        mItalic = italic;
        return this;
    }

    public WebTextRenderRequest setRtl(boolean rtl) {
        mRtl = rtl;
        return this;
    }

    /**
     * Joins the text and the settings with '|'. The font family is part of the key, but the file
     * URLs are not.
     */
    public String getCacheKey() {
        StringBuilder key = new StringBuilder()
                .append(mText)
                .append('|').append(mFontFamily)
                .append('|').append(mFontSizePx)
                .append('|').append(mColor)
                .append('|').append(mMaxWidthPx)
                .append('|').append(mLineSpacing)
                .append('|').append(mBold)
                .append('|').append(mItalic)
                .append('|').append(mRtl);
        return key.toString();
    }

    /**
     * The requestId goes into the JSON so the page can echo it back and the renderer can find the
     * matching listener.
     */
    String toJson(int requestId) throws JSONException {
        JSONObject fontInfo = new JSONObject();
        fontInfo.put("cssFamily", mFontFamily);
        fontInfo.put("regularFile", mRegularFile);
        fontInfo.put("boldFile", mBoldFile);
        fontInfo.put("italicFile", mItalicFile);

        JSONObject request = new JSONObject();
        request.put("requestId", requestId);
        request.put("text", mText);
        request.put("fontInfo", fontInfo);
        request.put("fontSizePx", mFontSizePx);
        request.put("color", getCssColor(mColor));
        request.put("maxWidthPx", mMaxWidthPx);
        request.put("lineSpacing", mLineSpacing);
        request.put("bold", mBold);
        request.put("italic", mItalic);
        request.put("rtl", mRtl);
        return request.toString();
    }

    /**
     * Alpha is scaled from 0–255 to 0–1. For example, 0x80FF0000 gives alpha 128/255 ≈ 0.5019608,
     * so "rgba(255,0,0,0.5019608)", and the default 0xff000000 gives "rgba(0,0,0,1.0)".
     */
    private static String getCssColor(int color) {
        float alpha = (float) Color.alpha(color) / 255f;
        return "rgba(" +
                Color.red(color) + "," +
                Color.green(color) + "," +
                Color.blue(color) + "," +
                alpha +
                ")";
    }
}
