package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextAlignment;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Shows the name of a font to illustrate the font
 */
public class FontNameImageView  extends AppCompatImageView {
    private static final String CAP_HEIGHT_REFERENCE = "H";
    private static final int MIN_EDGE_PADDING_DP = 4;

    public FontNameImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public FontNameImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontNameImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Default padding is 16dp on each axis, converted with this view's context.
     */
    private void init() {
        mRect = new Rect();
        mRectF = new RectF();
        mPaint = new Paint();
        mPaddingLeftRight = dpToPixels(16);
        mPaddingTopBottom = dpToPixels(16);
    }

    /**
     * Draws the text, also determines the best sized text to use.
     * @param canvas Canvas to draw image on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasFontName())
            return;

        /* Load font and get name to display */

        Font font = mApp.getAppConfig().getFonts().getFirstFontVariantForFamily(getFontName());
        Typeface typeface = getFontManager().loadFontTypeface(getContext(), mApp, getFontName(),"normal","normal");
        String text = hasText() ? getText() : getFontDisplayName(font, getFontName());
        if (StringUtils.isBlank(text))
            return; // nothing to draw

        /* Prepare paint to draw text */

        Paint paint = mPaint;
        // The paint is shared across draws, so it is reset first so that the border's stroke style
        // from the previous pass does not leak into the text fill.
        paint.reset();
        paint.setColor(getTextColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(typeface);

        /* Determine if the font has glyphs for cap height (H) reference; if no ref, will use text */

        boolean useCapHeight = !hasText() && hasCapHeightGlyph(paint);

        /* Do binary search for largest size that will fit in view */
        // # WARNING: Max text height is 2X height of view.

        int low = 1;
        // The search ceiling is twice the view height in pixels, so no text size above that is
        // ever tried; low starts at 1, so bestFitSize is at least 1 even when nothing fits.
        int high = getHeight() * 2;
        int bestFitSize = 1;
        while (low <= high) {
            int size = (low + high) / 2;
            // Relies on fit being monotonic in size: once a size fails, every larger size is
            // assumed to fail too.
            boolean fits = fitsInView(paint, text, size, useCapHeight);
            if (fits) {
                bestFitSize = size;
                low = size + 1;
            } else
                high = size - 1;
        }

        /* Get coordinate of text bounds */

        paint.setTextSize(bestFitSize);
        paint.getTextBounds(text, 0, text.length(), mRect);
        int x = 0;
        switch (getAlignment()) {
            case LEFT:
                x = getPaddingLeftRight();
                break;
            case RIGHT:
                // Right alignment can go negative when the text is wider than the view minus
                // padding.
                x = getWidth() - getPaddingLeftRight() - mRect.width();
                break;
            case CENTER:
                // Centre alignment ignores the padding and centres the measured bounds in the
                // whole width.
                x = (getWidth() - mRect.width()) / 2;
                break;
        }
        // Centres the glyph bounds vertically and then shifts to the baseline; bounds are relative
        // to the baseline, so bottom is the descent below it.
        int y = (getHeight() - mRect.height()) / 2 + (mRect.height() - mRect.bottom);

        /* Draw the text */

        canvas.drawText(text, x, y, paint);

        /* Draw rounded rect around text if necessary */

        if (hasBorder()) {
            mRectF.left = 0;
            mRectF.top = 0;
            mRectF.right = getWidth();
            mRectF.bottom = getHeight();
            // The corner radius reuses the minimum edge padding, 4dp.
            float cornerRadius = (float) dpToPixels(MIN_EDGE_PADDING_DP);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Returns true if text fits in view based on if fits view horizontally and vertically
     * @param paint Paint object to use
     * @param text Text to fit
     * @param textSize Size to render text
     * @param useCapHeight True to measure the height against the cap height reference
     * @return True if text will fit in view
     */
    private boolean fitsInView(Paint paint, String text, int textSize, boolean useCapHeight) {
        // Only one side's padding is subtracted horizontally, unlike the vertical check that
        // subtracts it twice.
        final int xPadding = getWidth() - getPaddingLeftRight();
        final int yPadding = getHeight() - getPaddingTopBottom() * 2;
        // With a cap-height reference the "H" must fit inside the full padding, but tall ascenders
        // or descenders only need to stay 4dp from each edge, e.g. a 100px view at 2x density
        // allows 84px of whole text.
        final int yCapHeightPadding = getHeight() - dpToPixels(MIN_EDGE_PADDING_DP) * 2; // smaller edge padding for the whole text

        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), mRect);
        final int textWidth = mRect.width();
        final int textHeight = mRect.height();
        boolean fits;
        if (useCapHeight) {
            // This overwrites mRect, so the text width and height are read before it.
            paint.getTextBounds(CAP_HEIGHT_REFERENCE, 0, CAP_HEIGHT_REFERENCE.length(), mRect);
            final int textCapHeight = mRect.height();
            fits = (textCapHeight <= yPadding) && (textHeight <= yCapHeightPadding);
        } else {
            fits = textHeight <= yPadding;
        }
        return fits && textWidth <= xPadding;
    }

    /**
     * Returns true if the font has a glyph for the cap height reference (H)
     * @param paint Paint object to use
     * @return True if has cap height
     */
    private boolean hasCapHeightGlyph(Paint paint) {
        boolean hasCapHeightGlyph;

        // Paint.hasGlyph exists only from API 23, so older devices always fall back to measuring
        // the text itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            hasCapHeightGlyph = false;
        else
            hasCapHeightGlyph = paint.hasGlyph(CAP_HEIGHT_REFERENCE);

        return hasCapHeightGlyph;
    }

    private boolean hasText() {
        return StringUtils.isNotBlank(getText());
    }

    private String getFontName() {
        return mFontName;
    }

    private boolean hasFontName() { return StringUtils.isNotBlank(mFontName); }

    /**
     * Only the font name triggers a redraw; the other setters rely on the caller invalidating.
     */
    public void setFontName(String fontName) {
        mFontName = fontName;
        invalidate();
    }

    /**
     * Falls back from display name to name to family to the requested font name, skipping blank
     * values; the result is blank only if fontName is blank.
     */
    private String getFontDisplayName(Font font, String fontName) {
        String name = "";
        if (font != null) {
            name = font.getDisplayName();
            if (StringUtils.isBlank(name))
                name = font.getName();
            if (StringUtils.isBlank(name))
                name = font.getFamily();
        }
        if (StringUtils.isBlank(name))
            name = fontName;
        return name;
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    private int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int i) {
        mTextColor = i;
    }

    private int dpToPixels(int dp) {
        return GraphicsUtils.dpToPixels(getContext(), dp);
    }

    public void setAppDefinition(AppDefinition app) {
        mApp = app;
    }

    public boolean hasBorder() {
        return mBorder;
    }

    public void setBorder(boolean value) {
        mBorder = value;
    }

    public org.renvaren.app.lib.common.config.TextAlignment getAlignment() {
        return mAlignment;
    }

    public void setAlignment(org.renvaren.app.lib.common.config.TextAlignment value) {
        mAlignment = value;
    }

    public int getPaddingLeftRight() {
        return mPaddingLeftRight;
    }

    public void setPaddingLeftRight(int value) {
        mPaddingLeftRight = value;
    }

    public int getPaddingTopBottom() {
        return mPaddingTopBottom;
    }

    public void setPaddingTopBottom(int value) {
        mPaddingTopBottom = value;
    }

    public String getText() {
        return mText;
    }

    public void setText(String value) {
        mText = value;
    }

    private AppDefinition mApp;
    private int mTextColor = Color.BLACK;
    private String mFontName = "";
    private String mText = null;
    private Paint mPaint;
    private Rect mRect;
    private RectF mRectF;
    private boolean mBorder = false;
    private org.renvaren.app.lib.common.config.TextAlignment mAlignment = org.renvaren.app.lib.common.config.TextAlignment.LEFT;
    private int mPaddingLeftRight;
    private int mPaddingTopBottom;

}
