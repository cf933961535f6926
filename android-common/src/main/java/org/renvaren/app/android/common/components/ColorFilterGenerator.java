/*
 * Builds one ColorMatrixColorFilter from four slider-style adjustments. adjustColor starts from
 * the identity matrix and post-concatenates hue, contrast, brightness and then saturation, so each
 * step acts on the colours the earlier ones produced. Every value is clamped to its range first,
 * and a value of 0 skips its step, so adjustColor(0, 0, 0, 0) gives an identity filter.
 */
package org.renvaren.app.android.common.components;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds a colour filter from brightness, contrast and saturation (each -100 to 100, 0 for no
 * change) and a hue rotation in degrees (-180 to 180).
 */
public class ColorFilterGenerator {

    /**
     * The call order is the order the colours pass through the steps, because postConcat appends
     * each matrix after the ones already in cm; reordering these calls changes the result.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, hue);
        adjustContrast(cm, contrast);
        adjustBrightness(cm, brightness);
        adjustSaturation(cm, saturation);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Clamps to the range -limit to limit, so cleanValue(250, 100) gives 100 and cleanValue(-300,
     * 180) gives -180.
     */
    private static float cleanValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }

    private static void adjustHue(ColorMatrix cm, float value) {
        // Converts degrees to radians after clamping; 90 becomes half of pi, about 1.571.
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        // Weights of red, green and blue in perceived brightness. The rows turn colours about the
        // grey axis by the angle; with cos 1 and sin 0 each row reduces to an identity row, e.g.
        // the first gives 0.213 + 0.787 = 1, 0 and 0.
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[] {
                lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                0f, 0f, 0f, 1f, 0f,
        };
        cm.postConcat(new ColorMatrix(mat));
    }

    private static void adjustBrightness(ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }
        // Adds the value straight to each of red, green and blue on the 0 to 255 scale and leaves
        // alpha alone; with 50, a channel of 100 becomes 150.
        float[] mat = new float[] {
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0,
        };
        cm.postConcat(new ColorMatrix(mat));
    }

    private static void adjustContrast(ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }
        // Stretches the colours about mid-grey, and translate keeps 127.5 fixed. With 50, scale is
        // 1.5 and translate is -63.75, so 127.5 stays 127.5 and 200 becomes 236.25; with -100,
        // scale is 0 and every channel becomes 127.5.
        float scale = 1f + value / 100f;
        float translate = (-0.5f * scale + 0.5f) * 255f;
        float[] mat = new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0,
        };
        cm.postConcat(new ColorMatrix(mat));
    }

    private static void adjustSaturation(ColorMatrix cm, float value) {
        value = cleanValue(value, 100);
        if (value == 0) {
            return;
        }
        ColorMatrix sat = new ColorMatrix();
        // setSaturation takes 0 for grey and 1 for no change, so -100 gives greyscale and 100
        // doubles the saturation.
        sat.setSaturation(1f + value / 100f);
        cm.postConcat(sat);
    }
}
