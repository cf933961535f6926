/*
 * Applies a typeface, and optionally a fixed text size, when text is measured and when it is
 * drawn, so layout and drawing agree. The size is converted from sp to pixels once, in the
 * constructor, using the context's display metrics.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * Span that draws its text in the given typeface and, when a size above 0 is given, at that
 * size in sp.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;
    private final float mTextSizePx;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
        mTextSizePx = 0;
    }

    public CustomTypefaceSpan(Typeface typeface, Context context, float textSize) {
        mTypeface = typeface;
        // A size of 0 or below stores 0, so the paint keeps its own size; 16 sp at a scaled
        // density of 2 gives 32 px.
        mTextSizePx = (textSize > 0)
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics())
                : 0;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Both overrides route here. A null typeface leaves the paint's typeface as it is, and a
     * stored size of 0 leaves its size.
     */
    private void apply(Paint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
        if (mTextSizePx > 0) {
            paint.setTextSize(mTextSizePx);
        }
    }
}
