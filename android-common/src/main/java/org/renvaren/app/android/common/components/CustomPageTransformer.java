/*
 * ViewPager calls transformPage for each attached page on every scroll step, with the page's
 * position relative to the current page: 0 is centred, -1 is one page to the left and 1 is one
 * page to the right. Each call first resets alpha, translation, scale and rotation, so changing
 * the type leaves nothing behind, and then applies the effect for mType. SLIDE, and a null type,
 * keep the pager's plain sliding.
 */
package org.renvaren.app.android.common.components;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.renvaren.app.lib.common.config.PageTransformType;

/**
 * Page transition of the book pager: slide (the default), depth, flow, slide-over, zoom or fade.
 */
public class CustomPageTransformer implements ViewPager.PageTransformer {

    /**
     * Smallest scale for the depth and zoom effects, and the lowest alpha zoom fades a page to.
     */
    private static final float MIN_SCALE_DEPTH = 0.75f;
    private static final float MIN_SCALE_ZOOM = 0.85f;
    private static final float MIN_ALPHA_ZOOM = 0.5f;

    private PageTransformType mType;

    public CustomPageTransformer(PageTransformType type) {
        mType = type;
    }

    public void setTransformerType(PageTransformType type) {
        mType = type;
    }

    public PageTransformType getTransformerType() {
        return mType;
    }

    @Override
    public void transformPage(View page, float position) {
        reset(page);
        // Pages at or beyond one page away keep the reset values.
        if (mType == null || position <= -1f || position >= 1f) {
            return;
        }
        int pageWidth = page.getWidth();
        switch (mType) {
            case DEPTH:
                // Only the incoming page on the right changes. At position 0.5 it has alpha 0.5,
                // is shifted back half a width so it stays in place, and has scale 0.75 + 0.25 ×
                // 0.5 = 0.875.
                if (position > 0) {
                    page.setAlpha(1 - position);
                    page.setTranslationX(pageWidth * -position);
                    float scale = MIN_SCALE_DEPTH + (1 - MIN_SCALE_DEPTH) * (1 - position);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                }
                break;
            case FLOW:
                // Tilts the page about its vertical axis, up to 30 degrees, turning the opposite
                // way to its position.
                page.setRotationY(position * -30f);
                break;
            case SLIDE_OVER:
                if (position > 0) {
                    // The next page stays in place while the current page slides over it.
                    page.setTranslationX(pageWidth * -position);
                }
                break;
            case ZOOM: {
                // The scale shrinks with distance but never below 0.85. At position 0.1 the scale
                // is 0.9 and alpha is 0.5 + (0.05 / 0.15) × 0.5, about 0.667; the translation
                // pulls the shrunken page back towards the centre.
                float scale = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
                float vertMargin = page.getHeight() * (1 - scale) / 2;
                float horzMargin = pageWidth * (1 - scale) / 2;
                page.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(MIN_ALPHA_ZOOM + (scale - MIN_SCALE_ZOOM) / (1 - MIN_SCALE_ZOOM) * (1 - MIN_ALPHA_ZOOM));
                break;
            }
            case FADE:
                // Both pages stay in place and cross-fade.
                page.setTranslationX(pageWidth * -position);
                page.setAlpha(1 - Math.abs(position));
                break;
            case SLIDE:
            default:
                break;
        }
    }

    /**
     * Restores every property the effects change, so each call starts from an untransformed page.
     */
    private static void reset(View page) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotationY(0f);
    }
}
