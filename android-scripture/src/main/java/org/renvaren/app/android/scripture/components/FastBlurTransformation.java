/*
 * Blurs Glide images at the reduced size. It copies the scaled pixels into an int array and runs
 * three horizontal-then-vertical pass pairs that alternate between that array and a work buffer,
 * so each pair ends back in the pixel array. equals, hashCode and the disk cache key all depend on
 * radius and downscale, so Glide caches each setting separately.
 */
package org.renvaren.app.android.scripture.components;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs a bitmap: the image is scaled down by the given factor, blurred
 * with three passes of a box blur (close to a Gaussian) whose radius is scaled the same way, and
 * returned at the reduced size.
 */
public class FastBlurTransformation extends BitmapTransformation {
    /**
     * This fixed identifier is mixed into the hash and the disk cache key.
     */
    private static final String ID = "org.renvaren.app.android.scripture.components.FastBlurTransformation";

    private final int mRadius;
    private final float mDownscale;

    public FastBlurTransformation(int radius, float downscale) {
        mRadius = radius;
        mDownscale = downscale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Each side is at least one pixel; with downscale 0.25 a 400x300 image becomes 100x75.
        int width = Math.max(1, Math.round(toTransform.getWidth() * mDownscale));
        int height = Math.max(1, Math.round(toTransform.getHeight() * mDownscale));
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, width, height, true);
        // The radius is scaled like the image, with a minimum of 1: radius 20 at downscale 0.25
        // gives 5, which is an 11-pixel window.
        int radius = Math.max(1, Math.round(mRadius * mDownscale));

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] work = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, work, width, height, radius, true);
            boxBlur(work, pixels, width, height, radius, false);
        }
        // The result is width by height at the reduced size, not outWidth by outHeight.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap may return the source itself when the sizes match, so only a separate
        // copy is recycled here.
        if (scaled != toTransform) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst, keeping a running
     * sum of each channel over the window; the window is clamped at the edges.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the window sum for position 0. Clamping repeats the first pixel for negative
            // k, so radius 2 sums src[0] three times, plus src[1] and src[2].
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, clamp(k, length), width, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division gives each channel's truncated average. Alpha is read with >>>
                // so it stays unsigned.
                dst[index(line, i, width, horizontal)] =
                    ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window one step: the pixel at i - radius leaves the sum and the one
                // at i + radius + 1 enters, both clamped to the line.
                int pOut = src[index(line, clamp(i - radius, length), width, horizontal)];
                int pIn = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FastBlurTransformation
            && ((FastBlurTransformation) o).mRadius == mRadius
            && ((FastBlurTransformation) o).mDownscale == mDownscale;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + mRadius * 1000 + Math.round(mDownscale * 100);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + mRadius + mDownscale).getBytes(Charset.forName("UTF-8")));
    }
}
